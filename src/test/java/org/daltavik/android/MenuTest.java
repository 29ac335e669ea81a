/*
 * Tests the pause menu that the pad draws: opening and resuming, leaving for TxReturn when the
 * engine cannot pause, and the pages under it. Also covered are the FPS overlay with its drag grip
 * and the layout editor. menu taps rows by index on whichever page is showing, and menuValue reads
 * the value beside a row. Settings are checked where they land: EngineStandIn fields, TxOptions,
 * and the environment the next Play sets.
 */
package org.daltavik.android;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.RectF;
import android.system.Os;

import org.daltavik.android.stubs.EngineStandIn;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public class MenuTest extends GameCase {
    @Test public void pauseButtonOpensTheMenuAndResumeClosesIt() {
        play();
        menu();
        assertTrue(pad.menuOpen && EngineStandIn.paused);
        assertTrue(draw().contains("RESUME GAME"));
        menu(Gamepad.M_RESUME);
        assertFalse(pad.menuOpen || EngineStandIn.paused);
    }

    /** An engine that cannot pause. */
    @Implements(Gamepad.class)
    public static class Unpausable extends EngineStandIn {
        @Implementation protected static boolean nativePause(boolean pause) {
            return false;
        }
    }

    /**
     * The Config applies this shadow to this one test only.
     */
    @Config(shadows = Unpausable.class)
    @Test public void aPauseTheEngineRefusesLeavesForTheLauncher() {
        play();
        menu();
        // A refused pause leaves the menu closed, starts TxReturn and finishes the game.
        assertFalse(pad.menuOpen);
        assertEquals(TxReturn.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
        assertTrue(game.isFinishing());
    }

    @Test public void graphicsChoicesReachTheNextGame() {
        play();
        // Row 1 leads to the next page. There rows 0 to 2 are tapped once and row 3 twice, which
        // gives the four values below.
        menu(1, 0, 1, 2, 3, 3);
        assertEquals("Docked", pad.menuValue(0));
        assertEquals("Standard", pad.menuValue(1));
        assertEquals("Off", pad.menuValue(2));
        assertEquals("720p", pad.menuValue(3));
        assertTrue(draw().contains("Graphics changes apply next time you play."));
        // The second Play sets the environment again from the saved options, so the choices reach
        // it. The empty TX_GPU_DRIVER is the path of the system driver.
        play();
        assertEquals("1", Os.getenv("DM_OPMODE"));
        assertEquals("0", Os.getenv("DM_VK_ASYNC_PIPE"));
        assertEquals("0", Os.getenv("DM_VK_PRESENT_TIMING"));
        assertEquals("720", Os.getenv("TX_RENDER_RESOLUTION"));
        assertEquals("", Os.getenv("TX_GPU_DRIVER"));
    }

    @Test public void fpsLimitCyclesAndOverlaySwitches() {
        play();
        menu(2);
        // Each tap on row 0 moves to the next limit: 30, 45, 60, then Off, which reaches the
        // engine as 0.
        for (String shown : new String[]{"30 FPS", "45 FPS", "60 FPS", "Off"}) {
            menu(0);
            assertEquals(shown, pad.menuValue(0));
            assertEquals(shown.equals("Off") ? 0 : Integer.parseInt(shown.split(" ")[0]), EngineStandIn.fpsLimit);
        }
        menu(1);
        assertEquals("On", pad.menuValue(1));
        // With the menu closed, the overlay draws an FPS line; toggling row 1 again takes it away.
        menu(2, Gamepad.M_RESUME);
        assertTrue(draw().contains("FPS"));
        assertTrue(pad.txPerformance.active);
        menu(2, 1, 2, Gamepad.M_RESUME);
        assertFalse(draw().contains("FPS"));
    }

    @Test public void theOverlayMovesByItsGripAndKeepsItsPlace() {
        // TX_PERF_OSD "1" turns the overlay on from the start, and the draw below lays it out so
        // its grip box is known.
        TxOptions.set(app, "TX_PERF_OSD", "1");
        play();
        draw();
        RectF grip = new RectF(pad.txPerformance.grip);
        // Only the grip starts a drag; beside it the touch goes on to the pad's camera stick.
        touch(ACTION_DOWN, grip.right + 5, grip.centerY());
        touch(ACTION_MOVE, grip.right + 5 + pad.stickR(1), grip.centerY());
        // A full stick radius to the right gives the camera axis its maximum, 32767.
        assertEquals(32767, EngineStandIn.axes[2]);
        touch(ACTION_UP, grip.right + 5 + pad.stickR(1), grip.centerY());
        touch(ACTION_DOWN, grip.centerX(), grip.centerY());
        // A drag far past the lower-left corner saves the place as fractions clamped to 0 and 1.
        // The banner then stops 8 dp from the left edge.
        touch(ACTION_MOVE, -1000, pad.getHeight() + 1000);
        touch(ACTION_UP, -1000, pad.getHeight() + 1000);
        assertEquals("0.0", TxOptions.get(app, "TX_OSD_X", null));
        assertEquals("1.0", TxOptions.get(app, "TX_OSD_Y", null));
        assertEquals(8 * pad.dp, pad.txPerformance.banner.left, 0.01f);
    }

    /** Drags the camera stick by dx from the middle and returns the x axis it gave. */
    int camera(float dx) {
        // 235, 160 is free space in the middle of the 470 x 320 test screen, so the touch starts
        // the camera stick.
        touch(ACTION_DOWN, 235, 160);
        touch(ACTION_MOVE, 235 + dx, 160);
        // The axis is read before the up, because lifting the finger recenters the stick.
        int x = EngineStandIn.axes[2];
        touch(ACTION_UP, 235 + dx, 160);
        return x;
    }

    @Test public void controlsPageChangesWhatThePadDoes() {
        play();
        // 0.6 of the radius is a partial reach, so a higher sensitivity can give a larger value
        // for it.
        float reach = pad.stickR(1) * 0.6f;
        int before = camera(pad.stickR(1) * 0.1f), full = camera(reach);
        // Page 3 rows 1 to 3 each step once, to 85%, 125% and 12%. Opacity scales the alpha, so
        // 0.85 × 255 = 216.75 rounds to 217.
        menu(3, 1, 2, 3);
        assertEquals("85%", pad.menuValue(1));
        assertEquals(Math.round(0.85f * 255), pad.txColor(0xFF000000, false) >>> 24);
        assertEquals("125%", pad.menuValue(2));
        assertEquals("12%", pad.menuValue(3));
        // Afterwards the asserts expect the 12% to swallow a 10% drag, giving 0, and the 125% to
        // give more than before for the same reach.
        menu(4, 5, 7, Gamepad.M_RESUME);
        assertNotEquals(0, before);
        assertEquals(0, camera(pad.stickR(1) * 0.1f));
        assertTrue(camera(reach) > full);

        // a is 38 pad units above the dpad centre; a press there must send no button, and the left
        // stick click and its L3 label must be gone.
        float a = pad.u() * 38f;
        touch(ACTION_DOWN, pad.dpadCx(), pad.dpadCy() - a);
        assertEquals(0, EngineStandIn.buttons);
        touch(ACTION_UP, pad.dpadCx(), pad.dpadCy() - a);
        assertEquals(-1, pad.btnAt(pad.clickCx(Gamepad.B_LS), pad.clickCy(Gamepad.B_LS)));
        assertFalse(draw().contains("L3"));
    }

    /** Drags the face buttons 40 px left in the open layout editor. */
    void dragFace() {
        float x = pad.faceCx(), y = pad.faceCy();
        touch(ACTION_DOWN, x, y);
        touch(ACTION_MOVE, x - 40, y);
        touch(ACTION_UP, x - 40, y);
    }

    @Test public void layoutEditorSavesAMoveWhileResetAndCancelDoNot() {
        play();
        float home = pad.faceCx();
        // Page 3 row 6 opens the layout editor; the draw lays out its action boxes before they are
        // tapped.
        menu(3, 6);
        assertTrue(pad.txEditing);
        draw();
        dragFace();
        assertEquals("ABXY positioned", pad.txLayout.notice);
        // actions[0] saves and closes, and the offset is stored as a fraction of the 470 px width:
        // -40/470.
        tap(pad.txLayout.actions[0]);
        assertFalse(pad.txEditing);
        assertEquals(home - 40, pad.faceCx(), 0.01f);
        assertEquals(Float.toString(-40f / 470), TxOptions.get(app, "TX_LAYOUT_V1_X2", null));

        menu(6);
        draw();
        dragFace();
        // actions[1] puts the buttons back home without saving. actions[2] then cancels, so the
        // saved -40 offset stays and the menu returns to page 3.
        tap(pad.txLayout.actions[1]);
        assertEquals(home, pad.faceCx(), 0.01f);
        tap(pad.txLayout.actions[2]);
        assertFalse(pad.txEditing);
        assertEquals(home - 40, pad.faceCx(), 0.01f);
        assertEquals(3, pad.txPage);
    }

    @Test public void layoutEditorRejectsOverlapsAndKeepsControlsInside() {
        // A stored offset beyond the screen reads back clamped, an unreadable one as zero.
        TxOptions.set(app, "TX_LAYOUT_V1_X2", "5");
        TxOptions.set(app, "TX_LAYOUT_V1_Y2", "x");
        play();
        menu(3, 6);
        draw();
        // "5" reads back clamped to 1 and "x" as 0; the reset then moves the face buttons back to
        // 0.
        assertEquals(1f, pad.txLayout.x[TxLayout.FACE], 0f);
        assertEquals(0f, pad.txLayout.y[TxLayout.FACE], 0f);
        tap(pad.txLayout.actions[1]);

        float x = pad.faceCx(), y = pad.faceCy();
        touch(ACTION_DOWN, x, y);
        // Over the left stick's home the face buttons overlap it. The notice warns during the
        // drag, and the drop is undone, leaving x at 0.
        touch(ACTION_MOVE, pad.homeX(), pad.homeY());
        assertEquals("Controls overlap - move apart", pad.txLayout.notice);
        touch(ACTION_UP, pad.homeX(), pad.homeY());
        assertEquals("Overlap rejected", pad.txLayout.notice);
        assertEquals(0f, pad.txLayout.x[TxLayout.FACE], 0f);

        touch(ACTION_DOWN, x, y);
        // A drop 1000 px below is clamped so the face buttons' bottom stays 3 dp above the screen
        // edge.
        touch(ACTION_MOVE, x, y + 1000);
        touch(ACTION_UP, x, y + 1000);
        assertEquals(pad.getHeight() - 3 * pad.dp, pad.txLayout.bounds(TxLayout.FACE).bottom, 0.01f);
    }

    @Test public void systemAndSavePagesShowTheirLines() {
        play();
        // Page 4 row 0 shows the same text as TxOptions.memory.
        menu(4);
        assertEquals(TxOptions.memory(app), pad.menuValue(0));
        assertTrue(pad.menuValue(0).endsWith(" GB available"));
        assertEquals("Normal", pad.menuValue(1));
        // Rows 2 and 5 lead to a page of notes only, so row 0 has no value.
        menu(2, 5);
        String shown = draw();
        assertTrue(shown.contains("Save progress in the original game first"));
        assertTrue(shown.contains("Manage saves from the launcher."));
        assertNull(pad.menuValue(0));
    }
}
