/*
 * Feeds Robolectric's AudioRecord shadow a synthetic microphone signal, lets RecorderUtilImpl
 * record it to a WAV file in the app cache on a background thread, then loads that file into the
 * recorder's SoundPool and plays it. The test thread polls the volatile recorded flag, which
 * recordComplete sets, before it loads anything. The shadow pool must be told the path finished
 * loading before playRecord is called. pause and then cancel end the recording loop so that the
 * background thread can be joined.
 */
package com.tellato.android.common.soundfx.examples;

import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;
import android.os.Looper;

import com.tellato.android.common.soundfx.CallbackRecorder;
import com.tellato.android.common.soundfx.MediaUtil;
import com.tellato.android.common.soundfx.RecorderUtilImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

/**
 * Example: RecorderUtilImpl waits for a voice (a 440 Hz tone fed to the microphone), records it to a WAV file
 * when the silence after it lasts 500 ms, then plays it back at double speed.
 * Run: mvn -q test -Dtest=RecorderExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class RecorderExample {

    /**
     * Set on the recording thread inside recordComplete and polled from the test thread, so
     * volatile is needed for the wait loop to see the change.
     */
    private volatile boolean recorded;

    @Test
    public void run() throws Exception {
        // 20 ms per read at 8000 Hz, 16 bit mono: silence, one second of tone from 0.4 s on, silence
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // Sample count carried across reads, since the same source object serves every read
            // call; it drives where the tone starts and ends.
            int samples;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
                try {
                    // Paces reads to real time: 320 bytes is 160 16-bit samples, and 160 samples
                    // at 8000 Hz last 20 ms.
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    // An interrupted read reports 0 bytes instead of throwing.
                    return 0;
                }
                for (int i = 0; i < 320; i += 2, samples++) {
                    // The tone covers samples 3200 to 11199. 3200 / 8000 puts its start at 0.4 s,
                    // and 8000 samples last one second.
                    boolean tone = samples >= 3200 && samples < 11200;
                    // Peak amplitude is 8000, within the short range. The phase comes from the
                    // running sample index, so sample 3220 gives sin(2π·440·3220/8000) scaled by
                    // 8000.
                    short sample = (short) (tone ? 8000 * Math.sin(2 * Math.PI * 440 * samples / 8000) : 0);
                    // Little-endian PCM: the low byte is written first and the high byte after it.
                    data[offset + i] = (byte) sample;
                    data[offset + i + 1] = (byte) (sample >> 8);
                }
                return 320;
            }
        });
        final File wav = new File(RuntimeEnvironment.getApplication().getCacheDir(), "voice.wav");
        final RecorderUtilImpl recorder = new RecorderUtilImpl();
        CallbackRecorder print = new CallbackRecorder() {
            public void recordStarted() { System.out.println("voice heard, recording"); }
            public void recordComplete() { System.out.println("recorded " + wav + ": " + wav.length() + " bytes"); recorded = true; }
            public void tooShort() { System.out.println("too short"); }
            public void newSoundLoaded() { System.out.println("sound loaded"); }
            public void playComplete() { System.out.println("played back"); }
            public void changeRecorderState(MediaUtil.RECORDING_STATE state) { }
        };
        // initRecorder runs on its own thread because the test thread must keep polling the flag;
        // the 500 and 10000 are passed as they stand.
        Thread loop = new Thread(() -> recorder.initRecorder(print, 500, 10000, wav.getPath()));
        loop.start();
        while (!recorded) {
            Thread.sleep(10);
        }
        recorder.loadNewSound();
        // sndPool is read by reflection only to reach its Robolectric shadow.
        SoundPool soundPool = ReflectionHelpers.getField(recorder, "sndPool");
        shadowOf(soundPool).notifyPathLoaded(wav.getPath(), true); // the sound pool has decoded the file
        recorder.playRecord(2f, 1f, 1f);
        // Prints the rate the shadow recorded for the first playback of the WAV path.
        System.out.println("playing at speed " + shadowOf(soundPool).getPathPlaybacks(wav.getPath()).get(0).rate);
        // Runs main-looper tasks due within five seconds of fake time, where callbacks posted to
        // the main thread would run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        recorder.pause();
        Thread.sleep(300);
        // loop.join below waits for initRecorder to return, which the test expects once cancel is
        // called.
        recorder.cancel();
        loop.join();
        System.out.println("state: " + recorder.getRecordingState());
    }
}
