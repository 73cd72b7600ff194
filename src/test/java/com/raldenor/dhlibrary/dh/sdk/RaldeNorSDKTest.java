/*
 * Drives RaldeNorSDK end to end through ShellHarness: the update check on /version_7.xml, the APK
 * download and install intent, the step reports and their session, retries in RaldeNorPostQueue,
 * error posting, and moving the web view and tip to a recreated activity. offerUpdate serves a
 * version file and an APK, starts the SDK, sends SDK_MSG_SDK_PLAY and returns the update dialog
 * for version 1.0.32; the update tests then press one of its buttons. Each test gets a new harness
 * and closes it afterwards.
 */
package com.raldenor.dhlibrary.dh.sdk;

import static com.raldenor.dhlibrary.dh.ShellHarness.reply;
import static com.raldenor.dhlibrary.dh.ShellHarness.text;
import static com.raldenor.dhlibrary.dh.ShellHarness.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.raldenor.dhlibrary.dh.ShellHarness;
import com.raldenor.dhlibrary.dh.autoupdateversion.DialogHelper;
import com.raldenor.dhlibrary.dh.autoupdateversion.RaldenorConfig;
import com.raldenor.dhlibrary.dh.utils.MyFileProvider;
import com.raldenor.dhlibrary.dh.utils.RaldeNorPostQueue;
import com.raldenor.dhlibrary.dh.utils.RaldenorStepHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class RaldeNorSDKTest {
    private ShellHarness h;

    @Before
    public void setUp() throws Exception {
        h = new ShellHarness();
    }

    @After
    public void tearDown() throws Exception {
        h.close();
    }

    private AlertDialog offerUpdate(byte[] apk) throws Exception {
        // The size element is set to the APK's byte length, for example 6 for the UTF-8 bytes of
        // apk-32, and the url points back at the harness so the same bytes are served.
        h.route("/version_7.xml", text("<?xml version=\"1.0\"?><update><versioncode>32</versioncode>"
                + "<version>1.0.32</version><url>" + h.base + "/hero.apk</url><size>" + apk.length + "</size></update>"));
        h.route("/hero.apk", (exchange, body) -> reply(exchange, 200, apk));
        h.startSdk();
        RaldeNorSDK.getInstance().sendMessage2SDK(RaldeNorSDK.SDK_MSG_SDK_PLAY, "");
        // Polls the latest AlertDialog until it is showing and its message names the offered
        // version 1.0.32.
        assertTrue(waitFor(() -> {
            AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && String.valueOf(shadowOf(d).getMessage()).contains("检查到有更新[1.0.32]");
        }));
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void updateDownloadsTheApkThatTheInstallIntentOpens() throws Exception {
        byte[] apk = "apk-32".getBytes(StandardCharsets.UTF_8);
        offerUpdate(apk).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Intent[] install = new Intent[1];
        // The one-element array lets the lambda keep the intent; polling stops at the first
        // activity that is started.
        assertTrue(waitFor(() -> (install[0] = shadowOf(h.activity).getNextStartedActivity()) != null));
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        // The APK must be saved under raldenor_download/hero on external storage, and the intent's
        // data must be the MyFileProvider URI for that file under the package's fileProvider
        // authority, holding exactly the served bytes.
        File saved = new File(Environment.getExternalStorageDirectory(), "raldenor_download/hero/hero.apk");
        assertEquals(MyFileProvider.getUriForFile(h.activity, "com.ixbevex.hero.fileProvider", saved), install[0].getData());
        assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void anApkTheServerCannotFindIsReportedAndNotInstalled() throws Exception {
        AlertDialog offer = offerUpdate(new byte[3]);
        // The route is replaced only after the dialog is up, so the version check has already
        // passed and only the APK download gets the 404.
        h.route("/hero.apk", (exchange, body) -> reply(exchange, 404, new byte[3]));
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A failed download must end in a dialog whose message starts with the failure text, and
        // no installer activity may start.
        assertTrue(waitFor(() -> String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).startsWith("更新失败")));
        assertNull(shadowOf(h.activity).getNextStartedActivity());
    }

    @Test
    public void cancellingTheUpdateLeavesTheApp() throws Exception {
        // The negative button must finish the activity and show the cancel toast.
        offerUpdate(new byte[3]).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(waitFor(() -> h.activity.isFinishing()));
        assertEquals("取消更新操作，退出应用", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void versionXmlThatIsNotXmlIsReportedAndTheFlowGoesOn() throws Exception {
        // A reply that is not XML must not stop startup: login still runs and the web view becomes
        // the stage's first child, while an error naming parseVersionXMLFromString goes to /err
        // and a format-error toast is shown.
        h.route("/version_7.xml", text("<html>maintenance"));
        h.startSdk();
        RaldeNorSDK.getInstance().sendMessage2SDK(RaldeNorSDK.SDK_MSG_SDK_PLAY, "");

        assertTrue(waitFor(() -> h.calls.contains("login")));
        assertNotNull(RaldeNorSDK.getInstance().getWebView());
        assertEquals(RaldeNorSDK.getInstance().getWebView(), h.layout.getChildAt(0));
        assertTrue(waitFor(() -> !h.receivedAt("/err").isEmpty()));
        assertTrue(h.receivedAt("/err").get(0).contains("parseVersionXMLFromString"));
        assertTrue(waitFor(() -> ShadowToast.showedToast("检查失败，配置格式错误2  请联系开发商")));
    }

    @Test
    public void appOpenSessionIsCarriedByLaterSteps() throws Exception {
        // Only the step=100 request gets a session in its reply; every other step gets an empty
        // object.
        h.route("/step", (exchange, body) -> reply(exchange, 200,
                (body.contains("step=100") ? "{\"session\":77}" : "{}").getBytes(StandardCharsets.UTF_8)));
        h.startSdk();
        // With isHandleUpdateAPK off, the play message still sends step 100, whose session reply
        // is then read back through getSession as 77.
        RaldenorConfig.isHandleUpdateAPK = false;
        RaldeNorSDK.getInstance().sendMessage2SDK(RaldeNorSDK.SDK_MSG_SDK_PLAY, "");
        assertTrue(waitFor(() -> RaldeNorSDK.getInstance().getSession() == 77L));

        // Later steps must carry session=77 and no b_model, while the first /step request, step
        // 100, carries b_model with the device model.
        RaldenorStepHelper.sendSimpleStep(500);
        assertTrue(waitFor(() -> h.received.stream().anyMatch(r -> r.contains("step=500"))));
        String step = h.received.stream().filter(r -> r.contains("step=500")).findFirst().get();
        assertTrue(step.contains("session=77"));
        assertFalse(step.contains("b_model"));
        String open = h.receivedAt("/step").get(0);
        assertTrue(open.contains("step=100") && open.contains("b_model=" + android.os.Build.MODEL));
    }

    @Test
    public void aFailingStepServerIsRetriedBeforeTheNextStep() throws Exception {
        AtomicInteger failures = new AtomicInteger(2);
        // Step 600 fails twice by closing the exchange unanswered and succeeds on the third try;
        // every other step is answered at once.
        h.route("/step", (exchange, body) -> {
            if (body.contains("step=600") && failures.getAndDecrement() > 0) {
                exchange.close(); // no answer: the client sees a broken connection
            } else {
                reply(exchange, 200, "{}".getBytes(StandardCharsets.UTF_8));
            }
        });
        h.startSdk();
        RaldenorStepHelper.sendSimpleStep(600);
        RaldenorStepHelper.sendSimpleStep(601);

        assertTrue(waitFor(() -> h.received.stream().anyMatch(r -> r.contains("step=601"))));
        long tries = h.received.stream().filter(r -> r.contains("step=600")).count();
        // When 601 arrives, 600 has been tried at least three times, two failures and the success,
        // so a failing step is retried before the next one is sent.
        assertTrue("tries " + tries, tries >= 3);
    }

    @Test
    public void aRequestWithLimitedTriesIsDroppedAfterThemForTheNext() throws Exception {
        // /down never answers; its limit of 2 tries lets the queue give it up, so the /step post
        // queued after it is delivered, and /down was hit at least twice.
        h.route("/down", (exchange, body) -> exchange.close());
        RaldeNorPostQueue.getInstance().pushPost(h.base + "/down", null, null, 2);
        RaldeNorPostQueue.getInstance().pushPost(h.base + "/step", null, null, 1);
        assertTrue(waitFor(() -> !h.receivedAt("/step").isEmpty()));
        assertTrue(h.receivedAt("/down").size() >= 2);
    }

    @Test
    public void postErrorReachesTheErrorUrl() throws Exception {
        h.startSdk();
        RaldeNorSDK.getInstance().postError("loadRes", "missing file");
        assertTrue(waitFor(() -> !h.receivedAt("/err").isEmpty()));
        // The err field holds the title and message followed by device info.
        assertTrue(h.receivedAt("/err").get(0).contains("err=title:loadRes errors:missing file DevInfo:"));
    }

    @Test
    public void aRecreatedActivityGetsTheWebViewAndTheTip() throws Exception {
        h.startSdk();
        // The first activity gets the X5 view and a tip, the main looper runs, then onDestroy ends
        // that activity.
        RaldeNorSDK.getInstance().sendEmptyMessage2SDK(RaldeNorSDK.SDK_MSG_ADD_XWALK_VIEW);
        DialogHelper.ShowTip("one");
        shadowOf(Looper.getMainLooper()).idle();
        RaldeNorSDK.getInstance().onDestroy(h.activity);

        h.startSdk();
        RaldeNorSDK.getInstance().sendEmptyMessage2SDK(RaldeNorSDK.SDK_MSG_ADD_XWALK_VIEW);
        DialogHelper.ShowTip("two");
        shadowOf(Looper.getMainLooper()).idle();
        // After startSdk builds a new activity, the SDK's web view must be the new layout's first
        // child and the tip dialog must use the new activity's window token.
        assertEquals(RaldeNorSDK.getInstance().getWebView(), h.layout.getChildAt(0));
        assertEquals(h.activity.getWindow().getAttributes().token, DialogHelper.tipDialog.getWindow().getAttributes().token);
    }
}
