package ben;

import java.util.ArrayList;

public class VMBRecorder {
    /**
     * The temp files of the recording in progress.
     */
    public static ArrayList<String> tempList = new ArrayList<String>();

    /**
     * Starts the list afresh for a new recording.
     */
    public static void initNewTempList() {
        tempList = new ArrayList<String>();
    }
}
