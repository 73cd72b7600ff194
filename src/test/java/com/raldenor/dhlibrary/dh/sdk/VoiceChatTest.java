/*
 * Runs the page's voice chat from TxJSInterface through RecordingService to the /upload endpoint
 * of StubServer and back to the page as a JavaScript URL. setUp clears the RaldeNorSDK and
 * ChatVoiceManager singletons, starts a server for steps and uploads, grants the recording and
 * storage permissions, builds an activity with a stage and waits until the X5 view's step has set
 * a session. record plays the page's part: start, run the service the app asked for, wait, then
 * stop or cancel. The tests check the saved file, the upload, the callback and the toasts.
 */
package com.raldenor.dhlibrary.dh.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.raldenor.dhlibrary.dh.autoupdateversion.RaldenorConfig;
import com.raldenor.dhlibrary.dh.chatVoice.ChatVoiceManager;
import com.raldenor.dhlibrary.dh.chatVoice.RecordingService;
import com.raldenor.dhlibrary.dh.utils.CommonUtil;
import com.raldenor.dhlibrary.dh.utils.RaldenorStepHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.StubServer;
import tech.gujin.toast.ToastUtil;

/**
 * Issue 7: the page's voice chat through TxJSInterface, the recording service and the stub
 * server's upload endpoint.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceChatTest {

    /** The program's side of the shell: the voice flow calls none of it. */
    private static class Game implements RaldeNorInterface {
        public void txOnGetAllPermission() {}
        public void txLogin() {}
        public void txStartPay(String data) {}
        public void txOnEnterGame(String ext) {}
        public void txOnCreateNewRole(String ext) {}
        public void txOnRoleLevelUp(String ext) {}
        public void txOnRoleEnterServer(String ext) {}
        public void txDoSomethingWithOutArgs(int action) {}
        public void txDoSomethingWithArgs(int action, String data) {}
        public void logout() {}
        public String txGetChannelIdStr() { return "1"; }
    }

    /** A microphone that gives a buffer of sound every 20 ms, or silence. */
    private static void microphone(final boolean sound) {
        // Robolectric's AudioRecord reads from this source; the 20 ms sleep paces each read,
        // returning size reports a full buffer and returning 0 reports that nothing was read.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException ignored) {
                }
                return sound ? size : 0;
            }
        });
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so tearDown can restore the shared static after each test points it at its own server.
     */
    private final String stepUrl = RaldenorConfig.GAME_STEP_URL;
    private StubServer server;
    private TxJSInterface page;

    @Before
    public void setUp() throws Exception {
        // Nulling the static instances makes getInstance build new ones, so no activity or
        // recording state carries over from an earlier test.
        for (Field f : new Field[]{RaldeNorSDK.class.getDeclaredField("raldeNorSDK"),
                ChatVoiceManager.class.getDeclaredField("_ins")}) {
            f.setAccessible(true);
            f.set(null, null);
        }
        // Port 0 lets the system pick a free port; url builds addresses on that port.
        server = new StubServer(0).start();
        RaldenorConfig.GAME_STEP_URL = server.url("/step");
        RaldenorConfig.isEnableLocalCache = false;
        // Starting from 0 means the nonzero session awaited below can only come from this test's
        // server.
        RaldenorStepHelper.session = 0L;
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ToastUtil.initialize(app, ToastUtil.Mode.REPLACEABLE);
        microphone(true);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RelativeLayout stage = new RelativeLayout(activity);
        activity.setContentView(stage);
        RaldeNorSDK sdk = RaldeNorSDK.getInstance();
        sdk.initGameActivity(activity, new Game(), new RaldeNorSDKHandler());
        sdk.initViewUI(new Button(activity), new ImageView(activity), new TextView(activity),
                new ProgressBar(activity), new VideoView(activity), stage);
        sdk.sendEmptyMessage2SDK(RaldeNorSDK.SDK_MSG_ADD_XWALK_VIEW);
        // the X5 view is up and step 430 answered, so no report is left retrying a stopped server
        waitFor(() -> sdk.getSession() != 0);
        page = new TxJSInterface();
    }

    @After
    public void tearDown() {
        server.stop();
        ShadowAudioRecord.clearSource();
        RaldenorConfig.GAME_STEP_URL = stepUrl;
        RaldenorConfig.isEnableLocalCache = true;
    }

    @Test
    public void recordingIsUploadedAndThePageCalledBack() throws Exception {
        page.mediaUrl(server.url("/upload"));
        // Records for 1100 ms, then state 0 ends the recording and sends it.
        record(1100, 0);

        String js = waitFor(this::lastJs);
        File[] files = new File(Environment.getExternalStorageDirectory(), "SoundRecorder").listFiles();
        assertEquals(1, files.length);
        String name = files[0].getName();
        // Exactly one file: the device ID, an underscore, eight digits, an underscore, six digits
        // and .mp3.
        assertTrue(name, name.matches(CommonUtil.getDeviceID(app) + "_\\d{8}_\\d{6}\\.mp3"));
        // Exactly one upload, naming that file and giving its length in bytes.
        assertEquals("[POST /upload file=" + name + " (" + files[0].length() + " bytes)]", uploads().toString());
        // voiceSendBack gets the server's /voice/ URL for the file with #1 appended.
        assertEquals("JavaScript:txitech.utils.PlatHelper.voiceSendBack('"
                + server.url("/voice/" + name) + "#1')", js);
    }

    @Test
    public void cancelUploadsNothing() throws Exception {
        page.mediaUrl(server.url("/upload"));
        // State -1 cancels: the cancel toast shows, and 300 ms later still nothing has been
        // uploaded.
        record(100, -1);

        assertEquals("取消发送录音", ShadowToast.getTextOfLatestToast());
        Thread.sleep(300);
        assertTrue(uploads().isEmpty());
    }

    @Test
    public void withoutUrlOrSoundOnlyTheFailureTipShows() throws Exception {
        // First there is no media URL, then there is a URL but the microphone is silent; each
        // attempt shows exactly one toast, the last being the recording failure tip, and nothing
        // is uploaded or called back.
        record(100, 0);
        // The condition returns null rather than false until the count is reached, and waitFor
        // treats both as not yet.
        waitFor(() -> ShadowToast.shownToastCount() == 1 ? true : null);

        page.mediaUrl(server.url("/upload"));
        microphone(false);
        record(100, 0);
        waitFor(() -> ShadowToast.shownToastCount() == 2 ? true : null);
        assertEquals("录音失败,请检查录音权限", ShadowToast.getTextOfLatestToast());
        assertTrue(uploads().isEmpty());
        assertNull(lastJs());
    }

    @Test
    public void aSecondStartWhileRecordingIsIgnored() {
        // The second start, made while recording, must start no second service.
        page.audioRecord(1);
        page.audioRecord(1);
        assertNotNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(app).getNextStartedService());
    }

    /** The page records for ms, then calls audioRecord(state); the host runs the service. */
    private void record(long ms, int state) throws InterruptedException {
        page.audioRecord(1);
        // Robolectric does not run a started service on its own, so the test builds it from the
        // intent and delivers onStartCommand.
        Intent intent = shadowOf(app).getNextStartedService();
        ServiceController<RecordingService> service =
                Robolectric.buildService(RecordingService.class, intent).create().startCommand(0, 1);
        Thread.sleep(ms);
        page.audioRecord(state);
        // Ending a recording, whether by stop or cancel, must stop the service.
        assertNotNull(shadowOf(app).getNextStoppedService());
        service.destroy();
        // Runs the main looper so that work posted while the recording ended has finished before
        // the test checks results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<StubServer.Request> uploads() {
        List<StubServer.Request> uploads = new ArrayList<>();
        for (StubServer.Request r : server.getReceived()) {
            if (r.path.equals("/upload")) {
                uploads.add(r);
            }
        }
        return uploads;
    }

    private String lastJs() {
        android.webkit.WebView view = (android.webkit.WebView) RaldeNorSDK.getInstance().getWebView().getView();
        String url = shadowOf(view).getLastLoadedUrl();
        // Only a loaded URL with the JavaScript: prefix counts as a callback; anything else gives
        // null so waitFor keeps polling.
        return url != null && url.startsWith("JavaScript:") ? url : null;
    }

    /** Runs the main looper until the condition gives a value (5 s at most). */
    private static <T> T waitFor(Callable<T> condition) throws Exception {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = condition.call();
            // Both null and Boolean.FALSE mean keep waiting, so a condition can return a boolean
            // or the value wanted; 100 rounds of 50 ms give the limit.
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }
}
