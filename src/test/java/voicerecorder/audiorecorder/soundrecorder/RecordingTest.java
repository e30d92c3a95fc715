/*
 * Robolectric tests of recording, from MainActivity's buttons through RecordingService to the
 * saved MP3. startWithMicrophone grants the permissions and installs a fake microphone that
 * produces a sine wave, so an actual MP3 is encoded. runService plays the system's part by
 * building the service for each intent the activity started and idling the service's own looper.
 * The tests drive the screen this way: btnRecord starts recording and, on a second tap, asks for a
 * name through a prompt that answer fills; btnPause toggles pausing; the timer and the toasts show
 * the outcome. tearDown removes the fake source after each test.
 */
package voicerecorder.audiorecorder.soundrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static voicerecorder.audiorecorder.soundrecorder.SavedRecordsTest.waitFor;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioRecord;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.time.Duration;

import ben.Config;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    /**
     * The AudioRecord that the recorder last read from.
     */
    static AudioRecord microphone;

    /**
     * Does the system's part: hands a started intent to RecordingService and waits until the
     * service's worker has handled it.
     */
    static void runService(Intent intent) {
        // startCommand(0, 1) passes flags 0 and start id 1.
        RecordingService service = Robolectric.buildService(RecordingService.class, intent).create().startCommand(0, 1).get();
        // The service handles commands on its own looper, which is read by reflection; idling that
        // looper runs the queued command to its end before the test checks anything.
        Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
        shadowOf(looper).idle();
    }

    static MainActivity startWithMicrophone() {
        // Both permissions are granted so the activity's checks pass. The test that builds the
        // activity without this helper gets the denial instead.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        microphone = null;
        ShadowAudioRecord.setSourceProvider(new ShadowAudioRecord.AudioRecordSourceProvider() {
            @Override
            public ShadowAudioRecord.AudioRecordSource get(AudioRecord audioRecord) {
                microphone = audioRecord;
                return new ShadowAudioRecord.AudioRecordSource() {
                    // The sample counter is kept across reads, so the wave runs on smoothly from
                    // one buffer to the next.
                    int t = 0;

                    @Override
                    public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                        for (int i = 0; i < sizeInShorts; i++, t++) {
                            // A sine with amplitude 8000, well inside the 16-bit range, and a
                            // period of about 63 samples (2π times 10), giving the encoder a
                            // steady tone.
                            audioData[offsetInShorts + i] = (short) (8000 * Math.sin(t / 10.0));
                        }
                        // Always fills the whole request, so a read never returns an error or
                        // fewer samples.
                        return sizeInShorts;
                    }
                };
            }
        });
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static AlertDialog latestDialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Taps a button of the latest dialog, typing text first where it is a prompt.
     */
    static void answer(int button, String text) {
        AlertDialog dialog = latestDialog();
        // Only a prompt's view is an EditText, so pass null for a confirm dialog.
        if (text != null) ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(button).performClick();
        // Idling runs whatever the click posted to the main thread before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void recordPauseResumeAndSaveMakesAnMp3() throws Exception {
        MainActivity activity = startWithMicrophone();
        TextView timer = activity.findViewById(R.id.recordingDuration);

        activity.findViewById(R.id.btnRecord).performClick();
        // The activity only starts the service; the test has to run it, here with the "record"
        // action.
        Intent record = shadowOf(activity).getNextStartedService();
        assertEquals("record", record.getAction());
        runService(record);
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        assertEquals("Recording...", shadowOf(notifications.getActiveNotifications()[0].getNotification()).getContentText());
        // Android 12 refuses a PendingIntent without a mutability flag
        assertTrue(shadowOf(notifications.getActiveNotifications()[0].getNotification().contentIntent).isImmutable());
        // Lets the activity react to the service's start, so the timer shows 00:00 before any time
        // passes.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("00:00", timer.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals("00:02", timer.getText().toString());

        activity.findViewById(R.id.btnPause).performClick();
        Intent paused = shadowOf(activity).getNextStartedService();
        assertEquals("record_paused", paused.getAction());
        runService(paused);
        shadowOf(Looper.getMainLooper()).idle();
        // While recording is paused, the pause button shows no image.
        assertNull(((ImageButton) activity.findViewById(R.id.btnPause)).getDrawable());
        // Three paused seconds leave the timer at 00:02.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("00:02", timer.getText().toString());
        activity.findViewById(R.id.btnPause).performClick();
        Intent unpaused = shadowOf(activity).getNextStartedService();
        assertEquals("record_unpaused", unpaused.getAction());
        runService(unpaused);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // The paused time is not counted: 2.5 s before the pause plus 1.5 s after it gives 00:04.
        assertEquals("00:04", timer.getText().toString());

        activity.findViewById(R.id.btnRecord).performClick();
        // The name is typed with spaces around it, yet the file checked below is memo.mp3, so the
        // spaces are trimmed.
        answer(DialogInterface.BUTTON_POSITIVE, " memo ");
        Intent stop = shadowOf(activity).getNextStartedService();
        assertEquals("record_stop", stop.getAction());
        runService(stop);

        File saved = new File(Config.getStorageDirectory(), "memo.mp3");
        // Saving finishes on another thread, so the test polls until a toast appears.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Saved to: " + saved.getPath(), ShadowToast.getTextOfLatestToast());
        byte[] head = new byte[2];
        try (FileInputStream in = new FileInputStream(saved)) {
            assertEquals(2, in.read(head));
        }
        // an MPEG audio frame starts with 11 set sync bits; layer III is 01 in bits 1-2
        assertEquals(0xFF, head[0] & 0xFF);
        // The mask 0xE6 keeps the top three sync bits and the two layer bits. 0xE2 means sync set
        // and layer III, ignoring the version and protection bits.
        assertEquals(0xE2, head[1] & 0xE6);
        // More than 1000 bytes, far beyond one frame header, shows that audio was written.
        assertTrue(saved.length() > 1000);
    }

    @Test
    public void savingUnderATakenOrUnusableNameSaysErrorAndOverwritesNothing() throws Exception {
        MainActivity activity = startWithMicrophone();
        File taken = new File(Config.getStorageDirectory(), "memo.mp3");
        // mkdirs has to succeed here, so the storage folder must not exist before this test.
        assertTrue(taken.getParentFile().mkdirs());
        assertTrue(taken.createNewFile());

        // "memo" collides with the empty file made above, and "missing/memo" names a subfolder
        // that does not exist.
        for (String name : new String[]{"memo", "missing/memo"}) {
            activity.findViewById(R.id.btnRecord).performClick();
            runService(shadowOf(activity).getNextStartedService());
            activity.findViewById(R.id.btnRecord).performClick();
            answer(DialogInterface.BUTTON_POSITIVE, name);
            runService(shadowOf(activity).getNextStartedService());
            // Both failures show a toast of "ERROR:" followed by the full target path.
            String error = "ERROR:" + Config.getStorageDirectory() + "/" + name + ".mp3";
            waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(error, ShadowToast.getTextOfLatestToast());
        }
        // The existing file is still empty, so neither failed save wrote over it.
        assertEquals(0, taken.length());
    }

    @Test
    public void cancelInTheNamePromptKeepsRecording() {
        MainActivity activity = startWithMicrophone();
        activity.findViewById(R.id.btnRecord).performClick();
        runService(shadowOf(activity).getNextStartedService());

        activity.findViewById(R.id.btnRecord).performClick();
        // Cancel closes the prompt without starting a stop command.
        answer(DialogInterface.BUTTON_NEGATIVE, null);

        assertNull(shadowOf(activity).getNextStartedService());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals("00:02", ((TextView) activity.findViewById(R.id.recordingDuration)).getText().toString());
        // Stops the recording directly so its thread does not outlive the test.
        runService(new Intent(activity, RecordingService.class).setAction("record_stop"));
    }

    @Test
    public void recordWithoutMicrophoneOrPauseWithoutRecordingAlerts() {
        // Built without startWithMicrophone, so RECORD_AUDIO is not granted.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Pressing pause before any recording gives an alert titled "Recording is not started".
        activity.findViewById(R.id.btnPause).performClick();
        assertEquals("Recording is not started", shadowOf(latestDialog()).getTitle().toString());

        activity.findViewById(R.id.btnRecord).performClick();
        assertEquals(activity.getString(R.string.audio_record_denied), shadowOf(latestDialog()).getMessage().toString());
        assertNull(shadowOf(activity).getNextStartedService());
    }

    @Test
    public void recordIntoAStorageFolderThatCannotBeMadeAlerts() throws Exception {
        MainActivity activity = startWithMicrophone();
        File storage = new File(Config.getStorageDirectory());
        // mkdirs returns false when the parent already exists, so the isDirectory check accepts
        // that case.
        assertTrue(storage.getParentFile().mkdirs() || storage.getParentFile().isDirectory());
        // A plain file sitting at the storage path makes it impossible to create the temp
        // directory under it.
        assertTrue(storage.createNewFile());

        activity.findViewById(R.id.btnRecord).performClick();

        // The alert names the temp directory that could not be made, and no service is started.
        assertEquals("Create directory failed. " + Config.getTempDirectory(), shadowOf(latestDialog()).getMessage().toString());
        assertNull(shadowOf(activity).getNextStartedService());
    }
}
