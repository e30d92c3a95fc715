/*
 * Runs the recorder's main screen, where a bottom navigation bar switches between three panels:
 * recording controls, a scanned list of saved recordings, and settings. Recording itself is handed
 * to RecordingService through intents with the actions record, record_paused, record_unpaused and
 * record_stop. This activity keeps the on-screen timer and the ongoing notification, and after a
 * stop it renames the temp file to the chosen .mp3 name. List rows support quick play: a single
 * worker thread replaces the previous MediaPlayer, and each player gets a MutableBoolean end flag
 * that a once-a-second UI loop polls. Setting those flags from stopCurrentPlay, onItemClick or a
 * new tap ends the older loops. The record list, adapter and title view are static, so
 * notifyRecordChanges can refresh the list and count without an instance.
 */
package voicerecorder.audiorecorder.soundrecorder;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ben.Config;
import ben.Dialog;
import ben.QLog;
import ben.Utils;
import ben.VMBRecorder;
import ben.VersionManager;
import ben.mutable.MutableBoolean;

import com.crashlytics.android.Crashlytics;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.vmb.ads_in_app.GetConfig;
import com.vmb.ads_in_app.Interface.IUpdateNewVersion;
import com.vmb.ads_in_app.handler.AdsHandler;
import com.vmb.ads_in_app.model.AdsConfig;

import io.fabric.sdk.android.Fabric;

import jack.com.servicekeep.act.BaseVMAppCompatActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import voicerecorder.audiorecorder.soundrecorder.models.Record;

public class MainActivity extends BaseVMAppCompatActivity implements MyRecyclerViewAdapter.ItemClickListener, IUpdateNewVersion{
    private static final int TIME_INTERVAL = 5000;
    /**
     * Only showNotification sets this, so it stays null until the first recording starts; onRecord
     * and onDestroy check for null before cancelling.
     */
    public static NotificationManagerCompat notificationManager;

    /**
     * These flags start false and are set from grants already held in initPermissions, or from the
     * user's answer in onRequestPermissionsResult. Nothing resets them to false. The record button
     * checks the audio flag and the saved tab checks the storage flag.
     */
    boolean hasSDCardPermision = false;
    boolean hasAudioRecordPermission = false;
    boolean hasInternetPermission = false;
    private long mBackPressed;

    LinearLayout mBanner;
    /**
     * True while the saved tab's background scan runs; the navigation listener refuses every tab
     * change until the scan's UI callback clears it.
     */
    private boolean isLoadingFile = false;
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            // Returning false keeps the current item selected, so a tab tap during a scan does
            // nothing and the loading panel stays until the scan finishes.
            if(isLoadingFile) return false;
            switch (item.getItemId()) {
                case R.id.navigation_home:
                    mActionBarTitle.setText("Recording");
                    // Switching to the recording tab stops the quick-play player only if it is
                    // playing; a paused player is left as it is.
                    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                    }
                    findViewById(R.id.tab_home).setVisibility(View.VISIBLE);
                    findViewById(R.id.tab_saved).setVisibility(View.GONE);
                    findViewById(R.id.tab_setting).setVisibility(View.GONE);
                    mBanner.setVisibility(View.VISIBLE);
                    AdsHandler.getInstance().displayInterstitial(MainActivity.this, true);
                    return true;
                case R.id.navigation_dashboard:
                    mActionBarTitle.setText("Saved records");
                    // Without storage permission the alert is shown and no scan starts, so the
                    // panels stay as they were.
                    if(!hasSDCardPermision){
                        Dialog.alert(MainActivity.this, "Error", getString(R.string.sd_card_denied));
                        return true;
                    }

                    // The loading panel hides all three tabs until the scan's callback shows the
                    // saved tab. Both playing indexes are cleared so that no row of the rebuilt
                    // list is treated as playing.
                    showLoading();
                    MyRecyclerViewAdapter.playingRowIndex = -1;
                    currentRecordIndex = -1;
                    isLoadingFile = true;
                    // The file scan runs off the UI thread and replaces the static records list. A
                    // fresh adapter is then built on the UI thread, so notifyRecordChanges and the
                    // row callbacks afterwards work on the new list.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            records = Utils.scanSoundFiles(Config.getStorageDirectory());
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mActionBarTitle.setText("Saved records (" + records.size() + ")");
                                    adapter = new MyRecyclerViewAdapter(MainActivity.this, records);
                                    adapter.setClickListener(MainActivity.this);
                                    // Passing false keeps the existing row views instead of
                                    // removing and recycling them when the new adapter takes over.
                                    mListSaved.swapAdapter(adapter, false);

                                    findViewById(R.id.tab_saved).setVisibility(View.VISIBLE);
                                    findViewById(R.id.tab_loading).setVisibility(View.GONE);
                                    isLoadingFile = false;
                                }
                            });
                        }
                    }).start();


                    // The interstitial request is made at once, while the scan may still be
                    // running.
                    AdsHandler.getInstance().displayInterstitial(MainActivity.this, true);
                    return true;
                case R.id.navigation_setting:
                    mActionBarTitle.setText("Settings");
                    findViewById(R.id.tab_home).setVisibility(View.GONE);
                    findViewById(R.id.tab_saved).setVisibility(View.GONE);
                    findViewById(R.id.tab_setting).setVisibility(View.VISIBLE);
                    TextView sRecordLocation = findViewById(R.id.sRecordLocation);
                    TextView sRecordQuality = findViewById(R.id.sRecordQuality);
                    // The labels are small HTML fragments with a bold heading and an italic value.
                    // With the default quality index 2, the value reads High quality.
                    String locLabel = "<b>Saved location</b><br><i>" + Config.getStorageDirectory() + "</i>";
                    int quatily = getRecordQuality();
                    String sQuality = QUALITY_LABELS[quatily];
                    sQuality = "<b>Quality</b><br><i>" + sQuality + "</i>";

                    // From API 24 the two-argument fromHtml with compact mode is used; older
                    // versions only have the one-argument form.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        sRecordLocation.setText(Html.fromHtml(locLabel, Html.FROM_HTML_MODE_COMPACT));
                        sRecordQuality.setText(Html.fromHtml(sQuality, Html.FROM_HTML_MODE_COMPACT));

                    } else {
                        sRecordLocation.setText(Html.fromHtml(locLabel));
                        sRecordQuality.setText(Html.fromHtml(sQuality));
                    }

                    mBanner.setVisibility(View.VISIBLE);
                    AdsHandler.getInstance().displayInterstitial(MainActivity.this, true);
                    return true;
            }
            return false;
        }

    };

    /**
     * Shows only the loading panel; the saved tab's scan callback later hides it and reveals the
     * list.
     */
    private void showLoading() {
        findViewById(R.id.tab_home).setVisibility(View.GONE);
        findViewById(R.id.tab_saved).setVisibility(View.GONE);
        findViewById(R.id.tab_setting).setVisibility(View.GONE);
        findViewById(R.id.tab_loading).setVisibility(View.VISIBLE);
    }

    private TextView mTextMessage;
    private RecyclerView mListSaved;
    /**
     * These lists are static, so players and end flags are shared by every instance of the
     * activity. The UI thread reads them while the quick-play worker changes them, so they are
     * copy-on-write lists, and one worker thread prepares the players one tap after another.
     */
    private static CopyOnWriteArrayList<MutableBoolean> listMediaPlayerCheckEnd = new CopyOnWriteArrayList<>();
    private static CopyOnWriteArrayList<MediaPlayer> mediaPlayers = new CopyOnWriteArrayList<MediaPlayer>();
    /**
     * Static like the lists above, so set-ups queued by any instance of the activity share one
     * queue.
     */
    private static final ExecutorService playerThread = Executors.newSingleThreadExecutor();
    /**
     * Holds the latest quick-play player. It is assigned on the executor thread and read on the UI
     * thread, and stays null until the first quick play.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Saved recordings in list order; adapter positions index it directly, and each visit to the
     * saved tab replaces it.
     */
    public static ArrayList<Record> records;
    public static MyRecyclerViewAdapter adapter;
    LinearLayoutManager layoutManager;
    private Handler mHandler = new Handler();
    ImageButton btnRecord;
    ImageButton btnPause;

    /**
     * The record chosen for quick play; the worker reads its path as the player's data source.
     */
    Record qpRecord;
    /**
     * Whether the current quick-play player is playing rather than paused; a second tap on the
     * same row uses it to decide between pausing and resuming.
     */
    private boolean qpPlaying=false;
    /**
     * Adapter position of the quick-play row, or -1 when none. A tap on this position toggles the
     * player instead of loading a new one.
     */
    private int currentRecordIndex = -1;
    TextView recordingDuration;
    /**
     * Works without an instance, but only after initComponents has assigned the title view and
     * adapter. The title repeats the count, so five records show Saved records (5).
     */
    public static void notifyRecordChanges(){
        mActionBarTitle.setText("Saved records (" + records.size() + ")");
        adapter.notifyDataSetChanged();
    }
    @Override
    public void onBackPressed() {
        // Leaving mid-recording is refused with a toast. Otherwise the ad handler's confirm dialog
        // replaces the default back behaviour.
        if(isRecording){
            Toast.makeText(this, "You must stop recording before exit.", Toast.LENGTH_SHORT).show();
            return;
        }
        AdsHandler.getInstance().showCofirmDialog(this);
  }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Crash reporting starts before the rest of set-up, so failures during set-up can be
        // reported.
        Fabric.with(this, new Crashlytics());
        String deviceId = VersionManager.getDeviceId(this);

        // Views are built before permissions are requested. The ad config is fetched only for
        // devices that are not on the no-ad list.
        initComponents();
        initPermissions();

        if(!Config.isNoAdDevice(deviceId)){
            GetConfig.init(this, this);
        }
    }

    private void initComponents() {
        // The window feature is requested before setContentView, which Android requires. The
        // custom action bar layout set here holds the title view that is looked up below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        BitmapDrawable background = new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.bar_top2));
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.actionbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.drawable.ic_home);
        getSupportActionBar().setBackgroundDrawable(background);

        setContentView(R.layout.activity_main);
        mTextMessage = findViewById(R.id.message);
        recordingDuration = findViewById(R.id.recordingDuration);
        mListSaved = findViewById(R.id.list_saved);
        btnRecord = findViewById(R.id.btnRecord);
        btnPause = findViewById(R.id.btnPause);
        layoutManager = new LinearLayoutManager(this);
        mMicroImage = findViewById(R.id.imageMicro);
        // This view comes from the custom action bar layout, not from activity_main. It is kept in
        // a static field for notifyRecordChanges.
        mActionBarTitle = findViewById(R.id.action_bar_title);
        mBanner = findViewById(R.id.banner);

        mListSaved.setLayoutManager(layoutManager);

        findViewById(R.id.tab_home).setVisibility(View.VISIBLE);
        findViewById(R.id.tab_saved).setVisibility(View.GONE);
        findViewById(R.id.tab_setting).setVisibility(View.GONE);
        ((TextView)findViewById(R.id.sRecordVersion)).setText("Voice Recorder version 1.4");
        BottomNavigationView navigation = findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
        // An empty list and adapter are installed at start; visiting the saved tab later swaps in
        // a scanned list.
        records = new ArrayList<Record>();
        adapter = new MyRecyclerViewAdapter(MainActivity.this, records);
        adapter.setClickListener(MainActivity.this);
        mListSaved.setAdapter(adapter);
        // The channel must exist before showNotification posts to it on API 26 and later.
        createNotificationChannel();

        mActionBarTitle.setText(getResources().getText(R.string.app_name));

        Config.initFirebaseCloudMessaging(this);
    }


    private void initPermissions() {
        // From API 23 permissions are granted at run time. The request is asynchronous, so the
        // checks that follow see only grants already held, and the user's answers arrive later in
        // onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO, Manifest.permission.INTERNET, Manifest.permission.WAKE_LOCK}, 1);
            if (!checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                QLog.v("WRITE_EXTERNAL_STORAGE   denied");
            } else {
                hasSDCardPermision = true;
            }
            if (!checkPermission(Manifest.permission.RECORD_AUDIO)) {
                QLog.v("RECORD_AUDIO   denied");
            } else {
                hasAudioRecordPermission = true;
            }
            if (!checkPermission(Manifest.permission.INTERNET)) {
                QLog.v("INTERNET   denied");
            } else {
                hasInternetPermission = true;
            }
            if (!checkPermission(Manifest.permission.WAKE_LOCK)) {
                QLog.v("WAKE_LOCK   denied");
            }


        } else {
            // Before API 23 permissions are granted at install, so all three flags are set
            // directly.
            hasSDCardPermision = true;
            hasInternetPermission = true;
            hasAudioRecordPermission = true;
        }
    }

    /**
     * Opening the player screen stops a playing quick-play player and sets every end flag so all
     * row progress loops stop. PlayActivity receives the row's file path and its position in
     * records as extras.
     */
    @Override
    public void onItemClick(View view, final int position) {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }

        for (MutableBoolean mb:listMediaPlayerCheckEnd) {
            mb.setValue(true);
        }
        currentRecordIndex = -1;
        MyRecyclerViewAdapter.playingRowIndex = -1;
        Intent intent = new Intent(this, PlayActivity.class);
        intent.putExtra("filepath", records.get(position).getPath());
        intent.putExtra("position", position);
        startActivity(intent);
    }

    /**
     * Runs only when a row is marked as playing: it stops every tracked player without releasing
     * it, then resets that row's bar, time text and play icon. The end flags are set in every
     * case, which ends every progress loop on its next tick.
     */
    private void stopCurrentPlay() {
        if(currentRecordIndex != -1){
            try{
                // Each stop has its own try, so one player in a bad state does not keep the others
                // from stopping.
                for (MediaPlayer mp:mediaPlayers) {
                    try {
                        if (mp.isPlaying()) {
                            mp.stop();
                        }
                    } catch (Exception ex) {
                        QLog.e(ex);
                    }
                }
                MyRecyclerViewAdapter.ViewHolder holder = (MyRecyclerViewAdapter.ViewHolder) mListSaved.findViewHolderForAdapterPosition(currentRecordIndex);
                // A row scrolled off the screen has no holder; its state is still cleared.
                if(holder != null){
                    holder.mSeekBar.setProgress(0);
                    holder.mProgressRow.setText("00:00");
                    holder.setState(false);
                }
                currentRecordIndex = -1;
                MyRecyclerViewAdapter.playingRowIndex = -1;
            }catch (Exception ex){
                QLog.e(ex);
            }
        }

        for (MutableBoolean mb:listMediaPlayerCheckEnd) {
            mb.setValue(true);
        }
    }
    /**
     * Any quick play is stopped before the menu opens. The record and position are captured now,
     * so later menu actions act on the row as it was when the menu opened.
     */
    @Override
    public void onBtnActionClicked(final View view, final int position) {
        stopCurrentPlay();
        final Record record = records.get(position);
        PopupMenu popup = new PopupMenu(this,view );
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Actions are told apart by item title, so these strings must match the titles
                // added to the menu below.
                String strOption = item.getTitle().toString();
                if(strOption.equals("Play")){
                    // Play goes through onItemClick, which also stops quick play and opens
                    // PlayActivity.
                    onItemClick(view,position);
                    return true;
                }else if(strOption.equals("Rename")){
                    Dialog.promt(MainActivity.this, "Enter new filename", record.getNameWithoutExtension(), new Dialog.DialogResult() {
                        @Override
                        public void onClose(boolean sure, String result) {
                            if(sure){
                                try {
                                    // The new name is the trimmed input plus .mp3 in the storage
                                    // folder, whatever the old extension was. An input of " memo "
                                    // becomes memo.mp3.
                                    String newFilename = result.trim() + ".mp3";
                                    File newFile = new File(Config.getStorageDirectory(), newFilename);
                                    // An existing target is refused rather than overwritten.
                                    if(newFile.exists()){
                                        Dialog.alertError(MainActivity.this, newFile.getAbsolutePath() + " exists");
                                        return;
                                    }
                                    File oldFile = record.getFile();
                                    if(oldFile.exists()){
                                        if(!oldFile.renameTo(newFile)){
                                            Dialog.alertError(MainActivity.this, "Rename file failed!");
                                            return;
                                        }
                                        // The record changes only after the rename on disk
                                        // succeeds, so a failed rename leaves the list entry as it
                                        // was.
                                        record.setName(newFilename);
                                        record.setPath(newFile.getAbsolutePath());
                                        adapter.notifyDataSetChanged();
                                    }else{
                                        Dialog.alertError(MainActivity.this, oldFile.getAbsolutePath() + " does not exists");
                                    }
                                }catch (Exception ex){
                                    Dialog.alertError(MainActivity.this, "Something went wrong!");
                                    QLog.e(ex);
                                }


                            }
                        }
                    });

                }else if(strOption.equals("Delete")){
                    Dialog.confirm(MainActivity.this, "Are you sure want to delete file ?", null, new Dialog.DialogResult() {
                        @Override
                        public void onClose(boolean sure, String result) {
                            if(sure){
                                // The row is removed only after the file is deleted, using the
                                // position captured when the menu opened. notifyRecordChanges then
                                // refreshes both the list and the count in the title.
                                if(record.getFile().delete()){
                                    records.remove(position);
                                    notifyRecordChanges();
                                }else{
                                    Dialog.alertError(MainActivity.this, "Delete file failed!");
                                }
                            }
                        }
                    });
                }
                else if(strOption.equals("Share")){
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    // The file is shared as a FileProvider content URI, with read access granted
                    // to the receiving app. The authority must equal the provider's configured
                    // authority, or getUriForFile throws. If the file is missing, nothing is
                    // shared.
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    File file = record.getFile();
                    if(file.exists()) {
                        shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(MainActivity.this, "voicerecorder.audiorecorder.soundrecorder.fileprovider", file));
                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Sharing File...");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, "Sharing File...");
                        startActivity(Intent.createChooser(shareIntent, "Share File"));
                    }

                }
                // Only Play reports the click as handled; the other actions return false after
                // starting their work.
                return false;
            }
        });

        // The order of these calls sets the display order: Play, Share, Rename, Delete.
        popup.getMenu().add("Play");
        popup.getMenu().add("Share");
        popup.getMenu().add("Rename");
        popup.getMenu().add("Delete");
        popup.show();
    }

    /**
     * A tap on the row that is already loaded toggles pause and resume on the same player. A tap
     * on any other row resets the row icons and queues a new player on the worker thread.
     */
    @Override
    public void onQuickPlayClick(View view, final int pos, final boolean playingState) {
        QLog.v("currentRecordIndex:" + currentRecordIndex + ",pos:" + pos);
        final MyRecyclerViewAdapter.ViewHolder holder = (MyRecyclerViewAdapter.ViewHolder) mListSaved.findViewHolderForAdapterPosition(pos);
        // Pausing also clears both indexes, so the next tap on this row takes the new-player path
        // and starts over from the beginning. The resume branch applies while qpPlaying is false
        // and this row is still current, such as before the worker has started playback.
        if( currentRecordIndex == pos && mediaPlayer != null){
            QLog.v("LINE__496");
            if(qpPlaying){
                qpPlaying = false;
                mediaPlayer.pause();
                holder.setState(false);
                MyRecyclerViewAdapter.playingRowIndex = -1;
                currentRecordIndex= -1;
            }else{
                qpPlaying = true;
                mediaPlayer.start();
                holder.setState(true);
                MyRecyclerViewAdapter.playingRowIndex = pos;
            }
            return;
        }
        // Each visible row is set back to its idle icon; rows scrolled off screen have no holder
        // and are skipped.
        for(int i =0;i<records.size();i++)
        {
            MyRecyclerViewAdapter.ViewHolder tmpHolder = (MyRecyclerViewAdapter.ViewHolder) mListSaved.findViewHolderForAdapterPosition(i);
            if(tmpHolder != null) {
                tmpHolder.setState(false);
            }

        }
        // The previous player is only paused here; the worker stops and releases it before
        // creating the next one.
        if(mediaPlayer!=null) {
            mediaPlayer.pause();
        }
        holder.setState(true);
        // currentRecordIndex is set at once so a quick second tap on this row toggles; qpPlaying
        // stays false until the worker starts playback.
        currentRecordIndex = pos;
        qpPlaying = false;
        qpRecord = records.get(pos);
        QLog.v("Record name:" + qpRecord.getPath() + ":" + qpRecord.getDuration());

        // The bar works in whole seconds, so a drag to 12 seeks to 12000 ms. Progress set from
        // code has fromUser false and never seeks.
        holder.mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mediaPlayer == null) {
                    return;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (mediaPlayer == null) {
                    return;
                }
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (mediaPlayer == null) {
                    return;
                }

                if(fromUser) {
                    holder.mProgressRow.setText(Utils.getDurationString(progress));
                    mediaPlayer.seekTo(progress * 1000);
                }

            }
        });
        // The bar and time are reset before the worker runs, so the row shows the start while the
        // file is being prepared.
        holder.mSeekBar.setProgress(0);
        holder.mProgressRow.setText("00:00");
        // prepare reads the file synchronously, so running it on the worker keeps that wait off
        // the UI thread.
        playerThread.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Setting every earlier end flag stops the once-a-second UI loops of older
                    // players, so only the new player's loop keeps updating a row and none asks a
                    // released player.
                    for (MutableBoolean mb:listMediaPlayerCheckEnd) {
                        mb.setValue(true);
                    }
                    // Earlier players, playing or paused, are stopped and released.
                    for (MediaPlayer mp:mediaPlayers) {
                        try {
                            if (mp.isPlaying()) {
                                mp.stop();
                            }
                            mp.release();
                        } catch (Exception ex) {
                            QLog.e(ex);
                        }
                    }
                    // After clearing, the list holds only the player created next.
                    mediaPlayers.clear();

                    QLog.v("Create new thread");
                    mediaPlayer = new MediaPlayer();
                    mediaPlayers.add(mediaPlayer);
                    mediaPlayer.setDataSource(qpRecord.getPath());
                    mediaPlayer.prepare();
                    // The duration is truncated to whole seconds for the bar maximum; 65400 ms
                    // gives 65, so the final partial second has no step on the bar.
                    int totalSec  = mediaPlayer.getDuration()/1000;
                    holder.mSeekBar.setMax(totalSec);
                    // Each player gets its own end flag. Completion or a later stop sets it, and
                    // the polling loop below checks it on every tick.
                    final MutableBoolean isMediaPlayerEnd = new MutableBoolean(false);
                    listMediaPlayerCheckEnd.add(isMediaPlayerEnd);
                    // The worker thread has no Looper, so MediaPlayer delivers this callback on
                    // the main looper, and touching the row views here happens on the UI thread.
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            isMediaPlayerEnd.setValue(true);
                            // As after a pause, the row shows play and the next tap plays again.
                            holder.setState(false);
                            MyRecyclerViewAdapter.playingRowIndex = -1;
                            currentRecordIndex = -1;
                        }
                    });
                    // The loop first runs through runOnUiThread and then reposts itself on
                    // mHandler every 1000 ms. While the player is not playing, whether not yet
                    // started or paused, a tick only reschedules. It ends once the flag is set or
                    // if mediaPlayer is null.
                    MainActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            // On completion the bar is pinned to its own full length rather than
                            // the last polled position, which can trail the end by up to a second.
                            if(isMediaPlayerEnd.isTrue()){
                                QLog.v("##MainActiviy: BREAK cause mediaPlayer is stop ###");
                                int currentPostion = holder.mSeekBar.getMax();
                                holder.mSeekBar.setProgress(currentPostion);
                                holder.mProgressRow.setText(Utils.getDurationString(currentPostion));
                                return;
                            }
                            if (mediaPlayer != null) {
                                if(mediaPlayer.isPlaying()) {
                                    // Position is shown in whole seconds: at 12750 ms the bar and
                                    // text show 12.
                                    int currentPostion = mediaPlayer.getCurrentPosition() / 1000;
                                    holder.mSeekBar.setProgress(currentPostion);
                                    holder.mProgressRow.setText(Utils.getDurationString(currentPostion));
                                }

                            }else{
                                return;
                            }
                            mHandler.postDelayed(this, 1000);
                        }
                    });
                    // qpPlaying becomes true just before start, after the polling loop has already
                    // been queued.
                    qpPlaying = true;
                    mediaPlayer.start();
                } catch (Exception e) {
                        // Any set-up failure, such as a file that prepare cannot read, is only
                        // printed.
                        e.printStackTrace();
                }
            }
        });
    }

    /**
     * Returns whether this app already holds the permission at the moment of the call.
     */
    private boolean checkPermission(String permision) {
        int permissionCheck = ActivityCompat.checkSelfPermission(this,
                permision);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {


        // Request code 1 is the one initPermissions uses. The grant array follows the order
        // requested there: storage, audio, internet, wake lock.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        QLog.v("WRITE_EXTERNAL_STORAGE  was granted");
                        // Flags are only ever set to true here; a denial leaves them as they were.
                        hasSDCardPermision = true;
                    } else {
                        QLog.v("WRITE_EXTERNAL_STORAGE  was denied");
                    }

                    if (grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                        QLog.v("RECORD_AUDIO  was granted");
                        hasAudioRecordPermission = true;
                    } else {
                        QLog.v("RECORD_AUDIO  was denied");
                    }
                    if (grantResults[2] == PackageManager.PERMISSION_GRANTED) {
                        QLog.v("INTERNET  was granted");
                        hasInternetPermission = true;
                    } else {
                        QLog.v("INTERNET  was denied");
                    }
                    if (grantResults[3] == PackageManager.PERMISSION_GRANTED) {
                        QLog.v("WAKE_LOCK  was granted");
                    } else {
                        QLog.v("WAKE_LOCK  was denied");
                    }
                }

                break;


            }
        }
    }
    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.channel_name);
            String description = getString(R.string.channel_description);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("VMBRecorder", name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    public static final int NOTIFY_RECORDING_ID = 1;
    /**
     * Posts an ongoing notification that a tap does not dismiss. It stays until it is cancelled by
     * NOTIFY_RECORDING_ID when recording stops, or by cancelAll in onDestroy.
     */
    private void showNotification() {
        // Create an explicit intent for an Activity in your app
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP together with SINGLE_TOP brings an existing MainActivity forward on tap
        // instead of stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // From API 23 the pending intent is immutable, so the receiver cannot fill in its intent;
        // below that no flag is passed.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);

        // The channel id must match the one created in createNotificationChannel. On API 26 and
        // later the channel's low importance applies, and setPriority affects only older versions.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "VMBRecorder")
                .setSmallIcon(R.drawable.btn_record)
                .setContentTitle("VoiceRecorder")
                .setContentText("Recording...")
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText("Recording..."))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent)
                .setAutoCancel(false)
                .setOngoing(true);

        notificationManager = NotificationManagerCompat.from(this);
        notificationManager.notify(NOTIFY_RECORDING_ID, builder.build());
    }

    /**
     * The quality names, indexed by the stored record_quality; the Settings tab and the quality
     * dialog show them.
     */
    public static final String[] QUALITY_LABELS = {"Low quality","Standard quality","High quality"};

    /**
     * Reads the stored quality index as text and parses it. A missing preference defaults to "2",
     * and a value that does not parse also falls back to 2, which QUALITY_LABELS shows as High
     * quality.
     */
    public int getRecordQuality(){
        int quatity;
        try{
            quatity = Integer.valueOf(Config.getPreferences(this, "record_quality", "2"));
        }catch (Exception ex){
            quatity = 2;
        }
        return quatity;
    }

    /**
     * Creates the storage and temp folders when missing and checks that both are writable. It
     * shows an alert and returns false at the first failure, and onRecord starts nothing unless it
     * returns true.
     */
    public boolean prepareDirectory(){
        File storageFolder = new File(Config.getStorageDirectory());
        if(!storageFolder.exists()) {

            if(!storageFolder.mkdirs()){
                Dialog.alertError(this, "Create directory failed. " + storageFolder.getAbsolutePath());
                return false;
            }

        }

        File cacheFolder = new File(Config.getTempDirectory());
        if(!cacheFolder.exists()) {

            if(!cacheFolder.mkdirs()){
                Dialog.alertError(this, "Create directory failed. " + cacheFolder.getAbsolutePath());
                return false;
            }
        }

        if(!storageFolder.canWrite()){
            Dialog.alertError(this, storageFolder.getAbsolutePath() + " is not writable");
            return false;
        }
        if(!cacheFolder.canWrite()){
            Dialog.alertError(this, cacheFolder.getAbsolutePath() + " is not writable");
            return false;
        }

        return true;
    }
    /**
     * Counts up once when a recording starts and once when it stops. Starting from -1, the first
     * start uses 0 in the temp name, its stop sends 1, and the next start uses 2.
     */
    int tempRawFilenameIndex = -1;
    /**
     * Path of the temp file named for the current recording; the stop task renames it to the
     * chosen .mp3 name.
     */
    String currentTempFileName;
    /**
     * Static so that the static notifyRecordChanges can set the title.
     */
    static TextView mActionBarTitle;
    ImageView mMicroImage;
    /**
     * One button both starts and stops. When not recording, it starts the service and the timer;
     * when recording, it asks for a name and then stops and saves. The sample rate and channel are
     * written to the shared Config fields before either branch.
     */
    public void onRecord(View view) {
        if(!hasAudioRecordPermission){
            Dialog.alert(this, "ERROR", getString(R.string.audio_record_denied));
            return;
        }else if(!prepareDirectory()) return;
        int recordQuality = getRecordQuality();

        // The quality index maps to a sample rate: 0 to 22000 Hz, 1 to 44100 Hz, and any other
        // value to 48000 Hz. Every level records mono.
        if(recordQuality == 0) {
            Config.RECORD_SAMPLE_RATE = 22000;
            Config.RECORD_CHANNEL = AudioFormat.CHANNEL_IN_MONO;
        } else if(recordQuality == 1){
            Config.RECORD_SAMPLE_RATE = 44100;
            Config.RECORD_CHANNEL = AudioFormat.CHANNEL_IN_MONO;
        }else{
            Config.RECORD_SAMPLE_RATE = 48000;
            Config.RECORD_CHANNEL = AudioFormat.CHANNEL_IN_MONO;
        }



        QLog.v("Record Sample rate=" + Config.RECORD_SAMPLE_RATE);
        QLog.v("Record channel=" + (Config.RECORD_CHANNEL == AudioFormat.CHANNEL_IN_STEREO? "Stereo":"Mono"));

        if(isRecording) {

            // The default name in the prompt is the current date and time in the given pattern.
            Dialog.promt(this, "Enter filename", Utils.currentDate("yyyy_MM_dd_HH_mm_ss"), new Dialog.DialogResult() {
                @Override
                public void onClose(boolean sure, final String content) {
                    // Cancelling the prompt changes nothing, so the recording keeps running.
                    if(sure == false) return;

                    // UI and flags are reset before the stop intent is sent; setting isRecording
                    // to false also ends the timer loop on its next tick.
                    isRecordingPaused = false;
                    mMicroImage.setImageResource(R.drawable.micro);
                    recordingDuration.setText("00:00");
                    isRecording = false;
                    if(notificationManager!=null){
                        notificationManager.cancel(NOTIFY_RECORDING_ID);
                    }
                    Intent intent = new Intent(MainActivity.this, RecordingService.class);
                    tempRawFilenameIndex++;
                    intent.putExtra("tempRawFilenameIndex", tempRawFilenameIndex);
                    intent.setAction("record_stop");
                    startService(intent);
                    btnRecord.setImageResource(R.drawable.btn_record);
                    btnPause.setImageResource(R.drawable.btn_play);

                    // The rename runs on a new thread and reports back with a toast on the UI
                    // thread; on success an interstitial is also requested.
                    Runnable task =  new Runnable(){
                        @Override
                        public void run() {
                            File tempMp3File = new File(MainActivity.this.currentTempFileName);
                            // The target is the storage folder plus the trimmed name plus .mp3, so
                            // a name of talk gives talk.mp3 there.
                            final String newMp3Filename = Config.getStorageDirectory() + "/" + content.trim() + ".mp3";
                            // A taken name or a failed rename keeps the recording in the temp file.
                            if(tempMp3File.exists() && !new File(newMp3Filename).exists() && tempMp3File.renameTo(new File(newMp3Filename))) {
                                MainActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        Toast.makeText(MainActivity.this, "Saved to: " + newMp3Filename, Toast.LENGTH_LONG).show();
                                        AdsHandler.getInstance().displayInterstitial(MainActivity.this, true);
                                    }
                                });
                            }else{
                                MainActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(MainActivity.this, "ERROR:" + newMp3Filename, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }

                        }
                    };

                    (new Thread(task)).start();
                }
            });
        }else{
            // Starting calls VMBRecorder.initNewTempList, posts the ongoing notification and
            // resets recordDuration to 0 before the timer begins.
            mMicroImage.setImageResource(R.drawable.micro_active);
            VMBRecorder.initNewTempList();
            isRecording = true;
            showNotification();
            btnRecord.setImageResource(R.drawable.btn_stop);
            btnPause.setImageResource(R.drawable.btn_pause);
            recordDuration = 0;
            // Each tick shows recordDuration, then reposts itself after 1000 ms and increments the
            // count, so the first tick shows 0 seconds and the fourth shows 3. The loop ends by
            // itself once recording stops or pauses, so resuming has to post a fresh one.
            Runnable task = new Runnable() {

                @Override
                public void run() {
                    if(!isRecording) return;
                    if (isRecordingPaused) return;
                    recordingDuration.setText(Utils.getDurationString(recordDuration));
                    recordHandler.postDelayed(this, 1000);
                    recordDuration++;
                }
            };

            recordHandler.post(task);
            tempRawFilenameIndex++;
            Intent intent = new Intent(this, RecordingService.class);
            // The temp name joins the date string, the index and .temp in the temp folder, so two
            // recordings with the same date string still differ by index.
            currentTempFileName = Config.getTempDirectory() + "/" + Utils.currentDate() + tempRawFilenameIndex + ".temp";
            intent.putExtra("currentTempFileName", currentTempFileName);
            intent.setAction("record");
            startService(intent);
        }
    }
    /**
     * Main-thread handler that runs the recording timer and reschedules the pause blink.
     */
    Handler recordHandler = new Handler();
    int recordDuration = 0;
    boolean isRecording = false;
    boolean isRecordingPaused = false;
    /**
     * Toggles pause during a recording; outside a recording it only shows an alert.
     */
    public void onRecordPaused(View view) {
        if(!isRecording){
            Dialog.alert(this, "Recording is not started", "");
            return;
        }



        // Resuming sends record_unpaused and posts a new timer, because the old one stopped when
        // it saw the paused flag. Counting continues from the saved recordDuration.
        if(isRecordingPaused){
            btnPause.setImageResource(R.drawable.btn_pause);

            Intent intent = new Intent(this, RecordingService.class);
            intent.setAction("record_unpaused");
            startService(intent);
            isRecording = true;
            isRecordingPaused = false;
            Runnable task = new Runnable() {

                @Override
                public void run() {
                    if(!isRecording) return;
                    if (isRecordingPaused) return;
                    recordingDuration.setText(Utils.getDurationString(recordDuration));
                    recordHandler.postDelayed(this, 1000);
                    recordDuration++;
                }
            };

            recordHandler.post(task);

        }else{
            // The blink alternates every second: even counts clear the button image and odd counts
            // show the play icon. It stops rescheduling once isRecordingPaused is false, and by
            // then the resume branch has set the pause icon.
            isRecordingPaused = true;
            btnPause.setImageResource(R.drawable.btn_play);
            Handler handler = new Handler();
            // Blinks the pause button while recording is paused
            Runnable blinkTask = new Runnable()
            {
                int count = 0;
                @Override
                public void run()
                {
                    if (isRecordingPaused)
                    {
                        if (count % 2 == 0) {
                            btnPause.setImageResource(0);
                        } else {
                            btnPause.setImageResource(R.drawable.btn_play);
                        }
                        count++;
                        recordHandler.postDelayed(this, 1000);
                    }
                }};

            handler.post(blinkTask);
            // The service is told to pause after the UI has switched to the paused state.
            Intent intent = new Intent(this, RecordingService.class);
            intent.setAction("record_paused");
            startService(intent);
        }
    }

    /**
     * Opens the quality choice dialog; getRecordQuality reads the stored choice on the next
     * recording or the next visit to the settings tab.
     */
    public void changeRecordQuality(View view) {
        Dialog.showQualityOptions(MainActivity.this);
    }

    /**
     * Nothing is done with the config callback.
     */
    @Override
    public void onGetConfig(boolean status) {
    }

    /**
     * Shares the more-apps link from AdsConfig as plain text; any failure is only logged.
     */
    public void onShareLink(View view) {
        try {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Voice recorder");
            sendIntent.putExtra(Intent.EXTRA_TEXT, "\n"+"Share app with your friend"+"\n\n" +
                    AdsConfig.getInstance().getLink_more_apps() + "\n\n");
            startActivity(Intent.createChooser(sendIntent, "choose one"));
        }catch (Exception e){
            QLog.e(e);
        }
    }

    /**
     * Opens the more-apps link in whichever app handles ACTION_VIEW for that URL.
     */
    public void onClickOtherApp(View view) {
        String url = AdsConfig.getInstance().getLink_more_apps();
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }

    /**
     * Opens this package's store page through the market scheme. If no app handles that scheme,
     * the ActivityNotFoundException leads to the web store page instead.
     */
    public void onClickRate(View view){
        final String appName = getPackageName();
        Uri uri = Uri.parse("market://details?id=" + appName);
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // The flags open the store page as a separate document in its own task, not kept in this
        // app's history.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            QLog.e(e);
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + appName)));
        }
    }

    /**
     * All of this app's notifications are cancelled only if showNotification has set the static
     * manager. The ad handler instance is destroyed before the activity's own teardown.
     */
    @Override
    protected void onDestroy() {
        if(notificationManager!=null){
            notificationManager.cancelAll();
            QLog.v("notificationManager is not null");
        }else{
            QLog.v("notificationManager is null");
        }
        AdsHandler.getInstance().destroyInstance();
        super.onDestroy();
    }
}
