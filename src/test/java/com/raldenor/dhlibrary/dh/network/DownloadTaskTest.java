/*
 * Tests DownloadTask and MyDownloadManager against the local server from ShellHarness, with the
 * resource CDN pointed at its /cdn/ path and the update folder set to hero. The first test shows
 * that a missing resource is reported through onFail and leaves no file behind, and that with one
 * task slot a later queued resource still downloads. The second shows that onDestory followed by
 * getInstance gives a manager that still downloads. Files are checked at the path
 * FilePoint.getFilePath gives.
 */
package com.raldenor.dhlibrary.dh.network;

import static com.raldenor.dhlibrary.dh.ShellHarness.text;
import static com.raldenor.dhlibrary.dh.ShellHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.raldenor.dhlibrary.dh.ShellHarness;
import com.raldenor.dhlibrary.dh.autoupdateversion.RaldenorConfig;
import com.raldenor.dhlibrary.dh.utils.MyResourceHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class DownloadTaskTest {
    private ShellHarness h;

    @Before
    public void setUp() throws Exception {
        h = new ShellHarness();
        // A resource path such as res/map.json is fetched from this base plus the path, so the
        // harness answers it on /cdn/res/map.json.
        RaldenorConfig.resCdnUrl = h.base + "/cdn/";
        RaldenorConfig.updateDownloadPath = "hero";
        new File(MyResourceHelper.getResourcePath()).mkdirs();
    }

    @After
    public void tearDown() throws Exception {
        h.close();
    }

    @Test
    public void notFoundIsReportedAndFreesTheSlotForTheNextResource() throws Exception {
        List<String> failures = new CopyOnWriteArrayList<>();
        new DownloadTask(new FilePoint("res/gone.png", null), new MyDownloadListner() {
            @Override public void onFinished(String url, byte[] bytes) { failures.add("finished"); }
            @Override public void onProgress(long progress, long total) { }
            @Override public void onFail(String msg) { failures.add("failed"); }
            @Override public void onCancel() { }
            @Override public void onPause() { }
        }).startDown2Storage();
        // waitFor polls until the listener has been called once; that first call must be onFail,
        // and no file may exist at the resource's path.
        assertTrue(waitFor(() -> !failures.isEmpty()));
        assertEquals("failed", failures.get(0));
        assertFalse(new File(new FilePoint("res/gone.png", null).getFilePath()).exists());

        h.route("/cdn/res/map.json", text("{\"map\":1}"));
        // With a single slot, map.json can only start once gone.png's failed task has given its
        // slot up, so the file appearing shows that a failure frees the slot.
        RaldenorConfig.MAX_TASK_COUNT = 1;
        MyDownloadManager downloads = MyDownloadManager.getInstance();
        downloads.pushRes2WaitingQueue("res/gone.png");
        downloads.pushRes2WaitingQueue("res/map.json");
        downloads.startUpAllDownloads();
        File map = new File(new FilePoint("res/map.json", null).getFilePath());
        assertTrue(waitFor(map::exists));
        assertEquals("{\"map\":1}", new String(Files.readAllBytes(map.toPath()), "UTF-8"));
    }

    @Test
    public void downloadsRunAgainAfterTheManagerIsDestroyed() throws Exception {
        h.route("/cdn/res/map.json", text("{}"));
        h.startSdk();
        MyDownloadManager.getInstance();
        // The singleton is torn down, and the next getInstance must build a working manager;
        // otherwise map.json would never be written.
        MyDownloadManager.onDestory();
        MyDownloadManager.getInstance().pushRes2WaitingQueue("res/map.json");
        MyDownloadManager.getInstance().startUpAllDownloads();
        assertTrue(waitFor(new File(new FilePoint("res/map.json", null).getFilePath())::exists));
    }
}
