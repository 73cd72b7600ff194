/*
 * Stand-in for the tech.gujin toast library (not served by a registry): initialize, show and the
 * replaceable mode, on android.widget.Toast.
 */
package tech.gujin.toast;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class ToastUtil {

    public enum Mode {
        NORMAL, REPLACEABLE
    }

    private static Context sContext;
    private static Mode sMode = Mode.NORMAL;
    private static Toast sToast;
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    public static void initialize(Context context, Mode mode) {
        sContext = context.getApplicationContext();
        sMode = mode;
    }

    public static void show(String text) {
        show(text, false);
    }

    /**
     * Shows on the main thread; in REPLACEABLE mode the new toast replaces the one still shown.
     */
    public static void show(final String text, final boolean isLong) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            sMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    show(text, isLong);
                }
            });
            return;
        }
        if (sMode == Mode.REPLACEABLE && sToast != null) {
            sToast.cancel();
        }
        sToast = Toast.makeText(sContext, text, isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        sToast.show();
    }
}
