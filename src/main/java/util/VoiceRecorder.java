package util;

import android.content.Context;
import android.media.MediaRecorder;

import com.torvetor.client.TorvetorApp;
import com.torvetor.client.utils.LogUtil;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Records one voice message at a time from the microphone into an AMR file (the format the
 * watch plays) under the app's storage folder.
 */
public class VoiceRecorder {
    private static VoiceRecorder instance;

    private MediaRecorder recorder;
    private File file;

    public static synchronized VoiceRecorder getInstance() {
        if (instance == null) {
            instance = new VoiceRecorder();
        }
        return instance;
    }

    /** Starts a new recording; one still running is discarded first. */
    public synchronized void startRecording(Context context) throws IOException {
        cancelRecording();
        File dir = new File(TorvetorApp.getStorageDir(), "voice");
        dir.mkdirs();
        file = new File(dir, new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(new Date()) + ".amr");
        recorder = new MediaRecorder();
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(file.getPath());
            recorder.prepare();
            recorder.start();
        } catch (IOException | RuntimeException e) {
            cancelRecording();
            throw e;
        }
    }

    /** Ends the recording and returns its file, or null when nothing usable was recorded. */
    public synchronized File stopRecording() {
        if (recorder == null) {
            return null;
        }
        File result = file;
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // stop() right after start() leaves no valid file
            LogUtil.error("VoiceRecorder stop failed");
            result = null;
        }
        recorder.release();
        recorder = null;
        file = null;
        if (result != null && !result.exists()) {
            return null;
        }
        return result;
    }

    /** Ends the recording and deletes its file. */
    public synchronized void cancelRecording() {
        File old = file;
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                // nothing was recorded yet
            }
            recorder.release();
            recorder = null;
        }
        file = null;
        if (old != null && old.exists()) {
            old.delete();
        }
    }
}
