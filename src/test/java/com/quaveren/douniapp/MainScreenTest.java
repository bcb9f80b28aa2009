/*
 * Tests the main activity's work list, its edit mode, the user and web pages, and the new-work
 * flow with its storage permission. setUp saves user 7 as logged in, creates a work folder and a
 * Work row that points into it, then launches MainActivity. It waits until the list holds two
 * items and two laid-out children, with the new-work tile at position 0 and the saved work at
 * position 1. Navigation is checked through the NavHostFragment's primary fragment, and clicks are
 * settled by idling the main looper before each assertion.
 */
package com.quaveren.douniapp;

import static com.quaveren.douniapp.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.quaveren.douniapp.model.Work;
import com.quaveren.douniapp.ui.LoginActivity;
import com.quaveren.douniapp.ui.edit.EditActivity;
import com.quaveren.douniapp.ui.main.MainActivity;
import com.quaveren.douniapp.ui.main.MainFragment;
import com.quaveren.douniapp.ui.user.UserFragment;
import com.quaveren.douniapp.ui.user.WebFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private MainActivity activity;
    private RecyclerView works;
    private File workDir;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetDatabase();
        TestSupport.saveLoggedInUser();
        // The folder sits under user 7 and is named after the work's id, so deleting the work can
        // be checked by the folder disappearing.
        workDir = new File(TestSupport.workFolder(7), "1600000000000");
        // mkdirs returns true only if it creates the folder, so a folder left over from an earlier
        // test makes setUp fail.
        assertTrue(workDir.mkdirs());
        Work work = new Work(1600000000000L, 7, new File(workDir, "src").getPath());
        // The row is saved on another thread and joined, so it is stored before the activity
        // starts loading the list.
        TestSupport.offMain(() -> TestSupport.database().workDao().saveWork(work));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        works = activity.findViewById(R.id.work_list);
        // Checking the child count as well as the item count makes sure both view holders exist
        // before tile() asks for them.
        waitFor("the works", () -> works.getAdapter().getItemCount() == 2 && works.getChildCount() == 2);
    }

    /**
     * The fragment on screen is the primary navigation fragment of the nav host's child manager,
     * which changes with each navigation.
     */
    private Fragment current() {
        NavHostFragment host = (NavHostFragment) activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        return host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    /**
     * Works only for positions already laid out; the wait in setUp ensures this for positions 0
     * and 1.
     */
    private View tile(int position) {
        return works.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void showsTheLicenceToastAndTheWorksBehindTheNewWorkTile() {
        assertEquals("license已过期，请更新应用", ShadowToast.getTextOfLatestToast());
        assertEquals("+新建作品", ((TextView) tile(0).findViewById(R.id.tv_name)).getText().toString());
        tile(1).performClick();
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditActivity.class.getName(), edit.getComponent().getClassName());
        // Clicking the saved work opens EditActivity with a "workId" extra equal to the id saved
        // in setUp.
        assertEquals(1600000000000L, edit.getLongExtra("workId", 0));
    }

    @Test
    public void editModeShowsDeleteAndDeleteRemovesTheWorkAndItsFolder() {
        TextView edit = activity.findViewById(R.id.btn_edit);
        edit.performClick();
        // Idling lets the adapter rebind, so the delete buttons show the new mode.
        TestSupport.idle();
        assertEquals("完成", edit.getText().toString());
        // The new-work tile never offers delete, while the saved work's tile does.
        assertEquals(View.INVISIBLE, tile(0).findViewById(R.id.btn_del).getVisibility());
        assertEquals(View.VISIBLE, tile(1).findViewById(R.id.btn_del).getVisibility());

        tile(1).findViewById(R.id.btn_del).performClick();
        // Deleting must remove both the row, which brings the list down to one item, and the
        // work's folder; the edit button then shows its first label again, so deleting also ends
        // edit mode.
        waitFor("the deletion", () -> works.getAdapter().getItemCount() == 1 && !workDir.exists());
        assertEquals("编辑", edit.getText().toString());
    }

    @Test
    public void backInEditModeLeavesEditMode() {
        TextView edit = activity.findViewById(R.id.btn_edit);
        edit.performClick();
        // In edit mode the first back press only leaves edit mode, and only the second one
        // finishes the activity.
        activity.onBackPressed();
        assertEquals("编辑", edit.getText().toString());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void userScreenShowsTheUserOpensPagesAndLogsOut() {
        activity.findViewById(R.id.iv_avatar).performClick();
        TestSupport.idle();
        assertTrue(current() instanceof UserFragment);
        View user = current().requireView();
        // The nickname may be filled in after the page opens, so the test waits for "Mia" instead
        // of checking at once.
        waitFor("the nickname", () -> "Mia".contentEquals(((TextView) user.findViewById(R.id.tv_name)).getText()));

        user.findViewById(R.id.about_us).performClick();
        TestSupport.idle();
        assertTrue(current() instanceof WebFragment);
        WebView web = current().requireView().findViewById(R.id.webView);
        // The about entry must open the web page and load the app's about address.
        assertEquals("https://service.example/app/about", shadowOf(web).getLastLoadedUrl());
        // The shadow WebView does not fetch pages, so the title callback is called by hand, and
        // the fragment must copy the title into its header.
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "关于我们");
        assertEquals("关于我们", ((TextView) current().requireView().findViewById(R.id.tv_title)).getText().toString());
        current().requireView().findViewById(R.id.btn_back).performClick();
        TestSupport.idle();
        assertTrue(current() instanceof UserFragment);

        current().requireView().findViewById(R.id.btn_logout).performClick();
        // Logging out must finish the activity, start LoginActivity and clear the login flag, so
        // no nickname is found afterwards.
        waitFor("the login screen", activity::isFinishing);
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(null, TestSupport.loggedInNickname());
    }

    @Test
    public void newWorkTilePicksAPictureThatOpensTheEditor() throws Exception {
        // The permission is granted first, so the tile goes straight to the picture picker without
        // asking.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tile(0).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        File picture = EditFlowTest.picture();
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // Moves the main looper's clock forward 50 ms, so work posted with a short delay after the
        // result runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        Intent edit = shadowOf(activity).getNextStartedActivity();
        // The path of the picked file is passed to EditActivity in the "path" extra.
        assertEquals(picture.getPath(), edit.getStringExtra("path"));

        // Opening the editor with that intent adds a new work, so the list grows to three items
        // and user 7's folder now holds two work folders.
        Robolectric.buildActivity(EditActivity.class, edit).setup();
        waitFor("the new work in the list", () -> works.getAdapter().getItemCount() == 3);
        File[] folders = TestSupport.workFolder(7).listFiles();
        assertEquals(2, folders.length);
    }

    @Test
    public void newWorkTileWithoutPermissionAsksAndARefusalShowsItsToast() {
        tile(0).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Without the permission, the click asks for WRITE_EXTERNAL_STORAGE, and a refusal must
        // show its toast.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("无法获取存储权限", ShadowToast.getTextOfLatestToast());
        // An interrupted request comes back with empty arrays.
        current().onRequestPermissionsResult(request.requestCode & 0xffff, new String[0], new int[0]);
    }
}
