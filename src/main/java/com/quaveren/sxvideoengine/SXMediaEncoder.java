package com.quaveren.sxvideoengine;

import android.media.MediaCodec;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A MediaCodec encoder that hands its output to the muxer.
 */
abstract class SXMediaEncoder {

    private static final long TIMEOUT_US = 10000;
    /**
     * How many empty polls a drain waits for the end of the stream before it gives up.
     */
    private static final int MAX_EMPTY_POLLS = 100;

    protected final SXMediaMuxer mMuxer;
    protected MediaCodec mCodec;
    protected boolean mEndOfStream;
    private int mTrack = -1;
    private boolean mStopped;

    SXMediaEncoder(SXMediaMuxer muxer) {
        mMuxer = muxer;
        muxer.addEncoder(this);
    }

    abstract void prepare() throws IOException;

    /**
     * Moves all the output the codec has ready into the muxer; after the end of the input it waits
     * for the end of the output.
     */
    public void drain() {
        if (mCodec == null || mStopped) {
            return;
        }
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int emptyPolls = 0;
        while (true) {
            int index = mCodec.dequeueOutputBuffer(info, TIMEOUT_US);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!mEndOfStream || ++emptyPolls > MAX_EMPTY_POLLS) {
                    break;
                }
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                mTrack = mMuxer.addTrack(mCodec.getOutputFormat());
                mMuxer.start();
            } else if (index >= 0) {
                ByteBuffer data = mCodec.getOutputBuffer(index);
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    info.size = 0;
                }
                if (info.size != 0 && mTrack >= 0) {
                    mMuxer.writeSampleData(mTrack, data, info);
                }
                mCodec.releaseOutputBuffer(index, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    mStopped = true;
                    mMuxer.stop();
                    break;
                }
            }
        }
    }

    public void release() {
        if (mCodec != null) {
            mCodec.stop();
            mCodec.release();
            mCodec = null;
        }
    }
}
