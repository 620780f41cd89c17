/*
 * Records a WAV file into the app's files directory through the WavAudioRecorder singleton. Call
 * init first, then start to prepare and begin recording, stop to halt and reset, and release to
 * free the recorder. Each instance writes to one fixed path.
 */
package torsara.com.torsara.common.utils;

import java.util.Date;

import torsara.com.torsara.TorsaraApplication;

public class AudioRecorder {

    private String path;
    private WavAudioRecorder recorder;

    public AudioRecorder() {
    }

    public String getRecordingFileName() {
        // The path is built once per instance from the current time in milliseconds, so later
        // calls and init reuse the same file name.
        if(path == null) {
            path = TorsaraApplication.getContext().getFilesDir().toString() + "/recording" + new Date().getTime() + ".wav";
        }
        return path;
    }

    public void init() {
        recorder = WavAudioRecorder.getInstanse();
        recorder.setOutputFile(getRecordingFileName());
    }

    public void start() {
        recorder.prepare();
        recorder.start();
    }

    public void stop() {
        recorder.stop();
        recorder.reset();
    }

    public void release() {
        recorder.release();
    }
}
