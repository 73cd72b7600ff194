/*
 * Robolectric tests of HeroHelper on a fresh ShellHarness per test. One test reads the JSON that
 * event calls log under the RecordSDK tag. The other starts the SDK, has it add its web view and
 * checks that questionnaire flags arrive as javascript: URLs loaded on that page.
 */
package com.ixbevex.hero;

import static com.raldenor.dhlibrary.dh.ShellHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.raldenor.dhlibrary.dh.ShellHarness;
import com.raldenor.dhlibrary.dh.sdk.RaldeNorSDK;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HeroHelperTest {
    private ShellHarness h;

    @Before
    public void setUp() throws Exception {
        h = new ShellHarness();
    }

    @After
    public void tearDown() throws Exception {
        h.close();
    }

    /**
     * Parses the newest RecordSDK message as JSON; with nothing logged under that tag, get(-1)
     * throws.
     */
    private static JSONObject lastRecord() throws Exception {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("RecordSDK");
        return new JSONObject(logs.get(logs.size() - 1).msg);
    }

    @Test
    public void eventsReachRecordSdkWithTheSharedFields() throws Exception {
        // user_id is static, so the value set here is carried into every later event and appears
        // in both records below.
        HeroHelper.user_id = "u9";
        HeroHelper.serviceState("12", "1");
        JSONObject state = lastRecord();
        assertEquals(HeroHelper.ID_SERVICE_STATE, state.getString("event_id"));
        assertEquals("12", state.getString("sl_server_id"));
        assertEquals("u9", state.getString("user_id"));

        // No server id is passed in this call: the "12" expected below is the one given to
        // serviceState above, and the missing roleLevel comes out as an empty string.
        HeroHelper.userInfo("{\"roleName\":\"Ann\",\"vipLevel\":3}");
        JSONObject info = lastRecord();
        assertEquals(HeroHelper.TITLE_USERINFO, info.getString("event_name"));
        assertEquals("12", info.getString("server_id"));
        assertEquals("Ann", info.getString("role_name"));
        assertEquals("3", info.getString("vip_level"));
        assertEquals("", info.getString("role_level"));
    }

    @Test
    public void questionnaireFlagsBecomeJavascriptCallsOnTheWebView() throws Exception {
        h.startSdk();
        // The web view is created in answer to this message rather than within the call, so the
        // test polls until getWebView is non-null.
        RaldeNorSDK.getInstance().sendEmptyMessage2SDK(RaldeNorSDK.SDK_MSG_ADD_XWALK_VIEW);
        assertTrue(waitFor(() -> RaldeNorSDK.getInstance().getWebView() != null));
        android.webkit.WebView page = (android.webkit.WebView) RaldeNorSDK.getInstance().getWebView().getView();

        HeroHelper.showOrHideQuestionnaire(true);
        // Polled with waitFor, which idles the main looper between checks, so a load posted to it
        // is also seen.
        assertTrue(waitFor(() -> String.valueOf(shadowOf(page).getLastLoadedUrl()).equals(
                "javascript:txApp.TxGame && txApp.TxGame.showOrHideQuestionnaire && txApp.TxGame.showOrHideQuestionnaire(true)")));
        HeroHelper.showOrHideQuestionHint(false);
        assertTrue(waitFor(() -> String.valueOf(shadowOf(page).getLastLoadedUrl()).equals(
                "javascript:txApp.TxGame && txApp.TxGame.showOrHideQuestionHint && txApp.TxGame.showOrHideQuestionHint(false)")));
    }
}
