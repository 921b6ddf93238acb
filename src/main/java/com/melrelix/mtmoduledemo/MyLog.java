/*
 * Wraps android.util.Log behind a compile-time DEBUG switch; with DEBUG false every method logs
 * nothing and returns 0. All methods write at debug priority through d, i and e included. w
 * appends the throwable's full stack trace to the message, while de appends only the exception
 * message after a bar.
 */
package com.melrelix.mtmoduledemo;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

public class MyLog {

    private static final boolean DEBUG = true;

    public static int d(String tag, String msg) {
        if (DEBUG) {
            return Log.d(tag, msg);
        }
        return 0;
    }

    public static int i(String tag, String msg) {
        if (DEBUG) {
            return d(tag, msg);
        }
        return 0;
    }

    public static int w(String tag, String msg, Throwable trowable) {
        if (DEBUG) {
            // With a null throwable, or a null exception in de, the message is logged alone.
            if (trowable != null) {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                trowable.printStackTrace(pw);
                return d(tag, msg + sw);
            } else {
                return d(tag, msg);
            }

        }
        return 0;
    }

    public static int de(String tag, String msg, Exception e) {
        if (DEBUG) {
            if (e != null) {
                return d(tag, msg + "|" + e.getMessage());
            } else {
                return d(tag, msg);
            }
        }
        return 0;
    }

    public static int e(String tag, String msg) {
        if (DEBUG) {
            return d(tag, msg);
        }
        return 0;
    }
}
