/*
 * Java entry point to the native SXVideoEngine library, exposed as one shared instance from
 * shared(). The static block loads the library when the class is loaded, so every native method is
 * bound before any call reaches it. Natives take and return long handles for players, layers and
 * formatters, which callers pass back into later calls. prepareVideoFormatter turns an android
 * Matrix into a float array before handing it to the native formatter.
 */
package com.quaveren.sxvideoengine;

import android.graphics.Matrix;
import android.view.Surface;

public class SXVideo {

    static {
        System.loadLibrary("SXVideoEngine");
    }

    /**
     * Matrix.getValues always fills 9 floats, the 3x3 matrix in row-major order, which is the form
     * the native formatter takes. The returned long is the formatter handle for
     * nativeStartVideoFormatter.
     */
    long prepareVideoFormatter(Surface surface,SXMediaAudioEncoder audioEncoder,String path,int fps,int frameTime,Matrix matrix,float width,float height, SXVideoRenderUpdater updater){
        float[] m = new float[9];
        matrix.getValues(m);
        return nativeInitVideoFormatter(surface,audioEncoder,path,fps, frameTime, m, width, height,updater);
    }


    public void initLicense(String license){
        nativeInitLicense(license);
    }

    public boolean isLicenseValid(){
        return nativeIsLicenseValid();
    }

    /**
     * Created eagerly when the class is initialized, after the static block has loaded the
     * library, so shared() always returns the same ready instance.
     */
    private static final SXVideo instance = new SXVideo();

    public static SXVideo shared(){
        return instance;
    }

    native void nativeInitLicense(String license);
    native boolean nativeIsLicenseValid();
    native long nativeInitVideoTemplate(String templateId);
    native void nativeStartRender(long player, Surface surface, SXVideoRenderUpdater updater, SXMediaAudioEncoder audioEncoder, String path, long frametime, int fps, int format);
    native void nativeStartRecord(long player, String path);
    native void nativeStopRecord();
    native long nativeInitVideoFormatter(Surface surface,SXMediaAudioEncoder audioEncoder,String path,int fps,int frameTime, float[] matrix, float width, float height, SXVideoRenderUpdater updater);
    native void nativeStartVideoFormatter(long formatter);
    native void nativeSetPlayerListener(SXTemplatePlayer.PlayStateListener listener);
    native boolean nativePlayerSeek(long handle, int frameIndex);
    native void nativePlayerStep(long handle);
    native void nativeSetSurface(long handle,Surface surface, int w, int h);
    native long nativeGetLayerForUIKey(long handle,String key);
    native long[] nativeGetCompsForUIKey(long handle,String key);
    native String nativeGetAssetJsonForUIKey(long handle,String key);
    native String nativeGetExtraDataForUIKey(long handle,String key);
    native String nativeGetLayerExtraData(long handle);
    native String nativeGetLayerAssetJson(long handle);
    native boolean nativeIsLayerEnable(long handle);
    native void nativeSetLayerEnabled(long handle, boolean enable);
    native boolean nativeSetLayerAVSource(long handle,long layer, String source);
    native void nativeSetRenderUpdater(SXVideoRenderUpdater updater);
    native void nativeReleaseContext(long handle);
    native void nativeSetReplaceableFilePaths(long handle,String[] paths);
    native int nativeFrameRate(long handle);
    native void nativeMakeCurrent(long handle);
    native int nativeMainCompWidth(long handle);
    native int nativeMainCompHeight(long handle);
    native int[] nativeGetLayerSize(long handle);
    native int nativeConfigDuration(long handle);
    native int nativeRealDuration(long handle);
    native void nativeSetFileForAsset(long handle, String oldAsset, String newAsset);
    native void nativeSetBackgroundColor(long handle, float r, float g, float b, float a);
    native int nativeGetBackgroundColor(long handle);
    native long nativeSegmentThatUsesFile(long handle, String file);
    native boolean nativeReplaceFileForSegment(long handle, String newFile, String oldFile);
    native void nativeDeleteTemplate(long handle);
    native long nativeCommitConfig(long handle);
}
