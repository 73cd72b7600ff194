/*
 * Tracks whether the app as a whole is in the foreground and drives a periodic online report from
 * it. registerLifecycle hooks activity resume and pause: a pause posts a delayed check, and only
 * if no activity resumes within 500 ms is the app marked backgrounded, which arms a one-minute
 * idle timer that stops reporting. startReporting calls ActiveCodeManager.reportOnline at once and
 * then every five minutes. When the app returns to the foreground with user info present after
 * reporting was stopped, reporting restarts with the last activity and role that were reported.
 * Timers and flags are shared instance state touched from the main thread and timer threads.
 */
package com.torsato.config;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.torsato.TorsaTo;
import com.torsato.bean.RoleInfo;
import com.torsato.http.ActiveCodeManager;

import java.util.Timer;
import java.util.TimerTask;

public class OnlineStatusTracker {
    private static final String LOG_TAG = "frameLib.rous";
    /**
     * Grace period between a pause and treating the app as backgrounded, so a move between
     * activities, where the next resume follows the pause, does not count as leaving.
     */
    public static final int BACKGROUND_CHECK_DELAY_MS = 500;
    /**
     * 300000 ms is five minutes between online reports.
     */
    private static final int REPORT_INTERVAL_MS = 300000;
    /**
     * 60000 ms, one minute in the background, before reporting stops.
     */
    private static final int IDLE_TIMEOUT_MS = 60000;
    private static volatile OnlineStatusTracker instance = null;

    private Timer reportTimer = null;
    private Timer idleTimer = null;
    /**
     * Set by stopReporting so the next background-to-foreground transition knows reporting must be
     * restarted.
     */
    private Boolean reportPending = false;
    /**
     * Written by the report task on each run, so a restart reuses the arguments of the last report
     * that actually ran.
     */
    private Activity lastActivity = null;
    private RoleInfo lastRoleInfo = null;
    private boolean inForeground = false;
    /**
     * True between a pause and the next resume; the delayed check needs both this and inForeground
     * to mark the app backgrounded.
     */
    private boolean paused = true;
    /**
     * The no-argument Handler binds to the looper of the thread that first calls getInstance, so
     * delayed checks run on that thread, which must have a looper.
     */
    private Handler handler = new Handler();
    /**
     * The last posted background check, kept so a resume or a newer pause can cancel it.
     */
    private Runnable pendingBackgroundCheck;

    private OnlineStatusTracker() {
    }

    public static OnlineStatusTracker getInstance() {
        if (instance == null) {
            synchronized (OnlineStatusTracker.class) {
                if (instance == null) {
                    instance = new OnlineStatusTracker();
                }
            }
        }
        return instance;
    }

    public void registerLifecycle(Application app) {
        try {
            // Activity lifecycle callbacks exist from API 14; on older versions nothing is
            // registered and foreground tracking never runs.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                app.registerActivityLifecycleCallbacks(
                        new Application.ActivityLifecycleCallbacks() {
                            public void onActivityResumed(Activity activity) {
                                paused = false;
                                // Computed before inForeground is set, so it is true on the first
                                // resume and on the first resume after the app was marked
                                // backgrounded.
                                boolean wasBackground = !inForeground;
                                inForeground = true;
                                if (pendingBackgroundCheck != null) {
                                    // Cancels the pending check so a pause followed quickly by a
                                    // resume never marks the app backgrounded.
                                    handler.removeCallbacks(pendingBackgroundCheck);
                                }
                                if (wasBackground) {
                                    Log.d(LOG_TAG, "b2f");
                                    // Returning before the idle minute ends cancels the stop, so
                                    // the report timer keeps running untouched.
                                    cancelIdleStop();
                                    if (TorsaTo.getInstance().getUserInfo() != null) {
                                        // Only true after stopReporting actually cancelled a
                                        // timer. Example: in the background for 70 s, the idle
                                        // timer fires at 60 s and sets this flag, so the next
                                        // resume restarts reporting with lastActivity and
                                        // lastRoleInfo.
                                        if (reportPending) {
                                            reportPending = false;
                                            startReporting(lastActivity, lastRoleInfo);
                                        }
                                    }
                                } else {
                                    Log.d(LOG_TAG, "still in f");
                                }
                            }

                            public void onActivityPaused(Activity activity) {
                                paused = true;
                                if (pendingBackgroundCheck != null) {
                                    handler.removeCallbacks(pendingBackgroundCheck);
                                }
                                // Treat the app as backgrounded only if no activity resumes within the delay
                                handler.postDelayed(
                                        (pendingBackgroundCheck = new Runnable() {
                                            public void run() {
                                                // Runs 500 ms after the pause; if no resume happened
                                                // in between, both flags still hold and the app is
                                                // marked backgrounded, starting the idle countdown.
                                                if (inForeground && paused) {
                                                    Log.d(LOG_TAG, "f2b");
                                                    inForeground = false;
                                                    scheduleIdleStop();
                                                } else {
                                                    Log.d(LOG_TAG, "still in f");
                                                }
                                            }
                                        }),
                                        BACKGROUND_CHECK_DELAY_MS);
                            }

                            public void onActivityCreated(Activity activity, Bundle bundle) {
                            }

                            public void onActivityDestroyed(Activity activity) {
                            }

                            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
                            }

                            public void onActivityStarted(Activity activity) {
                            }

                            public void onActivityStopped(Activity activity) {
                            }
                        });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void startReporting(final Activity activity, final RoleInfo roleInfo) {
        try {
            // A second call while a timer is running does nothing, so the activity and role from
            // the first call keep being reported until stopReporting.
            if (reportTimer == null) {
                Log.d(LOG_TAG, "rpt_ol_msg...if");
                reportTimer = new Timer();
                reportTimer.schedule(
                        new TimerTask() {
                            public void run() {
                                Log.d(LOG_TAG, "rpt_ol_msg");
                                lastActivity = activity;
                                lastRoleInfo = roleInfo;
                                ActiveCodeManager.getInstance().reportOnline(activity, roleInfo);
                            }
                        },
                        0L,
                        REPORT_INTERVAL_MS);
            } else {
                Log.d(LOG_TAG, "rpt_ol_msg...else");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stopReporting() {
        try {
            if (reportTimer != null) {
                Log.d(LOG_TAG, "srt");
                reportTimer.cancel();
                reportTimer = null;
                // Set only when a timer was actually cancelled, so the next return to the
                // foreground restarts reporting.
                reportPending = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void scheduleIdleStop() {
        try {
            // Does nothing when reporting is not running or an idle stop is already armed.
            if (reportTimer != null && idleTimer == null) {
                Log.d(LOG_TAG, "stmt");
                idleTimer = new Timer();
                idleTimer.schedule(
                        new TimerTask() {
                            public void run() {
                                // Locks the tracker like cancelIdleStop, so if a cancel runs first
                                // it clears idleTimer and the stop is skipped.
                                synchronized (OnlineStatusTracker.this) {
                                    if (idleTimer != null) {
                                        // idleTimer is not reset here, so later scheduleIdleStop
                                        // calls do nothing until cancelIdleStop clears it on the
                                        // next return to the foreground.
                                        stopReporting();
                                    }
                                }
                            }
                        },
                        IDLE_TIMEOUT_MS);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized void cancelIdleStop() {
        try {
            if (idleTimer != null) {
                Log.d(LOG_TAG, "smt");
                idleTimer.cancel();
                idleTimer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
