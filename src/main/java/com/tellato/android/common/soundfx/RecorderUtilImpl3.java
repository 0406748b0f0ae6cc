/*
 * Runs a record-then-play cycle by handing microphone capture to static MediaUtil calls and
 * polling MediaUtil.getAmplitudeEMA() to find where speech starts and stops, then plays the result
 * through a SoundPool. initRecorder destroys any previous MediaUtil recorder, builds the SoundPool
 * and starts recording. It then blocks in recording(), a loop over the volatile recordingState
 * that pause, resume and the playback-finished runnable also change from other threads. Every
 * state change goes through changeRecordingState, which also reports it to the CallbackRecorder.
 * The normal flow is RECORDING (waiting for voice), WRITING, PLAYING_START and PLAYING, while
 * pause and resume lead back through PAUSED and INIT to a new recorder.
 */
package com.tellato.android.common.soundfx;

import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.util.Log;

import com.tellato.android.common.soundfx.MediaUtil.RECORDING_STATE;

public class RecorderUtilImpl3 implements RecorderUtil
{
    private SoundPool sndPool = null;
    int recordedSound = 0;
    int playedStream = 0;
    /**
     * Amplitudes are cast to int before the comparison, so voice means an amplitude of at least 2.
     */
    final double limitVol = 1;
    String fileSavePath = "";
    private CallbackRecorder callbackRecorder;

    private Handler playCompletedHandler;

    /**
     * Posted by playRecord for the playback length; it reports the end of playback and parks the
     * loop in PAUSED.
     */
    private Runnable playCompleted = new Runnable()
    {
        @Override
        public void run()
        {
            Log.i(TAG, "call playComplete");
            callbackRecorder.playComplete();
            changeRecordingState(RECORDING_STATE.STATE_PAUSED);
        }
    };

    /**
     * Single path for state changes: it stores the volatile field and calls the callback
     * synchronously on whichever thread made the change, including the recording loop.
     */
    private void changeRecordingState(RECORDING_STATE recordingState)
    {
        Log.i(TAG, "++ UtilImpl3 changeRecordingState: " + recordingState);
        this.recordingState = recordingState;
        callbackRecorder.changeRecorderState(recordingState);
    }

    /**
     * Builds a MediaUtil recorder and reports INITIALIZED, DATA_SOURCE_CONFIGURED and PREPARED in
     * a row. It then starts writing to fileSavePath and enters RECORDING.
     */
    private void recorderConstructAndStart() {
        Log.i(TAG, "recorderConstruct");
        MediaUtil.recorderConstruct();
        changeRecordingState(RECORDING_STATE.STATE_INITIALIZED);
        changeRecordingState(RECORDING_STATE.STATE_DATA_SOURCE_CONFIGURED);
        changeRecordingState(RECORDING_STATE.STATE_PREPARED);
        Log.i(TAG, "recorderStart");
        MediaUtil.recorderStart(fileSavePath);
        isStarted = true;
        changeRecordingState(RECORDING_STATE.STATE_RECORDING);
    }

    /**
     * Starts writing again on the existing MediaUtil recorder without constructing it.
     */
    private void recorderRestart() {
        Log.i(TAG, "recorderRestart");
        MediaUtil.recorderStart(fileSavePath);
        isStarted = true;
        changeRecordingState(RECORDING_STATE.STATE_RECORDING);
    }

    private void terminate()
    {
        running = false;
    }

    /**
     * Only clears running; the loop ends on its next pass, and the MediaUtil recorder is left for
     * the next initRecorder to destroy.
     */
    @Override public void cancel()
    {
        terminate();
    }

    volatile RECORDING_STATE recordingState;

    @Override
    public RECORDING_STATE getRecordingState()
    {
        return recordingState;
    }

    /**
     * Milliseconds of quiet that end a take.
     */
    long silenceLimit = 2000;
    long timeout = 0;
    /**
     * A take whose computed length is not above this many milliseconds is thrown away.
     */
    final long absoluteDuringMinTime = 400; // minimum len
    long absoluteDuringTime = 0;

    /**
     * Does not return until running is cleared, because it ends by calling recording() on the
     * calling thread. Recording has already started before the loop, so the loop begins in
     * RECORDING rather than INIT.
     */
    @Override
    public void initRecorder(CallbackRecorder callbackRecorder, long silenceLimit, long timeout, String fileSavePath)
    {
        this.callbackRecorder = callbackRecorder;
        this.silenceLimit = silenceLimit;
        this.timeout = timeout;
        this.fileSavePath = fileSavePath;
        running = true;

        Log.i(TAG, "|||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||");
        Log.i(TAG, "||||||||||||||||||||| new initRecorder ||||||||||||||||||||||||");
        Log.i(TAG, "|||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||");

        MediaUtil.recorderDestruct();

        if (sndPool != null)
        {
            sndPool.release();
        }
        sndPool = new SoundPool(16, AudioManager.STREAM_MUSIC, 100);
        sndPool.setOnLoadCompleteListener(new RecorderOnLoadCompleteListener());

        changeRecordingState(RECORDING_STATE.STATE_INIT);
        Log.i(TAG, "recorderConstructAndStart");
        recorderConstructAndStart();

        recording();
    }

    @Override public void loadNewSound() {
        Log.i(TAG, "RecorderUtilImpl: loadNewSound()");
        recordedSound = sndPool.load(fileSavePath, 1);
        Log.i(TAG, "sndPool load new file");
    }

    /**
     * Stops the stream being played and removes any pending playCompleted so it cannot fire after
     * the pause; setting paused to true lets resume() rebuild the recorder.
     */
    @Override
    public void pause()
    {
        Log.i(TAG, "------ RecorderUtil: pause(), paused: " + paused);

        if(isStarted) {
            Log.i(TAG, "isStarted");
            isStarted = false;
        }

        if(sndPool != null) {
            Log.i(TAG, "sndPool stop()");
            sndPool.stop(playedStream);
        }

        if(playCompletedHandler != null) {
            playCompletedHandler.removeCallbacks(playCompleted);
        }

        changeRecordingState(RECORDING_STATE.STATE_PAUSED);

        paused = true;
    }

    /**
     * Schedules playCompleted for absoluteDuringTime divided by speed, e.g. 2600 ms at speed 0.5
     * gives 5200 ms, and keeps the stream id so pause can stop it.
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

        playedStream = sndPool.play(recordedSound, leftVolume, rightVolume, 1, 0, speed);
    }

    /**
     * Loop that polls MediaUtil and moves the state forward. Only the RECORDING and quiet WRITING
     * branches sleep between polls.
     */
    public void recording()
    {
        Log.i(TAG, "..... recording");

        int amplitude;
        long startSilenceTime = -1;
        long startRecordingTime = System.currentTimeMillis();

        while (running) {
            if (recordingState == RECORDING_STATE.STATE_INIT) {
                recorderConstructAndStart();
                changeRecordingState(RECORDING_STATE.STATE_RECORDING);
            }
            else if (recordingState == RECORDING_STATE.STATE_RECORDING) {
                // Re-stamped on each quiet poll, so in WRITING the timeout and the length count
                // from the last poll before voice, at most about 50 ms early.
                startRecordingTime = System.currentTimeMillis();
                try {
                    amplitude = (int) MediaUtil.getAmplitudeEMA();
                    if (amplitude > limitVol) {
                        Log.i(TAG, " > 2");
                        startSilenceTime = -1;
                        changeRecordingState(RECORDING_STATE.STATE_WRITING);
                        continue;
                    }
                    Thread.sleep(50);
                } catch (Exception e) {
                    Log.e(TAG, "Failed to start recording", e);
                }
            }
            else if (recordingState == RECORDING_STATE.STATE_RESET) {
                // A too-short take: stops the MediaUtil recorder with true and returns to INIT,
                // which builds and starts a fresh one.
                MediaUtil.recorderStop(true);
                changeRecordingState(RECORDING_STATE.STATE_INIT);
            }
            else if (recordingState == RECORDING_STATE.STATE_WRITING) {
                try {
                    amplitude = (int) MediaUtil.getAmplitudeEMA();
                    if (amplitude > limitVol) {
                        Log.i(TAG, " > 2");
                        startSilenceTime = -1;

                        long nowTime = System.currentTimeMillis();

                        // Loud input: if the take has run past timeout since startRecordingTime,
                        // recording stops and the length is the full elapsed time.
                        long diffTime = nowTime - startRecordingTime;
                        if(diffTime > timeout) {
                            Log.i(TAG, "Timeout exceeded, we should finish");
                            MediaUtil.recorderStop(false);
                            changeRecordingState(RECORDING_STATE.STATE_PLAYING_START);
                            absoluteDuringTime = diffTime;
                            Log.i(TAG, "absoluteDuringTime2:" + absoluteDuringTime);
                        }

                        Log.i(TAG, "next loop in else: " + diffTime);
                    }
                    else if(amplitude >= 0 && amplitude <= limitVol)
                    {
                        if (startSilenceTime < 0)
                        {
                            startSilenceTime = System.currentTimeMillis();
                        }
                        Log.i(TAG, "startSilenceTime: " + startSilenceTime);


                        long nowTime = System.currentTimeMillis();

                        long diffTime = nowTime - startSilenceTime;
                        Log.i(TAG, "diffTime:" + diffTime);
                        // After more than silenceLimit ms of quiet the take ends, and its length
                        // counts half of the silence. For example, voice from 0 and quiet from
                        // 1500, with now at 3600 and silenceLimit 2000, gives 3600 - 1000 = 2600
                        // ms; that is above 400, so recording stops and playback is prepared,
                        // while a shorter take is reset.
                        if (diffTime > silenceLimit)
                        {
                            Log.i(TAG, "Timeout silence, we should finish");
                            // check 400ms min time
                            // max - silence
                            absoluteDuringTime = nowTime - startRecordingTime - silenceLimit/2;
                            Log.i(TAG, "absoluteDuringTime:" + absoluteDuringTime);

                            if(absoluteDuringTime > absoluteDuringMinTime) {
                                MediaUtil.recorderStop(false);
                                changeRecordingState(RECORDING_STATE.STATE_PLAYING_START);
                                continue;
                            }
                            else {
                                Log.i(TAG, "Back to INIT");
                                changeRecordingState(RECORDING_STATE.STATE_RESET);
                            }
                        }

                        Log.i(TAG, "next loop");

                        Thread.sleep(100);
                    }
                } catch (InterruptedException e) {
                    Log.e(TAG, "Failed to record", e);
                }
            }
            else if (recordingState == RECORDING_STATE.STATE_PLAYING_START) {
                Log.i(TAG, "STATE_PLAYING");
                // Stops the MediaUtil recorder and moves to PLAYING, where the loop does nothing
                // until the state changes.
                MediaUtil.recorderStop(false);
                changeRecordingState(RECORDING_STATE.STATE_PLAYING);
            }
            else if (recordingState == RECORDING_STATE.STATE_PLAYING)
            {
            }
            else if (recordingState == RECORDING_STATE.STATE_PAUSED) {

                // Forgets the sample id on every paused pass.
                recordedSound = 0;
            }
        }
    }

    /** Keeps the recording loop alive. */
    volatile boolean running = true;
    /**
     * Set by pause and checked by resume, so only a pause makes resume restart recording.
     */
    boolean paused = false;
    boolean isStarted = false;

    @Override
    public void resume()
    {
        Log.i(TAG, "------ RecorderUtil: resume()" + paused);

        // Restarts from INIT, where the loop builds and starts a new MediaUtil recorder.
        if(paused) {
            Log.i(TAG, "RecorderUtil: resume - gotoinit()");
            changeRecordingState(RECORDING_STATE.STATE_INIT);
            paused = false;
        }
    }

    /**
     * Reports each finished SoundPool load to the callback, whatever the load status.
     */
    class RecorderOnLoadCompleteListener implements SoundPool.OnLoadCompleteListener
    {
        @Override
        public void onLoadComplete(SoundPool soundPool, int sampleId, int status)
        {
            Log.i(TAG, "onLoadComplete");
            callbackRecorder.newSoundLoaded();
        }
    }

    @Override
    public void stopRecording() {
        Log.i(TAG, "stopRecording");
        // Always reports playComplete, whatever the load or playback state.
        callbackRecorder.playComplete();
    }

    /**
     * Does nothing in this implementation.
     */
    @Override public void playCancel()
    {

    }

}
