/*
 * Shows a template preview on a SurfaceView sized to the template's main composition aspect ratio.
 * setTemplate stores the composition size, relayouts and fixes the buffer size, then creates or
 * retargets one SXTemplatePlayer. The surface callback caches the holder when the surface is
 * created. Both paths call openVideo, which hands the holder to the player only once both exist,
 * so the display is set whichever comes first. When the surface is destroyed the play state is
 * saved and playback paused, and the next surfaceCreated resumes it.
 */
package com.quaveren.sxvideoengine;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class SXPlayerSurfaceView extends SurfaceView {

    private static final String TAG = "SXSurfaceView";
    private SurfaceHolder mSurfaceHolder;
    private SXTemplatePlayer mTemplatePlayer;
    /**
     * Whether the player was playing when the surface was last destroyed; surfaceCreated restarts
     * playback only when this is true.
     */
    private boolean mPlaying;
    /**
     * Main composition size of the current template in pixels; zero until setTemplate runs, which
     * makes onMeasure fall back to the default measurement.
     */
    private int mTemplateWidth;
    private int mTemplateHeight;

    public SXPlayerSurfaceView(Context context) {
        this(context, null);
    }

    public SXPlayerSurfaceView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SXPlayerSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // 在这个类里把 surfaceHolder缓存起来
        getHolder().addCallback(mSHCallback);
    }

    SurfaceHolder.Callback mSHCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            Log.d(TAG, "surfaceCreated: ");
            mSurfaceHolder = holder;
            // Sets the display only if setTemplate already created a player; otherwise setTemplate
            // does it later.
            openVideo();
            // mPlaying is only assigned in surfaceDestroyed while a player exists, so
            // mTemplatePlayer is non-null whenever this is true, and the first creation never
            // starts playback.
            if (mPlaying) {
                mTemplatePlayer.start();
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            Log.d(TAG, "surfaceChanged() called with: holder = [" + holder + "], format = [" + format + "], width = [" + width + "], height = [" + height + "]");
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            Log.d(TAG, "surfaceDestroyed: ");
            if (mTemplatePlayer != null) {
                // The state is read before pausing, because pause sets the player's pause flag and
                // isPlaying would then report false.
                mPlaying = mTemplatePlayer.isPlaying();
                mTemplatePlayer.pause();
            }
        }
    };

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        Log.d(TAG, "onMeasure: before " + w + "/" + h);
        if (mTemplateWidth > 0 && mTemplateHeight > 0) {
            // Cross-multiplying compares the two ratios without division. For a 720x1280 template
            // in a 1080x1080 spec, 720*1080 < 1080*1280, so the width shrinks to 720*1080/1280 =
            // 607 and the height stays 1080.
            if (mTemplateWidth * h < w * mTemplateHeight) {
                w = mTemplateWidth * h / mTemplateHeight;
            } else {
                // Here the width is kept and the height scaled, e.g. 1280x720 in 1080x1080 gives h
                // = 720*1080/1280 = 607.
                h = mTemplateHeight * w / mTemplateWidth;
            }
            setMeasuredDimension(w, h);
            Log.d(TAG, "onMeasure: after " + w + "/" + h);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

    }

    public SXTemplatePlayer setTemplate(SXTemplate template) {
        // 根据模板大小调整 surface大小
        if (template.mainCompWidth() != mTemplateWidth || template.mainCompHeight() != mTemplateHeight) {
            mTemplateWidth = template.mainCompWidth();
            mTemplateHeight = template.mainCompHeight();
            requestLayout();
            // With a zero dimension the holder's size is left as it was and onMeasure uses the
            // default measurement.
            if (mTemplateWidth != 0 && mTemplateHeight != 0) {
                getHolder().setFixedSize(mTemplateWidth, mTemplateHeight);
            }
        }
        // One player lives for the view's lifetime; later templates are swapped into it, and it is
        // created without audio.
        if (mTemplatePlayer == null) {
            mTemplatePlayer = new SXTemplatePlayer(template, null);
        } else {
            mTemplatePlayer.setTemplate(template);
        }
        // 可能surface在create设置模板之前就create了，所以openVideo要执行两次
        // 保证 setDisplay createSurface 以及 setTemplate 的顺序
        openVideo();
        return mTemplatePlayer;
    }

    public SXTemplatePlayer getPlayer() {
        return mTemplatePlayer;
    }

    /**
     * Hands the cached holder to the player and does nothing until both a surface and a template
     * exist. It can run twice for one template, and each call queues another init message on the
     * player thread.
     */
    private void openVideo() {
        if (mTemplatePlayer != null && mSurfaceHolder != null) {
            mTemplatePlayer.setDisplay(mSurfaceHolder);

        }
    }
}
