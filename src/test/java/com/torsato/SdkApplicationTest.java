/*
 * Checks that starting SdkApplication on fresh singletons loads the app's plain config into
 * AppInfo, ChannelInfo and DataReporter and writes an init success line to
 * syshugame/torsato.hugame.<appId>.
 */
package com.torsato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.torsato.config.AppInfo;
import com.torsato.config.ChannelInfo;
import com.torsato.config.DataReporter;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = SdkApplication.class)
public class SdkApplicationTest {

    @Test
    public void startLoadsPlainConfigAndLogsInit() throws Exception {
        TestSupport.resetSingletons();
        File sysDir = new File(Environment.getExternalStorageDirectory(), "syshugame");

        // Robolectric has already created the application, so calling onCreate again reruns
        // startup against the singletons just reset.
        RuntimeEnvironment.getApplication().onCreate();

        assertEquals("10031", AppInfo.getInstance().getAppId());
        assertEquals(1001, ChannelInfo.getInstance().getChannelId());
        assertEquals("http://127.0.0.1:18080/activate", AppInfo.getInstance().getString("activeUrl"));
        assertEquals("http://127.0.0.1:18080/data", DataReporter.dataUrl);
        String log = new String(Files.readAllBytes(new File(sysDir, "torsato.hugame.10031").toPath()), "UTF-8");
        assertTrue(log, log.startsWith("{\"action\":\"init\",\"info\":{\"status\":\"success\""));
    }
}
