/*
 * Sends caught throwables to the Android error log under one shared tag, with the stack trace
 * attached.
 */
package app.core.util;

import android.util.Log;

/**
 * Writes caught errors to the log, so a failure that a screen recovers from still leaves a trace.
 */
public class ErrorLogger {
    public static final String TAG = "Forum";

    public static void log(Throwable throwable) {
        // String.valueOf writes a null message as the text "null" rather than passing null on to
        // Log.e.
        Log.e(TAG, String.valueOf(throwable.getMessage()), throwable);
    }

    public static void logException(Exception ex) {
        Log.e(TAG, String.valueOf(ex.getMessage()), ex);
    }

    public static void logError(Error er) {
        Log.e(TAG, String.valueOf(er.getMessage()), er);
    }
}
