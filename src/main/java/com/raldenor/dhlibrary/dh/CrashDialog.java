/*
 * Shows a crash report screen: on start it works out a crash log path on external storage and, if
 * there is one, reads that log on a background thread. The log text is sent as the "err" property
 * of a JSON object to the error report URL, and the same text is shown in the text view. All UI
 * updates go through showText, which hops back to the main thread. Leaving through the button or
 * the back key runs exit(), which deletes the log and ends the whole process.
 */
package com.raldenor.dhlibrary.dh;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.ixbevex.hero.R;
import com.google.gson.JsonObject;
import com.raldenor.dhlibrary.dh.autoupdateversion.RaldenorConfig;
import com.raldenor.dhlibrary.dh.utils.RaldenorHelper;

import okhttp3.RequestBody;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public class CrashDialog extends Activity {
    /**
     * Stays empty when external storage is not mounted; onCreate and exit() both treat empty as
     * "no log to read or delete".
     */
    private String mFilePath = "";
    private TextView txView=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_crash_dialog);
        // Keeps taps outside the window from closing the screen, so leaving goes through the
        // button or back key, both of which call exit().
        setFinishOnTouchOutside(false);

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            mFilePath = Environment.getExternalStorageDirectory()
                    .getAbsolutePath()+"/crashs/ixbevex_crash.log";
        }else{
            System.out.println("没有对应的位置");
        }

        initView();

        // With no usable path there is nothing to report, so the screen closes at once.
        if(!mFilePath.isEmpty()) {
            // Reading the file and posting the request run off the main thread, where Android
            // rejects network calls.
            new Thread(upLog).start();
        }else
        {
            exit();
        }
    }

    private void initView()
    {
        txView=findViewById(R.id.textView3);
        findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exit();
            }
        });
    }

    Runnable upLog=new Runnable() {
        @Override
        public void run() {
            FileInputStream fis = null;
            try {
                // The path is shown first, so the view has text while the file is read and the
                // request is sent.
                showText(mFilePath);

                // 读取崩溃日志文件
                fis = new FileInputStream(mFilePath);

                // 创建InputStreamReader对象，用来解决乱码问题
                InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
                BufferedReader br = new BufferedReader(isr);

                String content = "";
                String line = null;
                // Each line gets a "\n" back, e.g. lines "a" and "b" give "a\nb\n"; an empty file
                // gives "" and that is still sent.
                while ((line = br.readLine()) != null) {
                    content += line + "\n";
                }

                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty("err",content);

                // 打包请求
                RequestBody body = RaldenorHelper.getPhpReuest(jsonObject);
                // 发送请求
                RaldenorHelper.sendPhpPost(RaldenorConfig.GAME_REPORT_ERR_URL, null, body);

                showText(content);

                fis.close();//关闭输入流
            } catch (Exception e) {
                e.printStackTrace();
                showText(e.toString());
            } finally {
                RaldenorHelper.close(fis);
            }
        }
    };

    /**
     * upLog runs on a worker thread, and views may only be changed on the main thread, so the
     * update is posted there.
     */
    private void showText(final String text)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                txView.setText(text);
            }
        });
    }

    private void restart()
    {
        // Builds the app's own launch intent; CLEAR_TOP with NEW_TASK starts it fresh from this
        // context.
        Intent intent = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        exit();
    }

    private void exit()
    {
        // Deleting the log after it is shown keeps the same crash from being read and reported
        // again on the next start.
        try {
            if(!mFilePath.isEmpty()) {
                File file = new File(mFilePath);
                if (file.exists()) {
                    file.delete();
                }
            }
        } catch (Exception ignored) {
        }
        // finish() alone would leave the process alive; the process is ended outright afterwards.
        finish();
        System.exit(0);
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        exit();
    }

}
