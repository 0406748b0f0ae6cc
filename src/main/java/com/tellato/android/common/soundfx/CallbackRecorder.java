/*
 * Callbacks for recording start and end, too-short takes, sound loading, playback end and state
 * changes.
 */
package com.tellato.android.common.soundfx;

public interface CallbackRecorder {

    void recordStarted();

    void recordComplete();

    void tooShort();

    void newSoundLoaded();

    void playComplete();

    void changeRecorderState(MediaUtil.RECORDING_STATE recordingState);
}
