/*
 * Holds four global flags, all false at start, shared as mutable static state.
 */
package com.torsato.config;

public class SdkFlags {
    public static Boolean flagOne = false;
    public static Boolean flagTwo = false;
    public static Boolean flagThree = false;
    public static boolean flagFour = false;
}
