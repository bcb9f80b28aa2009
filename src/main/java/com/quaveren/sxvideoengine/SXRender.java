/*
 * Forwards render events from any thread to an SXRenderListener on the main thread. Subclasses
 * call the notifyUi methods, which post messages to a Handler bound to the main Looper.
 * handleMessage then maps each message code to one listener callback, with progress carried as an
 * Integer and the result as a Boolean in the message object.
 */
package com.quaveren.sxvideoengine;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * 渲染类，处理主线程的回调
 */
public class SXRender implements Handler.Callback {

    protected static final int MESSAGE_POST_START = 1;
    protected static final int MESSAGE_POST_PROGRESS = 2;
    protected static final int MESSAGE_POST_RESULT = 3;
    protected static final int MESSAGE_POST_CANCEL = 4;

    protected final Handler mHandler;
    /**
     * Read when each message is handled, not when it is posted; messages handled while it is null
     * reach no callback.
     */
    protected SXRenderListener mRenderListener;

    public SXRender() {
        // Bound to the main Looper, so listener callbacks run on the UI thread no matter which
        // thread posts.
        this.mHandler = new Handler(Looper.getMainLooper(), this);
    }

    public void setRenderListener(SXRenderListener renderListener) {
        this.mRenderListener = renderListener;
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (mRenderListener == null) {
            return false;
        }
        switch (msg.what) {
            case MESSAGE_POST_START:
                mRenderListener.onStart();
                break;
            case MESSAGE_POST_PROGRESS:
                mRenderListener.onUpdate((Integer) msg.obj);
                break;
            case MESSAGE_POST_RESULT:
                mRenderListener.onFinish((Boolean) msg.obj);
                break;
            case MESSAGE_POST_CANCEL:
                mRenderListener.onCancel();
                break;
            default:
                break;
        }
        return false;
    }

    protected void notifyUiStart() {
        mHandler.sendEmptyMessage(MESSAGE_POST_START);
    }

    protected void notifyUiProgress(float progress) {
        // 限制进度的最大值为 100
        int p = (int) (100 * progress);
        p = Math.min(100, p);
        // The int is autoboxed into msg.obj, matching the Integer cast in handleMessage.
        Message m = mHandler.obtainMessage(MESSAGE_POST_PROGRESS, p);
        mHandler.sendMessage(m);
    }

    protected void notifyUiResult(boolean success) {
        mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_POST_RESULT, success));
    }

    protected void notifyUiCancel() {
        mHandler.sendEmptyMessage(MESSAGE_POST_CANCEL);
    }
}
