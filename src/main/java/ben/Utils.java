/*
 * Static helpers that list saved recordings, format the current time and durations, and read the
 * screen size in dp.
 */
package ben;

import android.app.Activity;
import android.util.DisplayMetrics;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import voicerecorder.audiorecorder.soundrecorder.models.Record;

public class Utils {

    /**
     * The .mp3 files of the folder, newest first; a folder that does not exist gives an empty
     * list.
     */
    public static ArrayList<Record> scanSoundFiles(String directory) {
        ArrayList<Record> records = new ArrayList<Record>();
        File[] files = new File(directory).listFiles();
        // listFiles returns null when the path is not a readable directory.
        if (files == null) return records;
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                // The arguments are reversed so that later modification times sort first.
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        for (File file : files) {
            // The suffix test ignores case, so "A.MP3" is listed; folders such as temp are
            // skipped.
            if (file.isFile() && file.getName().toLowerCase(Locale.US).endsWith(".mp3")) {
                records.add(new Record(file));
            }
        }
        return records;
    }

    public static String currentDate() {
        // Gives fourteen digits with an underscore after the eighth, which sort in time order.
        return currentDate("yyyyMMdd_HHmmss");
    }

    public static String currentDate(String format) {
        return new SimpleDateFormat(format, Locale.US).format(new Date());
    }

    /**
     * Seconds as "mm:ss".
     */
    public static String getDurationString(int seconds) {
        // For example, 125 seconds gives "02:05". Minutes are not folded into hours, so 3725 gives
        // "62:05".
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * The display's width and height in dp.
     */
    public static float[] getDisplayInfo(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // For example, a width of 1080 px at density 2.625 gives about 411 dp.
        return new float[]{metrics.widthPixels / metrics.density, metrics.heightPixels / metrics.density};
    }
}
