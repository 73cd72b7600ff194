/*
 * Checks ReflectUtil.invokeMethod. It must find a protected method declared in a superclass,
 * matching boxed Integer arguments to int parameters and a String to CharSequence. It must throw
 * NoSuchMethodException for an unknown name, or for an argument of another type such as "111"
 * where an int is expected.
 */
package com.veltevio.sdk.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ReflectUtilTest {

    static class Screen {
        String last;

        protected void onActivityResult(int requestCode, int resultCode, CharSequence data) {
            last = requestCode + "/" + resultCode + "/" + data;
        }
    }

    static class GameScreen extends Screen {
    }

    @Test
    public void findsInheritedProtectedMethodFromBoxedArguments() throws Exception {
        GameScreen screen = new GameScreen();
        ReflectUtil.invokeMethod(screen, "onActivityResult", new Object[]{111, 222, "data"});
        assertEquals("111/222/data", screen.last);
    }

    @Test(expected = NoSuchMethodException.class)
    public void missingNameThrows() throws Exception {
        ReflectUtil.invokeMethod(new GameScreen(), "onPayResult", new Object[]{111, 222, "data"});
    }

    @Test(expected = NoSuchMethodException.class)
    public void argumentsOfOtherTypesDoNotMatch() throws Exception {
        ReflectUtil.invokeMethod(new GameScreen(), "onActivityResult", new Object[]{"111", 222, "data"});
    }
}
