// Stand-in for the AudioWife player: plays a Uri with android.media.MediaPlayer and drives the play and
// pause views, the seek bar and the elapsed/total time texts it is given.
package nl.changer.audiowife;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Keeps one shared player for the app. init releases any earlier MediaPlayer, forgets the views
 * and completion listeners, and prepares the Uri synchronously. If that fails, the IOException is
 * logged and the player stays unprepared, so play, pause and seeking do nothing. The view setters
 * bind to the current player, so they must follow init. While playing, a Runnable on the main
 * looper posts itself again every 200 ms to move the seek bar and the elapsed time; pause,
 * completion and release cancel it. On completion the display goes back to 0:00 and the listeners
 * are called on a copy of the list.
 */
public class AudioWife {

    private static final String TAG = "AudioWife";
    private static final long PROGRESS_INTERVAL_MS = 200;

    private static AudioWife instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<MediaPlayer.OnCompletionListener> completionListeners = new ArrayList<>();
    private MediaPlayer mediaPlayer;
    private boolean prepared;
    private View playView;
    private View pauseView;
    private SeekBar seekBar;
    private TextView runtimeView;
    private TextView totalTimeView;

    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                showPosition(mediaPlayer.getCurrentPosition());
                handler.postDelayed(this, PROGRESS_INTERVAL_MS);
            }
        }
    };

    public static synchronized AudioWife getInstance() {
        if (instance == null) {
            instance = new AudioWife();
        }
        return instance;
    }

    public AudioWife init(Context context, Uri uri) {
        release();
        completionListeners.clear();
        playView = null;
        pauseView = null;
        seekBar = null;
        runtimeView = null;
        totalTimeView = null;
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(context, uri);
            mediaPlayer.prepare();
            prepared = true;
        } catch (IOException e) {
            Log.e(TAG, "Cannot play " + uri, e);
            prepared = false;
        }
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                handler.removeCallbacks(progressUpdater);
                showPosition(0);
                showPlaying(false);
                for (MediaPlayer.OnCompletionListener listener : new ArrayList<>(completionListeners)) {
                    listener.onCompletion(mp);
                }
            }
        });
        return this;
    }

    public AudioWife setPlayView(View view) {
        playView = view;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                play();
            }
        });
        showPlaying(isPlaying());
        return this;
    }

    public AudioWife setPauseView(View view) {
        pauseView = view;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pause();
            }
        });
        showPlaying(isPlaying());
        return this;
    }

    public AudioWife setSeekBar(SeekBar bar) {
        seekBar = bar;
        bar.setMax(duration());
        bar.setProgress(0);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && prepared) {
                    mediaPlayer.seekTo(progress);
                    showTime(runtimeView, progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        return this;
    }

    public AudioWife setRuntimeView(TextView view) {
        runtimeView = view;
        showTime(view, 0);
        return this;
    }

    public AudioWife setTotalTimeView(TextView view) {
        totalTimeView = view;
        showTime(view, duration());
        return this;
    }

    public AudioWife addOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        completionListeners.add(listener);
        return this;
    }

    public void play() {
        if (!prepared || mediaPlayer.isPlaying()) {
            return;
        }
        mediaPlayer.start();
        showPlaying(true);
        handler.removeCallbacks(progressUpdater);
        handler.post(progressUpdater);
    }

    public void pause() {
        if (!prepared || !mediaPlayer.isPlaying()) {
            return;
        }
        mediaPlayer.pause();
        handler.removeCallbacks(progressUpdater);
        showPosition(mediaPlayer.getCurrentPosition());
        showPlaying(false);
    }

    public void release() {
        handler.removeCallbacks(progressUpdater);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
    }

    private boolean isPlaying() {
        return prepared && mediaPlayer.isPlaying();
    }

    private int duration() {
        return prepared ? Math.max(0, mediaPlayer.getDuration()) : 0;
    }

    private void showPosition(int positionMs) {
        if (seekBar != null) {
            seekBar.setProgress(positionMs);
        }
        showTime(runtimeView, positionMs);
    }

    private void showPlaying(boolean playing) {
        if (playView != null) {
            playView.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseView != null) {
            pauseView.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    private static void showTime(TextView view, int ms) {
        if (view != null) {
            long seconds = ms / 1000;
            view.setText(String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60));
        }
    }
}
