package com.quaveren.douniapp;

import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

import com.quaveren.douniapp.dao.AppDatabase;
import com.quaveren.douniapp.model.User;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * What the tests share: a fresh database per test, and waiting for work on other threads.
 */
public final class TestSupport {
    private TestSupport() {
    }

    private static StandInServer server;

    /**
     * The stand-in server of stubs/, started once per run on a free port; the app's settings point
     * at it.
     */
    public static synchronized StandInServer server() throws IOException {
        if (server == null) {
            server = new StandInServer(0, "stubs/server/accounts.json");
            System.setProperty("douni.api.url", server.url());
            System.setProperty("douni.wx.url", server.url());
            System.setProperty("douni.qq.url", server.url());
        }
        return server;
    }

    /** Forgets the process's database, so that each test opens its own. */
    public static void resetDatabase() throws Exception {
        Field field = AppDatabase.class.getDeclaredField("instance");
        field.setAccessible(true);
        AppDatabase database = (AppDatabase) field.get(null);
        if (database != null) {
            database.close();
        }
        field.set(null, null);
    }

    public static AppDatabase database() {
        return AppDatabase.Companion.getInstance(RuntimeEnvironment.getApplication());
    }

    /** Runs database work as the app does, off the main thread. */
    public static void offMain(Runnable work) throws InterruptedException {
        Thread thread = new Thread(work);
        thread.start();
        thread.join();
    }

    public static User saveLoggedInUser() throws InterruptedException {
        User user = new User(7, "Mia", "", true);
        offMain(() -> database().userDao().saveUser(user));
        return user;
    }

    /** Where the app keeps the works of a user. */
    public static File workFolder(int userId) {
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDir("Work"), String.valueOf(userId));
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The nickname of the user whose login is true, or null. */
    public static String loggedInNickname() {
        try (Cursor cursor = database().getOpenHelper().getReadableDatabase()
                .query("SELECT nickname FROM user WHERE login = 1")) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        waitFor(what, 10, condition);
    }

    public static void waitFor(String what, int seconds, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
