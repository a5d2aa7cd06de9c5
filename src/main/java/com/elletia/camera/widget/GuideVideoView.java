/*
 * Plays a muted video into a TextureView, creating a MediaPlayer once the surface texture exists
 * and preparing it asynchronously. mCurrentState tracks how far the player has got (idle,
 * prepared, playing), while mTargetState records whether playback was requested. If startPlayback
 * arrives before the player is ready, it triggers preparation and onPrepared starts the video
 * later. Completion, errors, surface destruction and stopPlayback each release the player and
 * reset the requested state. onVideoSizeChanged rescales the texture so the video fits inside the
 * view without distortion.
 */
package com.elletia.camera.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import com.elletia.camera.R;

public class GuideVideoView extends TextureView implements TextureView.SurfaceTextureListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnErrorListener {

    private static final int STATE_IDLE = 0;
    private static final int STATE_PREPARED = 2;
    private static final int STATE_PLAYING = 3;

    private MediaPlayer mMediaPlayer;
    private int mCurrentState = STATE_IDLE;
    /**
     * Differs from mCurrentState while preparation is pending; onPrepared reads it to decide
     * whether to start.
     */
    private int mTargetState = STATE_IDLE;
    private Uri mVideoResource;
    private boolean mVideoLooping;
    private Surface mSurface;

    private MediaPlayer.OnCompletionListener onCompletionListener;

    public GuideVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GuideVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setSurfaceTextureListener(this);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GuideVideoView);
        setVideoResource(a.getResourceId(1, 0));
        setVideoLooping(a.getBoolean(0, false));

        a.recycle();
    }

    public void setVideoLooping(boolean videoLooping) {
        mVideoLooping = videoLooping;
    }

    public void setVideoResource(int resource) {
        // Builds an android.resource URI from the package name and the raw resource id, so the
        // video is read from the app's own resources.
        String rootPath = "android.resource://" + getContext().getPackageName() + "/";
        mVideoResource = Uri.parse(rootPath + resource);
    }

    public void setVideoResource(String resource) {
        mVideoResource = Uri.parse(resource);
    }

    /**
     * Returns without effect when there is no URI or no surface texture yet;
     * onSurfaceTextureAvailable calls this again once the texture exists.
     */
    private void prepareVideo() {
        if (mVideoResource == null) {
            return;
        }

        SurfaceTexture surfaceTexture = getSurfaceTexture();
        if (surfaceTexture == null) {
            return;
        }

        // Drop any previous player but keep the requested target state
        release(false);

        try {
            mSurface = new Surface(surfaceTexture);

            mMediaPlayer = new MediaPlayer();
            // Listeners are attached before prepareAsync so the prepared, size and error callbacks
            // are not missed; volume 0 on both channels keeps the video silent.
            mMediaPlayer.setOnCompletionListener(this);
            mMediaPlayer.setOnPreparedListener(this);
            mMediaPlayer.setOnVideoSizeChangedListener(this);
            mMediaPlayer.setOnErrorListener(this);
            mMediaPlayer.setSurface(mSurface);
            mMediaPlayer.setLooping(mVideoLooping);
            mMediaPlayer.setDataSource(getContext(), mVideoResource);
            mMediaPlayer.setVolume(0, 0);
            mMediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean canPlayback() {
        return mMediaPlayer != null && mCurrentState == STATE_PREPARED;
    }

    public boolean isPlaying() {
        return mCurrentState == STATE_PLAYING;
    }

    public void onPrepared(MediaPlayer mp) {
        mCurrentState = STATE_PREPARED;

        if (mTargetState == STATE_PLAYING) {
            startPlayback();
        }
    }

    public void setCompletionListener(MediaPlayer.OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    /**
     * Starts at once if already prepared, otherwise prepares. The target is set to PLAYING in both
     * branches, so when asynchronous preparation finishes, onPrepared starts the video.
     */
    public void startPlayback() {
        if (canPlayback()) {
            mMediaPlayer.start();
            mCurrentState = STATE_PLAYING;
        } else {
            prepareVideo();
        }
        mTargetState = STATE_PLAYING;
    }

    public void stopPlayback() {
        release(true);
    }

    /**
     * The flag decides whether a pending play request survives; only prepareVideo passes false.
     */
    private void release(boolean cleartargetstate) {
        if (mSurface != null) {
            mSurface.release();
        }

        if (mMediaPlayer != null) {
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
            mCurrentState = STATE_IDLE;
            if (cleartargetstate) {
                mTargetState = STATE_IDLE;
            }
        }
    }

    public void onCompletion(MediaPlayer mp) {
        release(true);
        mCurrentState = STATE_IDLE;
        mTargetState = STATE_IDLE;
        if (onCompletionListener != null) onCompletionListener.onCompletion(mp);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        release(true);
        mCurrentState = STATE_IDLE;
        mTargetState = STATE_IDLE;
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        prepareVideo();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Clearing the target here means a recreated surface prepares the video again but does not
        // start it until startPlayback is called.
        release(true);
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        // TextureView stretches the frame to fill the view. preScale undoes that to the native
        // size, preTranslate centres it, and postScale scales uniformly about the centre by the
        // smaller ratio. A 1920x1080 video in a 1080x1920 view gets scale 0.5625 and shows as
        // about 1080 by 608, centred vertically.
        float scaleX = getWidth() / (float) width;
        float scaleY = getHeight() / (float) height;
        float scale = Math.min(scaleX, scaleY);

        Matrix matrix = new Matrix();
        matrix.preTranslate((getWidth() - width) / 2, (getHeight() - height) / 2);
        matrix.preScale(width / (float) getWidth(), height / (float) getHeight());
        matrix.postScale(scale, scale, getWidth() / 2, getHeight() / 2);
        setTransform(matrix);
        postInvalidate();
    }

}
