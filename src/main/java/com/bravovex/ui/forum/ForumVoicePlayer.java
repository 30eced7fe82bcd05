/*
 * Shows a tappable voice-clip button for a forum post that downloads the clip and plays it with a
 * frame animation. A clip is fetched once into a private app directory, under a file name made
 * from its URL, and is then played from disk on later taps. A single static MediaPlayer is shared
 * by all instances, and the static current field records which one started it, so starting a clip
 * stops the clip of any other player. Downloads run on an AsyncTask whose callbacks reset playing
 * and the animation on failure or cancellation.
 */
package com.bravovex.ui.forum;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bravovex.R;
import com.bravovex.model.ForumVoice;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

public class ForumVoicePlayer extends RelativeLayout implements View.OnClickListener {
    private static final String TAG = "ForumVoicePlayer";
    /**
     * Resolved once, from the application context, by the first player constructed, and then
     * shared by all of them.
     */
    public static String diskCacheDir;
    private static final String DISK_CACHE_DIR = "audio";
    /**
     * Created lazily in playAudio and set back to null on completion or in stopAll, so a null
     * value means nothing is playing.
     */
    private static MediaPlayer mediaPlayer;
    /** The player whose clip the shared MediaPlayer plays. */
    private static ForumVoicePlayer current;
    private ForumVoice voice;
    private AnimationDrawable mframeAnimation;
    private ImageView voiceImage;
    private volatile boolean playing;
    private DownloadTask downloadTask;

    public ForumVoicePlayer(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.view_forum_voice_player, this, true);
        voiceImage = (ImageView) findViewById(R.id.thread_voice_img);
        voiceImage.setImageResource(R.anim.forum_thread_voice_animation);
        // Read back from the ImageView because the animation is only reachable as the drawable
        // inflated from the resource. onClick re-reads it after resetting the resource.
        mframeAnimation = (AnimationDrawable) voiceImage.getDrawable();
        if (diskCacheDir == null) {
            diskCacheDir = context.getApplicationContext().getDir(DISK_CACHE_DIR, Context.MODE_PRIVATE).getAbsolutePath();
        }
        setClickable(true);
        setOnClickListener(this);
    }

    public void setVoice(ForumVoice voice) {
        this.voice = voice;
    }

    /**
     * Runs on the background thread and streams the URL into its cache file in 1 KB chunks. If
     * opening fails it returns null. If copying fails it deletes the partial file so a later tap
     * does not play it as a cached clip.
     */
    protected String downloadAudio(String audioUrl) {
        String path = getFilePath(audioUrl);
        InputStream is;
        try {
            URL url = new URL(audioUrl);

            is = url.openStream();
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage());
            return null;
        }
        try {
            try {
                FileOutputStream fos = new FileOutputStream(new File(path));
                try {
                    byte buffer[] = new byte[1024];
                    int read = -1;
                    while ((read = is.read(buffer, 0, buffer.length)) >= 0) {
                        fos.write(buffer, 0, read);
                    }
                } finally {
                    fos.close();
                }
            } finally {
                is.close();
            }
        } catch (Exception e) {
            new File(path).delete();
            Log.e(TAG, e.getLocalizedMessage());
            return null;
        }
        return path;
    }

    protected boolean playAudio(String path) {
        // Stops the previous owner first, which also cancels its pending download and releases the
        // shared player.
        if (current != null && current != this) current.stopPlay();
        current = this;
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(final MediaPlayer mp) {
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            // The completion is posted and then checked against the current
                            // player, so a late completion from a player that was already released
                            // cannot release a newer one.
                            if (mediaPlayer != mp) return;
                            mediaPlayer.release();
                            mediaPlayer = null;
                            playing = false;
                            mframeAnimation.stop();
                        }
                    });
                }
            });
        }
        try {
            // setDataSource and prepare run synchronously on the calling thread. Any exception,
            // including a bad file, is reported only as false.
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepare();
            mediaPlayer.start();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public void stopPlay() {
        mframeAnimation.stop();
        playing = false;
        if (downloadTask != null) {
            downloadTask.cancel(true);
        }
        // Releases the shared player whichever instance started it.
        stopAll();
    }


    public static void stopAll() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }

    }

    private String getCacheFromDisk(String url) {
        String filePath = getFilePath(url);
        File file = new File(filePath);
        if (!file.exists()) {
            filePath = null;
        }
        return filePath;
    }

    private String getFilePath(String url) {
        return diskCacheDir + "/" + getCacheKey(url);
    }

    private String getCacheKey(String url) {
        if (url == null) {
            throw new RuntimeException("Null url passed in");
        } else {
            return url.replaceAll("[.:/,%?&=]", "+").replaceAll("[+]+", "+");
        }
    }


    @Override
    public void onClick(View v) {
        // A second tap while downloading or playing stops both and resets the icon to the start of
        // the animation.
        if (playing) {
            stopPlay();
            voiceImage.setImageResource(R.drawable.icon_thread_voice_reply_curve_three);
            voiceImage.setImageResource(R.anim.forum_thread_voice_animation);
        } else {
            // start download and play
            voiceImage.setImageResource(R.anim.forum_thread_voice_animation);
            mframeAnimation = (AnimationDrawable) voiceImage.getDrawable();
            // Set before the download starts, so a tap during the download is treated as a stop.
            playing = true;
            String cachePath = getCacheFromDisk(voice.url);
            if (cachePath == null) {
                downloadTask = new DownloadTask();
                downloadTask.execute(voice.url);

            } else {
                if (playAudio(cachePath)) {
                    // play is successfully
                    mframeAnimation.start();
                } else {
                    // play is failed
                    playing = false;
                    Toast.makeText(getContext(), R.string.play_audio_error, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    private class DownloadTask extends AsyncTask<String, Integer, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mframeAnimation.start();
        }

        @Override
        protected String doInBackground(String... urls) {
            // Returns the cached path, or null on failure, which onPostExecute reports as a
            // download error.
            return downloadAudio(urls[0]);
        }


        @Override
        protected void onPostExecute(String path) {
            super.onPostExecute(path);
            boolean ret = false;
            if (path != null) {
                ret = playAudio(path);
            }
            if (!ret) {
                // failed
                playing = false;
                mframeAnimation.stop();
                Toast.makeText(getContext(), R.string.download_audio_error, Toast.LENGTH_SHORT).show();
            }
            downloadTask = null;
        }

        @Override
        protected void onCancelled() {
            // AsyncTask calls onCancelled instead of onPostExecute after cancel, so the state is
            // reset here as well.
            playing = false;
            downloadTask = null;
        }
    }

}
