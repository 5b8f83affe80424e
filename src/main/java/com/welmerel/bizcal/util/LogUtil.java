/*
 * Static logging hooks whose bodies are empty, so calls log nothing; syncLog only forwards to log
 * under the BC2_SYNC tag.
 */
package com.welmerel.bizcal.util;

public abstract class LogUtil {

    public static void logE(String tag, String msg) {
    }

    public static void logOutOfMemory(OutOfMemoryError error) {

    }

    public static void logException(Exception exception) {

    }

    public static void log(String tag, String msg) {
    }

    public static void syncLog(String msg) {
        log("BC2_SYNC", msg);
    }
}
