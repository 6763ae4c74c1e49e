/*
 * Every public entry point, static or instance and whatever its name, ends in the one private
 * print method. print formats a single line and writes it to Android's Log at error, info or debug
 * level. Message calls pass no throwable. Throwable calls pass the exception both as the text and
 * as the trace.
 */
package com.lorvivel.android.utils;

import android.content.Context;
import android.util.Log;

/** The SDK's logger: writes each entry to Android's log with its level, category, type, tag and method. */
public class Logger {

    public enum Level { DEBUG, INFO, ERROR }

    public enum Category { COMMAND, DATA, DATABASE, DEFAULT, ENGAGEMENT, NETWORK, SERVICE, SYNC_MANAGER, UTILS }

    public enum Type { CALLBACK, DEFAULT, LOCATION, NETWORK, PENDING_COMMAND, SCAN, STATE, SYNC }

    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile Logger instance;

    private Logger() {
    }

    /**
     * The unlocked first read skips locking once the instance exists. The second check under the
     * lock keeps two threads that both saw null from creating two instances.
     */
    public static Logger getInstance(Context context) {
        if (instance == null) {
            synchronized (Logger.class) {
                if (instance == null) {
                    instance = new Logger();
                }
            }
        }
        return instance;
    }

    private static void print(Level level, Category category, Type type, String tag, String method, String msg, Throwable t) {
        // A null tag falls back to "Lorvivel".
        String logTag = tag == null ? "Lorvivel" : tag;
        // A null type prints as DEFAULT. For example, category NETWORK, type null, method "send"
        // and msg "timeout" give "[NETWORK/DEFAULT] send: timeout".
        String text = "[" + category + "/" + (type == null ? Type.DEFAULT : type) + "] " + method + ": " + msg;
        // A null level logs at debug; DEBUG itself goes through the default branch.
        switch (level == null ? Level.DEBUG : level) {
            case ERROR:
                // For message-only calls t is null, and Log then prints no stack trace.
                Log.e(logTag, text, t);
                break;
            case INFO:
                Log.i(logTag, text, t);
                break;
            default:
                Log.d(logTag, text, t);
                break;
        }
    }

    public static void log(Context context, Level level, Category category, Type type, String tag, String method, String msg) {
        print(level, category, type, tag, method, msg, null);
    }

    public static void log(Context context, Level level, Category category, String tag, String method, Throwable t) {
        // The message is String.valueOf(t), the exception's toString, and the type is always
        // DEFAULT; Log appends the stack trace.
        print(level, category, Type.DEFAULT, tag, method, String.valueOf(t), t);
    }

    public static void write(Context context, Level level, Category category, Type type, String tag, String method, String msg) {
        print(level, category, type, tag, method, msg, null);
    }

    public static void logException(Context context, Level level, Category category, String tag, String method, Throwable t) {
        print(level, category, Type.DEFAULT, tag, method, String.valueOf(t), t);
    }

    public static void writeException(Context context, Level level, Category category, String tag, String method, Throwable t) {
        print(level, category, Type.DEFAULT, tag, method, String.valueOf(t), t);
    }

    public void logException(Level level, Category category, String tag, String method, Throwable t) {
        print(level, category, Type.DEFAULT, tag, method, String.valueOf(t), t);
    }

    public void log(Level level, Category category, Type type, String tag, String method, String msg) {
        print(level, category, type, tag, method, msg, null);
    }

    public void log(Level level, Category category, String tag, String method, Throwable t) {
        print(level, category, Type.DEFAULT, tag, method, String.valueOf(t), t);
    }

    public void writeException(Level level, Category category, String tag, String method, Throwable t) {
        print(level, category, Type.DEFAULT, tag, method, String.valueOf(t), t);
    }

    public void write(Level level, Category category, Type type, String tag, String method, String msg) {
        print(level, category, type, tag, method, msg, null);
    }
}
