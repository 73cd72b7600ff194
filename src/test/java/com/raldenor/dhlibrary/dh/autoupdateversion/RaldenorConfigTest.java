/*
 * Checks that configuration loading ends the process with status 0 when GameAgent in config.ini is
 * not a number. hostWithConfig gives a Host whose own class finds the supplied text as
 * assets/config.ini. The test passes that Host and a package name to initApplication, then runs
 * loadConfig inside CrashDialogTest.ExitTrap.
 */
package com.raldenor.dhlibrary.dh.autoupdateversion;

import android.content.Context;
import android.content.ContextWrapper;

import com.raldenor.dhlibrary.dh.CrashDialogTest;
import com.raldenor.dhlibrary.dh.sdk.RaldeNorSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class RaldenorConfigTest {

    /** loadConfig reads /assets/config.ini through the context's class: this one is loaded where that file is given. */
    public static class Host extends ContextWrapper {
        public Host() {
            super(null);
        }
    }

    private static Context hostWithConfig(String ini) throws Exception {
        ClassLoader parent = RaldenorConfigTest.class.getClassLoader();
        ClassLoader loader = new ClassLoader(parent) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // Every class but Host goes to the parent, so Android and test types stay the ones
                // the rest of the test shares; only Host gets this loader as its defining loader.
                if (!name.equals(Host.class.getName())) {
                    return super.loadClass(name, resolve);
                }
                // Host's bytes are read from the parent's class file and defined here instead of
                // delegating, which is what routes Host.class resource lookups to the override
                // below.
                try (InputStream in = parent.getResourceAsStream(name.replace('.', '/') + ".class")) {
                    byte[] bytes = in.readAllBytes();
                    return defineClass(name, bytes, 0, bytes.length);
                } catch (java.io.IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
            }

            @Override
            public InputStream getResourceAsStream(String name) {
                // Class.getResourceAsStream drops the leading slash of an absolute name before
                // asking the loader, so the match is on assets/config.ini without it; every other
                // resource falls through unchanged.
                return "assets/config.ini".equals(name)
                        ? new ByteArrayInputStream(ini.getBytes(StandardCharsets.UTF_8))
                        : super.getResourceAsStream(name);
            }
        };
        // Reflection is needed because a plain new Host() would use the copy of Host from the
        // test's own loader.
        return (Context) loader.loadClass(Host.class.getName()).getConstructor().newInstance();
    }

    @Test
    public void nonNumericAgentEndsTheProcess() throws Throwable {
        RaldeNorSDK.getInstance().initApplication(hostWithConfig(
                "GameDoorUrl=http://127.0.0.1/door\nGameAgent=twelve\nGameFirstJs=main.js\n"), "com.ixbevex.hero");
        CrashDialogTest.ExitTrap.assertExits(0, RaldenorConfig::loadConfig);
    }
}
