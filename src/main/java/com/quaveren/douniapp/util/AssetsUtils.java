/*
 * Copies bundled assets onto the file system and recurses through directories. copyDirFromAssets
 * lists an asset path. A non-empty listing is treated as a directory: the destination is created
 * and each child is copied in turn. An empty listing is passed to copyFileFromAssets, which
 * streams the single file in 1024-byte chunks.
 */
package com.quaveren.douniapp.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AssetsUtils {
    public static void copyDirFromAssets(Context context,String srcPath,String dstPath) {
        try {
            String fileNames[] = context.getAssets().list(srcPath);
            // AssetManager.list returns an empty array for a plain file, so that case goes to the
            // file copy below.
            if(fileNames.length > 0)
            {
                File file = new File(dstPath);
                if( !file.exists() )  {
                    file.mkdirs();
                }
                for(String filename : fileNames){
                    // With the root path "" the child is named on its own, so "a" stays "a" and
                    // does not become "/a".
                    copyDirFromAssets(context,srcPath.equals("") ? filename:srcPath + File.separator + filename,dstPath + File.separator +filename);
                }
            }
            else{
                copyFileFromAssets(context,srcPath,dstPath);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void copyFileFromAssets(Context context,String srcPath,String dstPath){
        try (InputStream is = context.getAssets().open(srcPath);
             FileOutputStream fos = new FileOutputStream(dstPath)) {
            byte[] buffer = new byte[1024];
            int byteCount = 0;
            while((byteCount = is.read(buffer)) != -1) {//循环从输入流读取 buffer字节
                fos.write(buffer, 0, byteCount);//将读取的输入流写入到输出流
            }
            fos.flush();//刷新缓冲区
        } catch (IOException e) {
            e.printStackTrace();
            // A partial file is not left, so the next call copies it again.
            new File(dstPath).delete();
        }
    }
}
