package org.daltavik.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;

import org.daltavik.android.stubs.EngineStandIn;
import org.daltavik.android.stubs.EnvironmentStandIn;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadow.api.Shadow;

/** Starts the app as its launcher does and drives the pad through real events. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameCase {
    final Context app = RuntimeEnvironment.getApplication();
    GameStart start;
    GameActivity game;
    Gamepad pad;

    /** The app's statics outlive a test in the same sandbox, as they would outlive an activity. */
    @Before public void freshProcess() throws Exception {
        Gamepad.view = null;
        Gamepad.popup = null;
        Gamepad.ctx = null;
        Gamepad.shake = null;
        GameActivity.txActive = null;
        Field closing = TxReturn.class.getDeclaredField("closing");
        closing.setAccessible(true);
        closing.set(null, false);
        EngineStandIn.clearEngine();
        EnvironmentStandIn.clearEnvironment();
    }

    GameStart launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return start = Robolectric.buildActivity(GameStart.class, launcher).setup().get();
    }

    /** Presses Play on the launcher and runs the game until the pad is attached. */
    Gamepad play() {
        if (start == null) launch();
        click(start, "PLAY");
        Intent next = shadowOf(start).getNextStartedActivity();
        game = Robolectric.buildActivity(GameActivity.class, next).setup().get();
        idle(200);
        return pad = Gamepad.view;
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static TextView find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static TextView find(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    static void click(Activity activity, String text) {
        find(activity, text).performClick();
        idle(0);
    }

    /** Sends one event with fingers 0, 1, ... at the given x, y pairs. */
    void touch(int action, float... xy) {
        int[] ids = new int[xy.length / 2];
        float[][] at = new float[ids.length][];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = i;
            at[i] = new float[]{xy[2 * i], xy[2 * i + 1]};
        }
        if (action == MotionEvent.ACTION_DOWN) pad.downT = android.os.SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(pad.makeEvent(action, ids, at));
    }

    void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    void tap(RectF box) {
        tap(box.centerX(), box.centerY());
    }

    /** Opens the pause menu with the pause button, then taps the given rows in turn. */
    void menu(int... rows) {
        if (!pad.menuOpen) tap(pad.txPauseButton());
        for (int row : rows) tap(pad.menuRow(row));
    }

    /** Draws the pad as its window would and returns the lines of text it drew. */
    String draw() {
        Canvas canvas = new Canvas(Bitmap.createBitmap(pad.getWidth(), pad.getHeight(), Bitmap.Config.ARGB_8888));
        pad.draw(canvas);
        ShadowLegacyCanvas drawn = Shadow.extract(canvas);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < drawn.getTextHistoryCount(); i++) text.append(drawn.getDrawnTextEvent(i).text).append('\n');
        return text.toString();
    }
}
