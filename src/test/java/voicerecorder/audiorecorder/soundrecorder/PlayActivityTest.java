/*
 * Robolectric tests of PlayActivity, reached the way a user reaches it. Before each test
 * SavedRecordsTest.makeRecords fills the storage folder. openFromList then opens the saved tab,
 * touches a row's detail button and builds PlayActivity from the intent that MainActivity fired.
 * The helpers read and drive the screen by view id, by button label or through the private
 * mediaPlayer field. idle advances the main looper's clock so that ShadowMediaPlayer playback and
 * the progress display move on. The expectations rely on row 0 being c.mp3, row 1 b.mp3 (100
 * bytes, 65 seconds) and row 2 a.mp3.
 */
package voicerecorder.audiorecorder.soundrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static voicerecorder.audiorecorder.soundrecorder.RecordingTest.answer;
import static voicerecorder.audiorecorder.soundrecorder.SavedRecordsTest.openSavedTab;
import static voicerecorder.audiorecorder.soundrecorder.SavedRecordsTest.playing;
import static voicerecorder.audiorecorder.soundrecorder.SavedRecordsTest.row;
import static voicerecorder.audiorecorder.soundrecorder.SavedRecordsTest.title;
import static voicerecorder.audiorecorder.soundrecorder.SavedRecordsTest.waitFor;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PlayActivityTest {
    /**
     * Set by openFromList so later checks can read the saved list that PlayActivity changes.
     */
    MainActivity main;
    File storage;

    @Before
    public void setUp() throws Exception {
        // Creates fresh record files for every test, in the folder the saved tab lists.
        storage = SavedRecordsTest.makeRecords();
    }

    /**
     * Taps the row of the saved list as a user does and opens the PlayActivity that it starts,
     * waiting until it plays.
     */
    PlayActivity openFromList(int position) throws Exception {
        main = openSavedTab(true);
        // row gives the list's view holder, and the touch goes to its detail button.
        View detail = row(main, position).itemView.findViewById(R.id.actionDetail);
        long now = SystemClock.uptimeMillis();
        // Dispatching a down and then an up at (1,1) runs the view's own touch handling, which
        // ends in a click as a finger's tap does.
        detail.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        detail.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        // The intent MainActivity started; PlayActivity is built from it, so it carries whatever
        // the activity needs to pick the record.
        Intent intent = shadowOf(main).getNextStartedActivity();
        final PlayActivity play = Robolectric.buildActivity(PlayActivity.class, intent).setup().get();
        // The player starts asynchronously, so the helper waits until it reports playing.
        waitFor(() -> playing(play));
        return play;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Taps the shown button with that label.
     */
    static void tap(Activity activity, String label) {
        ArrayList<View> found = new ArrayList<>();
        // Collects views whose text contains the label. The loop then keeps only a Button with
        // exactly that text, so a longer label that contains it does not match.
        activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (view instanceof Button && ((Button) view).getText().toString().equals(label)) {
                view.performClick();
                return;
            }
        }
        fail("no button " + label);
    }

    static int seconds(PlayActivity play) {
        // Reads the private player field by reflection. The position is in milliseconds, so 5400
        // gives 5.
        return ((MediaPlayer) ReflectionHelpers.getField(play, "mediaPlayer")).getCurrentPosition() / 1000;
    }

    /**
     * Taps Prev or Next and waits until the new record plays.
     */
    static void switchTo(final PlayActivity play, String label) throws InterruptedException {
        // The old player object is kept to tell when the activity has swapped in a new one, since
        // playing alone could still be true of the old player.
        final Object before = ReflectionHelpers.getField(play, "mediaPlayer");
        tap(play, label);
        waitFor(() -> ReflectionHelpers.getField(play, "mediaPlayer") != before && playing(play));
    }

    static void idle(long millis) {
        // Advances the main looper's clock, running the timed tasks that fall due in that span,
        // such as progress updates and ShadowMediaPlayer's playback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void playShowsTheDetailsAndPlays() throws Exception {
        PlayActivity play = openFromList(1);

        assertEquals("b.mp3", text(play, R.id.rFileName));
        // The date is compared with the record's own getDate, so the check does not depend on the
        // file's time.
        assertEquals(MainActivity.records.get(1).getDate(), text(play, R.id.rFileDate));
        assertEquals("01:05", text(play, R.id.rFileDuration));
        // b.mp3 holds 100 bytes, which is under 1024, so the size is shown in whole bytes.
        assertEquals("100 B", text(play, R.id.rFilesize));
        assertEquals(new File(storage, "b.mp3").getAbsolutePath(), text(play, R.id.rFilePath));
        // After 2.5 s of looper time, both the bar and the text show 2 whole seconds.
        idle(2500);
        assertEquals(2, ((SeekBar) play.findViewById(R.id.seekBar1)).getProgress());
        assertEquals("00:02", text(play, R.id.text_progress));
        assertEquals("01:05", text(play, R.id.text_duration));
        // 470 dp high: the compact layout with its plain background
        assertNotNull(play.findViewById(R.id.layoutPlay).getBackground());
    }

    @Test
    @Config(qualifiers = "h700dp")
    public void aTallScreenGetsTheFullLayout() throws Exception {
        PlayActivity play = openFromList(0);

        assertNull(play.findViewById(R.id.layoutPlay).getBackground());
    }

    @Test
    public void playerButtonsPauseSkipSwitchAndGoBack() throws Exception {
        PlayActivity play = openFromList(1);
        SeekBar seekBar = play.findViewById(R.id.seekBar1);

        // The play button toggles: the first press pauses, and the second plays again.
        play.findViewById(R.id.rBtnPlay).performClick();
        assertFalse(playing(play));
        play.findViewById(R.id.rBtnPlay).performClick();
        assertTrue(playing(play));
        tap(play, "+5s");
        // Each seek gets 100 ms to take effect before the next tap or the position check.
        idle(100);
        tap(play, "+5s");
        idle(100);
        assertEquals(10, seconds(play));
        tap(play, "-5s");
        idle(100);
        assertEquals(5, seconds(play));
        // Calls the listener as a user drag would, with fromUser true. Progress counts seconds, so
        // 40 seeks to 40 s.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 40, true);
        idle(100);
        assertEquals(40, seconds(play));

        // played to the end, one press plays again and the bar moves
        idle(26000);
        // 40 s plus 26 s of idling passes the 65 s end, so the bar rests at its maximum.
        assertEquals(65, seekBar.getProgress());
        play.findViewById(R.id.rBtnPlay).performClick();
        assertTrue(playing(play));
        idle(2500);
        // The third argument is a delta, so any progress from 1 to 3 passes after playback
        // restarts from the beginning.
        assertEquals(2, seekBar.getProgress(), 1);

        MediaPlayer first = ReflectionHelpers.getField(play, "mediaPlayer");
        switchTo(play, "Next");
        // Switching releases the previous player, which ShadowMediaPlayer reports as END.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertEquals("a.mp3", text(play, R.id.rFileName));
        // a.mp3 is the last row, so Next does nothing there and there is nothing to wait for.
        tap(play, "Next");
        assertEquals("a.mp3", text(play, R.id.rFileName));
        switchTo(play, "Prev");
        // Two steps back from a.mp3 pass b.mp3 and reach the first row, c.mp3.
        switchTo(play, "Prev");
        assertEquals("c.mp3", text(play, R.id.rFileName));

        tap(play, "Back");
        assertTrue(play.isFinishing());
        // Runs the main looper 2 s further so that tasks still queued by the closing activity run
        // inside the test.
        idle(2000);
    }

    @Test
    public void playScreenSharesRenamesAndDeletes() throws Exception {
        PlayActivity play = openFromList(1);

        tap(play, "Share");
        Intent chooser = shadowOf(play).getNextStartedActivity();
        // The share intent is wrapped in a chooser and is read from the chooser's EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("audio/mpeg", share.getType());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file is offered as a FileProvider content URI under the records path, not as a file
        // path.
        assertEquals("content://voicerecorder.audiorecorder.soundrecorder.fileprovider/records/b.mp3", stream.toString());

        tap(play, "Rename");
        // Only the base name is typed; the file and the shown name end in .mp3, so the extension
        // is added.
        answer(DialogInterface.BUTTON_POSITIVE, "memo");
        assertTrue(new File(storage, "memo.mp3").exists());
        assertEquals("memo.mp3", text(play, R.id.rFileName));
        idle(100);
        // After a short idle, row 1 of the saved list also shows the new name, so the rename
        // reaches MainActivity's list.
        assertEquals("memo.mp3", row(main, 1).mRecordName.getText().toString());

        // The player is kept before deleting so the test can check afterwards that it was
        // released.
        MediaPlayer player = ReflectionHelpers.getField(play, "mediaPlayer");
        tap(play, "Delete");
        answer(DialogInterface.BUTTON_POSITIVE, null);
        assertFalse(new File(storage, "memo.mp3").exists());
        // Deleting removes the record from the shared list, and the tab title's count drops from 3
        // to 2.
        assertEquals(2, MainActivity.records.size());
        assertEquals("Saved records (2)", title(main));
        assertTrue(play.isFinishing());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        idle(2000);
    }
}
