/*
 * Thin wrappers over android.util.Log that write verbose messages, and exceptions with their stack
 * traces, under one tag.
 */
package ben;

import android.util.Log;

/**
 * The app's log, under one tag.
 */
public class QLog {
    private static final String TAG = "VoiceRecorder";

    public static void v(String message) {
        Log.v(TAG, message);
    }

    public static void e(Exception e) {
        Log.e(TAG, String.valueOf(e.getMessage()), e);
    }
}
