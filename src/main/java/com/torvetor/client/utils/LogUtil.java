/*
 * Static logging entry points that take a tag and, for some, a Throwable; each one compares
 * currentLevel with its own level before doing anything. The short-named methods (c, f, log,
 * logDebug, warn, d) only forward to info, debug or warning, so the level check happens in one
 * place. getCallerLineNumber and getTimeTag both read the calling method's source line from the
 * current thread's stack trace.
 */
package com.torvetor.client.utils;

public final class LogUtil {
    /**
     * Minimum level that passes the checks; no method here writes it, so it stays VERBOSE (value
     * 0) and every level check is true.
     */
    private static LOGLEVEL currentLevel = LOGLEVEL.VERBOSE;

    public enum LOGLEVEL {
        /**
         * Values rise with severity from 0 to 5; a call passes when currentLevel.value <= its own
         * level's value, so NON (5) would block every call, ERROR included.
         */
        VERBOSE(0), DEBUG(1), INFO(2), WARNING(3), ERROR(4), NON(5);
        int value;

        LOGLEVEL(int i) {
            value = i;
        }

        public int getValue() {
            return value;
        }

    }


    public static void logNoop(String tag) {
    }

    // The level checks are kept, but no output is produced.
    public static void debug(String tag) {
        if (currentLevel.value <= LOGLEVEL.DEBUG.value) {
        }
    }

    public static void verbose(String tag) {
        if (currentLevel.value <= LOGLEVEL.VERBOSE.value) {
        }
    }

    public static void info(String tag) {
        if (currentLevel.value <= LOGLEVEL.INFO.value) {
        }
    }

    public static void debug(String tag, Throwable throwable) {
        if (currentLevel.value <= LOGLEVEL.DEBUG.value) {
        }
    }

    public static void warning(String tag) {
        if (currentLevel.value <= LOGLEVEL.WARNING.value) {
        }
    }

    public static void warning(String tag, Throwable throwable) {
        if (currentLevel.value <= LOGLEVEL.WARNING.value) {
        }
    }

    public static void error(String tag) {
        if (currentLevel.value <= LOGLEVEL.ERROR.value) {
        }
    }

    /**
     * Index 0 of Thread.getStackTrace is getStackTrace itself and index 1 is this method, so index
     * 2 is the frame that called this method.
     */
    public static int getCallerLineNumber() {
        return Thread.currentThread().getStackTrace()[2].getLineNumber();
    }

    public static void error(String tag, Throwable throwable) {
        if (currentLevel.value <= LOGLEVEL.ERROR.value) {
        }
    }
    /**
     * From here down, c, f, log, logDebug, warn and d are aliases that delegate unchanged, with
     * the same level checks as their targets.
     */
    public static void c(String tag) {
        info(tag);
    }

    public static void f(String tag) {
        debug(tag);
    }

    public static void log(String tag) {
        info(tag);
    }

    public static void logDebug(String tag) {
        debug(tag);
    }

    public static void warn(String tag) {
        warning(tag);
    }

    public static void d(String tag, Throwable throwable) {
        debug(tag, throwable);
    }

    /**
     * Returns a source line number, computed exactly as getCallerLineNumber does, not a time
     * value.
     */
    public static int getTimeTag() {
        return Thread.currentThread().getStackTrace()[2].getLineNumber();
    }
}
