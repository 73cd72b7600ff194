/*
 * Copies the core resource files bundled in assets to the resource directory on a background
 * thread and records each one. onPreExecute runs first on the UI thread: it makes the folders,
 * reads the bundled version and sets needCopy. doInBackground then copies the files named in an
 * asset listing. Progress travels through publishProgress to onProgressUpdate on the UI thread,
 * which writes a FileInfos row per file and finally sets copyFinished. onPostExecute saves the
 * version only when both flags are true, and it always reports initCoreResourceFinished.
 */
package com.raldenor.dhlibrary.dh.utils;

import android.content.ContentValues;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Environment;

import com.raldenor.dhlibrary.dh.autoupdateversion.RaldenorConfig;
import com.raldenor.dhlibrary.dh.sdk.RaldeNorSDK;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import tech.gujin.toast.ToastUtil;

/**
 * 实现异步线程拷贝核心资源文件的功能
 */
public class MyCpCoreResAsyncTask extends AsyncTask<Void, String, Void> {
    /**
     * Tags for the first element of each publishProgress call, which onProgressUpdate uses to tell
     * the message kinds apart.
     */
    private static final String UPATE_TEXT = "UPATE_TEXT";
    private static final String UPATE_PROGRESS = "UPATE_PROGRESS";
    private static final String COPY_ALL_FINISHED="COPY_ALL_FINISHED";
    /**
     * Stays false when no version entry is found in onPreExecute, so in that case doInBackground
     * copies nothing.
     */
    private boolean needCopy;
    /**
     * Set only on the UI thread, from the COPY_ALL_FINISHED message, which is published before
     * doInBackground returns and so is handled before onPostExecute.
     */
    private boolean copyFinished=false;


    public MyCpCoreResAsyncTask() {
    }


    /**
     * Creates the raldenor_resource root before its update-download subfolder, parent first.
     */
    private void createResDir() {
        RaldenorHelper.createDoc(Environment.getExternalStorageDirectory() + File.separator+ "raldenor_resource");
        RaldenorHelper.createDoc(Environment.getExternalStorageDirectory() + File.separator+ "raldenor_resource"+ File.separator +RaldenorConfig.updateDownloadPath);
        RaldenorHelper.createDoc(Environment.getExternalStorageDirectory() + File.separator+"raldenor_resource" + File.separator +RaldenorConfig.updateDownloadPath + File.separator);
    }


    @Override
    protected void onPreExecute() {
        MyLogger.i("开始执行核心资源处理任务");
        RaldeNorSDK.getInstance().sendMessage2SDK(RaldeNorSDK.SDK_MSG_SET_TXUPDATE,"核心资源更新中:开始执行核心资源处理任务...");
        createResDir();
        MyResourceHelper.parseVersionVSFromAssets();
        MyResourceHelper.ResStruct rs=MyResourceHelper.getLocalResStruct("res/version.vs");
        if(rs!=null) {
            RaldeNorSDK.getInstance().sendMessage2SDK(RaldeNorSDK.SDK_MSG_SET_TXUPDATE, "核心资源版本检查:内部资源版本:" + rs.localVersion);
            RaldeNorSDK.getInstance().sendMessage2SDK(RaldeNorSDK.SDK_MSG_SET_UPDATE_PROGRESS, "0");
            // A true result makes doInBackground run copyAssets.
            needCopy=DatabaseManager.checkResVersion(rs.localVersion);
            MyLogger.i("是否需要进行覆盖."+needCopy);
        }

    }

    @Override
    protected Void doInBackground(Void... params) {
        if(!needCopy){
            MyLogger.i("由于不需要拷贝，直接退出核心资源拷贝函数");
            return null;
        }
        MyLogger.i("开始核心资源拷贝操作");
        if (this.copyAssets()) {
            MyCpCoreResAsyncTask.this.publishProgress(COPY_ALL_FINISHED);
        } else {
            // doInBackground runs on a worker thread, so the toast is posted to the activity's UI
            // thread.
            RaldeNorSDK.getInstance().getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.show("请确保有足够的存储空间!", true);
                        }
                    });
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        MyLogger.i("核心资源处理完毕.");
        // Uses the same "res/version.vs" key as onPreExecute; the version is stored only after a
        // copy that was both needed and completed.
        MyResourceHelper.ResStruct rs = MyResourceHelper.localResMap.get("res/version.vs");
        if (rs != null) {
            if(needCopy&&copyFinished) {
                RaldeNorSDK.getInstance().saveResVersion(rs.localVersion);
            }
        }
        // Runs on every path: no copy needed, copy failed, or copy done.
        RaldeNorSDK.getInstance().initCoreResourceFinished();
    }

    @Override
    protected void onProgressUpdate(String[] values) {
        // UPATE_PROGRESS values are [tag, asset file name, " (n/total)" counter text].
        if(UPATE_PROGRESS.equals(values[0])){
            String subFile= MyResourceHelper.getCoreAssetsResName(values[1]);
            // Only the first 16 characters of the name are shown, so listed names must be at least
            // 16 characters long.
            String curscan=values[1].substring(0,16);
            RaldeNorSDK.getInstance().sendMessage2SDK(RaldeNorSDK.SDK_MSG_SET_TXUPDATE,"核心资源更新中:"+curscan+" ..."+values[2]);
            // When the name maps to no resource key, only the status text is sent and nothing is
            // recorded.
            if(subFile==null)return;
            MyResourceHelper.ResStruct rs = MyResourceHelper.localResMap.get(subFile);
            if (rs != null) {
                ContentValues cv=new ContentValues();
                cv.put("filepath",subFile);
                cv.put("curversion",rs.localVersion);
                MyResourceHelper.curResMap.put(subFile,rs);
                // Upserts the FileInfos row keyed by subFile with the version just copied, and
                // curResMap gets the same entry.
                RaldeNorSDK.getInstance().updateOrInsert("FileInfos",subFile,cv);
            }
        }else if(UPATE_TEXT.equals(values[0])){
            RaldeNorSDK.getInstance().sendMessage2SDK(RaldeNorSDK.SDK_MSG_SET_TXUPDATE,values[1]);
        }else if(COPY_ALL_FINISHED.equals(values[0])){
            MyLogger.i("全部拷贝完成.");
            this.copyFinished=true;
        }
    }


    /*
     * 按资源清单把assets中的核心资源复制到资源目录
     */
    public boolean copyAssets() {
        // Returns false on any copy error, a failed read of the listing included, and files already
        // copied stay in place.
        String srcPath;
        ArrayList<String> fList=new ArrayList<>();
        try {
            srcPath=MyResourceHelper.getCoreResAssetsPath();

            //先从资源清单里取到资源名
            String filelistName= MyMD5Util.getStrMD5("fileList.txt");
            String listPath=srcPath+File.separator+filelistName;

            InputStream in=null;

            try{

                in=RaldeNorSDK.getInstance().getActivity().getAssets().open(listPath);
                if(in!=null) {
                    InputStreamReader inputReader = new InputStreamReader(in);
                    BufferedReader buffReader = new BufferedReader(inputReader);
                    String line = "";
                    while ((line = buffReader.readLine()) != null) {
                        // Blank lines in the listing are skipped; every other line is taken as one
                        // asset file name.
                        if ("".equals(line)) continue;
                        fList.add(line);
                        publishProgress(UPATE_TEXT,"扫描资源:"+line+"...");
                    }

                }
            }catch (Exception e){
                return false;
            }finally {
                RaldenorHelper.close(in);
            }
            MyLogger.i("累计扫描资源文件："+fList.size());
        } catch (Exception e) {
            return false;
        }
        InputStream in=null;
        FileOutputStream out = null;
        try {
            //资源导入更新目录
            String toPath = MyResourceHelper.getResourcePath();
            int files = fList.size();
            AssetManager assets=RaldeNorSDK.getInstance().getActivity().getAssets();
            int counts=0;
            int percent=0;
            int lastPercent=-1;//上一次百分比的值
            RaldeNorSDK.getInstance().sendMessage2SDK(RaldeNorSDK.SDK_MSG_SET_UPDATE_PROGRESS,"0");

            for(String cpAssFilename:fList){
                in = assets.open(srcPath+File.separator+cpAssFilename);
                // Each asset is written under the same name in toPath, replacing any file already
                // there.
                out=new FileOutputStream(new File(toPath, cpAssFilename));
                int len = -1;
                byte[] buf = new byte[4096];
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
                out.flush();
                // Each pair of streams is closed per file; the finally block closes whichever pair
                // was open if a copy throws midway.
                RaldenorHelper.close(in,out);
                counts++;
                // Integer percentage of files done; for example, 1 of 3 gives 33 and 3 of 3 gives
                // 100. An empty listing skips the loop and returns true.
                percent=counts*100/files;

                publishProgress(UPATE_PROGRESS, cpAssFilename," ("+counts+"/"+files+")");
                // The percent is sent only when the value changes. With 300 files, that is
                // roughly once every 3 files.
                if(lastPercent!=percent){
                    RaldeNorSDK.getInstance().sendMessage2SDK(RaldeNorSDK.SDK_MSG_SET_UPDATE_PROGRESS,percent+"");
                    lastPercent=percent;
                }
                // Adds a 5 ms pause after each file; 300 files add about 1.5 s in total.
                Thread.sleep(5);
            }
        }catch (Exception e){
            return false;
        }finally {
            RaldenorHelper.close(in,out);
        }
        return true;
    }


}
