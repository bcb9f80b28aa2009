package com.quaveren.sxvideoengine;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes the encoders' output to an mp4. It starts once every encoder has added its track and
 * stops once every one has stopped.
 */
public class SXMediaMuxer {

    private final MediaMuxer mMuxer;
    private final List<SXMediaEncoder> mEncoders = new ArrayList<>();
    private int mStartedCount;
    private boolean mStarted;

    public SXMediaMuxer(String outputFile) throws IOException {
        mMuxer = new MediaMuxer(outputFile, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    }

    void addEncoder(SXMediaEncoder encoder) {
        mEncoders.add(encoder);
    }

    /**
     * Prepares each encoder, so the video encoder's input surface is ready.
     */
    public void prepare() throws IOException {
        for (SXMediaEncoder encoder : mEncoders) {
            encoder.prepare();
        }
    }

    synchronized int addTrack(MediaFormat format) {
        return mMuxer.addTrack(format);
    }

    /**
     * True once all encoders have added their tracks.
     */
    synchronized boolean start() {
        mStartedCount++;
        if (mStartedCount == mEncoders.size()) {
            mMuxer.start();
            mStarted = true;
        }
        return mStarted;
    }

    synchronized void stop() {
        mStartedCount--;
        if (mStarted && mStartedCount <= 0) {
            mMuxer.stop();
            mMuxer.release();
            mStarted = false;
        }
    }

    synchronized void writeSampleData(int track, ByteBuffer data, MediaCodec.BufferInfo info) {
        if (mStarted) {
            mMuxer.writeSampleData(track, data, info);
        }
    }
}
