/*
 * Checks what the login activity shows on launch: on a first launch the intro video plays and the
 * login buttons stay hidden until it completes, on a later launch the buttons show at once, and a
 * user already saved as logged in goes straight to MainActivity. Each test first calls
 * TestSupport.resetDatabase, so every test opens its own database.
 */
package com.quaveren.douniapp;

import static com.quaveren.douniapp.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.VideoView;

import com.quaveren.douniapp.ui.LoginActivity;
import com.quaveren.douniapp.ui.main.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.resetDatabase();
    }

    /**
     * setup() takes the activity through create, start and resume; the wait then runs the main
     * looper until the login group can be found.
     */
    private LoginActivity launch() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        waitFor("the login screen", () -> activity.findViewById(R.id.login_group) != null);
        return activity;
    }

    @Test
    public void firstLaunchShowsTheLoginButtonsWhenTheIntroVideoCompletes() throws Exception {
        LoginActivity activity = launch();
        View group = activity.findViewById(R.id.login_group);
        assertEquals(View.INVISIBLE, group.getVisibility());

        VideoView video = activity.findViewById(R.id.video_view);
        // The video view must be playing the raw resource "main" from the app's own package.
        assertEquals("android.resource://com.quaveren.douniapp/raw/main", shadowOf(video).getVideoURIString());
        // The completion callback needs a prepared MediaPlayer, and the shadow prepares only
        // sources it has media info for, so the name "intro" is registered with a 2000 ms
        // duration.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("intro"), new ShadowMediaPlayer.MediaInfo(2000, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource("intro");
        player.prepare();
        // Calling the view's completion listener directly stands for the video reaching its end.
        shadowOf(video).getOnCompletionListener().onCompletion(player);
        assertEquals(View.VISIBLE, group.getVisibility());
    }

    @Test
    public void laterLaunchShowsTheLoginButtonsAtOnce() {
        // The first launch in this same test is what makes the second launch a later one.
        launch();
        LoginActivity second = launch();
        assertEquals(View.VISIBLE, second.findViewById(R.id.login_group).getVisibility());
    }

    @Test
    public void loggedInUserGoesStraightToTheMainScreen() throws Exception {
        TestSupport.saveLoggedInUser();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The activity finishes itself after it starts the next screen, so the test waits for
        // finishing and then reads the intent it started.
        waitFor("the main screen", activity::isFinishing);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }
}
