/*
 * Exercises the video engine under Robolectric in three ways: a text canvas is saved as a PNG and
 * checked pixel by pixel, a template render's listener callbacks are recorded in order until a
 * finish event arrives, and a preview player is run with music that fails to load. Both template
 * tests use the first template folder that AssetsRepo lists. The render test registers a
 * pass-through AVC encoder on ShadowMediaCodec before it builds the render. Waiting goes through
 * TestSupport.waitFor, which runs the main looper between checks.
 */
package com.quaveren.douniapp;

import static com.quaveren.douniapp.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.quaveren.douniapp.util.AssetsRepo;
import com.quaveren.sxvideoengine.SXRenderListener;
import com.quaveren.sxvideoengine.SXTemplate;
import com.quaveren.sxvideoengine.SXTemplatePlayer;
import com.quaveren.sxvideoengine.SXTemplateRender;
import com.quaveren.sxvideoengine.SXTextCanvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EngineTest {

    @Test
    public void textCanvasRendersTheDefaultTextInItsFillAndStrokeColours() {
        // The spec asks for a 240 by 120 canvas whose text area starts at 10,10, with a red fill
        // and an 8-wide blue stroke; the pixel checks below depend on these two colours and on
        // that margin.
        String spec = "{\"size\":[240,120],\"ui\":{\"font\":\"sans-serif\",\"size\":48,\"fill\":\"#FF0000FF\","
                + "\"stroke\":\"#0000FFFF\",\"width\":8,\"align\":2,\"area\":[10,10,220,100],\"default\":\"DouNi\"}}";
        // The canvas is written to the app's cache directory and decoded back, so the test checks
        // the saved file rather than anything held in memory.
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "text.png");
        new SXTextCanvas(spec).saveToPath(png.getPath());

        Bitmap text = BitmapFactory.decodeFile(png.getPath());
        assertEquals(240, text.getWidth());
        int fill = 0;
        int stroke = 0;
        // A pixel counts as fill only if red is above 200 and green and blue are below 80, and as
        // stroke the same way with blue; edge pixels that blend the two colours fall into neither
        // count.
        for (int y = 0; y < text.getHeight(); y++) {
            for (int x = 0; x < text.getWidth(); x++) {
                int pixel = text.getPixel(x, y);
                if (Color.red(pixel) > 200 && Color.blue(pixel) < 80 && Color.green(pixel) < 80) {
                    fill++;
                }
                if (Color.blue(pixel) > 200 && Color.red(pixel) < 80 && Color.green(pixel) < 80) {
                    stroke++;
                }
            }
        }
        // A floor of 200 pixels per colour only proves that both colours visibly appear, not that
        // the glyphs have an exact shape.
        assertTrue("pixels in the fill colour: " + fill, fill > 200);
        assertTrue("pixels in the stroke colour: " + stroke, stroke > 200);
        // Pixel 2,2 lies outside the text area that starts at 10,10, so it must stay fully
        // transparent, showing that no background is painted.
        assertEquals(0, Color.alpha(text.getPixel(2, 2)));
    }

    @Test
    public void templateRenderExportsWithProgressUpToAHundred() {
        // Robolectric has no real codec, so an encoder for video/avc with 1024-byte input and
        // output buffers is registered, and its callback copies input straight to output.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> out.put(in)));
        Context context = RuntimeEnvironment.getApplication();
        String folder = AssetsRepo.INSTANCE.getTemplateFolder(context, AssetsRepo.INSTANCE.getTemplate(context).get(0));
        File output = new File(context.getCacheDir(), "export.mp4");
        SXTemplateRender render = new SXTemplateRender(new SXTemplate(folder, SXTemplate.TemplateUsage.kForRender), null, output.getPath());
        List<String> events = new ArrayList<>();
        // Each callback is stored as a string, with progress stored as its number, so the order
        // and count of events can be checked after the render ends.
        SXRenderListener listener = new SXRenderListener() {
            public void onStart() {
                events.add("start");
            }

            public void onUpdate(int progress) {
                events.add(String.valueOf(progress));
            }

            public void onFinish(boolean success) {
                events.add("finish " + success);
            }

            public void onCancel() {
                events.add("cancel");
            }
        };
        render.setRenderListener(listener);
        render.start();
        // The render reports from another thread, so the wait keeps running the main looper until
        // "finish true" shows up.
        waitFor("the end of the export", () -> events.contains("finish true"));

        assertEquals("start", events.get(0));
        // 52 events are "start" at index 0, 50 progress updates at indexes 1 to 50 rising by 2
        // from 2 to 100, and "finish true" at index 51.
        assertEquals(52, events.size());
        assertEquals("2", events.get(1));
        assertEquals("100", events.get(50));
        assertTrue(output.exists());
        assertFalse(events.contains("cancel"));

        // The list is cleared so the earlier "finish true" cannot end the next wait; the second
        // output sits in a "missing" directory that is never created, so the export must fail and
        // report finish false.
        events.clear();
        File unwritable = new File(context.getCacheDir(), "missing/export.mp4");
        SXTemplateRender failing = new SXTemplateRender(new SXTemplate(folder, SXTemplate.TemplateUsage.kForRender), null, unwritable.getPath());
        failing.setRenderListener(listener);
        failing.start();
        waitFor("the failed export", () -> events.contains("finish false"));
    }

    @Test
    public void playerSeeksWithoutMusicThatFailedToLoad() {
        Context context = RuntimeEnvironment.getApplication();
        String folder = AssetsRepo.INSTANCE.getTemplateFolder(context, AssetsRepo.INSTANCE.getTemplate(context).get(0));
        File music = new File(context.getCacheDir(), "music.mp3");
        // The shadow player throws an IOException when it prepares this path; the music file
        // itself is never created.
        ShadowMediaPlayer.addException(DataSource.toDataSource(music.getPath()), new IOException("cannot prepare"));
        SXTemplatePlayer player = new SXTemplatePlayer(new SXTemplate(folder, SXTemplate.TemplateUsage.kForPreview), music.getPath());
        player.start();
        // Even though the music failed to load, seeking must leave the player playing.
        player.seek(10);
        assertTrue(player.isPlaying());
        player.stop();
    }
}
