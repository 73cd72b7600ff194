/*
 * Tests the user-agreement dialog: its clickable agreement names, agreeing and rejecting. open(n)
 * builds the "agreement" setting as JSON with version "3" and the first n rows of FOUR. It then
 * shows the dialog through DialogRouter with the activity and a callback that counts completions.
 * checkLinks clicks each span in reading order, checks the protocol page it opens, then goes back.
 * The agree and reject tests read the saved preferences, and the agree test also reads the report
 * the local server got at /data. setUp points DataReporter at that server before any dialog opens.
 */
package com.torsato.dialog;

import static com.torsato.TestSupport.await;
import static com.veltevio.sdk.GPTestSupport.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.torsato.TestSupport;
import com.torsato.config.AppInfo;
import com.torsato.config.ConfigLoader;
import com.torsato.config.ConfigManager;
import com.torsato.config.DataReporter;
import com.torsato.config.IdStatusRequester;
import com.torsato.config.PreferenceStore;
import com.torsato.listener.VoidCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Comparator;

@RunWith(RobolectricTestRunner.class)
public class UserAgreementDialogTest {

    /**
     * Each row is a key prefix, the display name and the page URL; open(n) takes the first n rows,
     * so row order decides which agreements exist.
     */
    private static final String[][] FOUR = {
            {"userAgr", "用户协议", "http://127.0.0.1/user"},
            {"priAgr", "隐私政策", "http://127.0.0.1/privacy"},
            {"childAgr", "儿童隐私保护指引", "http://127.0.0.1/child"},
            {"sdkAgr", "第三方SDK协议", "http://127.0.0.1/sdk"}};

    private Application app;
    private Activity activity;
    private TestSupport.Server server;
    /**
     * Counts calls of the listener given to the dialog: 1 after agreeing, 0 after a reject.
     */
    private int completed;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        ConfigLoader.loadConfig(app);
        ConfigManager.getInstance().setContext(app);
        // The data endpoint answers 200 with an empty body; the agree test takes the recorded
        // request to see that a report was sent.
        server = new TestSupport.Server().answer("/data", 200, new byte[0]);
        DataReporter.dataUrl = server.url("/data");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private UserAgreementDialog open(int agreements) throws Exception {
        StringBuilder json = new StringBuilder("{\"version\":\"3\"");
        for (int i = 0; i < agreements; i++) {
            json.append(",\"").append(FOUR[i][0]).append("Name\":\"").append(FOUR[i][1])
                    .append("\",\"").append(FOUR[i][0]).append("Url\":\"").append(FOUR[i][2]).append('"');
        }
        AppInfo.getInstance().putString("agreement", json.append('}').toString());
        DialogRouter.show(activity, UserAgreementDialog.class, DialogRouter.params()
                .put("pdg_activity", activity)
                .put("spls_listener", (VoidCallback) () -> completed++));
        return (UserAgreementDialog) ShadowDialog.getLatestDialog();
    }

    /** The shown view with the given text. */
    static View withText(Dialog dialog, String text) {
        // Only visible TextViews match, so hidden views with the same label are skipped; the
        // result is null when nothing matches.
        return find(dialog.getWindow().getDecorView(), v -> v instanceof TextView
                && v.getVisibility() == View.VISIBLE && text.contentEquals(((TextView) v).getText()));
    }

    /** Opens each link of the dialog and checks the page it shows, then goes back. */
    private void checkLinks(UserAgreementDialog dialog, String[]... expected) {
        // The protocol text is the first TextView whose text is Spanned and carries at least one
        // ClickableSpan.
        TextView protocolView = (TextView) find(dialog.getWindow().getDecorView(), v -> v instanceof TextView
                && ((TextView) v).getText() instanceof Spanned
                && ((Spanned) ((TextView) v).getText()).getSpans(0, ((TextView) v).length(), ClickableSpan.class).length > 0);
        Spanned text = (Spanned) protocolView.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        // Sorting by start offset pairs the spans with the expected rows in reading order,
        // whatever order getSpans returns them in.
        Arrays.sort(links, Comparator.comparingInt(text::getSpanStart));
        assertEquals(expected.length, links.length);
        for (int i = 0; i < links.length; i++) {
            assertTrue(text.toString().contains("《" + expected[i][1] + "》"));
            // Each span covers the name and the closing bracket but not the opening one: for
            // 《隐私政策》 the linked text is 隐私政策》.
            assertEquals(expected[i][1] + "》",
                    text.subSequence(text.getSpanStart(links[i]), text.getSpanEnd(links[i])).toString());
            // A click swaps the dialogs: the protocol page shows its title and loads that row's
            // URL while the agreement dialog is hidden.
            links[i].onClick(protocolView);
            ProtocolWebDialog page = (ProtocolWebDialog) ShadowDialog.getLatestDialog();
            assertTrue(page.isShowing());
            assertFalse(dialog.isShowing());
            assertNotNull(withText(page, expected[i][1]));
            WebView web = (WebView) find(page.getWindow().getDecorView(), v -> v instanceof WebView);
            assertEquals(expected[i][2], shadowOf(web).getLastLoadedUrl());

            // Back on the page closes it and shows the agreement dialog again, so the next link
            // can be clicked.
            page.onBackPressed();
            assertFalse(page.isShowing());
            assertTrue(dialog.isShowing());
        }
    }

    @Test
    public void eachAgreementNameOpensItsPageAndBackReturns() throws Exception {
        checkLinks(open(4), FOUR);
    }

    @Test
    public void withoutSdkAgreementTheThirdLinkIsTheChildOne() throws Exception {
        // With three rows there is no sdk link, and the child agreement is the third and last
        // span.
        checkLinks(open(3), FOUR[0], FOUR[1], FOUR[2]);
    }

    @Test
    public void agreeSavesVersionDismissesAndCallsListenerWhileBackDoesNothing() throws Exception {
        UserAgreementDialog dialog = open(4);
        // Back does nothing, so agreeing or rejecting are the only ways out.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());

        withText(dialog, "同意").performClick();
        assertFalse(dialog.isShowing());
        assertEquals(1, completed);
        // The preferences are polled, not read once: the test waits until agreedVersion equals the
        // JSON's "3" and agreed is true.
        await(() -> "3".equals(PreferenceStore.getPreference(app, "agreedVersion", ""))
                && (Boolean) PreferenceStore.getPreference(app, "agreed", false));
        assertEquals("/data", server.take().uri);
    }

    @Test
    public void rejectClearsAgreedAndAsksBeforeExiting() throws Exception {
        // Starts from an agreed state so that the reject click can be seen clearing it.
        IdStatusRequester.setAgreed(app, true);
        await(() -> (Boolean) PreferenceStore.getPreference(app, "agreed", false));
        UserAgreementDialog dialog = open(4);

        withText(dialog, "拒绝").performClick();
        // The default here is true, so the wait ends only once agreed has really been stored as
        // false, not when the key is missing.
        await(() -> !(Boolean) PreferenceStore.getPreference(app, "agreed", true));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("若拒绝相关协议，将会退出游戏。", shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the exit is confirmed, the activity is not finishing, the dialog still shows and
        // the listener has not been called.
        assertFalse(activity.isFinishing());
        assertTrue(dialog.isShowing());
        assertEquals(0, completed);
    }
}
