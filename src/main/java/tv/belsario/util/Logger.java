/*
 * Wraps android.util.Log behind one process-wide level held in a volatile static field, so a level
 * set on any thread is seen by later calls on every thread. Each write compares the current level
 * with the level it needs, and the long-named methods and log only forward to the short ones.
 */
package tv.belsario.util;

import android.util.Log;

/**
 * The SDK's logging over android.util.Log. NONE writes nothing, INFO writes info, warnings and
 * errors, VERBOSE writes everything.
 */
public class Logger {

    public enum LogLevel {
        NONE,
        INFO,
        VERBOSE
    }

    /**
     * Starts at VERBOSE, so everything is written until setLogLevel is called.
     */
    private static volatile LogLevel logLevel = LogLevel.VERBOSE;

    public static void setLogLevel(LogLevel level) {
        logLevel = level;
    }

    /**
     * Relies on the declaration order NONE, INFO, VERBOSE: with INFO set, an INFO check is 1 >= 1
     * and passes while a VERBOSE check is 1 >= 2 and fails, so reordering the constants changes
     * what each level writes.
     */
    private static boolean writes(LogLevel needed) {
        return logLevel.ordinal() >= needed.ordinal();
    }

    public static void v(String tag, String msg) {
        if (writes(LogLevel.VERBOSE)) Log.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        if (writes(LogLevel.VERBOSE)) Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        if (writes(LogLevel.INFO)) Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        if (writes(LogLevel.INFO)) Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        if (writes(LogLevel.INFO)) Log.e(tag, msg);
    }

    public static void verbose(String tag, String msg) {
        v(tag, msg);
    }

    public static void debug(String tag, String msg) {
        d(tag, msg);
    }

    public static void info(String tag, String msg) {
        i(tag, msg);
    }

    public static void warn(String tag, String msg) {
        w(tag, msg);
    }

    public static void error(String tag, String msg) {
        e(tag, msg);
    }

    /**
     * Goes out at debug priority, so like d it is written only at VERBOSE.
     */
    public static void log(String tag, String msg) {
        d(tag, msg);
    }
}
