/*
 * Records the microphone on a worker thread into a raw 16-bit mono PCM file and turns such files
 * into WAV and MP3. setPath comes first; initFile opens the PCM file, startRecording starts the
 * thread, and stopRecording waits for that thread and closes the file. Peaks of samplingInterval
 * milliseconds feed the attached VisualizerView, live while recording and for a whole file
 * afterwards. WAV files carry a fixed 44-byte header, which readPcm skips again.
 */
package com.sollavo.v2.view.visualizer;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.sollavo.core.utils.Logger;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import de.sciss.jump3r.mp3.BitStream;
import de.sciss.jump3r.mp3.GainAnalysis;
import de.sciss.jump3r.mp3.ID3Tag;
import de.sciss.jump3r.mp3.Lame;
import de.sciss.jump3r.mp3.LameGlobalFlags;
import de.sciss.jump3r.mp3.MPEGMode;
import de.sciss.jump3r.mp3.Presets;
import de.sciss.jump3r.mp3.Quantize;
import de.sciss.jump3r.mp3.QuantizePVT;
import de.sciss.jump3r.mp3.Reservoir;
import de.sciss.jump3r.mp3.Takehiro;
import de.sciss.jump3r.mp3.VBRTag;
import de.sciss.jump3r.mp3.Version;
import de.sciss.jump3r.mpg.Common;
import de.sciss.jump3r.mpg.Interface;
import de.sciss.jump3r.mpg.MPGLib;

/**
 * Records the microphone through AudioRecord as raw PCM (mono, 16 bit) into {@code <base>.pcm},
 * appending when a paused recording goes on, and feeds the waveform while it records. Makes the
 * {@code <base>.wav} that the player plays, from the recording or from a trimmed part of it, and
 * the {@code <base>.mp3} that is sent (LAME's encoder, jump3r).
 */
public class RecordingHelper {

    /**
     * 44100 Hz mono at 16 bits makes one second of sound 88200 bytes; the same rate is used for
     * the WAV and the MP3.
     */
    private static final int SAMPLE_RATE = 44100;
    private static final int ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    private static final int WAV_HEADER = 44;
    private static final int MP3_KBPS = 64;

    private final AudioRecord audioRecord;
    private final int bufferSize;
    private int samplingInterval = 100;
    private VisualizerView visualizer;
    private String basePath;
    private OutputStream output;
    private Thread recordThread;
    private volatile boolean recording;

    public RecordingHelper() {
        // getMinBufferSize returns a negative error code when the format is unsupported; then no
        // recorder is made and isInitialized is false.
        int minBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, ENCODING);
        // The buffer holds at least a tenth of a second: 44100 / 10 * 2 = 8820 bytes.
        bufferSize = Math.max(minBufferSize, SAMPLE_RATE / 10 * 2);
        AudioRecord record = null;
        if (minBufferSize > 0) {
            try {
                record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                        AudioFormat.CHANNEL_IN_MONO, ENCODING, bufferSize);
            } catch (IllegalArgumentException | SecurityException e) {
                Logger.logE("RecordingHelper: no audio recorder", e);
            }
        }
        audioRecord = record;
    }

    public boolean isInitialized() {
        return audioRecord != null && audioRecord.getState() == AudioRecord.STATE_INITIALIZED;
    }

    /** How often, in milliseconds of sound, the waveform gets a bar. */
    public void setSamplingInterval(int milliseconds) {
        samplingInterval = milliseconds;
    }

    public void attachVisualizer(VisualizerView visualizer) {
        this.visualizer = visualizer;
    }

    public void detachVisualizer() {
        visualizer = null;
    }

    /** The path of the recording's files without extension. */
    public void setPath(String basePath) {
        this.basePath = basePath;
    }

    /** Opens {@code <base>.pcm} for the recording, anew or to go on after a pause. */
    public void initFile(boolean append) throws FileNotFoundException {
        // Any stream still open is closed first; with append, the new stream writes after the
        // earlier takes.
        closeFile();
        output = new BufferedOutputStream(new FileOutputStream(basePath + ".pcm", append));
    }

    public int getSamplerate() {
        return SAMPLE_RATE;
    }

    public int getAudioEncoder() {
        return ENCODING;
    }

    public void startRecording() {
        // Does nothing while already recording, or before initFile has opened a file.
        if (recording || output == null) {
            return;
        }
        audioRecord.startRecording();
        // The flag is set before the thread starts, so its loop runs from the first check.
        recording = true;
        recordThread = new Thread(this::record, "voice-recorder");
        recordThread.start();
    }

    /** Stops recording and closes the file once everything read is in it. */
    public void stopRecording() {
        if (recording) {
            // Clearing the volatile flag ends the record loop after its current read.
            recording = false;
            audioRecord.stop();
            try {
                // Joining lets the thread finish its last write before closeFile closes the stream
                // under it.
                recordThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        closeFile();
    }

    public void release() {
        // Stopped first, so the thread never reads from a released recorder.
        stopRecording();
        if (audioRecord != null) {
            audioRecord.release();
        }
    }

    /**
     * Shows the waveform of {@code <base>+extension} (PCM, or WAV when the extension says so); a
     * PCM file also becomes {@code <base>.wav}.
     */
    public void generateWaveFromRecorded(String extension) throws IOException {
        // Only a .wav extension makes readPcm skip the 44-byte header; any other file is read as
        // raw PCM.
        boolean wav = extension.endsWith(".wav");
        byte[] pcm = readPcm(new File(basePath + extension), wav);
        VisualizerView view = visualizer;
        if (view != null) {
            view.setAmplitudes(peaks(pcm));
        }
        if (!wav) {
            // A WAV input is left as it is; raw PCM gains a header and overwrites <base>.wav.
            writeWav(pcm, basePath + ".wav");
        }
    }

    /** Makes {@code <base>.wav} of the trimmed PCM. */
    public void getCutWavAudio(String cutPcmPath) throws IOException {
        // The trimmed file is read as headerless PCM, and its WAV replaces the full recording's
        // <base>.wav.
        writeWav(readPcm(new File(cutPcmPath), false), basePath + ".wav");
    }

    /** Encodes the PCM (or WAV) file to an MP3 beside it: {@code <base>.pcm} gives {@code <base>.mp3}. */
    public void wavToMp3(String path) throws IOException {
        boolean wav = path.endsWith(".wav");
        byte[] mp3 = encodeMp3(readPcm(new File(path), wav));
        // The MP3 name swaps the text after the last dot, so /x/rec.wav gives /x/rec.mp3; a path
        // with no dot makes substring throw.
        try (OutputStream out = new FileOutputStream(path.substring(0, path.lastIndexOf('.')) + ".mp3")) {
            out.write(mp3);
        }
    }

    private void record() {
        byte[] buffer = new byte[bufferSize];
        // Read once, so a later setSamplingInterval affects only the next recording; peak and
        // samples carry across reads, so a bar may span buffers.
        int samplesPerBar = SAMPLE_RATE * samplingInterval / 1000;
        int peak = 0;
        int samples = 0;
        while (recording) {
            // Blocks for up to a buffer of bytes; a negative result is an error code and stops the
            // loop, as does a failed write.
            int read = audioRecord.read(buffer, 0, buffer.length);
            if (read < 0) {
                Logger.logE("RecordingHelper: recorder read error " + read);
                break;
            }
            try {
                output.write(buffer, 0, read);
            } catch (IOException e) {
                Logger.logE("RecordingHelper: cannot write the recording", e);
                break;
            }
            // Steps two bytes per sample; an odd trailing byte is not measured.
            for (int i = 0; i + 1 < read; i += 2) {
                peak = Math.max(peak, Math.abs(sample(buffer, i)));
                if (++samples == samplesPerBar) {
                    // The field is read once, so a detach between the check and the call cannot
                    // lead to a call on null.
                    VisualizerView view = visualizer;
                    if (view != null) {
                        view.addAmplitude(peak);
                    }
                    peak = 0;
                    samples = 0;
                }
            }
        }
    }

    private void closeFile() {
        if (output != null) {
            try {
                output.close();
            } catch (IOException e) {
                Logger.logE("RecordingHelper: cannot close the recording", e);
            }
            output = null;
        }
    }

    private static int sample(byte[] pcm, int offset) {
        // Little-endian: the low byte is masked to 0..255, the high byte keeps its sign and the
        // short cast sign-extends, so bytes 0x00, 0x80 give -32768.
        return (short) ((pcm[offset] & 0xff) | (pcm[offset + 1] << 8));
    }

    private List<Integer> peaks(byte[] pcm) {
        // 100 ms gives 8820 bytes a bar; the last bar takes what is left, and empty PCM gives an
        // empty list.
        int barBytes = SAMPLE_RATE * samplingInterval / 1000 * 2;
        List<Integer> peaks = new ArrayList<>();
        for (int start = 0; start < pcm.length; start += barBytes) {
            int peak = 0;
            for (int i = start; i + 1 < Math.min(pcm.length, start + barBytes); i += 2) {
                peak = Math.max(peak, Math.abs(sample(pcm, i)));
            }
            peaks.add(peak);
        }
        return peaks;
    }

    private static byte[] readPcm(File file, boolean wav) throws IOException {
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            int skip = wav ? WAV_HEADER : 0;
            // A file shorter than the header gives an empty array rather than a negative size.
            byte[] data = new byte[(int) Math.max(0, file.length() - skip)];
            in.skipBytes(skip);
            in.readFully(data);
            return data;
        }
    }

    private static void writeWav(byte[] pcm, String path) throws IOException {
        byte[] header = new byte[WAV_HEADER];
        put(header, 0, "RIFF");
        // The RIFF size is the file length less 8: one second of sound, 88200 bytes, gives 88236.
        putInt(header, 4, 36 + pcm.length);
        put(header, 8, "WAVEfmt ");
        putInt(header, 16, 16);
        putInt(header, 20, 1 | (1 << 16)); // PCM, one channel
        putInt(header, 24, SAMPLE_RATE);
        putInt(header, 28, SAMPLE_RATE * 2);
        putInt(header, 32, 2 | (16 << 16)); // 2 bytes a frame, 16 bits a sample
        put(header, 36, "data");
        putInt(header, 40, pcm.length);
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(path))) {
            out.write(header);
            out.write(pcm);
        }
    }

    private static void put(byte[] to, int offset, String ascii) {
        for (int i = 0; i < ascii.length(); i++) {
            to[offset + i] = (byte) ascii.charAt(i);
        }
    }

    private static void putInt(byte[] to, int offset, int value) {
        for (int i = 0; i < 4; i++) {
            // Lowest byte first, as WAV wants: 16 becomes 10 00 00 00 in hex.
            to[offset + i] = (byte) (value >> (8 * i));
        }
    }

    /** LAME, set up as jump3r's own encoder front end does, without its javax.sound parts. */
    private static byte[] encodeMp3(byte[] pcm) throws IOException {
        // jump3r's modules are made separately and linked to one another by hand, all before
        // lame_init runs.
        Lame lame = new Lame();
        GainAnalysis ga = new GainAnalysis();
        BitStream bs = new BitStream();
        Presets presets = new Presets();
        QuantizePVT qupvt = new QuantizePVT();
        Quantize qu = new Quantize();
        VBRTag vbr = new VBRTag();
        Version ver = new Version();
        ID3Tag id3 = new ID3Tag();
        Reservoir rv = new Reservoir();
        Takehiro tak = new Takehiro();
        MPGLib mpg = new MPGLib();
        Interface intf = new Interface();
        Common common = new Common();
        lame.setModules(ga, bs, presets, qupvt, qu, vbr, ver, id3, mpg);
        bs.setModules(ga, mpg, ver, vbr);
        id3.setModules(bs, ver);
        presets.setModules(lame);
        qu.setModules(bs, rv, qupvt, tak);
        qupvt.setModules(tak, rv, lame.enc.psy);
        rv.setModules(bs);
        tak.setModules(qupvt);
        vbr.setModules(lame, bs, ver);
        mpg.setModules(intf, common);
        intf.setModules(vbr, common);

        LameGlobalFlags flags = lame.lame_init();
        flags.num_channels = 1;
        flags.in_samplerate = SAMPLE_RATE;
        flags.out_samplerate = SAMPLE_RATE;
        flags.mode = MPEGMode.MONO;
        flags.brate = MP3_KBPS;
        flags.quality = 5;
        // With no VBR info frame and automatic ID3 writing off, the output is bare MP3 frames.
        flags.bWriteVbrTag = false;
        id3.id3tag_init(flags);
        flags.write_id3tag_automatic = false;
        if (lame.lame_init_params(flags) < 0) {
            throw new IOException("LAME does not take these parameters");
        }
        // 1152 samples make one MPEG-1 Layer III frame; encoded has room for 1152 * 5 / 4 + 7200 =
        // 8640 bytes, LAME's worst case for that many.
        int frame = 1152;
        int[] samples = new int[frame];
        byte[] encoded = new byte[frame * 5 / 4 + 7200];
        ByteArrayOutputStream mp3 = new ByteArrayOutputStream();
        for (int start = 0; start < pcm.length; start += frame * 2) {
            // The last chunk may be short: 1000 bytes left give 500 samples, and an odd byte is
            // dropped.
            int count = Math.min(frame, (pcm.length - start) / 2);
            for (int i = 0; i < count; i++) {
                // LAME's int input is full scale 32 bit
                samples[i] = sample(pcm, start + 2 * i) << 16;
            }
            // The same array goes in as both channels; only count samples are read, so values left
            // from the previous chunk are ignored.
            int written = lame.lame_encode_buffer_int(flags, samples, samples, count, encoded, 0, encoded.length);
            if (written < 0) {
                throw new IOException("MP3 encoding failed: " + written);
            }
            mp3.write(encoded, 0, written);
        }
        mp3.write(encoded, 0, lame.lame_encode_flush(flags, encoded, 0, encoded.length));
        lame.lame_close(flags);
        return mp3.toByteArray();
    }
}
