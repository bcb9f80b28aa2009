package com.quaveren.douniapp;

import static com.quaveren.douniapp.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.arch.core.internal.SafeIterableMap;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.Navigation;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.quaveren.douniapp.ui.edit.AddPointFragment;
import com.quaveren.douniapp.ui.edit.CutoutFragment;
import com.quaveren.douniapp.ui.edit.EditActivity;
import com.quaveren.douniapp.ui.edit.EditViewModel;
import com.quaveren.douniapp.ui.edit.ProductionFragment;
import com.quaveren.douniapp.ui.share.ShareActivity;
import com.quaveren.sxvideoengine.SXPlayerSurfaceView;
import com.quaveren.sxvideoengine.SXTemplatePlayer;
import com.quaveren.douniapp.view.AddPointView;
import com.quaveren.douniapp.view.DragPointView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class EditFlowTest {
    private EditActivity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetDatabase();
        TestSupport.saveLoggedInUser();
    }

    /** A 600x800 picture, as the picker would hand it. */
    static File picture() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        Bitmap bitmap = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(40, 120, 200));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    Fragment current() {
        NavHostFragment host = (NavHostFragment) activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_edit);
        return host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    View view(int id) {
        return current().requireView().findViewById(id);
    }

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** One stroke around a box of the view, from (left, top) to (right, bottom). */
    static void stroke(View view, float left, float top, float right, float bottom) {
        touch(view, MotionEvent.ACTION_DOWN, left, top);
        touch(view, MotionEvent.ACTION_MOVE, right, top);
        touch(view, MotionEvent.ACTION_MOVE, right, bottom);
        touch(view, MotionEvent.ACTION_MOVE, left, bottom);
        touch(view, MotionEvent.ACTION_UP, left, top + 1);
    }

    File newWorkOnTheCutoutScreen() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditActivity.class)
                .putExtra("path", picture().getPath());
        activity = Robolectric.buildActivity(EditActivity.class, intent).setup().get();
        File[] works = new File[1];
        waitFor("the new work", () -> {
            File[] dirs = TestSupport.workFolder(7).listFiles();
            works[0] = dirs == null || dirs.length == 0 ? null : dirs[0];
            return works[0] != null && new File(works[0], "config.json").exists();
        });
        assertTrue(current() instanceof CutoutFragment);
        View image = view(R.id.image);
        waitFor("the picture", () -> image.getWidth() > 0 && ((android.widget.ImageView) image).getDrawable() != null);
        return works[0];
    }

    @Test
    public void newWorkCopiesThePictureAndStrokesCutItOut() throws Exception {
        File work = newWorkOnTheCutoutScreen();
        assertTrue(new File(work, "src").exists());
        View image = view(R.id.image);
        View next = view(R.id.btn_next);
        View undo = view(R.id.btn_undo);
        int w = image.getWidth();
        int h = image.getHeight();

        stroke(image, w * 0.45f, h * 0.45f, w * 0.5f, h * 0.5f);
        assertTrue(undo.isEnabled());
        assertFalse(next.isEnabled());
        stroke(image, w * 0.2f, h * 0.2f, w * 0.8f, h * 0.8f);
        assertTrue(next.isEnabled());
        undo.performClick();
        assertFalse(next.isEnabled());
        stroke(image, w * 0.2f, h * 0.2f, w * 0.8f, h * 0.8f);

        next.performClick();
        TestSupport.idle();
        assertTrue(current() instanceof AddPointFragment);
        assertClipAndOutlineSaved(work);
    }

    void assertClipAndOutlineSaved(File work) {
        Bitmap clip = BitmapFactory.decodeFile(new File(work, "clip").getPath());
        assertEquals(720, clip.getWidth());
        assertEquals(960, clip.getHeight());
        waitFor("the saved outline", () -> {
            try {
                String config = new String(Files.readAllBytes(new File(work, "config.json").toPath()));
                return config.contains("\"step\":1") && config.contains("\"drawPts\"");
            } catch (Exception e) {
                return false;
            }
        });
    }

    File workOnTheAddPointScreen() throws Exception {
        File work = newWorkOnTheCutoutScreen();
        View image = view(R.id.image);
        stroke(image, image.getWidth() * 0.2f, image.getHeight() * 0.2f, image.getWidth() * 0.8f, image.getHeight() * 0.8f);
        view(R.id.btn_next).performClick();
        TestSupport.idle();
        View points = view(R.id.image);
        waitFor("the clip", () -> points.getWidth() > 0 && ((android.widget.ImageView) points).getDrawable() != null);
        return work;
    }

    static void tap(View view, float x, float y) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
    }

    /** Whether the view, drawn, has a pixel of the colour. */
    static boolean shows(View view, int colour) {
        Bitmap drawn = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new android.graphics.Canvas(drawn));
        for (int y = 0; y < drawn.getHeight(); y++) {
            for (int x = 0; x < drawn.getWidth(); x++) {
                if (drawn.getPixel(x, y) == colour) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void tapsAddPointsOfTheChosenKindInsideTheOutline() throws Exception {
        workOnTheAddPointScreen();
        View image = view(R.id.image);
        AddPointView points = (AddPointView) view(R.id.addPointView);
        float cx = image.getWidth() / 2f;
        float cy = image.getHeight() / 2f;

        tap(image, cx, cy);
        tap(image, cx + 2, cy + 2);
        tap(image, 1, 1);
        assertEquals(1, points.getPointCount());
        assertFalse(view(R.id.btn_next).isEnabled());
        assertEquals(AddPointView.DNPointType.ELASTIC, points.getPoints().get(0).type);

        ((RadioButton) view(R.id.rb_fixed)).setChecked(true);
        assertTrue(shows(view(R.id.rb_fixed), Color.parseColor("#F27D51")));
        assertTrue(shows(view(R.id.rb_elastic), Color.parseColor("#4C4C4C")));
        tap(image, cx + 40, cy);
        assertEquals(2, points.getPointCount());
        assertEquals(AddPointView.DNPointType.FIXED, points.getPoints().get(1).type);
        assertTrue(view(R.id.btn_next).isEnabled());
        view(R.id.btn_undo).performClick();
        assertEquals(1, points.getPointCount());
        assertFalse(view(R.id.btn_next).isEnabled());

        for (int row : new int[]{-80, -50, 50}) {
            for (int col = -2; col <= 1; col++) {
                tap(image, cx + col * 30 + 15, cy + row);
            }
        }
        assertEquals(10, points.getPointCount());
    }

    ProductionFragment onTheProductionScreen() throws Exception {
        workOnTheAddPointScreen();
        View image = view(R.id.image);
        tap(image, image.getWidth() / 2f - 30, image.getHeight() / 2f);
        tap(image, image.getWidth() / 2f + 30, image.getHeight() / 2f);
        view(R.id.btn_next).performClick();
        TestSupport.idle();
        ProductionFragment production = (ProductionFragment) current();
        waitFor("the template", () -> production.getMRubber() != 0
                && production.getChildFragmentManager().findFragmentByTag("dialog") == null);
        return production;
    }

    String rubber(ProductionFragment production) {
        return RubberProbe.describe(production.getMRubber());
    }

    @Test
    public void productionAnimatesDragsAndPosesTheCutOut() throws Exception {
        ProductionFragment production = onTheProductionScreen();
        RecyclerView templates = (RecyclerView) view(R.id.list_template);
        assertEquals(2, templates.getAdapter().getItemCount());
        String state = rubber(production);
        assertTrue(state, state.contains("points=1:"));

        view(R.id.btn_fr).performClick();
        assertTrue(rubber(production).contains("fly_in.json\nframes=30"));
        view(R.id.btn_lx).performClick();
        assertTrue(rubber(production).contains("drop.json\nframes=25"));
        view(R.id.btn_bd).performClick();
        assertTrue(rubber(production).contains("shake.json\nframes=20"));

        ((CompoundButton) view(R.id.btn_posture)).setChecked(true);
        assertEquals(View.INVISIBLE, view(R.id.action_panel).getVisibility());
        assertTrue(rubber(production).contains("posing=1"));
        ((CompoundButton) view(R.id.btn_posture)).setChecked(false);
        assertTrue(rubber(production).contains("posing=0"));

        ((CompoundButton) view(R.id.btn_drag)).setChecked(true);
        DragPointView drag = (DragPointView) view(R.id.pointCtrlView);
        AddPointView.DNPoint point = drag.getPoints().get(0);
        float[] at = {point.position.x, point.position.y};
        Matrix toView = new Matrix();
        toView.setScale(drag.getWidth() / 720f, drag.getHeight() / 960f);
        toView.mapPoints(at);
        String rest = rubber(production).replaceAll("(?s).*points=", "");
        touch(drag, MotionEvent.ACTION_DOWN, at[0], at[1]);
        assertTrue(rubber(production).contains("dragging=0"));
        touch(drag, MotionEvent.ACTION_MOVE, at[0] + 50, at[1] + 50);
        assertFalse(rubber(production).endsWith(rest));
        touch(drag, MotionEvent.ACTION_UP, at[0] + 50, at[1] + 50);
        assertTrue(rubber(production).endsWith(rest));
    }

    @Test
    public void carouselSwitchesTemplateThePreviewLoopsAndABackgroundIsSet() throws Exception {
        ProductionFragment production = onTheProductionScreen();
        View surface = view(R.id.surfaceView);
        SXTemplatePlayer player = ((SXPlayerSurfaceView) surface).getPlayer();
        assertEquals(50, player.getDuration());
        Thread.sleep(2500);
        assertTrue(player.isPlaying());
        assertEquals(960f / 720, surface.getHeight() / (float) surface.getWidth(), 0.01);

        RecyclerView templates = (RecyclerView) view(R.id.list_template);
        templates.findViewHolderForAdapterPosition(0).itemView.performClick();
        waitFor("no loading dialog after a tap on the current template", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return production.getChildFragmentManager().findFragmentByTag("dialog") == null;
        });
        templates.findViewHolderForAdapterPosition(1).itemView.performClick();
        production.getChildFragmentManager().executePendingTransactions();
        assertTrue(production.getChildFragmentManager().findFragmentByTag("dialog") != null);
        waitFor("the second template", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return player.getDuration() == 75 && production.getChildFragmentManager().findFragmentByTag("dialog") == null;
        });
        assertEquals(1280f / 720, surface.getHeight() / (float) surface.getWidth(), 0.01);
        for (int id : new int[]{R.id.btn_record, R.id.list_template}) {
            int[] at = new int[2];
            view(id).getLocationInWindow(at);
            assertTrue(at[1] + view(id).getHeight() <= activity.getWindow().getDecorView().getHeight());
        }

        view(R.id.btn_bg).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture())));
        String background = rubber(production).replaceAll("(?s).*background=([^\\n]*).*", "$1");
        Bitmap written = BitmapFactory.decodeFile(background);
        assertEquals(720, written.getWidth());
        assertEquals(960, written.getHeight());
    }

    @Test
    public void recordingCountsSecondsLocksTheCarouselAndOpensTheShareScreen() throws Exception {
        onTheProductionScreen();
        TextView time = (TextView) view(R.id.tv_rec_time);
        view(R.id.btn_record).performClick();
        waitFor("the first second", () -> "录制中 1 秒".contentEquals(time.getText()));
        assertFalse(((RecyclerView) view(R.id.list_template)).getLayoutManager().canScrollHorizontally());
        Thread.sleep(300);
        view(R.id.btn_record).performClick();
        assertEquals("", time.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        File video = new File(share.getStringExtra("path"));
        waitFor("the recorded frames", () -> {
            try {
                return Files.readAllLines(video.toPath()).size() > 2;
            } catch (Exception e) {
                return false;
            }
        });
        assertTrue(((RecyclerView) view(R.id.list_template)).getLayoutManager().canScrollHorizontally());
    }

    @Test
    public void backingOutOfARecordingStopsItsClock() throws Exception {
        onTheProductionScreen();
        view(R.id.btn_record).performClick();
        view(R.id.btn_back).performClick();
        TestSupport.idle();
        Thread.sleep(1500);
        TestSupport.idle();
        assertTrue(current() instanceof AddPointFragment);
    }

    @Test
    public void screensBackOnTheStackKeepNoObserverOfTheModel() throws Exception {
        onTheProductionScreen();
        LiveData<?> model = new ViewModelProvider(activity).get(EditViewModel.class).getEditModel();
        view(R.id.btn_back).performClick();
        TestSupport.idle();
        assertTrue(current() instanceof AddPointFragment);
        assertEquals(1, observers(model));
    }

    static int observers(LiveData<?> data) throws Exception {
        Field field = LiveData.class.getDeclaredField("mObservers");
        field.setAccessible(true);
        return ((SafeIterableMap<?, ?>) field.get(data)).size();
    }

    @Test
    public void recordingStopsByItselfPastSixtySeconds() throws Exception {
        onTheProductionScreen();
        TextView time = (TextView) view(R.id.tv_rec_time);
        long start = System.currentTimeMillis();
        view(R.id.btn_record).performClick();
        waitFor("the first second", () -> time.getText().length() > 0);
        waitFor("the end of the recording", 75, () -> time.getText().length() == 0);
        assertTrue(System.currentTimeMillis() - start >= 60_000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(ShareActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void openingAWorkShowsTheScreenOfItsSavedStep() throws Exception {
        File work = workOnTheAddPointScreen();
        waitFor("the saved step", () -> {
            try {
                return new String(Files.readAllBytes(new File(work, "config.json").toPath())).contains("\"step\":1");
            } catch (Exception e) {
                return false;
            }
        });
        activity.finish();
        Intent open = new Intent(RuntimeEnvironment.getApplication(), EditActivity.class)
                .putExtra("workId", Long.parseLong(work.getName()));
        ActivityController<EditActivity> opening = Robolectric.buildActivity(EditActivity.class, open).create();
        activity = opening.get();
        Thread[] navigated = new Thread[1];
        Navigation.findNavController(activity, R.id.nav_host_edit).addOnDestinationChangedListener((controller, destination, arguments) -> {
            if (destination.getId() == R.id.addPointFragment) {
                navigated[0] = Thread.currentThread();
            }
        });
        opening.start().postCreate(null).resume().visible();
        waitFor("the add-point screen", () -> current() instanceof AddPointFragment);
        assertEquals(Looper.getMainLooper().getThread(), navigated[0]);
        View image = view(R.id.image);
        waitFor("the clip", () -> ((android.widget.ImageView) image).getDrawable() != null);
    }
}
