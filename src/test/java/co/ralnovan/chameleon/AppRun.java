package co.ralnovan.chameleon;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import co.ralnovan.engine.NativeEngine;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedLooper;

/**
 * Starts the app as Android does (Robolectric creates MainApplication from the manifest and takes
 * MainActivity through its lifecycle) and lets the native stand-in's boot finish, so a test can then
 * play the native library's part through NativeEngine's delegates.
 */
public final class AppRun {
    private AppRun() {
    }

    public static ActivityController<MainActivity> startController() {
        NativeEngine.reset();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    public static MainActivity start() {
        return startController().get();
    }

    /** Runs everything posted to the main looper so far. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs what is posted to the main looper, waiting for posts from background threads (HTTP
     * clients), until done holds; fails after 10 s.
     */
    public static void idleUntil(BooleanSupplier done) {
        ShadowPausedLooper looper = Shadow.extract(Looper.getMainLooper());
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        looper.idle();
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.nanoTime() < deadline);
            looper.poll(50);
            looper.idle();
        }
    }

    /** The delegate the app registered with the native library for that type. */
    public static <T> T delegate(Class<T> type) {
        return NativeEngine.delegate(type);
    }
}
