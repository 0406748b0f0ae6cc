/*
 * initRecorder supplies the callbacks, silence limit, timeout and save path; the other calls
 * control recording and playback of the saved sound.
 */
package com.tellato.android.common.soundfx;

public interface RecorderUtil {

    String TAG = "recorderutil";

    void cancel();

    MediaUtil.RECORDING_STATE getRecordingState();

    void initRecorder(CallbackRecorder callbackRecorder, long silenceLimit, long timeout, String fileSavePath);

    void loadNewSound();

    void pause();

    void playCancel();

    void playRecord(float speed, float leftVolume, float rightVolume);

    void resume();

    void stopRecording();
}
