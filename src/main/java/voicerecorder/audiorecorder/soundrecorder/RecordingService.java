/*
 * Carries out recording commands sent as Intents with the actions record, record_stop,
 * record_paused and record_unpaused, one at a time on the IntentService worker thread. The
 * recorders live in static fields, so start, pause, resume and stop requests, each arriving as a
 * separate Intent, reach the same object. Each step compares the SDK level with minSdkRecorder to
 * choose between a MediaRecorder and a RecMicToMp3, using the same test every time so it addresses
 * the kind it started.
 */
package voicerecorder.audiorecorder.soundrecorder;

import android.app.IntentService;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Build;

import ben.Config;
import ben.QLog;
import ben.RecMicToMp3;

public class RecordingService extends IntentService {

    public static RecMicToMp3 recorder = null;
    public static MediaRecorder mRecorder;
    private final int minSdkRecorder = 99999;

    public RecordingService() {
        super("RecordingService");
    }
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Called when the app's task is removed from recents; it clears every notification through
        // MainActivity's manager.
        MainActivity.notificationManager.cancelAll(); // Removes all notifications.
    }

    private void onRecordStart(String currentTemFile) {
        if (Build.VERSION.SDK_INT >= minSdkRecorder) {
            QLog.v("Using MediaRecorder");
            mRecorder = new MediaRecorder();
            // The MediaRecorder setters follow its required order: source, then format, then
            // encoder settings and output file, then prepare and start.
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mRecorder.setAudioEncodingBitRate(16);
            mRecorder.setAudioSamplingRate(Config.RECORD_SAMPLE_RATE);
            mRecorder.setOutputFile(currentTemFile);

            try {
                mRecorder.prepare();
                mRecorder.start();
            } catch (Exception e) {
                QLog.e(e);
            }
        } else {

            QLog.v("Using RecMicToMp3");
            RecordingService.recorder = new RecMicToMp3(currentTemFile, Config.RECORD_SAMPLE_RATE, Config.RECORD_CHANNEL);
            RecordingService.recorder.start();
        }
    }

    private void onRecordStop() {

        if (Build.VERSION.SDK_INT >= minSdkRecorder) {

            if (mRecorder != null) {

                try {
                    mRecorder.stop();
                    mRecorder.release();
                } catch (Exception e) {
                    QLog.e(e);
                }

            }
        } else {

            if (RecordingService.recorder != null) {
                RecordingService.recorder.stop();
            }
        }

    }
    private void onRecordPause() {

        if(Build.VERSION.SDK_INT >= minSdkRecorder){

            if(mRecorder != null){
                mRecorder.pause();
            }
        }else{
            if(RecordingService.recorder != null) {
                RecordingService.recorder.pause();
            }
        }
    }

    private void onRecordResume() {

        if(Build.VERSION.SDK_INT >= minSdkRecorder){

            if(mRecorder != null){
                mRecorder.resume();
            }
        }else{
            if(RecordingService.recorder != null) {
                RecordingService.recorder.resume();
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // The checks are independent ifs on the action, so an unknown action does nothing; the
            // currentTempFileName extra names the output file.
            if (action.equals("record")) {

                 String currentTemFile = intent.getStringExtra("currentTempFileName");
                onRecordStart(currentTemFile);
            }

            if (action.equals("record_stop")) {
                onRecordStop();
            }

            if (action.equals("record_paused")) {
                onRecordPause();
            }

            if (action.equals("record_unpaused")) {
                onRecordResume();
            }
        }
    }


}
