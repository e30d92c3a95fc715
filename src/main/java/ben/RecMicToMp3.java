/*
 * The recorder takes a file path, sample rate and channel mask. start opens the file and the
 * microphone, then runs one worker thread that reads samples, turns them into bytes, MP3-encodes
 * them and writes them until stop clears the flag. The two volatile flags are the only state
 * shared between the caller's thread and the worker, and pause and resume only toggle whether read
 * samples get encoded. Only the worker closes the encoder, the file and the AudioRecord, so stop
 * has to join it before the file is complete.
 */
package ben;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import de.sciss.jump3r.lowlevel.LameEncoder;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Records the microphone to an MP3 file: AudioRecord gives 16-bit PCM, which the LAME encoder
 * turns into MP3 on the recorder's own thread. While paused the samples read are dropped.
 */
public class RecMicToMp3 {
    private static final int BIT_RATE = 128;

    private final String file;
    private final int sampleRate;
    private final int channel;
    private volatile boolean isRecording = false;
    private volatile boolean isPaused = false;
    private Thread thread;

    public RecMicToMp3(String file, int sampleRate, int channel) {
        this.file = file;
        this.sampleRate = sampleRate;
        this.channel = channel;
    }

    public void start() {
        // Any channel mask other than CHANNEL_IN_STEREO is encoded as one channel, so the LAME
        // input format and mode match what AudioRecord delivers.
        final int channels = channel == AudioFormat.CHANNEL_IN_STEREO ? 2 : 1;
        final LameEncoder encoder = new LameEncoder(
                new javax.sound.sampled.AudioFormat(sampleRate, 16, channels, true, false), BIT_RATE,
                channels == 1 ? LameEncoder.CHANNEL_MODE_MONO : LameEncoder.CHANNEL_MODE_JOINT_STEREO,
                LameEncoder.QUALITY_MIDDLE, false);
        final byte[] pcm = new byte[encoder.getPCMBufferSize()];
        final byte[] mp3 = new byte[encoder.getMP3BufferSize()];
        // Half the PCM buffer's length, because each 16-bit sample takes two bytes; one full read
        // then fills pcm exactly, so a 4608-byte pcm buffer holds 2304 samples.
        final short[] samples = new short[pcm.length / 2];
        // The AudioRecord buffer must be at least the platform minimum and also at least one full
        // read of pcm.length bytes.
        int bufferSize = Math.max(pcm.length,
                AudioRecord.getMinBufferSize(sampleRate, channel, AudioFormat.ENCODING_PCM_16BIT));
        final AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
                channel, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        final FileOutputStream output;
        // If the file cannot be opened, the microphone is released and start returns without
        // starting a thread; only the log shows the failure.
        try {
            output = new FileOutputStream(file);
        } catch (IOException e) {
            QLog.e(e);
            audioRecord.release();
            return;
        }

        // The flag is set before the thread starts, so the loop's first check already sees true
        // and a stop called right after start still ends the loop.
        isRecording = true;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    audioRecord.startRecording();
                    while (isRecording) {
                        int read = audioRecord.read(samples, 0, samples.length);
                        // A negative count is an AudioRecord error code. The loop ends, and the
                        // encoder is still flushed.
                        if (read < 0) break;
                        // Paused reads still drain the microphone, so on resume the file goes on
                        // with fresh audio, not buffered samples; the paused stretch is simply
                        // absent from the MP3.
                        if (isPaused) continue;
                        // LAME takes the samples as little-endian bytes.
                        for (int i = 0; i < read; i++) {
                            // Low byte first, then the high byte: sample 0x1234 becomes the bytes
                            // 0x34, 0x12.
                            pcm[2 * i] = (byte) samples[i];
                            pcm[2 * i + 1] = (byte) (samples[i] >> 8);
                        }
                        // encodeBuffer returns how many MP3 bytes it put into mp3, and only that
                        // many are written; this can be zero while LAME is still buffering frames.
                        output.write(mp3, 0, encoder.encodeBuffer(pcm, 0, read * 2, mp3));
                    }
                    // Writes out the frames LAME still holds. This step is skipped when an
                    // exception leaves the loop.
                    output.write(mp3, 0, encoder.encodeFinish(mp3));
                } catch (Exception e) {
                    QLog.e(e);
                } finally {
                    // Cleanup runs here whether the loop ended normally or by an exception, so
                    // stop's join is what guarantees the file is closed.
                    encoder.close();
                    try {
                        output.close();
                    } catch (IOException e) {
                        QLog.e(e);
                    }
                    audioRecord.release();
                }
            }
        });
        thread.start();
    }

    /**
     * Ends the loop and waits until the encoder is flushed and the file closed.
     */
    public void stop() {
        isRecording = false;
        if (thread != null) {
            try {
                // If the wait is interrupted it is abandoned, and the worker may still be writing
                // when stop returns.
                thread.join();
            } catch (InterruptedException e) {
                QLog.e(e);
            }
        }
    }

    public void pause() {
        isPaused = true;
    }

    public void resume() {
        isPaused = false;
    }
}
