/*
 * Tests the share activity. It waits until MediaMetadataRetriever can read its video, then plays
 * it, copies it into DCIM/DouNi and offers it to other apps through a chooser with a FileProvider
 * content URI. After the chooser returns, a dialog inside shareFragment offers to start a new
 * work, to continue, or to cancel. The second test covers a video that is unreadable at first, and
 * an activity that is destroyed before its video ever becomes readable. Time is moved forward by
 * advancing the main looper's clock.
 */
package com.quaveren.douniapp;

import static com.quaveren.douniapp.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.VideoView;

import androidx.fragment.app.DialogFragment;

import com.quaveren.douniapp.ui.main.MainActivity;
import com.quaveren.douniapp.ui.share.ShareActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    @Test
    public void sharePlaysCopiesAndSharesTheVideoThenAsksWhatNext() throws Exception {
        // The permission is granted so the copy into public DCIM storage can go ahead.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File video = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "1700000000000.mp4");
        // The bytes are not real video; whether the file counts as readable is set through the
        // shadow metadata retriever.
        Files.write(video.toPath(), "recorded".getBytes());
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "DouNi/" + video.getName());
        copy.getParentFile().mkdirs();
        // An older copy with different bytes is put in place first, so seeing "recorded" proves
        // the share overwrites an existing file rather than skipping it.
        Files.write(copy.toPath(), "shared before".getBytes());
        ShareActivity activity = Robolectric.buildActivity(ShareActivity.class, share(video)).setup().get();
        VideoView player = activity.findViewById(R.id.video_view);
        // Nothing is registered for the path yet, so the activity is still waiting and has set no
        // video.
        assertNull(shadowOf(player).getVideoPath());

        // Registering HAS_VIDEO for the path makes the next read succeed; the value only needs to
        // be there.
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes");
        // Advancing the clock by 100 ms lets the next readability check run and start playback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(video.getPath(), shadowOf(player).getVideoPath());
        waitFor("the copy in DCIM", () -> {
            try {
                return "recorded".equals(new String(Files.readAllBytes(copy.toPath())));
            } catch (Exception e) {
                return false;
            }
        });

        activity.findViewById(R.id.btn_share).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        // The chooser wraps the send intent, and the stream must be a content URI under the app's
        // fileprovider authority rather than a file path.
        Intent send = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertEquals("com.quaveren.douniapp.fileprovider", stream.getAuthority());

        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        TestSupport.idle();
        // The dialog is found by its "share" tag in the child manager of shareFragment, not in the
        // activity's own manager.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.shareFragment).getChildFragmentManager().findFragmentByTag("share");
        View dialogView = dialog.requireView();
        // The three buttons are clicked on one dialog view: "new" starts MainActivity, "continue"
        // finishes the activity, and "cancel" dismisses the dialog.
        dialogView.findViewById(R.id.btn_new).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        dialogView.findViewById(R.id.btn_continue).performClick();
        assertTrue(activity.isFinishing());
        dialogView.findViewById(R.id.btn_cancel).performClick();
        TestSupport.idle();
        // After idling, the dismissed dialog is either still being removed or already detached.
        assertTrue(dialog.isRemoving() || !dialog.isAdded());
    }

    @Test
    public void shareWaitsForAnUnreadableVideoAndStopsWaitingWhenLeft() {
        File video = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "1700000000001.mp4");
        // The first read of this path throws, so the activity has to keep waiting instead of
        // playing.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(video.getPath()), new IllegalArgumentException("not readable yet"));
        ShareActivity activity = Robolectric.buildActivity(ShareActivity.class, share(video)).setup().get();
        // reset drops the exception, and the metadata added next lets a later check succeed within
        // the 100 ms run below.
        ShadowMediaMetadataRetriever.reset();
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(video.getPath(), shadowOf((VideoView) activity.findViewById(R.id.video_view)).getVideoPath());

        File left = new File(video.getParentFile(), "1700000000002.mp4");
        // This activity is destroyed before its video becomes readable; running 300 ms afterwards
        // must pass without error once the file turns readable.
        Robolectric.buildActivity(ShareActivity.class, share(left)).setup().pause().stop().destroy();
        ShadowMediaMetadataRetriever.addMetadata(left.getPath(), MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /**
     * Every share screen is opened with the video's path in the "path" extra.
     */
    private static Intent share(File video) {
        return new Intent(RuntimeEnvironment.getApplication(), ShareActivity.class).putExtra("path", video.getPath());
    }
}
