package org.daltavik.android;

import static org.junit.Assert.assertEquals;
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
}
