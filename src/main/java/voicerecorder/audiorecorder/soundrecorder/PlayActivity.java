/*
 * Shows one recording from MainActivity.records, picked by the position extra, and plays it; it
 * can also move to neighbouring records and share, rename or delete the current one. startPlay
 * fills the detail views on the UI thread, then hands player setup to a single worker thread. That
 * worker releases every earlier player, prepares a new MediaPlayer and starts a once-a-second UI
 * loop that moves the seek bar in whole seconds. The static player and end-flag lists let the
 * worker and stopAllMediaPlayer reach players made by any instance, and Back, Prev, Next and
 * Delete all stop sound through them.
 */
package voicerecorder.audiorecorder.soundrecorder;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;

import ben.Config;
import ben.Dialog;
import ben.QLog;
import ben.Utils;
import ben.mutable.MutableBoolean;

import com.vmb.ads_in_app.handler.AdsHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import voicerecorder.audiorecorder.soundrecorder.models.Record;

public class PlayActivity extends AppCompatActivity {

    SeekBar seekBar1;
    TextView rFileName;
    TextView rFilesize;
    TextView rFileDuration;
    TextView rFileDate;
    TextView rFilePath;
    ImageButton rBtnPlay;

    /**
     * Assigned on the player worker thread and read on the UI thread by the controls and the
     * update loop; it stays null until the first worker run.
     */
    MediaPlayer mediaPlayer = null;
    TextView textDuration;
    TextView textProgress;
    boolean isDataChanged = false;
    private Handler mHandler = new Handler();
    int position;
    Record record;
    /**
     * Tracks what the play button shows; it is set before any player exists, so a toggle pressed
     * while the first player is still preparing changes only the icon.
     */
    boolean isPlaying=false;

    /**
     * Static and shared by all PlayActivity instances. Each started player adds one end flag;
     * setting a flag to true ends that player's once-a-second UI loop. The shown code never
     * removes flags; stopAllMediaPlayer releases the players and empties their list. The UI thread
     * reads both lists while the worker changes them, so they are copy-on-write lists, and one
     * worker thread loads the players one after another.
     */
    private static CopyOnWriteArrayList<MutableBoolean> listMediaPlayerCheckEnd = new CopyOnWriteArrayList<MutableBoolean>();
    private static CopyOnWriteArrayList<MediaPlayer> mediaPlayers = new CopyOnWriteArrayList<MediaPlayer>();
    private static final ExecutorService playerThread = Executors.newSingleThreadExecutor();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AdsHandler.getInstance().
                displayInterstitial(this, false);

        Intent creator = getIntent();
        // A missing extra falls back to position 0.
        position = creator.getIntExtra("position", 0);

        // requestWindowFeature has to run before setContentView, which comes below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        BitmapDrawable drawable = new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.bar_top2));
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.actionbar_play);
        actionBar.setBackgroundDrawable(drawable);
        actionBar.setTitle("Details");

        float[] displayInfo = Utils.getDisplayInfo(PlayActivity.this);
        float HEIGHT = displayInfo[1];

        // Height picks the layout: 600 gets activity_play_small, 500 gets it plus the background
        // drawable, and 700 gets activity_play.
        if (HEIGHT <= 640) {
            QLog.v("Using R.layout.activity_play_small");
            setContentView(R.layout.activity_play_small);

            if (HEIGHT <= 540) {
                ConstraintLayout layoutPlay = findViewById(R.id.layoutPlay);
                layoutPlay.setBackgroundResource(R.drawable.background);
            }

        } else {
            setContentView(R.layout.activity_play);
            QLog.v("Using R.layout.activity_play");
        }


        // A bad position makes get throw and a missing file returns early; either way the alert is
        // the only result, the views stay unset and nothing plays.
        try {
            record = MainActivity.records.get(position);
            File file = record.getFile();

            if (!file.exists()) {
                Dialog.alertError(PlayActivity.this, "File does not exists!");
                return;
            }

        } catch (Exception e) {
            Dialog.alertError(PlayActivity.this, "File does not exists or deleted!");
            return;
        }


        seekBar1 = findViewById(R.id.seekBar1);
        textDuration = findViewById(R.id.text_duration);
        textProgress = findViewById(R.id.text_progress);

        rFileName = findViewById(R.id.rFileName);
        rFilePath = findViewById(R.id.rFilePath);
        rFilesize = findViewById(R.id.rFilesize);
        rFileDuration = findViewById(R.id.rFileDuration);
        rFileDate = findViewById(R.id.rFileDate);
        rBtnPlay = findViewById(R.id.rBtnPlay);

        seekBar1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Only user drags seek. The bar counts seconds, so progress 42 seeks to 42000 ms;
                // the loop's own setProgress calls arrive with fromUser false and are skipped.
                if (mediaPlayer != null && fromUser) {
                    textProgress.setText(Utils.getDurationString(progress));
                    mediaPlayer.seekTo(progress * 1000);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });



        // load file to mediaPlayer and play
        startPlay(record);
    }


    @Override
    public void onBackPressed() {
        // Players are stopped first, because the static list keeps them alive and sounding after
        // the activity is gone.
        stopAllMediaPlayer();
        super.onBackPressed();
    }

    private void stopAllMediaPlayer(){
        // Flags are raised before players are released, so a loop tick that runs afterwards
        // returns on its flag and does not query a released player.
        for(MutableBoolean mb:listMediaPlayerCheckEnd){
            mb.setValue(true);
        }

        for(MediaPlayer mp:mediaPlayers){
            // Each player has its own try, so one failing stop or release is logged and the rest
            // are still released; clear then drops them all, the failed ones included.
            try{
                if(mp.isPlaying()){
                    mp.stop();
                }
                mp.release();

            }catch(Exception e){
                QLog.e(e);
            }
        }
        mediaPlayers.clear();
    }

    public void onClickBack(View view) {

        stopAllMediaPlayer();
        finish();
    }


    public void btnPlayClicked(View v) {


        // The icon and flag toggle even with no player yet; pause and start go to whichever player
        // mediaPlayer holds at that moment.
        if (isPlaying) {
            isPlaying = false;
            rBtnPlay.setBackgroundResource(R.drawable.play_play);
            if (mediaPlayer != null) {
                mediaPlayer.pause();
            }


        } else {
            isPlaying = true;
            rBtnPlay.setBackgroundResource(R.drawable.play_pause);
            if (mediaPlayer != null) {
                mediaPlayer.start();
            }
        }
    }

    public void startPlay(Record record) {
        isPlaying = true;
        rBtnPlay.setBackgroundResource(R.drawable.play_pause);
        // The path comes from the argument while the text views read the field; every caller here
        // passes the field itself, so both describe the same record.
        final String PATH_TO_FILE = record.getPath();
        rFileDate.setText(this.record.getDate());
        rFileName.setText(this.record.getName());
        rFileDuration.setText(this.record.getDuration());
        rFilesize.setText(this.record.getSize());
        rFilePath.setText(this.record.getPath());

        // Raising the old flags here on the UI thread stops the previous update loop at its next
        // tick, even before the worker reaches stopAllMediaPlayer.
        for(MutableBoolean mb:listMediaPlayerCheckEnd){
            mb.setValue(true);
        }

        playerThread.execute(new Runnable() {
            @Override
            public void run() {
                try {

                    // Tasks queue on one worker thread, so with two quick Next taps each task
                    // releases the player before making its own, in order.
                    stopAllMediaPlayer();

                    final MutableBoolean isMediaPlayerEnd=new MutableBoolean(false);
                    listMediaPlayerCheckEnd.add(isMediaPlayerEnd);

                    mediaPlayer = new MediaPlayer();
                    mediaPlayers.add(mediaPlayer);

                    mediaPlayer.setDataSource(PATH_TO_FILE);

                    // prepare blocks until the file is loaded, which is why setup runs off the UI
                    // thread.
                    mediaPlayer.prepare();
                    final int duration = mediaPlayer.getDuration();
                    // The bar is in whole seconds: a 125400 ms file gives a max of 125.
                    seekBar1.setMax(duration / 1000);
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            // The bar is snapped to the full length, as integer division can leave
                            // the last tick short of it. The loop goes on, so a replay needs one
                            // press and moves the bar again.
                            isPlaying = false;
                            rBtnPlay.setBackgroundResource(R.drawable.play_play);
                            seekBar1.setProgress(seekBar1.getMax());
                            textProgress.setText(Utils.getDurationString(seekBar1.getMax()));
                        }
                    });
                    // UI loop that reposts itself every 1000 ms. It stops when its own end flag
                    // turns true, because of a later startPlay or Back, or when mediaPlayer is
                    // null.
                    PlayActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // An ended loop snaps the bar to its full length; the released player
                            // is not asked.
                            if(isMediaPlayerEnd.isTrue()){
                                QLog.v("##PlayActiviy: BREAK cause mediaPlayer is stop ###");
                                int progress = seekBar1.getMax();
                                seekBar1.setProgress(progress);
                                textProgress.setText(Utils.getDurationString(progress));
                                return;
                            }

                            if (mediaPlayer != null) {
                                // While paused the bar and texts stay put but the loop keeps
                                // posting, so they move again once playback resumes.
                                if (mediaPlayer.isPlaying()) {
                                    textDuration.setText(Utils.getDurationString(duration / 1000));
                                    // At 61850 ms the bar goes to 61.
                                    int progress = (mediaPlayer.getCurrentPosition()) / 1000;
                                    seekBar1.setProgress(progress);
                                    textProgress.setText(Utils.getDurationString(progress));
                                }

                                mHandler.postDelayed(this, 1000);
                            } else {
                                QLog.v("##BREAK cause mediaPlayer is null ###");
                            }

                        }
                    });
                    // start comes after the loop is posted; a first tick that finds the player not
                    // yet playing just reposts.
                    mediaPlayer.start();


                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    public void onClickPrevBack(View v) {
        // Skips back 5 seconds only while playing; a paused player ignores the button.
        if (mediaPlayer != null&&mediaPlayer.isPlaying()) {
            mediaPlayer.seekTo(mediaPlayer.getCurrentPosition() - 5000);
        }
    }

    public void onClickPrev(View v) {

        try {
            // At position 0 nothing happens; otherwise the previous record in the shared list
            // becomes current and playback restarts for it.
            if (position > 0) {
                position--;
                record = MainActivity.records.get(position);
                startPlay(record);
            }
        } catch (Exception e) {
            QLog.e(e);
            Dialog.alertError(PlayActivity.this, "Something went wrong");
        }

    }

    public void onClickNext(View v) {

        try {
            // With 4 records, positions 0 to 2 can advance and position 3 does nothing.
            if (position < MainActivity.records.size() - 1) {
                position++;
                record = MainActivity.records.get(position);
                startPlay(record);
            }
        } catch (Exception e) {
            QLog.e(e);
            Dialog.alertError(PlayActivity.this, "Something went wrong");
        }

    }

    public void onClickPlayNext(View v) {


        // Skips forward 5 seconds, again only while playing.
        if (mediaPlayer != null&& mediaPlayer.isPlaying()) {
            mediaPlayer.seekTo(mediaPlayer.getCurrentPosition() + 5000);
        }
    }





    public void onClickShare(View v) {

        Intent intentShare = new Intent(Intent.ACTION_SEND);

        // Grant temporary read permission to the content URI

        intentShare.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        File fileWithinMyDir = record.getFile();

        // Nothing is shared when the file is gone. The authority must match the FileProvider
        // declared for the app or getUriForFile throws, and the read grant above lets the
        // receiving app open the URI.
        if(fileWithinMyDir.exists()) {
            intentShare.setType("audio/mpeg");
            intentShare.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(
                    PlayActivity.this,
                    "voicerecorder.audiorecorder.soundrecorder.fileprovider",
                    fileWithinMyDir));
            intentShare.putExtra(Intent.EXTRA_SUBJECT, "Sharing File...");
            intentShare.putExtra(Intent.EXTRA_TEXT, "Sharing File...");

            startActivity(Intent.createChooser(intentShare, "Share File"));
        }
    }

    public void onClickEdit(View v) {

        Dialog.promt(PlayActivity.this, "Enter new filename", record.getNameWithoutExtension(), new Dialog.DialogResult() {
            @Override
            public void onClose(boolean yes, String string) {

                if (yes) {

                    try {

                        // The entered name is trimmed and given .mp3, so " memo " becomes
                        // memo.mp3, and the target always lands in the storage directory.
                        String fileName=string.trim()+".mp3";
                        File fileToSave = new File(Config.getStorageDirectory(), fileName);

                        // An existing target is refused here, so the rename never replaces another
                        // file.
                        if (fileToSave.exists()){
                            Dialog.alertError(PlayActivity.this,fileToSave.getAbsolutePath()+" exists");
                            return;
                        }

                        File curFile = record.getFile();
                        if (curFile.exists()) {
                            if (!curFile.renameTo(fileToSave)) {
                                Dialog.alertError(PlayActivity.this, "Rename file failed!");
                                return;
                            }
                            // The record and the views change only after renameTo succeeds, so the
                            // record never points at a file that was not moved.
                            record.setName(fileName);
                            record.setPath(fileToSave.getAbsolutePath());

                            rFileName.setText(record.getName());
                            rFilePath.setText(record.getPath());
                            MainActivity.notifyRecordChanges();
                        }else{
                            Dialog.alertError(PlayActivity.this,curFile.getAbsolutePath()+" does not exists");
                        }
                    }catch(Exception e){
                        Dialog.alertError(PlayActivity.this,"Something went wrong!");
                        QLog.e(e);

                    }
                }
            }

        });

    }

    public void onClickDelete(View v) {

        Dialog.confirm(PlayActivity.this,
                "Are you sure want to delete file ?",
                null,
                new Dialog.DialogResult() {
            @Override
            public void onClose(boolean yes, String string) {

                if (yes) {
                    // The file is deleted first; only when that succeeds is the record at this
                    // position removed from the shared list, the change announced, playback
                    // stopped and the activity closed.
                    if (record.getFile().delete()) {
                        MainActivity.records.remove(position);
                        MainActivity.notifyRecordChanges();
                        stopAllMediaPlayer();
                        PlayActivity.this.finish();
                    } else {
                        Dialog.alertError(PlayActivity.this, "Delete file failed!");
                    }


                }
            }

        });

    }
}
