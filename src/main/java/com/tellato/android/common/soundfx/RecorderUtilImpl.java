/*
 * Records voice from the microphone as 8000 Hz 16-bit mono PCM, starts capturing once the level
 * rises above a threshold and stops after a stretch of silence or a timeout. It then writes the
 * capture as a WAV file and plays it back through a SoundPool. initRecorder stores the settings,
 * sets up the SoundPool and AudioRecord, sets STATE_INIT and then runs recording(), which loops on
 * the calling thread until running is cleared. Other threads steer that loop only through the
 * volatile recordingState and running fields. Playback is timed by a Handler that puts the state
 * back to STATE_WAITING_FOR_VOICE.
 */
package com.tellato.android.common.soundfx;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.SoundPool;
import android.os.Handler;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class RecorderUtilImpl implements RecorderUtil {
    
    private static final int RECORDER_SAMPLERATE = 8000;
    private static final int RECORDER_CHANNELS = AudioFormat.CHANNEL_IN_MONO;
    private static final int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * Bits per sample; it must match the 16-bit PCM encoding, because getBuffer uses it for the
     * WAV byte rate and bits-per-sample fields.
     */
    private static final int RECORDER_BPP = 16;

    private AudioRecord audioRecorder = null;
    private SoundPool sndPool = null;
    private CallbackRecorder callbackRecorder;
    private Handler playCompletedHandler;
    /**
     * Compared with the sum of up to three mean absolute sample values, so three reads averaging
     * 40, 30 and 35 give 105 and count as voice.
     */
    final int limitVol = 100; /*Volume above which the input counts as voice*/

    private int bufferSizeInBytes;

    /**
     * SoundPool sample id returned by load(); playRecord plays it, and the paused state sets it
     * back to 0.
     */
    int recordedSound = 0;
    String fileSavePath = "";

    long silenceLimit = 1000;  /*MS of silence after the voice that ends a recording*/
    /**
     * Counted from the moment voice is first detected; with the default 0, the first loud read in
     * STATE_RECORDING already ends the recording.
     */
    long timeout = 0;       /*MS after the voice started until we quit recording*/
    /**
     * A recording must last longer than this many milliseconds, silence allowance excluded, or it
     * is rejected through tooShort().
     */
    final long absoluteDuringMinTime = 200;
    /**
     * Length of the last accepted recording in ms; playRecord uses it to schedule the
     * playCompleted callback.
     */
    long absoluteDuringTime = 0;

    /**
     * Set by the SoundPool load listener and cleared by recordComplete; stopRecording reads it to
     * decide whether to report playComplete itself.
     */
    boolean loadCompleted = false;
    /**
     * Written from other threads and read once per pass by recording(), hence volatile.
     */
    volatile MediaUtil.RECORDING_STATE recordingState;
    volatile boolean paused = false, running = true;

    public RecorderUtilImpl() {
    }

    private byte[] getBuffer(int recordedLength, byte data[]) {
        /*
         * Builds a 44 byte WAV header (PCM, mono, 8000 Hz, 16 bit) followed by the recorded data.
         */
        byte fileSize[] = new byte[4];
        // RIFF chunk size is the whole file minus the 8 bytes of "RIFF" and the size field itself:
        // 44 - 8 = 36 plus the data, so 32000 data bytes give 32036.
        int fileLength = recordedLength + 36;
        // All multi-byte header fields are little-endian, least significant byte first.
        fileSize[0] = (byte)( fileLength &0xff );
        fileSize[1] = (byte)( (fileLength >> 8)   &0xff );
        fileSize[2] = (byte)( (fileLength >> 16)  &0xff );
        fileSize[3] = (byte)( (fileLength >> 24)  &0xff );

        byte dataSize[] = new byte[4];
        int dataLength = recordedLength;
        dataSize[0] = (byte)( dataLength &0xff );
        dataSize[1] = (byte)( (dataLength >> 8)   &0xff );
        dataSize[2] = (byte)( (dataLength >> 16)  &0xff );
        dataSize[3] = (byte)( (dataLength >> 24)  &0xff );

        /*Byte stream*/
        ByteArrayOutputStream header = new ByteArrayOutputStream(44);
        header.write('R');
        header.write('I');
        header.write('F');
        header.write('F');
        header.write(fileSize[0]);
        header.write(fileSize[1]);
        header.write(fileSize[2]);
        header.write(fileSize[3]);
        header.write('W');
        header.write('A');
        header.write('V');
        header.write('E');
        header.write('f');
        header.write('m');
        header.write('t');
        header.write(' ');
        header.write(16); //fmt chunk size
        header.write(0);
        header.write(0);
        header.write(0);
        header.write(1); //PCM
        header.write(00);
        header.write(1); //channels
        header.write(0);
        header.write((byte)(RECORDER_SAMPLERATE &0xff));
        header.write((byte)( (RECORDER_SAMPLERATE >> 8)   &0xff ));
        header.write((byte)( (RECORDER_SAMPLERATE >> 16)  &0xff ));
        header.write((byte)( (RECORDER_SAMPLERATE >> 24)  &0xff ));
        // 8000 samples/s * 16 bits / 8 = 16000 bytes per second.
        long wavByteRate = RECORDER_SAMPLERATE * RECORDER_BPP / 8; //bytes per second
        header.write((byte)(wavByteRate &0xff));
        header.write((byte)( (wavByteRate >> 8)   &0xff ));
        header.write((byte)( (wavByteRate >> 16)  &0xff ));
        header.write((byte)( (wavByteRate >> 24)  &0xff ));
        // Block align is channels times bytes per sample: 1 * 2 = 2.
        header.write((byte)(2)); //block align
        header.write(0);
        header.write(RECORDER_BPP);
        header.write(0);
        header.write('d');
        header.write('a');
        header.write('t');
        header.write('a');
        header.write(dataSize[0]);
        header.write(dataSize[1]);
        header.write(dataSize[2]);
        header.write(dataSize[3]);

        // The header is exactly 44 bytes, so 32000 data bytes give a 32044-byte array with the
        // samples starting at offset 44.
        byte wavFileBytes[] = new byte[dataLength + 44];

        byte[] headerBytes = header.toByteArray();
		/*
		 * 0-43 header, data from 44 on
		 */
        for(int i=0;i<headerBytes.length;++i){
            wavFileBytes[i] = headerBytes[i];
        }
        for(int i=0;i<dataLength;++i){
            wavFileBytes[i+44] = data[i];
        }
        return wavFileBytes;
    }

    /**
     * Switching to STATE_PLAYING makes the loop idle, so no capture happens until the
     * playCompleted runnable or resume() moves the state back to waiting.
     */
    private void recordComplete() {
        callbackRecorder.recordComplete();
        loadCompleted = false;
        setRecordingState(MediaUtil.RECORDING_STATE.STATE_PLAYING);
    }

    /**
     * IO failures are only logged, so recordComplete still runs after a failed write.
     */
    private void saveToFile(int recordedLength, byte recordedData[]) {
        Log.i("recorderutil", "Save audio to file.");
        byte[] wavFileBytes = getBuffer(recordedLength, recordedData);
        try {
            Log.i("recorderutil", "Write to file " + fileSavePath);
            Log.i("recorderutil", "Write to file " + wavFileBytes.length);
            try (FileOutputStream recGen = new FileOutputStream(fileSavePath)) {
                recGen.write(wavFileBytes);
            }
        } catch (FileNotFoundException e) {
            Log.e("recorderutil", "FileNotFoundException", e);
        } catch (IOException e) {
            Log.e("recorderutil", "IOException", e);
        }
    }

    /**
     * Called when the loop exits; the recorder is only stopped and released when it is in
     * STATE_INITIALIZED.
     */
    private void terminate() {
        if (audioRecorder != null) {
            if (audioRecorder.getState() == AudioRecord.STATE_INITIALIZED) {
                audioRecorder.stop();
                audioRecorder.release();
                audioRecorder = null;
            }
        }
        running = false;
    }

    @Override
    public void cancel() {
        // Only clears the flag; recording() notices it at the top of its next pass and then calls
        // terminate().
        running = false;
    }

    @Override
    public MediaUtil.RECORDING_STATE getRecordingState() {
        return recordingState;
    }

    /*
     * @param silenceLimit ms of silence after the voice that finish the recording
     * @param timeout ms after the voice started after which the recording is finished
     */
    @Override
    public void initRecorder(final CallbackRecorder callbackRecorder, long silenceLimit, long timeout, String fileSavePath) {
        // Blocks the calling thread, because recording() at the end loops until cancel() is
        // called.
        Log.i("recorderutil", "Starting recorder");
        this.callbackRecorder = callbackRecorder;
        this.silenceLimit = silenceLimit;
        this.timeout = timeout;
        this.fileSavePath = fileSavePath;
        running = true;

        // Twice the platform minimum, to leave headroom between reads.
        bufferSizeInBytes = 2 * AudioRecord.getMinBufferSize(
                RECORDER_SAMPLERATE,
                RECORDER_CHANNELS,
                RECORDER_AUDIO_ENCODING);

        // Releases any pool from an earlier initRecorder call, because a new one replaces it.
        if (sndPool != null) {
            sndPool.release();
        }
        sndPool = new SoundPool(16, AudioManager.STREAM_MUSIC, 100);
        sndPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {

            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId,
                                       int status) {
                Log.i("recorderutil", "onLoadComplete");
                // Lets stopRecording know a sample is ready, then tells the caller it can play it.
                loadCompleted = true;
                callbackRecorder.newSoundLoaded();
            }
        });

        // An AudioRecord that is still initialized is reused; otherwise a new one is created with
        // the same format as the WAV header.
        if (audioRecorder == null || audioRecorder.getState() == AudioRecord.STATE_UNINITIALIZED) {
            audioRecorder = new AudioRecord(
                    MediaRecorder.AudioSource.MIC,        //type
                    RECORDER_SAMPLERATE,
                    RECORDER_CHANNELS,
                    RECORDER_AUDIO_ENCODING,
                    bufferSizeInBytes);
        }

        // STATE_INIT must be set before recording() starts, or the loop would spin on a null
        // state.
        setRecordingState(MediaUtil.RECORDING_STATE.STATE_INIT);

        // Start recording, which runs in a loop
        recording();
    }

    @Override
    public void loadNewSound() {
        Log.i("recorderutil", "RecorderUtilImpl: loadNewSound()");
        // Loads the file written by saveToFile; completion is reported asynchronously through the
        // listener set in initRecorder.
        recordedSound = sndPool.load(fileSavePath, 1);
        Log.i("recorderutil", "sndPool load new file");
    }

    @Override
    public void pause() {
        Log.i("recorderutil", "RecorderUtil: pause()");
        // The loop reacts on its next pass by sleeping in STATE_PAUSED until resume() is called.
        setRecordingState(MediaUtil.RECORDING_STATE.STATE_PAUSED);
        paused = false;
    }

    @Override
    public void playCancel() {
        Log.i("recorderutil", "RecorderUtilImpl: playCancel()");
        if (sndPool != null) {
            // autoPause pauses every active stream of the pool.
            sndPool.autoPause();
        }
        if (playCompletedHandler != null && playCompleted != null) {
            // Drops the pending playCompleted, so no playComplete callback or state change follows
            // a cancelled playback.
            playCompletedHandler.removeCallbacks(playCompleted);
        }
    }

    @Override
    public void playRecord(float speed, float leftVolume, float rightVolume) {
        Log.i("recorderutil", "RecorderUtilImpl: playRecord()");
        // The no-argument Handler binds to the calling thread's Looper, so playCompleted runs on
        // that thread.
        playCompletedHandler = new Handler();

        float factor = 1f / speed;

        Log.i("recorderutil", "playRecord factor:" + factor);
        // Playback length scales inversely with the rate: 1550 ms at speed 2 gives a factor of 0.5
        // and 775 ms.
        long playTime = (long)(absoluteDuringTime * factor);
        Log.i("recorderutil", "playRecord absoluteDuringTime:" + absoluteDuringTime);
        playCompletedHandler.postDelayed(playCompleted, playTime);

        // Priority 1, no loop, playback rate equal to speed.
        sndPool.play(recordedSound, leftVolume, rightVolume, 1, 0, speed);
    }

    /**
     * State machine loop: INIT starts the microphone, WAITING_FOR_VOICE polls the level, RECORDING
     * collects loud buffers, and PLAYING and PAUSED idle in 200 ms sleeps.
     */
    public void recording() {
        byte[] buffer = new byte[bufferSizeInBytes];

        boolean started = false;

        long startTime = 0, nowTime = -1, diffTime = 0;

        float calAvg = 0;
        float[] calAvgArray = new float[3];

        int volCheckPos = 0;
        int recordedLength = 0;
        // 44100 * 120 = 5,292,000 bytes, which at 16000 bytes per second holds about 330 seconds
        // of audio.
        byte recordedData[] = new byte[44100*120];

        startTime = System.currentTimeMillis();
        float volume = 0;

        while (running) {
            MediaUtil.RECORDING_STATE state = recordingState;
            // A null state is skipped without sleeping, so the loop keeps polling until a state is
            // set.
            if (state == null) {
                continue;
            }
            switch (state) {
                case STATE_INIT:
                    paused = false;
                    audioRecorder.startRecording();
                    setRecordingState(MediaUtil.RECORDING_STATE.STATE_WAITING_FOR_VOICE);
                    break;

                case STATE_WAITING_FOR_VOICE:
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        Log.e("recorderutil", "Interrupt", e);
                    }
                    // A fresh array with only slot 0 filled makes the sum below equal to this
                    // read's volume alone.
                    calAvgArray = new float[3];
                    recordedData = new byte[44100*120];
                    paused = false;
                    {
                        int readSize = audioRecorder.read(buffer, 0, bufferSizeInBytes);
                        volume = 0;
                        for (int i = 0; i + 1 < readSize; i += 2) {
                            // Rebuilds each signed 16-bit little-endian sample; adding |sample| /
                            // sampleCount gives the mean absolute amplitude, e.g. 640 samples for
                            // a 1280-byte read.
                            short curSample = (short) ((buffer[i] & 0xff) | buffer[i + 1] << 8);
                            volume += Math.abs(curSample) / (readSize / 2f);
                        }

                        calAvgArray[0] = (volume);
                        calAvg = 0;
                        for (int i = 0; i < calAvgArray.length; i++) {
                            calAvg += calAvgArray[i];
                        }
                        if (calAvg > limitVol) {
                            Log.i("recorderutil", "Start recording...");
                            setRecordingState(MediaUtil.RECORDING_STATE.STATE_RECORDING);
                            callbackRecorder.recordStarted();

                            //Record Start time
                            startTime = System.currentTimeMillis();
                            started = true;
                            nowTime = -1;
                        }
                    }
                    // Reset on every waiting pass, so the first RECORDING read goes into slot 0
                    // and recordedData starts empty.
                    volCheckPos = 0;
                    recordedLength = 0;
                    break;

                case STATE_RECORDING:
                    paused = false;
                    {
                        int readSize = audioRecorder.read(buffer, 0, bufferSizeInBytes);
                        volume = 0;
                        for (int i = 0; i + 1 < readSize; i += 2) {
                            short curSample = (short) ((buffer[i] & 0xff) | buffer[i + 1] << 8);
                            volume += Math.abs(curSample) / (readSize / 2f);
                        }

                        // Rotating three-slot window: the sum covers the latest three reads, which
                        // smooths short dips between words.
                        calAvgArray[volCheckPos % 3] = volume;
                        calAvg = 0;
                        for (int i = 0; i < calAvgArray.length; i++) {
                            calAvg += calAvgArray[i];
                        }

                        //Still quiet and no voice heard yet
                        if (calAvg >= 0 && calAvg <= limitVol && started == false) {
                            // Counts the read without storing it, so quiet audio before any voice
                            // is not kept.
                            volCheckPos++;
                            break;
                        }

                        if (calAvg > limitVol && started == false) {
                            started = true;
                        }

                        // Quiet reads are never appended, so the saved audio holds only the
                        // buffers that counted as voice.
                        if (calAvg >= 0 && calAvg <= limitVol && started == true) {
                            //Silence after the voice
                            if (nowTime < 0)
                                nowTime = System.currentTimeMillis();

                            long newNowTime = System.currentTimeMillis();
                            diffTime = newNowTime - nowTime;
                            Log.i("recorderutil", "diffTime:" + diffTime + ", startRecordingTime:" + startTime
                                    + " nowTime:" + newNowTime);

                            // Example: start 10000, silence from 11500, now 12550 with
                            // silenceLimit 1000 gives diffTime 1050, which ends the take with
                            // absoluteDuringTime = 12550 - 10000 - 1000 = 1550.
                            if (nowTime > 0 && diffTime > silenceLimit) {
                                Log.i("recorderutil", "Timeout silence, we should finish");
                                absoluteDuringTime = newNowTime - startTime - silenceLimit;
                                Log.i("recorderutil", "absoluteDuringTime:" + absoluteDuringTime);
                                if (absoluteDuringTime > absoluteDuringMinTime) {
                                    saveToFile(recordedLength, recordedData);
                                    recordComplete();
                                    break;
                                } else {
                                    Log.i("recorderutil", "Back to WAITING_FOR_VOICE");
                                    // A take of 200 ms or less is dropped, and the next waiting
                                    // pass clears the buffers.
                                    setRecordingState(MediaUtil.RECORDING_STATE.STATE_WAITING_FOR_VOICE);
                                    callbackRecorder.tooShort();
                                }
                            }
                            volCheckPos++;
                        } else {
                            diffTime = System.currentTimeMillis() - startTime;
                            // Measured from when the voice began, not from the silence, so
                            // continuous speech still ends after timeout ms.
                            if (diffTime > timeout) {
                                Log.i("recorderutil", "Timeout exceeded, we should finish");
                                saveToFile(recordedLength, recordedData);
                                recordComplete();

                                absoluteDuringTime = diffTime;
                                Log.i("recorderutil", "absoluteDuringTime2:" + absoluteDuringTime);
                            }

                            //Append the read samples
                            System.arraycopy(buffer, 0, recordedData, recordedLength, readSize);
                            // The write offset advances by bytes read, keeping the samples
                            // contiguous for getBuffer.
                            recordedLength += readSize;
                            volCheckPos++;
                            nowTime = -1;
                        }
                    }
                    break;
                case STATE_PLAYING:
                    if (paused == false) {
                        paused = true;
                    }

                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        Log.e("recorderutil", "Interrupt", e);
                    }

                    // Clears the flag so the next take starts from the no-voice-yet condition.
                    started = false;

                    break;
                case STATE_PAUSED:
                    if (paused == false) {
                        paused = true;
                    }

                    // Forgets the loaded sample id while paused.
                    recordedSound = 0;
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        Log.e("recorderutil", "Interrupt", e);
                    }
                    break;
            }
        }
        // Runs on the loop thread once running is false, after cancel() or terminate().
        terminate();
    }

    @Override
    public void resume() {
        Log.i("recorderutil", "RecorderUtil: resume()");
        // Only a paused recorder goes back to listening; other states are left unchanged.
        if (recordingState == MediaUtil.RECORDING_STATE.STATE_PAUSED) {
            setRecordingState(MediaUtil.RECORDING_STATE.STATE_WAITING_FOR_VOICE);
        }
        paused = false;
    }

    /**
     * Posted by playRecord to fire when playback should have ended, after which listening resumes.
     */
    private Runnable playCompleted = new Runnable() {

        @Override
        public void run() {
            Log.i("recorderutil", "call playComplete");
            callbackRecorder.playComplete();
            setRecordingState(MediaUtil.RECORDING_STATE.STATE_WAITING_FOR_VOICE);
        }
    };

    /**
     * Public, so callers can move the loop directly; the loop picks up the new state on its next
     * pass.
     */
    public void setRecordingState(MediaUtil.RECORDING_STATE recordingState) {
        this.recordingState = recordingState;
    }

    @Override
    public void stopRecording() {
        Log.i("recorderutil", "stopRecording, loadCompleted = " + loadCompleted);

        // If no sample finished loading, the load listener has not fired, so playComplete is
        // reported here instead.
        if (!loadCompleted) {
            Log.i("recorderutil", "RecorderUtilImpl: stopRecording() call playComplete");
            callbackRecorder.playComplete();
        }
    }
}
