/*
 * Stands in for the native game engine, which is a host program and is not rebuilt. On a device
 * the engine's library provides Gamepad's native methods; under Robolectric this shadow provides
 * them and keeps what each call tells it, so that the start command and the tests can read the
 * engine's side back. It renders nothing: frames only advance with the clock.
 */
package org.daltavik.android.stubs;

import android.os.SystemClock;
import android.system.Os;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.daltavik.android.Gamepad;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowView;

@Implements(Gamepad.class)
public class EngineStandIn extends ShadowView {
    /** The last pad state: the button mask and the axes lx, ly, rx, ry. */
    public static long buttons;
    public static int[] axes = new int[4];
    /** The game touches last sent: slot ids and positions in the 16:9 picture. */
    public static int[] touchIds = new int[0];
    public static float[] touchX = new float[0], touchY = new float[0];
    public static boolean paused, shaking;
    public static int fpsLimit;
    public static long gpuBusyNs;
    /** -1 while the game runs normally; zero or more makes Gamepad show the status screen. */
    public static int status = -1;
    /** Lines logged through nativeLog, which any thread may call. */
    public static final List<String> log = new CopyOnWriteArrayList<>();
    static double frames;
    static long frameClock;

    /**
     * Robolectric resets only its own shadows, so each test case calls this. No method of Gamepad
     * has its name: a shadow's method of the same name and parameters would replace it.
     */
    public static void clearEngine() {
        buttons = 0;
        axes = new int[4];
        touchIds = new int[0];
        touchX = touchY = new float[0];
        paused = shaking = false;
        fpsLimit = 0;
        gpuBusyNs = 0;
        status = -1;
        log.clear();
        frames = 0;
        frameClock = 0;
    }

    @Implementation protected static void nativeTouchPad(long buttons, int lx, int ly, int rx, int ry) {
        EngineStandIn.buttons = buttons;
        axes = new int[]{lx, ly, rx, ry};
    }

    @Implementation protected static void nativeGameTouch(int[] ids, float[] xs, float[] ys, int count) {
        touchIds = Arrays.copyOf(ids, count);
        touchX = Arrays.copyOf(xs, count);
        touchY = Arrays.copyOf(ys, count);
    }

    @Implementation protected static boolean nativePause(boolean pause) {
        advance();
        paused = pause;
        return true;
    }

    @Implementation protected static void nativeSetFpsLimit(int fps) {
        advance();
        fpsLimit = fps;
    }

    /** Frames advance with the clock at the FPS limit, or 60 without one, while not paused. */
    @Implementation protected static long nativeFrames() {
        advance();
        return (long) frames;
    }

    static void advance() {
        long now = SystemClock.uptimeMillis();
        if (!paused && frameClock > 0) frames += (now - frameClock) * (fpsLimit > 0 ? fpsLimit : 60) / 1000.0;
        frameClock = now;
    }

    @Implementation protected static long nativeGpuBusyNs() {
        return gpuBusyNs;
    }

    /** The engine reads its settings from the process environment, where GameStart puts them. */
    @Implementation protected static String nativeEnv(String name) {
        return Os.getenv(name);
    }

    @Implementation protected static void nativeLog(String message) {
        log.add(message);
        System.out.println("engine: " + message);
    }

    @Implementation protected static void nativeShake(boolean on) {
        shaking = on;
    }

    @Implementation protected static int nativeTxStatus() {
        return status;
    }
}
