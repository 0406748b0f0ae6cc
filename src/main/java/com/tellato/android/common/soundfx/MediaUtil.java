/*
 * Records microphone audio as 8 kHz 16-bit mono PCM into memory and writes it out as a WAV file,
 * all through static state shared by the whole process. Callers run recorderConstruct, then
 * recorderStart, poll getAmplitudeEMA while recording, and end with recorderStop or
 * recorderDestruct. Audio is captured only inside getAmplitudeEMA, so the saved sound covers just
 * the reads made by those polls.
 */
package com.tellato.android.common.soundfx;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Microphone recorder of RecorderUtilImpl3: 8000 Hz 16 bit mono PCM saved as a WAV file,
 * amplitude = max sample / 2700 of the last read, smoothed by an exponential moving average.
 */
public class MediaUtil {

    public enum RECORDING_STATE {
        STATE_INIT,
        STATE_WAITING_FOR_VOICE,
        STATE_RECORDING,
        STATE_PLAYING,
        STATE_PAUSED,
        STATE_INITIALIZED,
        STATE_DATA_SOURCE_CONFIGURED,
        STATE_PREPARED,
        STATE_WRITING,
        STATE_RESET,
        STATE_PLAYING_START
    }

    private static final int RECORDER_SAMPLERATE = 8000;
    private static final double EMA_FILTER = 0.6;

    private static AudioRecord recorder = null;
    private static byte[] buffer;
    private static ByteArrayOutputStream recordedData = null;
    private static String filePath;
    private static double amplitudeEMA = 0;

    public static void recorderConstruct() {
        if (recorder == null) {
            // The buffer is twice the platform's minimum buffer size, and the same length serves
            // as the AudioRecord's internal buffer and as the chunk read per poll.
            buffer = new byte[2 * AudioRecord.getMinBufferSize(RECORDER_SAMPLERATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)];
            recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, RECORDER_SAMPLERATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, buffer.length);
        }
    }

    public static void recorderStart(String path) {
        filePath = path;
        recordedData = new ByteArrayOutputStream();
        amplitudeEMA = 0;
        // Needs recorderConstruct first, since recorder is null until then. Resetting the average
        // keeps an earlier recording's level out of the first readings.
        recorder.startRecording();
    }

    /**
     * @param reset true drops the recorded sound, false writes it to the file given to recorderStart
     */
    public static void recorderStop(boolean reset) {
        // A null stream means no recording is in progress, so a repeated stop, or recorderDestruct
        // after a stop, returns here.
        if (recordedData == null) {
            return;
        }
        recorder.stop();
        byte[] data = recordedData.toByteArray();
        recordedData = null;
        if (reset) {
            return;
        }
        // Builds the 44-byte PCM WAV header in little-endian order. For one second of audio (16000
        // data bytes) the RIFF size is 16036 and the byte rate 16000.
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes()).putInt(data.length + 36).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(RECORDER_SAMPLERATE).putInt(RECORDER_SAMPLERATE * 2)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(data.length);
        try (FileOutputStream out = new FileOutputStream(filePath)) {
            out.write(header.array());
            out.write(data);
        } catch (IOException e) {
            Log.e(RecorderUtil.TAG, "IOException", e);
        }
    }

    public static void recorderDestruct() {
        if (recorder != null) {
            recorderStop(true);
            recorder.release();
            recorder = null;
        }
    }

    /**
     * Reads the next samples while recording and returns the smoothed amplitude (0 - about 12).
     */
    public static double getAmplitudeEMA() {
        double amplitude = 0;
        if (recordedData != null) {
            int read = recorder.read(buffer, 0, buffer.length);
            int max = 0;
            // Each pair of bytes is one little-endian signed sample. A trailing odd byte is
            // ignored, and a negative read skips the loop. Example: bytes 0x00, 0x80 give -32768,
            // counted as 32768.
            for (int i = 0; i + 1 < read; i += 2) {
                max = Math.max(max, Math.abs((short) ((buffer[i] & 0xff) | (buffer[i + 1] << 8))));
            }
            if (read > 0) {
                recordedData.write(buffer, 0, read);
            }
            amplitude = max / 2700.0;
        }
        // Example: a read peaking at 5400 gives 2.0 and an average of 1.2 from 0, and a following
        // silent read gives 0.48. When not recording, the value decays toward 0.
        amplitudeEMA = EMA_FILTER * amplitude + (1.0 - EMA_FILTER) * amplitudeEMA;
        return amplitudeEMA;
    }
}
