/*
 * The start command: Robolectric is the Android host here, so this does the host's part. It
 * launches the manifest's LAUNCHER activity, prints its screen, presses Play, brings up the
 * activity that this starts, runs the main looper until the engine stand-in reports the touch
 * controls, and prints the engine's log. Each screen is drawn into target/ as a PNG.
 * Run it with: mvn -q test-compile exec:exec
 */
package org.daltavik.android.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Play {
    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(Play.class).wasSuccessful() ? 0 : 1);
    }

    @Test public void play() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity start = start(launch);
        System.out.println("== " + launch.getComponent().getShortClassName());
        print(start.getWindow().getDecorView());
        png(start, "launcher");
        click(start.getWindow().getDecorView(), "PLAY");
        Intent next = shadowOf(start).getNextStartedActivity();
        System.out.println("== " + next.getComponent().getShortClassName());
        Activity game = start(next);
        // Unlike a device, where the engine runs on its own, nothing happens here unless the main
        // looper's clock is moved. This allows up to 50 steps of 80 ms, 4 seconds in all, before
        // the final check fails.
        for (int i = 0; i < 50 && !shown(); i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(80));
        System.out.println("== engine log");
        for (String line : EngineStandIn.log) System.out.println(line);
        png(game, "game");
        if (!shown()) throw new AssertionError("the touch controls were not shown");
    }

    static boolean shown() {
        return EngineStandIn.log.stream().anyMatch(line -> line.contains("touch controls shown"));
    }

    static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) System.out.println((view instanceof android.widget.Button ? "[" : "") + ((TextView) view).getText() + (view instanceof android.widget.Button ? "]" : ""));
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }

    static boolean click(View view, String label) {
        if (view instanceof TextView && label.contentEquals(((TextView) view).getText())) return view.performClick();
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (click(((ViewGroup) view).getChildAt(i), label)) return true;
        return false;
    }

    /** Draws the activity's window and every window shown over it, such as Gamepad's popup. */
    static void png(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        ShadowWindowManagerImpl windows = Shadow.extract(activity.getWindowManager());
        for (View view : windows.getViews()) if (view != root && view.getContext() == activity) view.draw(canvas);
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("(drawn to target/" + name + ".png)");
    }
}
