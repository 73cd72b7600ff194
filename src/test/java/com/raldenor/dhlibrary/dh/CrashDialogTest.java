/*
 * Tests the crash path on a ShellHarness with the SDK started. The default uncaught-exception
 * handler must write a crash log, start CrashDialog and exit. The dialog then shows the error and
 * posts it to /err, and its button deletes the log and exits again. ExitTrap turns System.exit
 * into a SecurityException that carries the status so the test can catch it; MainActivityTest also
 * uses its assertExits.
 */
package com.raldenor.dhlibrary.dh;

import static com.raldenor.dhlibrary.dh.ShellHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import com.ixbevex.hero.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;

@RunWith(RobolectricTestRunner.class)
public class CrashDialogTest {

    /** The crash path ends the process with System.exit: the test traps it. */
    public static class ExitTrap extends SecurityManager {
        /**
         * Both checkPermission overrides allow everything, so setting this manager stops only
         * exits.
         */
        @Override
        public void checkPermission(Permission perm) {
        }

        @Override
        public void checkPermission(Permission perm, Object context) {
        }

        @Override
        public void checkExit(int status) {
            // Thrown from within System.exit before the JVM stops, so the call unwinds to the
            // caller; status 0 gives the message "exit 0".
            throw new SecurityException("exit " + status);
        }

        /** Runs the action with the trap set and checks that it ends the process with this status. */
        public static void assertExits(int status, ThrowingRunnable action) throws Throwable {
            // The trap is set only around the action and removed in finally. fail throws an
            // AssertionError, which the catch does not take, so a missing exit fails the test.
            System.setSecurityManager(new ExitTrap());
            try {
                action.run();
                fail("System.exit was not called");
            } catch (SecurityException e) {
                assertEquals("exit " + status, e.getMessage());
            } finally {
                System.setSecurityManager(null);
            }
        }
    }

    private ShellHarness h;

    @Before
    public void setUp() throws Exception {
        h = new ShellHarness();
        // Set for the whole test, unlike assertExits, and removed in tearDown before the harness
        // closes.
        System.setSecurityManager(new ExitTrap());
    }

    @After
    public void tearDown() throws Exception {
        System.setSecurityManager(null);
        h.close();
    }

    /**
     * Like assertExits, but for status 0 only and without setting the trap, which setUp already
     * did.
     */
    private static void expectExit(Runnable action) {
        try {
            action.run();
            fail("System.exit was not called");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        }
    }

    @Test
    public void uncaughtExceptionIsLoggedShownPostedAndClearedByTheButton() throws Exception {
        h.startSdk();
        // Calls the handler the SDK installed directly on this thread, so no thread has to die for
        // it to run.
        expectExit(() -> Thread.getDefaultUncaughtExceptionHandler()
                .uncaughtException(Thread.currentThread(), new IllegalStateException("boom in game")));

        // The handler has written the trace to this file on external storage and asked the harness
        // activity to start CrashDialog.
        File log = new File(Environment.getExternalStorageDirectory(), "crashs/ixbevex_crash.log");
        assertTrue(new String(Files.readAllBytes(log.toPath()), "UTF-8").contains("boom in game"));
        Intent started = shadowOf(h.activity).getNextStartedActivity();
        assertEquals(CrashDialog.class.getName(), started.getComponent().getClassName());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The dialog is built from the very intent the handler started.
        CrashDialog dialog = Robolectric.buildActivity(CrashDialog.class, started).setup().get();
        TextView text = dialog.findViewById(R.id.textView3);
        assertTrue(waitFor(() -> text.getText().toString().contains("boom in game")));
        // The dialog's report reaches the harness server's /err route, which answers "ok"; each
        // recorded entry is the path, a space and the decoded body.
        assertTrue(waitFor(() -> !h.receivedAt("/err").isEmpty()));
        assertTrue(h.receivedAt("/err").get(0).contains("boom in game"));

        // The button exits with status 0 after deleting the crash log and finishing the dialog.
        expectExit(() -> dialog.findViewById(R.id.button).performClick());
        assertFalse(log.exists());
        assertTrue(dialog.isFinishing());
    }
}
