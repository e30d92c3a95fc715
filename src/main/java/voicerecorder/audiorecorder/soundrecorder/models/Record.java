/*
 * A saved recording whose name and path are taken from the file when it is constructed. The
 * duration text is fixed at that point, while date and size are read from the file on each call.
 * The setters change only these fields, not the file, and the cached duration stays as it was.
 */
package voicerecorder.audiorecorder.soundrecorder.models;

import android.media.MediaMetadataRetriever;

import ben.QLog;
import ben.Utils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One saved recording. The duration is read once, when the record is made.
 */
public class Record {
    private String name;
    private String path;
    private String duration;

    public Record(File file) {
        name = file.getName();
        path = file.getAbsolutePath();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            // The metadata gives milliseconds as text. A missing value makes parseInt throw and
            // the duration falls back to "00:00"; otherwise 65400 ms gives 65 s and then "01:05".
            int millis = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            duration = Utils.getDurationString(millis / 1000);
        } catch (Exception e) {
            duration = "00:00";
        }
        // The release has its own try, so the retriever is freed even when reading failed.
        try {
            retriever.release();
        } catch (IOException e) {
            QLog.e(e);
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNameWithoutExtension() {
        int dot = name.lastIndexOf('.');
        // Cuts at the last dot, so "a.b.mp3" gives "a.b"; a name without a dot is returned whole.
        return dot < 0 ? name : name.substring(0, dot);
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Makes a new File on each call, so the getters below see the file as it is now.
     */
    public File getFile() {
        return new File(path);
    }

    public String getDate() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(getFile().lastModified()));
    }

    public String getDuration() {
        return duration;
    }

    /**
     * The file's size, readable: "830 B", "12.5 KB", "3.2 MB".
     */
    public String getSize() {
        double size = getFile().length();
        String[] units = {"B", "KB", "MB", "GB"};
        int unit = 0;
        // Divides by 1024 until the size is under 1024 or the unit is GB, so 12800 bytes becomes
        // 12.5 KB.
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        // Plain bytes are shown as a whole number; larger units get one decimal.
        return unit == 0 ? (long) size + " B" : String.format(Locale.US, "%.1f %s", size, units[unit]);
    }
}
