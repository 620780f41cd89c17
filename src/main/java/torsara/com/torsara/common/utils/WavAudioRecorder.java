/*
 * Keeps one process-wide recorder whose volatile state decides what each call may do. In
 * INITIALIZING it accepts an output path. prepare then opens the file with a zero-size header and
 * moves to READY. start launches a thread that appends raw PCM for as long as state stays
 * RECORDING. stop ends that loop, waits for the thread and rewrites the header with the byte
 * count. A failure moves to ERROR, and only reset brings it back, and only while the AudioRecord
 * is usable.
 */
package torsara.com.torsara.common.utils;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Records the microphone into a WAV file: 16-bit mono PCM at 16 kHz, read with AudioRecord.
 * Used like MediaRecorder: setOutputFile, prepare, start, stop, then reset to record again, or
 * release when done.
 */
public class WavAudioRecorder {

    private static final String TAG = "WavAudioRecorder";
    private static final int SAMPLE_RATE = 16000;
    private static final int CHANNELS = 1;
    private static final int BITS_PER_SAMPLE = 16;
    /**
     * These are the bytes before the PCM: the RIFF chunk header, the fmt chunk and the data chunk
     * header.
     */
    private static final int HEADER_SIZE = 44;

    private enum State {INITIALIZING, READY, RECORDING, STOPPED, ERROR}

    private static WavAudioRecorder instance;

    private AudioRecord audioRecord;
    private int bufferSize;
    private String outputFile;
    private RandomAccessFile wavFile;
    private int dataSize;
    private Thread recordingThread;
    /**
     * Volatile because the recording thread polls it to know when to stop and sets ERROR when a
     * write fails, while the caller's thread changes it.
     */
    private volatile State state;

    public static synchronized WavAudioRecorder getInstanse() {
        if (instance == null) {
            instance = new WavAudioRecorder();
        }
        return instance;
    }

    private WavAudioRecorder() {
        // The buffer holds at least 0.2 s of audio, which is 16000 / 5 * 2 = 6400 bytes or 3200
        // 16-bit samples, or the platform minimum if that is larger.
        bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT), SAMPLE_RATE / 5 * 2);
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        // If the AudioRecord failed to initialize, the recorder starts in ERROR, and prepare and
        // start then do nothing useful.
        state = audioRecord.getState() == AudioRecord.STATE_INITIALIZED ? State.INITIALIZING : State.ERROR;
    }

    public void setOutputFile(String path) {
        // In any other state the path is ignored, so setting a path mid-recording cannot redirect
        // the open file.
        if (state == State.INITIALIZING) {
            outputFile = path;
        }
    }

    /**
     * Opens the file and writes a header whose sizes stop fills in.
     */
    public void prepare() {
        if (state != State.INITIALIZING || outputFile == null) {
            RLog.d(TAG, "prepare called in state " + state);
            state = State.ERROR;
            return;
        }
        try {
            wavFile = new RandomAccessFile(outputFile, "rw");
            // Truncating the file means a shorter recording leaves no old bytes after its data.
            wavFile.setLength(0);
            // The zero-size header reserves the first 44 bytes, so the PCM lands right after them.
            wavFile.write(header(0));
            dataSize = 0;
            state = State.READY;
        } catch (IOException e) {
            RLog.d(TAG, "prepare failed: " + e.getMessage());
            state = State.ERROR;
        }
    }

    public void start() {
        if (state != State.READY) {
            RLog.d(TAG, "start called in state " + state);
            return;
        }
        // State is set before the thread starts, so its loop condition already holds at the first
        // check.
        state = State.RECORDING;
        audioRecord.startRecording();
        recordingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[bufferSize];
                while (state == State.RECORDING) {
                    // A zero or negative result carries no audio, so it is skipped and the loop
                    // checks state again.
                    int read = audioRecord.read(buffer, 0, buffer.length);
                    if (read > 0) {
                        try {
                            wavFile.write(buffer, 0, read);
                            // dataSize is written only by this thread and read by stop after join,
                            // and the join makes the final count visible.
                            dataSize += read;
                        } catch (IOException e) {
                            RLog.d(TAG, "write failed: " + e.getMessage());
                            state = State.ERROR;
                        }
                    }
                }
            }
        }, TAG);
        recordingThread.start();
    }

    /**
     * Ends the recording and completes the file's header.
     */
    public void stop() {
        if (state != State.RECORDING) {
            RLog.d(TAG, "stop called in state " + state);
            return;
        }
        // Changing state first ends the loop after its current read.
        state = State.STOPPED;
        audioRecord.stop();
        try {
            // Waiting for the thread means the last buffer is written before the seek, so the
            // header counts every byte.
            recordingThread.join();
            wavFile.seek(0);
            // For example, 10 s of audio is 320,000 bytes, which gives a RIFF size of 320,036 and
            // a data size of 320,000.
            wavFile.write(header(dataSize));
            wavFile.close();
        } catch (InterruptedException | IOException e) {
            RLog.d(TAG, "stop failed: " + e.getMessage());
            state = State.ERROR;
        }
    }

    /**
     * Back to the state before setOutputFile, so the recorder can be used again.
     */
    public void reset() {
        if (state == State.RECORDING) {
            stop();
        }
        closeFile();
        outputFile = null;
        // The state goes back to INITIALIZING only if the AudioRecord still exists and is
        // initialized. After release it is null, so reset leaves ERROR.
        state = audioRecord != null && audioRecord.getState() == AudioRecord.STATE_INITIALIZED ? State.INITIALIZING : State.ERROR;
    }

    public void release() {
        if (state == State.RECORDING) {
            stop();
        }
        closeFile();
        if (audioRecord != null) {
            audioRecord.release();
            audioRecord = null;
        }
        synchronized (WavAudioRecorder.class) {
            // The singleton is cleared only if it is this object, so the next getInstanse builds a
            // new recorder with a new AudioRecord.
            if (instance == this) {
                instance = null;
            }
        }
    }

    private void closeFile() {
        if (wavFile != null) {
            try {
                wavFile.close();
            } catch (IOException e) {
                RLog.d(TAG, "close failed: " + e.getMessage());
            }
            wavFile = null;
        }
    }

    /**
     * The 44-byte RIFF/WAVE header for dataSize bytes of PCM, little-endian.
     */
    private static byte[] header(int dataSize) {
        // 16000 samples × 1 channel × 2 bytes gives 32,000 bytes per second.
        int byteRate = SAMPLE_RATE * CHANNELS * BITS_PER_SAMPLE / 8;
        byte[] h = new byte[HEADER_SIZE];
        putAscii(h, 0, "RIFF");
        putInt(h, 4, 36 + dataSize);
        putAscii(h, 8, "WAVE");
        putAscii(h, 12, "fmt ");
        // The fmt chunk has size 16, and format code 1 means uncompressed PCM.
        putInt(h, 16, 16);
        putShort(h, 20, 1);
        putShort(h, 22, CHANNELS);
        putInt(h, 24, SAMPLE_RATE);
        putInt(h, 28, byteRate);
        // The block align is the number of bytes per sample frame, which is 2 here.
        putShort(h, 32, CHANNELS * BITS_PER_SAMPLE / 8);
        putShort(h, 34, BITS_PER_SAMPLE);
        putAscii(h, 36, "data");
        putInt(h, 40, dataSize);
        return h;
    }

    private static void putAscii(byte[] b, int offset, String s) {
        for (int i = 0; i < s.length(); i++) {
            b[offset + i] = (byte) s.charAt(i);
        }
    }

    private static void putInt(byte[] b, int offset, int value) {
        for (int i = 0; i < 4; i++) {
            // Writes the least significant byte first, as RIFF requires.
            b[offset + i] = (byte) (value >> (8 * i));
        }
    }

    private static void putShort(byte[] b, int offset, int value) {
        b[offset] = (byte) value;
        b[offset + 1] = (byte) (value >> 8);
    }
}
