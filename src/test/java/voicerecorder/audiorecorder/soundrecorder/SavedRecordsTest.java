/*
 * Robolectric tests of the saved-recordings screen. Each test starts from three small mp3 files in
 * the storage folder and opens the Saved tab through the bottom navigation. The tests then check
 * the list, the inline player, the row menu and the Record model. makeRecords seeds the files,
 * their modification times and the durations the shadow metadata retriever and media player
 * report. The helpers are static so other test classes reuse them, and waitFor sleeps for real
 * time between main-looper idles so work finishing outside the main looper can be observed.
 */
package voicerecorder.audiorecorder.soundrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static voicerecorder.audiorecorder.soundrecorder.RecordingTest.answer;
import static voicerecorder.audiorecorder.soundrecorder.RecordingTest.latestDialog;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.PopupMenu;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import ben.Config;
import ben.Utils;
import voicerecorder.audiorecorder.soundrecorder.models.Record;

@RunWith(RobolectricTestRunner.class)
public class SavedRecordsTest {
    /**
     * Folder returned by makeRecords; tests check file names inside it after renaming or deleting.
     */
    File storage;

    /**
     * Three recordings, "c" the newest; the host reads each as 65 s long.
     */
    @Before
    public void setUp() throws Exception {
        storage = makeRecords();
    }

    /**
     * Builds the fixture and returns the storage folder. mkdirs must return true, so the temp
     * folder must not exist yet when this runs; an empty left.temp is also created in it.
     */
    static File makeRecords() throws Exception {
        // FileProvider keeps its roots for good, and each test has another storage folder
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        File storage = new File(Config.getStorageDirectory());
        assertTrue(new File(Config.getTempDirectory()).mkdirs());
        assertTrue(new File(Config.getTempDirectory(), "left.temp").createNewFile());
        String[] names = {"a.mp3", "b.mp3", "c.mp3"};
        for (int i = 0; i < names.length; i++) {
            File file = new File(storage, names[i]);
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(new byte[100]);
            }
            // Times rise one minute per file: a at 1700000000000, b 60000 ms later, c 120000 ms
            // later. That makes c the newest and first in a newest-first list, and a the last.
            assertTrue(file.setLastModified(1700000000000L + i * 60000L));
            // 65000 ms is the duration the list reads for each file; 65 s shows as 01:05.
            ShadowMediaMetadataRetriever.addMetadata(file.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "65000");
        }
        // Every data source the shadow player opens reports 65000 ms with a preparation delay of
        // 0.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return new ShadowMediaPlayer.MediaInfo(65000, 0);
            }
        });
        return storage;
    }

    /**
     * Checks the condition up to 500 times, sleeping 10 ms and running due main-looper tasks
     * between checks, about 5 s in all. It then fails by assertion if the condition is still
     * false.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Opens the Saved tab as a user does and waits until the scan has filled the list.
     */
    static MainActivity openSavedTab(boolean storagePermission) throws InterruptedException {
        // Granted before the activity is built, so the permission is in place when the tab opens.
        if (storagePermission) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.navigation_dashboard).performClick();
        // Without the permission nothing is awaited; the caller reads the alert instead.
        if (storagePermission) {
            waitFor(() -> activity.findViewById(R.id.tab_saved).getVisibility() == View.VISIBLE);
            // Lets tasks posted up to 100 ms ahead run before rows are read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return activity;
    }

    static MyRecyclerViewAdapter.ViewHolder row(MainActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.list_saved);
        // Gives null if no view holder is bound at that position.
        return (MyRecyclerViewAdapter.ViewHolder) list.findViewHolderForAdapterPosition(position);
    }

    static String title(MainActivity activity) {
        return PlayActivityTest.text(activity, R.id.action_bar_title);
    }

    @Test
    public void savedTabListsTheRecordingsNewestFirst() throws Exception {
        MainActivity activity = openSavedTab(true);

        // The count in the title matches the three seeded files.
        assertEquals("Saved records (3)", title(activity));
        MyRecyclerViewAdapter.ViewHolder first = row(activity, 0);
        assertEquals("c.mp3", first.mRecordName.getText().toString());
        assertEquals(MainActivity.records.get(0).getDate(), first.mRecordDate.getText().toString());
        // 65000 ms is 65 s, shown as minutes and seconds: 01:05.
        assertEquals("01:05", first.mRecordDuration.getText().toString());
        // The oldest file, a.mp3, is last at row 2.
        assertEquals("a.mp3", row(activity, 2).mRecordName.getText().toString());
    }

    @Test
    public void savedTabWithoutStoragePermissionAlerts() throws Exception {
        MainActivity activity = openSavedTab(false);

        assertEquals(activity.getString(R.string.sd_card_denied), shadowOf(latestDialog()).getMessage().toString());
    }

    static boolean playing(Object activity) {
        // Reads the private mediaPlayer field by reflection; false while none has been created.
        MediaPlayer player = ReflectionHelpers.getField(activity, "mediaPlayer");
        return player != null && player.isPlaying();
    }

    @Test
    public void quickPlayPlaysTheRowAndASecondTapPauses() throws Exception {
        final MainActivity activity = openSavedTab(true);
        // Row 1 is b.mp3, the middle file.
        final MyRecyclerViewAdapter.ViewHolder holder = row(activity, 1);

        holder.mBtnQuickPlay.performClick();
        assertEquals(View.VISIBLE, holder.mSeekBar.getVisibility());
        waitFor(() -> playing(activity));
        // The bar's max is in whole seconds: 65000 ms gives 65.
        assertEquals(65, holder.mSeekBar.getMax());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        // 3500 ms of looper time gives progress 3, in whole seconds, and 00:03 in the row.
        assertEquals(3, holder.mSeekBar.getProgress());
        assertEquals("00:03", holder.mProgressRow.getText().toString());
        // The listener is called directly with fromUser true, as a user drag would call it.
        shadowOf(holder.mSeekBar).getOnSeekBarChangeListener().onProgressChanged(holder.mSeekBar, 30, true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(31, holder.mSeekBar.getProgress());

        // A second tap on the playing row pauses: the bar hides and progress stays at 31 while
        // time passes.
        holder.mBtnQuickPlay.performClick();
        assertEquals(View.GONE, holder.mSeekBar.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(31, holder.mSeekBar.getProgress());

        // another row: the paused player is released
        MediaPlayer paused = ReflectionHelpers.getField(activity, "mediaPlayer");
        row(activity, 0).mBtnQuickPlay.performClick();
        waitFor(() -> playing(activity));
        // END is the shadow player's state after release.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(paused).getState());

        // played to the end, the row shows play and one tap plays it again
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(66));
        // 66 s is past the 65 s length, so playback has completed and the bar is hidden.
        assertEquals(View.GONE, row(activity, 0).mSeekBar.getVisibility());
        row(activity, 0).mBtnQuickPlay.performClick();
        waitFor(() -> playing(activity));
    }

    /**
     * Opens the row's menu and taps the item with that title.
     */
    static void menu(MainActivity activity, int position, String item) {
        row(activity, position).mBtnAction.performClick();
        // The latest popup is the one the action button just showed.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            // Matching is by visible title, so callers pass the app's English texts; a title with
            // no match taps nothing.
            if (popup.getMenu().getItem(i).getTitle().toString().equals(item)) {
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(i));
            }
        }
    }

    @Test
    public void rowMenuRenamesDeletesSharesAndPlays() throws Exception {
        MainActivity activity = openSavedTab(true);

        // Row 0 is c.mp3; renaming it to a name already in use is refused with a message naming
        // the existing path.
        menu(activity, 0, "Rename");
        answer(DialogInterface.BUTTON_POSITIVE, "a");
        assertEquals(new File(storage, "a.mp3").getAbsolutePath() + " exists", shadowOf(latestDialog()).getMessage().toString());
        menu(activity, 0, "Rename");
        // Surrounding spaces are trimmed and .mp3 appended: " memo " becomes memo.mp3.
        answer(DialogInterface.BUTTON_POSITIVE, " memo ");
        assertTrue(new File(storage, "memo.mp3").exists());
        assertFalse(new File(storage, "c.mp3").exists());
        // Lets posted list updates run before the renamed row is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("memo.mp3", row(activity, 0).mRecordName.getText().toString());

        // The rename kept the order, so row 2 is still a.mp3.
        menu(activity, 2, "Delete");
        answer(DialogInterface.BUTTON_POSITIVE, null);
        assertFalse(new File(storage, "a.mp3").exists());
        assertEquals("Saved records (2)", title(activity));

        // Rows are now memo.mp3 and b.mp3, so row 1 is b.mp3.
        menu(activity, 1, "Share");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri stream = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        // The file reaches the chooser as a FileProvider content URI under the records root. The
        // reset of the FileProvider cache in makeRecords keeps this root pointing at this test's
        // folder.
        assertEquals("content://voicerecorder.audiorecorder.soundrecorder.fileprovider/records/b.mp3", stream.toString());

        menu(activity, 1, "Play");
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(new File(storage, "b.mp3").getAbsolutePath(), play.getStringExtra("filepath"));
        // The play screen gets the file's absolute path and the row position.
        assertEquals(1, play.getIntExtra("position", -1));
    }

    @Test
    public void aMissingFolderListsNothingAndAnUnreadableFileShowsNoDuration() throws Exception {
        // A folder that does not exist yields an empty list rather than an error.
        assertTrue(Utils.scanSoundFiles(storage + "/missing").isEmpty());

        File odd = new File(storage, "odd.mp3");
        try (FileOutputStream out = new FileOutputStream(odd)) {
            // 12800 bytes gives 12.5 KB: 12800 / 1024 = 12.5.
            out.write(new byte[12800]);
        }
        Record record = new Record(odd);
        // No duration metadata was added for this file, so the duration reads 00:00.
        assertEquals("00:00", record.getDuration());
        assertEquals("12.5 KB", record.getSize());
        assertEquals("odd", record.getNameWithoutExtension());
    }
}
