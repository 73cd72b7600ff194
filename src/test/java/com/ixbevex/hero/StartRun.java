/*
 * Prints, rather than asserts, what a user would see at each stage of one start, then every
 * request the stub server got. Each print walks the visible part of the activity's view tree and
 * of any showing dialog. The waits are polls whose results are ignored, so a stage that never
 * arrives still prints and the run goes on.
 */
package com.ixbevex.hero;

import static com.raldenor.dhlibrary.dh.ShellHarness.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.raldenor.dhlibrary.dh.ShellHarness;
import com.torsato.dialog.ActiveCodeDialog;
import com.torsato.dialog.UserAgreementDialog;
import com.veltevio.sdk.GPTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * The README's start: the host's part of a run. Starts the stub server, opens the app under
 * Robolectric (SampleApplication, then MainActivity, permissions granted), agrees to the user
 * agreement, lets the flow run to the channel login, signs in as "player1", meets the activation gate with a code, and prints the screen
 * and what the server received. Not part of the test run: `mvn -B -q test -Dtest=StartRun`.
 */
@RunWith(RobolectricTestRunner.class)
public class StartRun {

    @Test
    public void run() throws Exception {
        // Uses the fixed default port, which the app's configured URLs are expected to reach.
        StubServer server = new StubServer(StubServer.DEFAULT_PORT).start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        Dialog agreement = ShadowDialog.getLatestDialog();
        print("at start", activity.getWindow().getDecorView(), agreement);
        // The agreement shows only when no agreed version is stored; otherwise the click is
        // skipped.
        if (agreement instanceof UserAgreementDialog) {
            GPTestSupport.find(agreement.getWindow().getDecorView(), v -> v instanceof TextView
                    && "同意".contentEquals(((TextView) v).getText())).performClick();
        }
        // Waits for some other dialog to show, normally the channel login, for up to about 1000
        // polls.
        waitFor(() -> ShadowDialog.getLatestDialog() != agreement && ShadowDialog.getLatestDialog().isShowing());
        print("after the agreement", activity.getWindow().getDecorView(), ShadowDialog.getLatestDialog());
        GPTestSupport.loginAs("player1");
        // The newest dialog is the gate only when the account still needs activation; otherwise no
        // code is entered.
        Dialog gate = ShadowDialog.getLatestDialog();
        if (gate instanceof ActiveCodeDialog) {
            ((EditText) gate.findViewById(R.id.hu_edt_active)).setText("HERO-2026");
            gate.findViewById(R.id.hu_btn_confirm).performClick();
            // Waits until the server has seen /activate and some toast has shown, so the printed
            // toast is the answer to the code.
            waitFor(() -> server.getReceived().stream().anyMatch(r -> r.path.equals("/activate"))
                    && ShadowToast.getTextOfLatestToast() != null);
        }
        print("after login", activity.getWindow().getDecorView(), gate);
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        // Lets queued step posts reach the server before its request list is printed.
        ShellHarness.drainSteps();
        System.out.println("== the stub server received");
        for (StubServer.Request request : server.getReceived()) {
            System.out.println(request);
        }
        server.stop();
    }

    /**
     * Prints the screen first, then the dialog's own view tree, but only while the dialog is
     * showing.
     */
    private static void print(String when, View screen, Dialog dialog) {
        System.out.println("== screen " + when);
        printTexts(screen, "  ");
        if (dialog != null && dialog.isShowing()) {
            System.out.println("  dialog:");
            printTexts(dialog.getWindow().getDecorView(), "    ");
        }
    }

    /**
     * Depth-first over the tree, skipping any view that is not VISIBLE together with all its
     * children. A TextView prints its text and any hint, other leaves print their class name, and
     * groups print nothing themselves. The indent is passed down unchanged, so depth is not shown.
     */
    private static void printTexts(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            // Buttons and EditTexts are TextViews too: an EditText with empty text and hint "code"
            // under indent "    " prints "    EditText:  (hint: code)".
            TextView text = (TextView) view;
            System.out.println(indent + view.getClass().getSimpleName() + ": " + text.getText()
                    + (text.getHint() != null ? " (hint: " + text.getHint() + ")" : ""));
        } else if (!(view instanceof ViewGroup)) {
            System.out.println(indent + view.getClass().getSimpleName());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
