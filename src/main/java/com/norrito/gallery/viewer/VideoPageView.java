/*
 * Plays one video URI with MediaPlayer on a TextureView inside a black FrameLayout and exposes it
 * to a MediaController. A player is created only once both a URI is set and the surface texture is
 * available, whichever of setVideoURI and onSurfaceTextureAvailable happens second, and each new
 * open releases the previous player. Requests made before preparation are kept in playWhenReady
 * and pendingSeekMs and applied in the prepared callback. Surface destruction and detaching
 * release the player, while pauseForLifecycle and resumeForLifecycle suspend playback without
 * losing whether it should run. The picture keeps its aspect ratio through a texture transform
 * recomputed whenever video, view or surface size changes.
 */
package com.norrito.gallery.viewer;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.MediaController;

import java.io.IOException;

public final class VideoPageView extends FrameLayout implements TextureView.SurfaceTextureListener,
        MediaController.MediaPlayerControl {

    public interface ErrorListener {
        void onError(int what, int extra, Throwable throwable);
    }

    private final TextureView texture;
    /**
     * Null when nothing is open or after release; the prepared callback compares against it to
     * ignore a stale player.
     */
    private MediaPlayer player;
    private Uri source;
    private ErrorListener errorListener;
    /**
     * True only from the current player's prepared callback until release; it gates every call
     * into the player.
     */
    private boolean prepared;
    /**
     * Whether playback should run once prepared; set by start and pause, and restored by
     * pauseForLifecycle.
     */
    private boolean playWhenReady = true;
    /**
     * While set, the prepared callback does not auto-start playback.
     */
    private boolean pausedForLifecycle;
    /**
     * A seek requested before preparation; 0 means none is pending.
     */
    private int pendingSeekMs;
    private int videoWidth;
    private int videoHeight;

    public VideoPageView(Context context) {
        this(context, null);
    }

    public VideoPageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
        setFocusable(true);
        setClickable(true);
        texture = new TextureView(context);
        texture.setSurfaceTextureListener(this);
        addView(texture, new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setErrorListener(ErrorListener listener) {
        errorListener = listener;
    }

    /**
     * If the surface is not yet available, opening waits for onSurfaceTextureAvailable.
     */
    public void setVideoURI(Uri uri) {
        source = uri;
        pendingSeekMs = 0;
        playWhenReady = true;
        if (texture.isAvailable()) {
            openPlayer(texture.getSurfaceTexture());
        }
    }

    /**
     * Fields are cleared before teardown so callbacks from this player no longer match player.
     * Each teardown step has its own try, so a failure in one still lets the later steps run.
     */
    public void release() {
        MediaPlayer current = player;
        player = null;
        prepared = false;
        videoWidth = 0;
        videoHeight = 0;
        if (current != null) {
            try {
                current.setSurface(null);
            } catch (RuntimeException ignored) {
            }
            try {
                current.reset();
            } catch (RuntimeException ignored) {
            }
            try {
                current.release();
            } catch (RuntimeException ignored) {
            }
        }
    }

    private void openPlayer(SurfaceTexture surfaceTexture) {
        if (source == null || surfaceTexture == null) return;
        release();
        MediaPlayer mediaPlayer = new MediaPlayer();
        player = mediaPlayer;
        // The Surface wrapper is released in the finally block once it has been handed to the
        // player, on success or failure alike.
        Surface surface = new Surface(surfaceTexture);
        try {
            mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                    .build());
            mediaPlayer.setDataSource(getContext(), source);
            mediaPlayer.setSurface(surface);
            mediaPlayer.setLooping(false);
            mediaPlayer.setOnVideoSizeChangedListener((mp, width, height) -> {
                videoWidth = width;
                videoHeight = height;
                applyVideoTransform();
            });
            mediaPlayer.setOnPreparedListener(mp -> {
                // Ignores completion from a player that has since been released or replaced.
                if (player != mp) return;
                prepared = true;
                // Clamping to at least 1 keeps applyVideoTransform from bailing out when the
                // player reports a 0 size.
                videoWidth = Math.max(1, mp.getVideoWidth());
                videoHeight = Math.max(1, mp.getVideoHeight());
                applyVideoTransform();
                // The pending seek is applied before start so playback begins at the requested
                // position.
                if (pendingSeekMs > 0) {
                    try { mp.seekTo(pendingSeekMs); } catch (RuntimeException ignored) {}
                    pendingSeekMs = 0;
                }
                if (playWhenReady && !pausedForLifecycle) {
                    try {
                        mp.start();
                    } catch (RuntimeException error) {
                        dispatchError(-1, -1, error);
                    }
                }
            });
            // Returning true marks the error handled, so MediaPlayer does not go on to report
            // completion.
            mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                dispatchError(what, extra, null);
                return true;
            });
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException error) {
            // Setup failures carry what and extra of -1 plus the exception, and the half-built
            // player is released.
            dispatchError(-1, -1, error);
            release();
        } finally {
            surface.release();
        }
    }

    private void dispatchError(int what, int extra, Throwable throwable) {
        Log.e("NorritoGalleryVideo",
                "Video playback failed what=" + what + " extra=" + extra, throwable);
        ErrorListener listener = errorListener;
        if (listener != null) listener.onError(what, extra, throwable);
    }

    /**
     * The TextureView stretches frames to fill the view, so one axis is scaled back around the
     * centre. Example: view 1080x1920 (ratio 0.5625) and video 1920x1080 (ratio 1.778) take the
     * first branch; scaleY = 1080 / 1.778 / 1920 ≈ 0.316, so the picture is about 607 px tall at
     * full width.
     */
    private void applyVideoTransform() {
        if (!texture.isAvailable() || videoWidth <= 0 || videoHeight <= 0
                || texture.getWidth() <= 0 || texture.getHeight() <= 0) {
            return;
        }
        float viewWidth = texture.getWidth();
        float viewHeight = texture.getHeight();
        float videoRatio = (float) videoWidth / videoHeight;
        float viewRatio = viewWidth / viewHeight;
        float scaleX = 1f;
        float scaleY = 1f;
        if (videoRatio > viewRatio) {
            scaleY = viewWidth / videoRatio / viewHeight;
        } else if (videoRatio < viewRatio) {
            scaleX = videoRatio * viewHeight / viewWidth;
        }
        Matrix matrix = new Matrix();
        matrix.setScale(scaleX, scaleY, viewWidth / 2f, viewHeight / 2f);
        texture.setTransform(matrix);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Posted so the transform is computed after layout, when the texture has taken its new
        // size.
        post(this::applyVideoTransform);
    }

    @Override public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        openPlayer(surface);
    }

    @Override public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        applyVideoTransform();
    }

    @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        release();
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override public void onSurfaceTextureUpdated(SurfaceTexture surface) {}

    @Override protected void onDetachedFromWindow() {
        release();
        super.onDetachedFromWindow();
    }

    public void pauseForLifecycle() {
        // The playing state is captured before pausing, so resumeForLifecycle restarts only a
        // video that was actually playing, or still preparing to play.
        boolean wasPlaying = prepared ? isPlaying() : playWhenReady;
        pausedForLifecycle = true;
        if (prepared && player != null) {
            try {
                player.pause();
            } catch (RuntimeException ignored) {
            }
        }
        playWhenReady = wasPlaying;
    }

    public void resumeForLifecycle() {
        pausedForLifecycle = false;
        // If not yet prepared, playWhenReady stays set and the prepared callback starts playback.
        if (playWhenReady && prepared) start();
    }

    @Override public void start() {
        // Recording intent first makes a start before preparation take effect in the prepared
        // callback.
        playWhenReady = true;
        if (!prepared || player == null) return;
        try {
            player.start();
        } catch (RuntimeException error) {
            dispatchError(-1, -1, error);
        }
    }

    @Override public void pause() {
        playWhenReady = false;
        if (prepared && player != null) {
            try {
                player.pause();
            } catch (RuntimeException ignored) {
            }
        }
    }

    @Override public int getDuration() {
        try { return prepared && player != null ? player.getDuration() : 0; }
        catch (RuntimeException ignored) { return 0; }
    }

    @Override public int getCurrentPosition() {
        // Before preparation, the pending seek is reported, so a controller shows the target
        // position.
        try { return prepared && player != null ? player.getCurrentPosition() : pendingSeekMs; }
        catch (RuntimeException ignored) { return 0; }
    }

    @Override public void seekTo(int msec) {
        // Negative targets become 0, and a pending 0 is treated as no seek.
        int target = Math.max(0, msec);
        if (!prepared || player == null) {
            pendingSeekMs = target;
            return;
        }
        try {
            player.seekTo(target);
        } catch (RuntimeException ignored) {
        }
    }

    @Override public boolean isPlaying() {
        try { return prepared && player != null && player.isPlaying(); }
        catch (RuntimeException ignored) { return false; }
    }

    /**
     * Reports content as fully buffered.
     */
    @Override public int getBufferPercentage() { return 100; }
    @Override public boolean canPause() { return true; }
    @Override public boolean canSeekBackward() { return true; }
    @Override public boolean canSeekForward() { return true; }
    @Override public int getAudioSessionId() {
        if (player == null) return 0;
        try { return player.getAudioSessionId(); }
        catch (RuntimeException ignored) { return 0; }
    }
}
