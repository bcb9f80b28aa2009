package com.quaveren.douniapp;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.VideoView;

import com.quaveren.douniapp.ui.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.FileOutputStream;

/**
 * The app's start in its host (README): the stand-in server, then the launcher activity, whose
 * screen is written as a PNG to the path of -Dscreen (default target/screen.png). Robolectric
 * plays no video, so the intro's end is signalled as the video would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        TestSupport.server();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TestSupport.waitFor("the first screen", () -> activity.isFinishing() || activity.findViewById(R.id.video_view) != null);
        VideoView video = activity.findViewById(R.id.video_view);
        if (video != null && shadowOf(video).getOnCompletionListener() != null) {
            try {
                shadowOf(video).getOnCompletionListener().onCompletion(new MediaPlayer());
            } catch (RuntimeException playerWithoutMedia) {
                // the listener restarts the video, which Robolectric can't play
            }
        }
        View root = activity.getWindow().getDecorView();
        TestSupport.waitFor("a laid out screen", () -> root.getWidth() > 0);
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        String path = System.getProperty("screen", "target/screen.png");
        try (FileOutputStream out = new FileOutputStream(path)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen written to " + path);
    }
}
