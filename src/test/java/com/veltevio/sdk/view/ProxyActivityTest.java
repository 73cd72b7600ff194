/*
 * Exercises ProxyActivity, which is started from the application to lend a real Activity to a
 * mission callback. It then hands that activity's onActivityResult values to an observer.
 */
package com.veltevio.sdk.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProxyActivityTest {
    private final List<String> results = new ArrayList<>();

    /**
     * Runs one mission that starts a "pick" intent for a result with request code 7, then feeds
     * back RESULT_OK with a "picked" intent. autoFinish decides whether the proxy finishes
     * afterwards.
     */
    private ProxyActivity runMission(boolean autoFinish) {
        Application app = RuntimeEnvironment.getApplication();
        ProxyActivity.startActivityForMission(app,
                activity -> activity.startActivityForResult(new Intent("pick"), 7),
                (req, res, data) -> results.add(req + " " + res + " " + data.getAction()), autoFinish);
        Intent started = shadowOf(app).getNextStartedActivity();
        // On Android, starting an activity from an application context requires
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        ProxyActivity proxy = Robolectric.buildActivity(ProxyActivity.class, started).setup().get();
        Intent pick = shadowOf(proxy).getNextStartedActivityForResult().intent;
        shadowOf(proxy).receiveResult(pick, Activity.RESULT_OK, new Intent("picked"));
        return proxy;
    }

    @Test
    public void missionGetsTheActivityAndTheResultReachesTheObserver() {
        ProxyActivity proxy = runMission(true);
        // RESULT_OK is -1, so the observer's line reads "7 -1 picked".
        assertEquals(List.of(7 + " " + Activity.RESULT_OK + " picked"), results);
        assertTrue(proxy.isFinishing());

        assertFalse(runMission(false).isFinishing());
    }

    @Test
    public void recreatedProxyDoesNotRunTheMissionAgain() {
        List<Activity> runs = new ArrayList<>();
        Application app = RuntimeEnvironment.getApplication();
        // A null observer is accepted here. Recreating the proxy must not rerun the mission, so
        // the mission runs exactly once.
        ProxyActivity.startActivityForMission(app, runs::add, null);
        Robolectric.buildActivity(ProxyActivity.class, shadowOf(app).getNextStartedActivity()).setup().recreate();
        assertEquals(1, runs.size());
    }
}
