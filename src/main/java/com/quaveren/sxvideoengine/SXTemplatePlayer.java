/*
 * Plays a committed template on a surface by driving the native player from one background
 * HandlerThread, with optional looping music kept in step through MediaPlayer. A Timer posts a
 * step message once per frame interval, and every native call (surface setup, step, seek, release,
 * record) runs in PlayerHandler on that thread, in queue order. Public methods run on the caller's
 * thread and only flip the pause and finished flags, adjust the music, or queue messages; the
 * handler reads the flags when each message is handled. setDisplay queues the message that binds
 * the surface and draws one frame.
 */
package com.quaveren.sxvideoengine;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class SXTemplatePlayer {

    private static final String TAG = "SXTemplatePlayer";

    /**
     * Context currently played; setTemplate replaces it and the old one is released later on the
     * player thread.
     */
    private long mRenderContext;
    private SXTemplate mTemplate;
    private SurfaceHolder mSurfaceHolder;
    /**
     * Handler on the player thread, created by startThread before setTemplate first posts to it.
     */
    private Handler mHandler;
    /**
     * Milliseconds between timer ticks, from integer division: 30 fps gives 33, so steps come
     * slightly faster than the frame rate.
     */
    private int mInterval;
    private Timer mTimer;
    // 停止状态可能是暂停 也可能是 播放完成 , 区分这两种状态
    private boolean mFinished;
    /**
     * Starts true, so timer steps are skipped until start is called.
     */
    private boolean mPause = true;
    /**
     * Timeline length in frames, taken from realDuration.
     */
    private int mDuration;

    private PlayStateListener mListener;
    private MediaPlayer mMediaPlayer;

    public static final int MSG_INIT = 0;
    public static final int MSG_STEP = 1;
    public static final int MSG_SEEK = 2;
    public static final int MSG_RELEASE = 3;
    public static final int MSG_START_RECORD = 4;
    public static final int MSG_STOP_RECORD = 5;

    private int mFrameRate;

    /**
     * Music length in milliseconds; zero when no music was loaded.
     */
    private int mMusicDuration;
    // 时间线时长（毫秒）
    private int mDurationMs;

    public SXTemplatePlayer(SXTemplate template, String audioPath) {
        // The thread must exist before setTemplate, which posts to mHandler.
        startThread();
        setTemplate(template);
        if (audioPath != null) {
            mMediaPlayer = new MediaPlayer();
            // Looping lets short music repeat across a longer timeline; calculateMusicProgress
            // maps seeks into that loop.
            mMediaPlayer.setLooping(true);
            try {
                mMediaPlayer.setDataSource(audioPath);
                mMediaPlayer.prepare();
                mMusicDuration = mMediaPlayer.getDuration();
            } catch (IOException e) {
                e.printStackTrace();
                // Music that can't be played is dropped, and the preview plays without it.
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
        }
        // Registers with the shared SXVideo instance; events are relayed to the listener from
        // setPlayCallback, which is read at event time, so it can be set after construction.
        SXVideo.shared().nativeSetPlayerListener(new PlayStateListener() {
            @Override
            public void onProgressChanged(int progress) {
                if (mListener != null) {
                    mListener.onProgressChanged(progress);
                }
            }

            @Override
            public void onFinish() {
                // Stop the music and mark the player finished, so the next start replays from
                // frame 0, a start from the listener too.
                if (mMediaPlayer != null) {
                    mMediaPlayer.pause();
                }
                mFinished = true;
                mPause = true;
                if (mListener != null) {
                    mListener.onFinish();
                }

            }
        });
    }

    private void startThread() {
        // The thread runs at audio priority; stop ends it by quitting its looper after the final
        // release.
        HandlerThread sxPlayer = new HandlerThread("SXPlayer", Process.THREAD_PRIORITY_AUDIO);
        sxPlayer.start();
        mHandler = new PlayerHandler(sxPlayer.getLooper());
    }

    /**
     * Swaps in a template and restarts the frame clock from the beginning; the pause and finished
     * flags keep their values.
     */
    void setTemplate(SXTemplate template) {
        // 从头播放
        if (mTimer != null) {
            mTimer.cancel();
            // seekTo 有可能会排在定时器的操作后面，所以还是把队列里的定时器事件删掉
            mHandler.removeMessages(MSG_STEP);
        }
        if (mMediaPlayer != null) {
            mMediaPlayer.seekTo(0);
        }

        // 这里不能立刻释放旧的 renderContext，所以要用handler延后执行
        this.mTemplate = template;
        if (mRenderContext != 0) {
            // The old handle travels in the message object, which tells MSG_RELEASE to free only
            // that handle and keep the thread running.
            Message msg = mHandler.obtainMessage(MSG_RELEASE, mRenderContext);
            mHandler.sendMessage(msg);
        }
        // getRenderContext commits the template if it has no context yet.
        mRenderContext = mTemplate.getRenderContext();
        mDuration = mTemplate.realDuration();
        mFrameRate = mTemplate.frameRate();
        mDurationMs = frameToMs(mDuration);
        // At 25 fps the interval is 40 ms, and a 250-frame timeline gives mDurationMs = 10000.
        mInterval = 1000 / mFrameRate;
        mTimer = new Timer();
        // 按帧率定时发送 step 消息
        mTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                mHandler.sendEmptyMessage(MSG_STEP);
            }
        }, 0, mInterval);
    }

    /**
     * 将渲染的帧数转化为视频时间
     * @return 毫秒数 ms
     */
    private int frameToMs(int frame) {
        // Float division keeps the fraction until the cast: frame 7 at 30 fps is 7/30*1000 =
        // 233.33, returned as 233.
        return (int) ((float)frame / mFrameRate * 1000);
    }

    /**
     * Resumes after a pause, or replays from frame 0 after the timeline finished; does nothing
     * while already playing.
     */
    public void start() {
        if (mFinished) {
            mFinished = false;
            // Unpausing before seek(0) makes the seek handler skip its extra step, and the timer
            // then advances from frame 0.
            mPause = false;
            seek(0);
            if (mMediaPlayer != null) {
                mMediaPlayer.start();
            }
        } else if (mPause) {
            mPause = false;
            if (mMediaPlayer != null) {
                mMediaPlayer.start();
            }
        }
    }

    /**
     * Pending steps and older seeks are dropped and the new seek goes to the queue front, so only
     * the latest seek survives and it runs before any later step.
     */
    public void seek (int frame) {
        // Clearing finished makes a later start resume rather than rewind again.
        mFinished = false;
        mHandler.removeMessages(MSG_STEP);
        mHandler.removeMessages(MSG_SEEK);
        Message m = mHandler.obtainMessage(MSG_SEEK, frame);
        mHandler.sendMessageAtFrontOfQueue(m);

        if (mMediaPlayer != null) {
            mMediaPlayer.seekTo(calculateMusicProgress(frame));
        }
    }

    // 获取音乐播放的位置，音乐比时间线短时循环取位置
    private int calculateMusicProgress(int frame) {
        // Music at least as long as the timeline uses the frame time as is; shorter music wraps:
        // 4000 ms of music on a 10000 ms timeline maps frame 150 at 25 fps (6000 ms) to 2000 ms.
        if (mMusicDuration >= mDurationMs) {
            return frameToMs(frame);
        } else {
            return frameToMs(frame) % mMusicDuration;
        }
    }

    /**
     * Only sets the flag; queued steps are skipped when handled, so the native player holds its
     * current frame.
     */
    public void pause() {
        mPause = true;
        if (mMediaPlayer != null) {
            mMediaPlayer.pause();
        }
    }

    /**
     * 和暂停不一样，停止会彻底销毁资源
     */
    public void stop() {
        // The release message carries no object, so the handler frees the current context and
        // quits the player thread; quitting also discards messages still queued behind it.
        mTimer.cancel();
        mHandler.sendEmptyMessage(MSG_RELEASE);
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    public void replaceAudio(String filePath) {
        boolean isCreate = false;
        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setLooping(true);
            isCreate = true;
        }
        try {
            // reset returns an existing player to idle so a new data source can be set; a new one
            // is already idle.
            mMediaPlayer.reset();
            mMediaPlayer.setDataSource(filePath);
            mMediaPlayer.prepare();
            mMusicDuration = mMediaPlayer.getDuration();
            // A newly created player stays idle until start(), unless the preview is playing. An
            // existing one is realigned to frame 0 and resumed only if it was playing.
            if (!isCreate || isPlaying()) {
                // 不是刚创建，需要重置状态
                seek(0);
                // seek(0) above also moves the timeline to frame 0 and clears finished, so music
                // and video restart together.
                if (!mFinished && !mPause) {
                    mMediaPlayer.start();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            // The old music is already reset away, so the preview goes on without music.
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    public void setPlayCallback(PlayStateListener listener) {
        this.mListener = listener;
    }

    public int getDuration() {
        return mDuration;
    }

    /**
     * Each call queues one MSG_INIT, so calling it again rebinds the surface and steps once on the
     * player thread.
     */
    public void setDisplay(SurfaceHolder sh) {
        // 自定义的类会把 surface holder缓存下来，此时可能还没有模板和渲染环境
        mSurfaceHolder = sh;
        // 默认第一帧开始播放
        mHandler.sendEmptyMessage(MSG_INIT);
    }

    public boolean isPlaying() {
        // False both while paused and after the timeline finished.
        return !mPause && !mFinished;
    }

    /**
     * 渲染当前状态为视频
     */
    public void startRecord(String outputFile) {
        // Handled on the player thread after messages queued before it, using the context current
        // at that moment.
        Message m = mHandler.obtainMessage(MSG_START_RECORD, outputFile);
        mHandler.sendMessage(m);
    }

    public void stopRecord() {
        mHandler.sendEmptyMessage(MSG_STOP_RECORD);
    }

    /**
     * Runs every native player call on the player thread, one message at a time.
     */
    private class PlayerHandler extends Handler {

        public PlayerHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_INIT:
                    SXVideo.shared().nativeSetSurface(mRenderContext,
                            mSurfaceHolder.getSurface(),
                        // 指定分辨率 > surfaceholder > surface
                            mTemplate.mainCompWidth(),
                            mTemplate.mainCompHeight());
                    // One step right after binding draws a frame, even while paused.
                    SXVideo.shared().nativePlayerStep(mRenderContext);
                    break;
                case MSG_STEP:
                    // 如果正在播放则播放 step
                    if (!mPause) {
                        SXVideo.shared().nativePlayerStep(mRenderContext);
                    }
                    break;
                case MSG_SEEK:
                    // The frame number arrives boxed in msg.obj from seek.
                    int progress = (int) msg.obj;
                    SXVideo.shared().nativePlayerSeek(mRenderContext, progress);
                    if (mPause) {
                        // 如果是暂停状态，seek 后马上更新一帧预览渲染的画面
                        SXVideo.shared().nativePlayerStep(mRenderContext);
                    }
                    break;
                case MSG_RELEASE:
                    if (msg.obj == null) {
                        // stop 发来的释放消息，释放后退出播放线程
                        SXVideo.shared().nativeReleaseContext(mRenderContext);
                        getLooper().quit();
                    } else {
                        // Frees a context replaced by setTemplate while the thread keeps running.
                        SXVideo.shared().nativeReleaseContext((long) msg.obj);
                    }
                    break;
                case MSG_START_RECORD:
                    String outputFile = (String) msg.obj;
                    SXVideo.shared().nativeStartRecord(mRenderContext, outputFile);
                    break;
                case MSG_STOP_RECORD:
                    SXVideo.shared().nativeStopRecord();
                    break;

            }
        }
    }

    /**
     * Implemented both by callers of setPlayCallback and by the relay the constructor registers
     * with SXVideo.
     */
    public interface PlayStateListener {
        void onProgressChanged(int progress);
        void onFinish();
    }
}
