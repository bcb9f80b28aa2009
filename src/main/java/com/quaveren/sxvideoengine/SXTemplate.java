/*
 * Wraps a native template configuration and the render context built from it, both held as long
 * handles from the shared SXVideo instance. The constructor loads the configuration from the
 * template file, and the size, rate, color, asset and UI-key methods read or edit it. commit turns
 * the current configuration into a render context, which getRenderContext creates lazily.
 * realDuration, getCompsForUIKey, segmentThatUsesFile and setLayerAVSource pass the context field
 * as is, which stays 0 until commit runs; the other layer methods take a layer handle from the
 * caller.
 */
package com.quaveren.sxvideoengine;

import android.graphics.Color;
import android.graphics.Point;

/**
 * 模版类，每个模版对应一个
 */
public class SXTemplate {

    public enum TemplateUsage {
        kForPreview,
        kForRender
    }

    private SXVideo mSXVideo;
    private TemplateUsage mTemplateUsage;
    private String mTemplatePath;
    /**
     * Native handle for the configuration loaded in the constructor; every configuration read or
     * edit passes it.
     */
    private long mTemplateConfig;
    /**
     * Native render context handle, 0 until commit runs.
     */
    private long mRenderContext;

    public SXTemplate(String templateFile, TemplateUsage usage) {
        this.mSXVideo = SXVideo.shared();
        this.mTemplatePath = templateFile;
        this.mTemplateUsage = usage;
        this.mTemplateConfig = mSXVideo.nativeInitVideoTemplate(templateFile);
    }

    public long getRenderContext() {
        // Commits only on the first call; later calls return the same handle even if the
        // configuration changed since, unless commit is called again.
        if (mRenderContext == 0) {
            commit();
        }
        return mRenderContext;
    }

    public int mainCompWidth() {
        return mSXVideo.nativeMainCompWidth(mTemplateConfig);
    }

    public int mainCompHeight() {
        return mSXVideo.nativeMainCompHeight(mTemplateConfig);
    }

    public int frameRate() {
        return mSXVideo.nativeFrameRate(mTemplateConfig);
    }

    public int configDuration() {
        return mSXVideo.nativeConfigDuration(mTemplateConfig);
    }

    /**
     * 返回 #FF000000 格式的颜色
     */
    public int backgroundColor() {
        return mSXVideo.nativeGetBackgroundColor(mTemplateConfig);
    }

    public void setBackgroundColor(int color) {
        // 传入的是 #FF000000 格式
        mSXVideo.nativeSetBackgroundColor(mTemplateConfig,
                Color.red(color) / 255f,
                Color.green(color) / 255f,
                Color.blue(color) / 255f,
                Color.alpha(color) / 255f);
    }

    public void setReplaceableFilePaths(String[] filePaths) {
        mSXVideo.nativeSetReplaceableFilePaths(mTemplateConfig, filePaths);
    }

    public void setFileForAsset(String id, String filePath) {
        mSXVideo.nativeSetFileForAsset(mTemplateConfig, id, filePath);
    }

    public String getAssetJsonForUIKey(String key) {
        return mSXVideo.nativeGetAssetJsonForUIKey(mTemplateConfig, key);
    }

    public String getExtraDataForUIKey(String key) {
        return mSXVideo.nativeGetExtraDataForUIKey(mTemplateConfig, key);
    }

    // 根据当前配置创建 renderContext
    public void commit() {
        // Each call replaces the stored handle, and later getRenderContext calls return the newest
        // one.
        mRenderContext = mSXVideo.nativeCommitConfig(mTemplateConfig);
    }

    // 时间线的实际时长，模板可能会对时间线进行调整
    public int realDuration() {
        return mSXVideo.nativeRealDuration(mRenderContext);
    }

    public long[] getCompsForUIKey(String key) {
        return mSXVideo.nativeGetCompsForUIKey(mRenderContext, key);
    }

    // 找到使用该文件的片段
    public long segmentThatUsesFile(String filePath) {
        return mSXVideo.nativeSegmentThatUsesFile(mRenderContext, filePath);
    }

    /**
     * 对一个片段里的多个文件进行替换，同一个文件也可能被用到多次
     * @param segment 片段movie的 shared_pt地址
     * @param oldFile 已有文件的路径
     * @param newFile 新文件的路径
     * @return 替换是否成功
     */
    public boolean replaceFileForSegment(long segment, String oldFile, String newFile) {
        // Works on the segment handle alone, for example one from segmentThatUsesFile, without
        // this template's own handles.
        return mSXVideo.nativeReplaceFileForSegment(segment, oldFile, newFile);
    }

    /**
     * 根据 uikey 获取图层的 shared_pt
     */
    public long getLayerForUIKey(long parentCompPtr, String uiKey) {
        return mSXVideo.nativeGetLayerForUIKey(parentCompPtr, uiKey);
    }

    public String getLayerExtraData (long layerPtr) {
        return mSXVideo.nativeGetLayerExtraData(layerPtr);
    }

    public boolean isLayerEnabled (long layerPtr) {
        return mSXVideo.nativeIsLayerEnable(layerPtr);
    }

    public void setLayerEnabled (long layerPtr, boolean enable) {
        mSXVideo.nativeSetLayerEnabled(layerPtr, enable);
    }

    public Point getLayerSize(long layerPtr) {
        int[] arr = mSXVideo.nativeGetLayerSize(layerPtr);
        // The first two array entries become the Point's x and y.
        return new Point(arr[0], arr[1]);
    }

    public String getLayerAssetJson(long layerPtr) {
        return mSXVideo.nativeGetLayerAssetJson(layerPtr);
    }

    public boolean setLayerAVSource(long layerPtr, String uiKey) {
        // Unlike the other layer methods this also passes the render context, which is 0 before
        // commit.
        return mSXVideo.nativeSetLayerAVSource(mRenderContext, layerPtr, uiKey);
    }

}
