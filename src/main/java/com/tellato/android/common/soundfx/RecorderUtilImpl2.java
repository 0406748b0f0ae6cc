/*
 * Records from the microphone as 8 kHz mono 16-bit PCM, finds where speech starts and ends by
 * loudness, saves the captured speech as a WAV file and plays it back through a SoundPool.
 * initRecorder sets up the SoundPool and AudioRecord and then runs recording(). recording() is a
 * polling loop driven by the volatile recordingState, which pause, resume and the
 * playback-finished runnable also change; the loop runs until running is cleared. One cycle goes
 * INIT, PAUSED, WAITING_FOR_VOICE after resume, RECORDING once the level jumps, then PLAYING after
 * the WAV is written. loadNewSound and playRecord then load and play the file, and a runnable
 * posted for the playback length returns the loop to WAITING_FOR_VOICE.
 */
package com.tellato.android.common.soundfx;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.SoundPool;
import android.os.Handler;
import android.util.Log;

import com.tellato.android.common.soundfx.MediaUtil.RECORDING_STATE;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class RecorderUtilImpl2 implements RecorderUtil
{
    private static final int RECORDER_SAMPLERATE = 8000;
    private static final int RECORDER_CHANNELS = AudioFormat.CHANNEL_IN_MONO;
    private static final int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    private static final int RECORDER_BPP = 16;

    private AudioRecord audioRecorder = null;
    private SoundPool sndPool = null;
    int recordedSound = 0;
    /**
     * Loudness threshold compared with totalVol in recording(). In WAITING_FOR_VOICE totalVol is
     * one buffer's mean absolute sample; in RECORDING it is the sum over the last three buffers,
     * e.g. three buffers averaging 250 give 750, which counts as loud.
     */
    final int limitVol = 700;
    /**
     * Baseline level for voice detection, where -1 means unset; the first WAITING_FOR_VOICE
     * reading after a reset becomes the baseline that later readings must exceed by half again.
     */
    float firstVol = -1.0f;
    String fileSavePath = "";
    private CallbackRecorder callbackRecorder;
    /**
     * Twice the platform minimum for these settings, and also the size of each read in
     * recording().
     */
    private int bufferSizeInBytes;

    /**
     * Returns a new array holding a 44-byte WAV header followed by the first dataCount bytes of
     * data, with all multi-byte fields little-endian. The RIFF size is dataCount + 36 (the header
     * minus the 8-byte RIFF id and size field), and byteRate 16000 is 8000 Hz × 1 channel × 2
     * bytes. For example, dataCount 16000 (one second) puts 0x80, 0x3E, 0, 0 at offsets 40 to 43.
     * data must hold at least dataCount bytes.
     */
    private byte[] getBuffer(int dataCount, byte[] data)
    {
        long totalDataLen = dataCount + 36;
        long byteRate = 16000;
        long channels = 1;
        long sampleRate = RECORDER_SAMPLERATE;

        byte[] header = new byte[dataCount + 44];

        header[0] = 'R'; // RIFF
        header[1] = 'I';
        header[2] = 'F';
        header[3] = 'F';
        header[4] = (byte) (totalDataLen & 0xff);//data size
        header[5] = (byte) ((totalDataLen >> 8) & 0xff);
        header[6] = (byte) ((totalDataLen >> 16) & 0xff);
        header[7] = (byte) ((totalDataLen >> 24) & 0xff);
        header[8] = 'W';//WAVE
        header[9] = 'A';
        header[10] = 'V';
        header[11] = 'E';
        header[12] = 'f';// 'fmt '
        header[13] = 'm';
        header[14] = 't';
        header[15] = ' ';
        header[16] = 16;//4 bytes: size of 'fmt ' chunk
        header[17] = 0;
        header[18] = 0;
        header[19] = 0;
        header[20] = 1;//format = 1
        header[21] = 0;
        header[22] = (byte) channels;
        header[23] = 0;
        header[24] = (byte) (sampleRate & 0xff);
        header[25] = (byte) ((sampleRate >> 8) & 0xff);
        header[26] = (byte) ((sampleRate >> 16) & 0xff);
        header[27] = (byte) ((sampleRate >> 24) & 0xff);
        header[28] = (byte) (byteRate & 0xff);
        header[29] = (byte) ((byteRate >> 8) & 0xff);
        header[30] = (byte) ((byteRate >> 16) & 0xff);
        header[31] = (byte) ((byteRate >> 24) & 0xff);
        header[32] = 2; // block align
        header[33] = 0;
        header[34] = RECORDER_BPP; // bits per sample
        header[35] = 0;
        header[36] = 'd';
        header[37] = 'a';
        header[38] = 't';
        header[39] = 'a';
        header[40] = (byte) (dataCount & 0xff);
        header[41] = (byte) ((dataCount >> 8) & 0xff);
        header[42] = (byte) ((dataCount >> 16) & 0xff);
        header[43] = (byte) ((dataCount >> 24) & 0xff);

        for (int ii = 0; ii < dataCount; ii++)
        {
            header[ii + 44] = data[ii];
        }

        return header;
    }

    /**
     * Writes the header plus samples from getBuffer to fileSavePath, replacing any existing file.
     * Open and write failures are only logged, so the caller goes on to recordComplete even when
     * no file was written.
     */
    private void saveToFile(int dataCount, byte[] data)
    {
        Log.i(TAG, "Save audio to file.");

        byte[] waveData = getBuffer(dataCount, data);

        FileOutputStream waveOutputStream;
        try
        {
            Log.i(TAG, "Write to file " + fileSavePath);
            Log.i(TAG, "Write to file " + waveData.length);
            waveOutputStream = new FileOutputStream(fileSavePath);

            // try-with-resources on the already opened stream closes it after the write, whether
            // or not the write fails.
            try (waveOutputStream)
            {
                waveOutputStream.write(waveData);
            }
            catch (IOException e)
            {
                Log.e(TAG, "IOException", e);
            }
        }
        catch (FileNotFoundException e)
        {
            Log.e(TAG, "FileNotFoundException", e);
        }
    }

    private Handler playCompletedHandler;

    /**
     * Posted by playRecord for the expected playback length. On the Handler's thread it reports
     * the end of playback and re-arms voice detection by returning the loop to WAITING_FOR_VOICE.
     */
    private Runnable playCompleted = new Runnable()
    {
        @Override
        public void run()
        {
            Log.i(TAG, "call playComplete");
            callbackRecorder.playComplete();
            setRecordingState(RECORDING_STATE.STATE_WAITING_FOR_VOICE);
        }
    };

    /**
     * Clears loadCompleted so stopRecording can tell whether the new file has loaded yet. It moves
     * the loop to PLAYING, where it only sleeps, so no microphone data is read while the recording
     * is played.
     */
    private void recordComplete()
    {
        callbackRecorder.recordComplete();
        loadCompleted = false;
        setRecordingState(RECORDING_STATE.STATE_PLAYING);
    }

    /**
     * Called by recording() after its loop ends, so the AudioRecord is stopped and released on the
     * loop's thread; a recorder that never initialized is left as is.
     */
    private void terminate()
    {
        if (audioRecorder != null && audioRecorder.getState() == AudioRecord.STATE_INITIALIZED)
        {
            audioRecorder.stop();
            audioRecorder.release();
            audioRecorder = null;
        }

        running = false;
    }

    /**
     * Only clears running; the loop notices on its next pass and then calls terminate() to release
     * the AudioRecord.
     */
    @Override public void cancel()
    {
        running = false;
    }

    /**
     * Written by the loop and by other threads through setRecordingState, hence volatile; the loop
     * reads it once per pass to choose its branch.
     */
    volatile RECORDING_STATE recordingState;

    @Override
    public RECORDING_STATE getRecordingState()
    {
        return recordingState;
    }

    /**
     * Milliseconds of unbroken quiet that end a recording.
     */
    long silenceLimit = 200;
    /**
     * Maximum milliseconds from the start of speech, checked only while the input is loud.
     */
    long timeout = 0;
    /**
     * A recording whose computed length is not above this many milliseconds is discarded and
     * reported as too short.
     */
    final long absoluteDuringMinTime = 300; // minimum len
    /**
     * Estimated length in milliseconds of the last recording; playRecord uses it to time the
     * playback-finished callback.
     */
    long absoluteDuringTime = 0;

    /**
     * Stores the settings, rebuilds the SoundPool (releasing any previous one), creates an
     * AudioRecord when none is usable, and sets INIT. It then calls recording() directly, so it
     * does not return until running is cleared and the calling thread becomes the recording
     * thread.
     */
    @Override
    public void initRecorder(CallbackRecorder callbackRecorder, long silenceLimit, long timeout, String fileSavePath)
    {
        this.callbackRecorder = callbackRecorder;
        this.silenceLimit = silenceLimit;
        this.timeout = timeout;
        this.fileSavePath = fileSavePath;
        running = true;

        bufferSizeInBytes = 2 * AudioRecord.getMinBufferSize(RECORDER_SAMPLERATE, RECORDER_CHANNELS,
                RECORDER_AUDIO_ENCODING);

        if (sndPool != null)
        {
            sndPool.release();
        }
        sndPool = new SoundPool(16, AudioManager.STREAM_MUSIC, 100);
        sndPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener()
        {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status)
            {
                Log.i(TAG, "onLoadComplete");
                loadCompleted = true;
                callbackRecorder.newSoundLoaded();
            }
        });

        // A recorder from an earlier call is reused if it is still initialized; terminate() nulls
        // it after release, so after a completed run a new one is built.
        if (audioRecorder == null || audioRecorder.getState() == AudioRecord.STATE_UNINITIALIZED)
        {
            audioRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, RECORDER_SAMPLERATE, RECORDER_CHANNELS,
                    RECORDER_AUDIO_ENCODING, bufferSizeInBytes);
        }
        setRecordingState(RECORDING_STATE.STATE_INIT);

        recording();
    }

    /**
     * Loads the saved WAV into the SoundPool; playRecord plays the returned sample id, and loading
     * finishes asynchronously in onLoadComplete, which sets loadCompleted.
     */
    @Override public void loadNewSound() {
        Log.i(TAG, "RecorderUtilImpl: loadNewSound()");
        recordedSound = sndPool.load(fileSavePath, 1);
        Log.i(TAG, "sndPool load new file");
    }

    /**
     * Sets paused to false rather than true, so the loop's PAUSED branch runs its one-time step
     * (log and baseline reset) and then sets paused itself.
     */
    @Override
    public void pause()
    {
        Log.i(TAG, "RecorderUtil: pause()");
        setRecordingState(RECORDING_STATE.STATE_PAUSED);
        paused = false;
    }

    /**
     * Schedules playCompleted for the recording's length scaled by 1/speed, e.g. 1500 ms at speed
     * 2 gives factor 0.5 and 750 ms, then plays the sample once (loop 0) at that rate. new
     * Handler() binds to the calling thread's Looper, so the runnable runs on that thread.
     */
    @Override
    public void playRecord(float speed, float leftVolume, float rightVolume)
    {
        Log.i(TAG, "RecorderUtilImpl: playRecord()");

        playCompletedHandler = new Handler();
        float factor = 1f/speed;
        Log.i(TAG, "playRecord factor:" + factor);
        long playTime = (long)(absoluteDuringTime * factor);
        Log.i(TAG, "playRecord absoluteDuringTime:" + absoluteDuringTime);
        playCompletedHandler.postDelayed(playCompleted, playTime);

        sndPool.play(recordedSound, leftVolume, rightVolume, 1, 0, speed);
    }

    /**
     * Polling state machine in which each pass handles one state by reading one buffer or sleeping
     * 200 ms. It runs on the caller's thread until running is false and then releases the
     * recorder.
     */
    public void recording()
    {
        Log.i(TAG, "..... recording");

        byte[] buffer = new byte[bufferSizeInBytes];
        float[] vol = new float[3];
        int totalReadCount = 0;
        int volCheckPos = 0;
        // Capture buffer of 5,292,000 bytes, which is 330.75 s of audio at 16000 bytes/s; samples
        // are appended here only from loud buffers in RECORDING.
        byte[] totalReadBuffer = new byte[1323000 * 4];
        boolean firstVolumeReached = false;
        long startTimeActual = System.currentTimeMillis();

        long startSilenceTime = -1;
        while (running) {
            // Starts capture once and parks in PAUSED; resume() moves the loop on to
            // WAITING_FOR_VOICE.
            if (recordingState == RECORDING_STATE.STATE_INIT) {
                paused = false;
                audioRecorder.startRecording();
                setRecordingState(RECORDING_STATE.STATE_PAUSED);
            }
            else if (recordingState == RECORDING_STATE.STATE_WAITING_FOR_VOICE) {
                // Each pass while waiting starts over with empty level history and an empty
                // capture buffer. As a result nothing read before speech is detected ends up in
                // the file, including the buffer that triggers the change.
                vol = new float[3];
                totalReadBuffer = new byte[1323000 * 4];

                totalReadCount = 0;
                volCheckPos = 0;
                startSilenceTime = -1;
                paused = false;

                int read = audioRecorder.read(buffer, 0, bufferSizeInBytes);
                float totalAbsValue = 0;
                for (int ii = 0; ii + 1 < read; ii += 2)
                {
                    // Rebuilds a signed little-endian 16-bit sample from the low byte masked to
                    // 0-255 and the high byte kept signed and shifted, e.g. 0x18, 0xFC give -1000.
                    // Dividing each magnitude by the sample count sums to the mean, e.g. samples
                    // 1000 and -3000 give 2000.
                    short sample = (short) ((buffer[ii] & 0xff) | buffer[ii + 1] << 8);
                    totalAbsValue += Math.abs(sample) / (read / 2f);
                }
                vol[0] = totalAbsValue;
                float totalVol = 0.0f;
                for (int i = 0; i < 3; i++)
                {
                    totalVol += vol[i];
                }

                // The first reading after firstVol is reset to -1 becomes the baseline.
                if (firstVol < 0)
                {
                    firstVol = totalVol;
                }

                // Speech starts when the level is above 1.5 times the baseline and above limitVol,
                // e.g. a baseline of 600 needs more than 900. firstVolumeReached and
                // startTimeActual then mark the start for the RECORDING branch.
                if (totalVol > firstVol * 1.5 && totalVol > limitVol)
                {
                    firstVolumeReached = true;
                    setRecordingState(RECORDING_STATE.STATE_RECORDING);
                    callbackRecorder.recordStarted();
                    startTimeActual = System.currentTimeMillis();
                    startSilenceTime = -1;
                }
                else
                {
                    volCheckPos++;
                    totalReadCount = 0;
                }
            }
            else if (recordingState == RECORDING_STATE.STATE_RECORDING) {
                // Resetting the baseline here makes the next WAITING_FOR_VOICE pass take a fresh
                // one.
                firstVol = -1f;
                paused = false;

                int read = audioRecorder.read(buffer, 0, bufferSizeInBytes);
                float totalAbsValue = 0;
                for (int ii = 0; ii + 1 < read; ii += 2)
                {
                    short sample = (short) ((buffer[ii] & 0xff) | buffer[ii + 1] << 8);
                    totalAbsValue += Math.abs(sample) / (read / 2f);
                }
                // vol is a three-slot ring indexed by volCheckPos, so totalVol sums the last three
                // buffer means.
                vol[volCheckPos % 3] = totalAbsValue;
                float totalVol = 0.0f;
                for (int i = 0; i < 3; i++)
                {
                    totalVol += vol[i];
                }
                // totalVol is a sum of magnitudes and cannot be negative, so this branch runs when
                // the level is loud or when firstVolumeReached was set as WAITING_FOR_VOICE handed
                // over.
                if(totalVol < 0 || totalVol > limitVol || firstVolumeReached)
                {
                    if(totalVol > limitVol && !firstVolumeReached)
                    {
                        firstVolumeReached = true;
                    }

                    Log.i(TAG, "vol = " + totalVol);
                    // Quiet buffer: it is not appended to totalReadBuffer, and the silence timer
                    // starts on the first quiet buffer after loud input.
                    if(totalVol >= 0 && totalVol <= limitVol)
                    {
                        if (startSilenceTime < 0)
                        {
                            startSilenceTime = System.currentTimeMillis();
                        }

                        long nowTime = System.currentTimeMillis();

                        long diffTime = nowTime - startSilenceTime;

                        Log.i(TAG, "diffTime:" + diffTime + ", startRecordingTime:" + startTimeActual + " nowTime:" + nowTime);
                        // After more than silenceLimit ms of quiet the recording ends, and its
                        // length leaves out the trailing silence. For example, speech from 0 and
                        // quiet from 2000, with now at 2250 and silenceLimit 200, gives 2050 ms;
                        // that is above the 300 ms minimum, so the loud bytes are saved and the
                        // state moves to PLAYING. Shorter takes go back to waiting and report
                        // tooShort.
                        if (startSilenceTime > 0 && diffTime > silenceLimit)
                        {
                            Log.i(TAG, "Timeout silence, we should finish");
                            // check min time
                            // max - silence
                            absoluteDuringTime = nowTime - startTimeActual - silenceLimit;
                            Log.i(TAG, "absoluteDuringTime:" + absoluteDuringTime);

                            if(absoluteDuringTime > absoluteDuringMinTime) {
                                saveToFile(totalReadCount, totalReadBuffer);
                                recordComplete();
                            }
                            else {
                                Log.i(TAG, "Back to WAITING_FOR_VOICE");
                                setRecordingState(RECORDING_STATE.STATE_WAITING_FOR_VOICE);
                                callbackRecorder.tooShort();
                            }
                        }
                        volCheckPos++;
                    }
                    else {
                        // Loud buffer: if more than timeout ms have passed since speech began, the
                        // bytes gathered so far are saved and the state moves to PLAYING. The
                        // current buffer is appended only after the save, so it is not in the
                        // file.
                        long nowTime = System.currentTimeMillis();

                        long diffTime = nowTime - startTimeActual;
                        if(diffTime > timeout) {
                            Log.i(TAG, "Timeout exceeded, we should finish");
                            saveToFile(totalReadCount, totalReadBuffer);
                            recordComplete();
                            absoluteDuringTime = diffTime;
                            Log.i(TAG, "absoluteDuringTime2:" + absoluteDuringTime);
                        }
                        // Appends the loud buffer and restarts silence timing, so the quiet must
                        // be unbroken to end the take.
                        System.arraycopy(buffer, 0, totalReadBuffer, totalReadCount, read);
                        totalReadCount += read;
                        volCheckPos++;
                        startSilenceTime = -1;
                    }
                }
                else
                {
                    volCheckPos++;
                }
            }
            else if (recordingState == RECORDING_STATE.STATE_PLAYING)
            {
                // While playback runs the loop only sleeps. The first pass resets the baseline
                // once, and firstVolumeReached is cleared for the next cycle.
                if(!paused) {
                    paused = true;
                    firstVol = -1f;
                }

                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    Log.e(TAG, "Interrupt", e);
                }

                firstVolumeReached = false;
            }
            else if (recordingState == RECORDING_STATE.STATE_PAUSED) {
                if(!paused) {
                    Log.i(TAG, "                MediaUtil.RECORDING_STATE.STATE_PAUSED");
                    paused = true;
                    firstVol = -1f;
                }

                // Forgets the sample id on every paused pass.
                recordedSound = 0;

                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    Log.e(TAG, "Interrupt", e);
                }
            }
        }
        terminate();
    }

    /** Keeps the recording loop alive. */
    volatile boolean running = true;
    /**
     * Cleared by recordComplete and set when the SoundPool finishes loading.
     */
    boolean loadCompleted = false;
    /**
     * Guards the one-time step of the PLAYING and PAUSED branches; the other branches, pause and
     * resume all clear it.
     */
    boolean paused = false;

    @Override
    public void resume()
    {
        Log.i(TAG, "RecorderUtil: resume()");

        // Only a paused loop is moved to WAITING_FOR_VOICE; during RECORDING or PLAYING the state
        // is left alone.
        if (recordingState == RECORDING_STATE.STATE_PAUSED) {
            setRecordingState(RECORDING_STATE.STATE_WAITING_FOR_VOICE);
        }

        paused = false;
    }

    public void setRecordingState(RECORDING_STATE recordingState) {
        this.recordingState = recordingState;
    }

    /**
     * If onLoadComplete has not fired since the last recordComplete, reports playComplete at once;
     * otherwise it does nothing.
     */
    @Override
    public void stopRecording() {
        Log.i(TAG, "stopRecording, loadCompleted = " + loadCompleted);
        if(!loadCompleted) {
            Log.i(TAG, "RecorderUtilImpl: stopRecording() call playComplete");
            callbackRecorder.playComplete();
        }
    }

    /**
     * Does nothing in this implementation.
     */
    @Override public void playCancel()
    {

    }
}
