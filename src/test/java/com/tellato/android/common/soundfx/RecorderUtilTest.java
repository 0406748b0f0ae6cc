/*
 * Runs RecorderUtilImpl, RecorderUtilImpl2 and RecorderUtilImpl3 against a fake microphone whose
 * loudness the test switches from outside. Each recorder's initRecorder loop runs on its own
 * thread. The test sets how many upcoming reads are loud and polls the recorder state or the
 * callback events. It then checks the written WAV file and replays it through the recorder's
 * SoundPool on Robolectric's looper clock. Finally it pauses, resumes, cancels and restarts the
 * loop. A short burst must give tooShort and no file; a long burst must give recordComplete and
 * playback.
 */
package com.tellato.android.common.soundfx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;
import android.os.Looper;

import com.tellato.android.common.soundfx.MediaUtil.RECORDING_STATE;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class RecorderUtilTest {

    /**
     * Amplitude of loud samples; the WAV check counts samples equal to it.
     */
    private static final short VOICE = 8000;

    /**
     * Remaining loud reads; the fake microphone decrements it on every read, so it goes negative
     * during silence, which shows that reading goes on.
     */
    private final AtomicInteger voiceReads = new AtomicInteger();
    /**
     * Volatile because the recorder thread reads it while the test thread changes it.
     */
    private volatile short voice = VOICE;
    /**
     * Copy-on-write because the recorder thread adds events while the test iterates over and
     * removes them.
     */
    private final List<Object> events = new CopyOnWriteArrayList<>();
    private final File wav = new File(RuntimeEnvironment.getApplication().getCacheDir(), "voice.wav");

    /**
     * Stores callback names as strings and state changes as RECORDING_STATE values in one list, so
     * order across both kinds can be asserted.
     */
    private final CallbackRecorder callback = new CallbackRecorder() {
        public void recordStarted() { events.add("recordStarted"); }
        public void recordComplete() { events.add("recordComplete"); }
        public void tooShort() { events.add("tooShort"); }
        public void newSoundLoaded() { events.add("newSoundLoaded"); }
        public void playComplete() { events.add("playComplete"); }
        public void changeRecorderState(RECORDING_STATE state) { events.add(state); }
    };

    @Before
    public void setUp() {
        // the microphone: 20 ms of 8000 Hz 16 bit mono per read, loud for the next voiceReads reads
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
                // Paces reads like a device, which the timing of speak and await relies on.
                sleep(20);
                // 320 bytes are 160 16-bit samples, or 20 ms at 8000 Hz.
                int count = Math.min(size, 320);
                // With voiceReads at 2, two reads are loud and the third sees 0, is silent, and
                // leaves -1.
                short sample = voiceReads.getAndDecrement() > 0 ? voice : 0;
                for (int i = offset; i < offset + count; i += 2) {
                    // Little-endian order: low byte first, then high byte.
                    data[i] = (byte) sample;
                    data[i + 1] = (byte) (sample >> 8);
                }
                return count;
            }
        });
    }

    @Test
    public void recorderUtilImplRecordsVoiceAndPlaysItBack() throws Exception {
        RecorderUtilImpl recorder = new RecorderUtilImpl();
        Thread loop = start(recorder);
        // RecorderUtilImpl starts out waiting for voice.
        await(() -> recorder.getRecordingState() == RECORDING_STATE.STATE_WAITING_FOR_VOICE);
        recordShortAndLongVoice(recorder, RECORDING_STATE.STATE_WAITING_FOR_VOICE);
        pauseResumeAndCancel(recorder, loop);
    }

    @Test
    public void recorderUtilImpl2StartsPausedThenRecordsVoiceAndPlaysItBack() throws Exception {
        RecorderUtilImpl2 recorder = new RecorderUtilImpl2();
        Thread loop = start(recorder);
        // RecorderUtilImpl2 starts paused and records nothing until resumed.
        await(() -> recorder.getRecordingState() == RECORDING_STATE.STATE_PAUSED);
        recorder.resume();
        recordShortAndLongVoice(recorder, RECORDING_STATE.STATE_WAITING_FOR_VOICE);
        pauseResumeAndCancel(recorder, loop);
    }

    @Test
    public void recorderUtilImpl3RecordsThroughMediaUtilAndPlaysItBack() throws Exception {
        RecorderUtilImpl3 recorder = new RecorderUtilImpl3();
        Thread loop = start(recorder);
        await(() -> events.contains(RECORDING_STATE.STATE_RECORDING));
        assertEquals(Arrays.asList(RECORDING_STATE.STATE_INIT, RECORDING_STATE.STATE_INITIALIZED,
                RECORDING_STATE.STATE_DATA_SOURCE_CONFIGURED, RECORDING_STATE.STATE_PREPARED,
                RECORDING_STATE.STATE_RECORDING), events);
        speak(2);
        // RecorderUtilImpl3 answers the short burst with a change to STATE_RESET.
        await(() -> events.contains(RECORDING_STATE.STATE_RESET));
        speak(50);
        await(() -> events.contains(RECORDING_STATE.STATE_PLAYING));
        assertWavHoldsVoice();
        playBack(recorder, RECORDING_STATE.STATE_PAUSED);
        sleep(1000); // the loop idles in STATE_PAUSED long enough to be compiled, and still sees resume and cancel

        recorder.pause();
        recorder.resume();
        await(() -> recorder.getRecordingState() == RECORDING_STATE.STATE_RECORDING);
        recorder.pause();
        sleep(1000);
        recorder.cancel();
        loop.join(3000);
        assertFalse(loop.isAlive());
    }

    @Test
    @Config(shadows = StreamShadow.class)
    public void recorderUtilImpl3PauseStopsThePlayingStream() throws Exception {
        RecorderUtilImpl3 recorder = new RecorderUtilImpl3();
        Thread loop = start(recorder);
        speak(50);
        await(() -> recorder.getRecordingState() == RECORDING_STATE.STATE_PLAYING);
        // loadNewSound and playRecord start a stream; pause must then stop it by its stream ID.
        recorder.loadNewSound();
        recorder.playRecord(1f, 1f, 1f);
        recorder.pause();
        // Sound ID 1 played through StreamShadow gives stream 101.
        assertEquals(Arrays.asList(101), StreamShadow.stopped);
        cancelAndRestart(recorder, loop);
    }

    @Test
    public void recordersHearQuietVoices() throws Exception {
        hears(new RecorderUtilImpl(), (short) 127); // average 127 > limitVol 100
        hears(new RecorderUtilImpl(), (short) 968); // low byte 0xc8
        hears(new RecorderUtilImpl2(), (short) 968); // > limitVol 700
    }

    private void hears(RecorderUtil recorder, short level) throws Exception {
        voice = level;
        // Zero loud reads, so the loop starts in silence.
        voiceReads.set(0);
        Thread loop = start(recorder);
        await(() -> {
            recorder.resume(); // RecorderUtilImpl2 starts paused
            // A negative count means the loop has read at least one silent frame, so it is running
            // and listening.
            return voiceReads.get() < 0; // it has read silence
        });
        // Five loud reads, which the recorder must answer with recordStarted at this level.
        voiceReads.set(5);
        // remove returns true once the event has arrived and also clears it for the next hears
        // call.
        await(() -> events.remove("recordStarted"));
        cancel(recorder, loop);
    }

    /** Stream IDs apart from the sound IDs, as on a device; keeps the streams stopped. */
    @Implements(SoundPool.class)
    public static class StreamShadow extends ShadowSoundPool {
        /**
         * Static, so it is shared by every test that installs this shadow.
         */
        static final List<Integer> stopped = new CopyOnWriteArrayList<>();

        /**
         * Offsetting by 100 keeps stream IDs apart from sound IDs.
         */
        @Implementation
        protected int _play(int soundId, float left, float right, int priority, int loop, float rate, int player) {
            return 100 + super._play(soundId, left, right, priority, loop, rate, player);
        }

        /**
         * Only records the ID, so the stream is never actually stopped.
         */
        @Implementation
        protected void stop(int streamId) {
            stopped.add(streamId);
        }
    }

    private Thread start(RecorderUtil recorder) {
        // initRecorder blocks until cancel; the recording is written to wav.
        Thread loop = new Thread(() -> recorder.initRecorder(callback, 300, 10000, wav.getPath()));
        loop.start();
        return loop;
    }

    private void recordShortAndLongVoice(RecorderUtil recorder, RECORDING_STATE afterPlay) throws Exception {
        assertEquals(RECORDING_STATE.STATE_WAITING_FOR_VOICE, recorder.getRecordingState());
        speak(2);
        await(() -> events.contains("tooShort"));
        // The short burst wrote no file.
        assertFalse(wav.exists());
        speak(50);
        await(() -> events.contains("recordComplete"));
        // The short try gives recordStarted then tooShort, and the long one recordStarted then
        // recordComplete, with nothing else in between.
        assertEquals(Arrays.asList("recordStarted", "tooShort", "recordStarted", "recordComplete"), events);
        assertEquals(RECORDING_STATE.STATE_PLAYING, recorder.getRecordingState());
        assertWavHoldsVoice();
        playBack(recorder, afterPlay);
    }

    private void speak(int reads) {
        sleep(300); // the recorder first reads the silence before the voice (a paused loop sleeps 200 ms)
        voiceReads.set(reads);
    }

    private void assertWavHoldsVoice() throws Exception {
        byte[] bytes = Files.readAllBytes(wav.toPath());
        // A 44-byte header precedes the PCM data.
        int dataLength = bytes.length - 44;
        // The expected header has a RIFF size of data plus 36, PCM format 1, one channel, 8000 Hz,
        // 16000 bytes per second (8000 × 2), block align 2 and 16 bits.
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
                .put("RIFF".getBytes()).putInt(dataLength + 36).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(dataLength);
        assertArrayEquals(header.array(), Arrays.copyOf(bytes, 44));
        ShortBuffer samples = ByteBuffer.wrap(bytes, 44, dataLength).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        int voiced = 0;
        while (samples.hasRemaining()) {
            voiced += samples.get() == VOICE ? 1 : 0;
        }
        // The 50 loud reads give 8000 samples; 49 × 160 allows one read's worth to be lost at the
        // start or end.
        assertTrue("voiced samples: " + voiced, voiced >= 49 * 160);
    }

    private void playBack(RecorderUtil recorder, RECORDING_STATE afterPlay) {
        recorder.loadNewSound();
        // The recorder's private SoundPool; reporting its path as loaded triggers newSoundLoaded.
        SoundPool soundPool = ReflectionHelpers.getField(recorder, "sndPool");
        shadowOf(soundPool).notifyPathLoaded(wav.getPath(), true);
        assertTrue(events.contains("newSoundLoaded"));

        // Rate 2 halves the recorded duration, so playback must complete exactly this many ms
        // after playRecord.
        long playTime = ReflectionHelpers.<Long>getField(recorder, "absoluteDuringTime") / 2;
        for (int i = 0; i < 2; i++) { // played again, it lasts as long
            events.remove("playComplete");
            recorder.playRecord(2f, 1f, 0.5f);
            // The first playback recorded for the path carries the rate passed in.
            assertEquals(2f, shadowOf(soundPool).getPathPlaybacks(wav.getPath()).get(0).rate, 0);
            // One ms short of playTime, playComplete must not have fired yet; the next ms fires
            // it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(playTime - 1));
            assertFalse("play " + i + " done early", events.contains("playComplete"));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
            assertTrue(events.contains("playComplete"));
        }
        // The state after playback: waiting for voice for the first two recorders and paused for
        // RecorderUtilImpl3.
        assertEquals(afterPlay, recorder.getRecordingState());
    }

    private void pauseResumeAndCancel(RecorderUtil recorder, Thread loop) throws Exception {
        recorder.pause();
        assertEquals(RECORDING_STATE.STATE_PAUSED, recorder.getRecordingState());
        recorder.resume();
        assertEquals(RECORDING_STATE.STATE_WAITING_FOR_VOICE, recorder.getRecordingState());
        recorder.pause();
        cancelAndRestart(recorder, loop);
    }

    private void cancelAndRestart(RecorderUtil recorder, Thread loop) throws Exception {
        cancel(recorder, loop);
        // The count before the restart; a lower value later proves the new loop reads the
        // microphone.
        int reads = voiceReads.get();
        Thread again = start(recorder); // started again, it reads the microphone till the next cancel
        await(() -> {
            // Resumed on every poll because RecorderUtilImpl2 starts paused.
            recorder.resume();
            return voiceReads.get() < reads;
        });
        cancel(recorder, again);
    }

    private void cancel(RecorderUtil recorder, Thread loop) throws Exception {
        // cancel must end initRecorder, so the thread has to finish within two seconds.
        recorder.cancel();
        loop.join(2000);
        assertFalse(loop.isAlive());
    }

    private void await(BooleanSupplier condition) {
        // Polls every 10 ms and fails after 1000 tries, about ten seconds, showing the events seen
        // so far.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue("timed out, events: " + events, i < 1000);
            sleep(10);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Wrapped so helpers and lambdas can sleep without declaring a checked exception.
            throw new RuntimeException(e);
        }
    }
}
