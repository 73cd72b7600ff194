/*
 * Starts an activity with no content view whose job is to give caller code a live Activity.
 * startActivityForMission stores the runnable, observer and auto-finish flag in static fields, and
 * onCreate hands this activity to the runnable. Results arriving in onActivityResult go to the
 * stored observer, and with auto-finish on the activity then closes. Because the state is static,
 * a second call before the first finishes replaces the runnable and observer for both.
 */
package com.veltevio.sdk.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

public class ProxyActivity extends Activity {

    private static ActivityRunnable sRunnable;
    private static boolean sIsAutoFinish = true;// 默认自动finish
    private static IActivityResultObserver sIActivityResultObserver;

    /**
     * 默认执行完任务后自动finish代理的activity
     */
    public static void startActivityForMission(Context context, ActivityRunnable runnable, IActivityResultObserver iActivityResultObserver) {
        startActivityForMission(context, runnable, iActivityResultObserver, true);
    }

    public static void startActivityForMission(Context context, ActivityRunnable runnable, IActivityResultObserver iActivityResultObserver,
            boolean autoFinish) {
        sRunnable = runnable;
        sIsAutoFinish = autoFinish;
        sIActivityResultObserver = iActivityResultObserver;
        Intent intent = new Intent(context, ProxyActivity.class);
        // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public interface ActivityRunnable {
        void run(Activity activity);
    }

    public interface IActivityResultObserver {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (sRunnable != null && savedInstanceState == null) {
            // onCreate already runs on the UI thread, so the runnable runs at once. A recreated
            // activity (with saved state) does not run it again.
            this.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    sRunnable.run(ProxyActivity.this);
                }
            });
        }
    }

    // 禁用返回键
    @Override
    public void onBackPressed() {
    }

    // 屏蔽所有按键
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes every key-down event; with back also disabled, the activity
        // closes only through finish, after a result or from the runnable.
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The observer sees the result before the activity finishes.
        if (sIActivityResultObserver != null) {
            sIActivityResultObserver.onActivityResult(requestCode, resultCode, data);
        }

        // With auto-finish off, the runnable's code must call finish itself.
        if (sIsAutoFinish) {
            finish();
        }
    }

}
