/*
 * Checks what Play leads to: GameActivity becomes txActive, the pad is attached and its popup
 * shown. It also checks the status card the pad draws from the engine's status value, with its
 * close button, and the DM_PAD_TEST and DM_SHOW_FPS startup settings. Status and log live in
 * EngineStandIn fields, which the tests set and read directly.
 */
package org.daltavik.android;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.daltavik.android.stubs.EngineStandIn;
import org.junit.Test;

public class LaunchTest extends GameCase {
    @Test public void playStartsTheGameWithTheTouchPad() {
        play();
        assertEquals(game, GameActivity.txActive);
        assertTrue(pad.isAttachedToWindow() && Gamepad.popup.isShowing());
        assertTrue(EngineStandIn.log.contains("gamepad: touch controls shown (3D)"));
    }

    @Test public void aFailureStatusShowsItsCardAndCloseEndsTheGame() {
        play();
        // A running phase shows a progress bar and the driver note, and has nothing to close.
        EngineStandIn.status = 0x14;
        String shown = draw();
        assertTrue(shown.contains("LOADING GAME") && shown.contains("Graphics driver changed."));
        // An empty action box means there is no button, so a tap in the middle must not finish the
        // game.
        assertTrue(pad.txStatusUI.action.isEmpty());
        tap(pad.getWidth() / 2f, pad.getHeight() / 2f);
        assertFalse(game.isFinishing());

        // Under this status the card shows the error with a close button and leaves out the driver
        // note.
        EngineStandIn.status = 0x13;
        shown = draw();
        assertTrue(shown.contains("STARTUP ERROR") && shown.contains("CLOSE SESSION"));
        assertFalse(shown.contains("Graphics driver changed."));
        // Closing needs both the down and the up on the button.
        float x = pad.txStatusUI.action.centerX(), y = pad.txStatusUI.action.centerY();
        // The down lands at y = 1, outside the button, so an up on the button alone does not
        // close.
        touch(ACTION_DOWN, x, 1);
        touch(ACTION_UP, x, y);
        assertFalse(game.isFinishing());
        tap(pad.txStatusUI.action);
        assertTrue(game.isFinishing());
    }

    @Test public void startupSettingsRunTheSelfCheckAndShowTheOverlay() {
        TxOptions.set(app, "DM_PAD_TEST", "1");
        TxOptions.set(app, "DM_SHOW_FPS", "1");
        play();
        // Two seconds of looper time let the self-check run and the frame counter fill.
        idle(2000);
        assertTrue(pad.fpsOn && draw().contains("60 fps"));
        // Any number of checks passes, but none may fail.
        assertTrue(EngineStandIn.log.stream().anyMatch(line -> line.matches("V8 touch test: \\d+ checks, 0 failed")));
    }
}
