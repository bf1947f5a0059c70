package app.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.torvetor.client.TorvetorApp;
import com.torvetor.client.utils.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The one media player the app uses for voice messages and ring previews, and the audio routing
 * around it: speaker or earpiece (call mode / proximity), and holding audio focus while recording.
 */
public class MediaPlayerManager {
    private static MediaPlayerManager instance;

    private MediaPlayer player;
    private final AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
        }
    };

    public static synchronized MediaPlayerManager getInstance() {
        if (instance == null) {
            instance = new MediaPlayerManager();
        }
        return instance;
    }

    private static AudioManager audio(Context context) {
        return (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Stops whatever plays and plays the file at path, through the earpiece when earpiece is true,
     * else through the speaker. Recorded voice files are kept enciphered (CipherUtil's file
     * cipher); a file the player cannot read as it is is deciphered into a cache file first.
     * Returns the started player, or null when the file cannot be played.
     */
    public synchronized MediaPlayer play(String path, Context context, boolean earpiece) {
        stop(context);
        int streamType = earpiece ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC;
        AudioManager am = audio(context);
        am.requestAudioFocus(focusListener, streamType, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        am.setMode(earpiece ? AudioManager.MODE_IN_COMMUNICATION : AudioManager.MODE_NORMAL);
        am.setSpeakerphoneOn(!earpiece);
        if (context instanceof TorvetorApp) {
            ((TorvetorApp) context).audioStreamType = streamType;
        }
        MediaPlayer mp = prepare(path, streamType);
        if (mp == null) {
            File plain = decipheredCopy(path, context);
            if (plain != null) {
                mp = prepare(plain.getPath(), streamType);
            }
        }
        if (mp == null) {
            LogUtil.error("MediaPlayerManager cannot play " + path);
            releasePlayerAudio(context);
            return null;
        }
        mp.start();
        player = mp;
        return mp;
    }

    private static MediaPlayer prepare(String path, int streamType) {
        MediaPlayer mp = new MediaPlayer();
        try {
            mp.setAudioStreamType(streamType);
            mp.setDataSource(path);
            mp.prepare();
            return mp;
        } catch (IOException | RuntimeException e) {
            mp.release();
            return null;
        }
    }

    private static File decipheredCopy(String path, Context context) {
        try {
            byte[] data = java.nio.file.Files.readAllBytes(new File(path).toPath());
            CipherUtil.init();
            byte[] plain = CipherUtil.decrypt(data);
            File out = new File(context.getCacheDir(), "play_" + new File(path).getName());
            FileOutputStream os = new FileOutputStream(out);
            try {
                os.write(plain);
            } finally {
                os.close();
            }
            return out;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    public synchronized boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    /** Stops the current playback, if any, and frees the player. */
    public synchronized void stop(Context context) {
        if (player != null) {
            try {
                if (player.isPlaying()) {
                    player.stop();
                }
            } catch (IllegalStateException e) {
                // already stopped
            }
        }
        release(context);
    }

    /** Frees the player (after completion or stop) and gives the audio focus back. */
    public synchronized void release(Context context) {
        if (player != null) {
            player.release();
            player = null;
        }
        audio(context).abandonAudioFocus(focusListener);
    }

    /** Stops playback and puts the audio back in normal mode on the speaker. */
    public synchronized void releasePlayerAudio(Context context) {
        stop(context);
        AudioManager am = audio(context);
        am.setMode(AudioManager.MODE_NORMAL);
        am.setSpeakerphoneOn(true);
    }

    public void stopPlayback(Context context) {
        releasePlayerAudio(context);
    }

    /** Holds the audio focus while the microphone records, so other sound pauses. */
    public synchronized void setRecordingMode(Context context) {
        AudioManager am = audio(context);
        am.setMode(AudioManager.MODE_NORMAL);
        am.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE);
    }

    public void prepareForRecording(Context context) {
        setRecordingMode(context);
    }

    /** Gives the audio focus taken for recording back. */
    public synchronized void restorePlaybackMode(Context context) {
        audio(context).abandonAudioFocus(focusListener);
    }

    public void finishRecording(Context context) {
        restorePlaybackMode(context);
    }

    /**
     * Moves the sound to the earpiece (near, e.g. the phone at the ear) or to the speaker.
     * streamType is the stream the current playback uses.
     */
    public synchronized void setAudioRoute(int streamType, Context context, boolean earpiece) {
        AudioManager am = audio(context);
        am.setMode(earpiece ? AudioManager.MODE_IN_COMMUNICATION : AudioManager.MODE_NORMAL);
        am.setSpeakerphoneOn(!earpiece);
        LogUtil.debug("MediaPlayerManager route stream " + streamType + (earpiece ? " earpiece" : " speaker"));
    }
}
