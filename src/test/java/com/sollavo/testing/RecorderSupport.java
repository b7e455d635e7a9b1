package com.sollavo.testing;

import static org.robolectric.Shadows.shadowOf;

import android.media.AudioRecord;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import de.sciss.jump3r.mp3.MP3Data;
import de.sciss.jump3r.mp3.VBRTag;
import de.sciss.jump3r.mpg.Common;
import de.sciss.jump3r.mpg.Interface;
import de.sciss.jump3r.mpg.MPGLib;

/**
 * What the voice recorder meets on a device: a microphone that hears a steady tone as the test
 * clock runs (Robolectric's AudioRecord fills any buffer at once), a media player that knows how
 * long the WAV files it is given are, and an MP3 decoder to measure what was sent.
 */
public final class RecorderSupport {

    private RecorderSupport() {
    }

    // Robolectric asks for a recorder's source at every read: one microphone a recorder
    private static final Map<AudioRecord, ToneMicrophone> MICROPHONES = Collections.synchronizedMap(new WeakHashMap<>());

    public static void install() {
        ShadowAudioRecord.setSourceProvider(record -> MICROPHONES.computeIfAbsent(record, ToneMicrophone::new));
        ShadowMediaPlayer.setMediaInfoProvider(source ->
                new ShadowMediaPlayer.MediaInfo(wavMillis(ReflectionHelpers.getField(source, "dataSource")), 0));
    }

    /** Runs the main looper and the test clock for the time, in steps the recorder can follow. */
    public static void run(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(2);
        }
    }

    /** Seconds of sound in a 16-bit mono PCM file recorded at 44.1 kHz. */
    public static double pcmSeconds(File pcm) {
        return pcm.length() / 2 / 44100.0;
    }

    private static int wavMillis(String path) {
        try (RandomAccessFile wav = new RandomAccessFile(path, "r")) {
            wav.seek(24);
            int rate = Integer.reverseBytes(wav.readInt());
            wav.seek(40);
            return (int) (Integer.reverseBytes(wav.readInt()) * 1000L / 2 / rate);
        } catch (IOException e) {
            throw new IllegalArgumentException("no WAV at " + path, e);
        }
    }

    /** Seconds of sound the MP3 decodes to. */
    public static double mp3Seconds(byte[] mp3) {
        MPGLib decoder = new MPGLib();
        Interface layer3 = new Interface();
        Common common = new Common();
        decoder.setModules(layer3, common);
        layer3.setModules(new VBRTag(), common);
        MPGLib.mpstr_tag stream = decoder.hip_decode_init();
        short[] left = new short[4096];
        short[] right = new short[4096];
        MP3Data format = new MP3Data();
        long samples = 0;
        for (int start = 0; start < mp3.length; start += 1024) {
            byte[] part = Arrays.copyOfRange(mp3, start, Math.min(mp3.length, start + 1024));
            int decoded = decoder.hip_decode1_headers(stream, part, part.length, left, right, format);
            while (decoded > 0) {
                samples += decoded;
                decoded = decoder.hip_decode1_headers(stream, new byte[0], 0, left, right, format);
            }
        }
        return samples / (double) format.samplerate;
    }

    /** Gives a read the samples of a 440 Hz tone that the test clock has run through since the last one. */
    private static final class ToneMicrophone implements ShadowAudioRecord.AudioRecordSource {

        private final AudioRecord record;
        private long heard;
        private double nextMs = -1;

        ToneMicrophone(AudioRecord record) {
            this.record = record;
        }

        private boolean recording() {
            return record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING;
        }

        @Override
        public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
            double rate = record.getSampleRate();
            // after a stop, or a gap no recording thread leaves, the microphone hears from now on
            if (nextMs < 0 || SystemClock.uptimeMillis() - nextMs > 500) {
                nextMs = SystemClock.uptimeMillis();
            }
            while (recording() && SystemClock.uptimeMillis() < nextMs + size / 2 * 1000.0 / rate) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    break;
                }
            }
            int count = (int) Math.max(0, Math.min(size / 2, (SystemClock.uptimeMillis() - nextMs) * rate / 1000));
            for (int i = 0; i < count; i++, heard++) {
                short sample = (short) (8000 * Math.sin(2 * Math.PI * 440 * heard / rate));
                data[offset + 2 * i] = (byte) sample;
                data[offset + 2 * i + 1] = (byte) (sample >> 8);
            }
            nextMs = recording() ? nextMs + count * 1000.0 / rate : -1;
            return count * 2;
        }
    }
}
