package ben;

import android.content.Context;
import android.media.AudioFormat;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.google.firebase.FirebaseApp;

import java.util.Arrays;

public class Config {
    /**
     * Set by MainActivity.onRecord from the quality setting before each recording starts.
     */
    public static int RECORD_SAMPLE_RATE = 48000;
    public static int RECORD_CHANNEL = AudioFormat.CHANNEL_IN_MONO;

    /**
     * Devices that skip the ad config; none is known.
     */
    private static final String[] NO_AD_DEVICES = {};

    public static String getStorageDirectory() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/VoiceRecorder";
    }

    /**
     * The .temp files of the recording in progress; scanSoundFiles lists only .mp3 files of the
     * storage directory itself, so they are never shown as saved records.
     */
    public static String getTempDirectory() {
        return getStorageDirectory() + "/temp";
    }

    public static String getPreferences(Context context, String key, String defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
    }

    public static void setPreferences(Context context, String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply();
    }

    public static boolean isNoAdDevice(String deviceId) {
        return Arrays.asList(NO_AD_DEVICES).contains(deviceId);
    }

    /**
     * Starts Firebase, whose messaging service delivers the pushes to NotifyService. Without the
     * app's Firebase project config it logs that and the app runs on.
     */
    public static void initFirebaseCloudMessaging(Context context) {
        FirebaseApp.initializeApp(context);
    }
}
