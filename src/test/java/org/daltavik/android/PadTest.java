/*
 * Tests what the pad sends to the engine for real touch events. Face buttons arrive as bits, the
 * sticks as axes scaled to ±32767, and other fingers as game touches mapped into the picture area.
 * It also checks when the pad hides, for an attached controller or a TX_TOUCH_CONTROLS mode reread
 * on focus. Rumble, shake detection, the engine's menu keys, and reset_ releasing held buttons are
 * covered too.
 */
package org.daltavik.android;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_POINTER_DOWN;
import static android.view.MotionEvent.ACTION_POINTER_INDEX_SHIFT;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.input.InputManager;
import android.os.Vibrator;
import android.view.InputDevice;

import org.daltavik.android.stubs.EngineStandIn;
import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

public class PadTest extends GameCase {
    @Test public void buttonsSticksAndFreeTouchesReachTheEngine() {
        play();
        touch(ACTION_DOWN, pad.faceX(Gamepad.B_A), pad.faceY(Gamepad.B_A));
        // Each button is one bit of a long, so A alone sends 1 << B_A.
        assertEquals(1L << Gamepad.B_A, EngineStandIn.buttons);
        touch(ACTION_UP, pad.faceX(Gamepad.B_A), pad.faceY(Gamepad.B_A));
        assertEquals(0, EngineStandIn.buttons);

        float x = pad.homeX(), y = pad.homeY(), r = pad.stickR(0);
        touch(ACTION_DOWN, x, y);
        // A full radius right gives 32767 on axis 0. A full radius up, smaller y, gives +32767 on
        // axis 1, so y is flipped.
        touch(ACTION_MOVE, x + r, y);
        assertArrayEquals(new int[]{32767, 0, 0, 0}, EngineStandIn.axes);
        touch(ACTION_MOVE, x, y - r);
        assertArrayEquals(new int[]{0, 32767, 0, 0}, EngineStandIn.axes);
        touch(ACTION_UP, x, y - r);
        // Lifting the finger returns all four axes to zero.
        assertArrayEquals(new int[4], EngineStandIn.axes);

        // Free space starts the camera stick; with it held, the next finger goes to the game.
        touch(ACTION_DOWN, 235, 160);
        // The second finger's pointer-down carries its index shifted by
        // ACTION_POINTER_INDEX_SHIFT. Only that finger becomes a game touch, with id 0.
        touch(ACTION_POINTER_DOWN | 1 << ACTION_POINTER_INDEX_SHIFT, 235, 160, 150, 100);
        assertArrayEquals(new int[]{0}, EngineStandIn.touchIds);
        // 470 x 320 shows a 470 x 264.4 picture from y = 27.8.
        assertEquals(150 / 470f, EngineStandIn.touchX[0], 1e-4);
        assertEquals((100 - 27.8125f) / 264.375f, EngineStandIn.touchY[0], 1e-4);
        // Moving the first finger a full radius left gives -32767 on camera axis 2 while the game
        // touch stays held.
        touch(ACTION_MOVE, 235 - pad.stickR(1), 160, 150, 100);
        assertEquals(-32767, EngineStandIn.axes[2]);
    }

    InputDevice controller() {
        // An external gamepad with id 7, the id used later to remove it.
        return new InputDevice.Builder().setId(7).setName("pad").setControllerNumber(1)
                .setSources(InputDevice.SOURCE_GAMEPAD).setExternal(true).build();
    }

    @Test public void touchModeAndControllersShowOrHideThePad() {
        InputManager input = app.getSystemService(InputManager.class);
        // The controller is added before play, so the pad starts hidden.
        shadowOf(input).addInputDevice(controller());
        play();
        assertTrue(pad.padOff);
        // Hidden, every touch goes to the game.
        touch(ACTION_DOWN, pad.faceX(Gamepad.B_A), pad.faceY(Gamepad.B_A));
        // The press on A reaches the game as touch 0 and sets no button.
        assertArrayEquals(new int[]{0}, EngineStandIn.touchIds);
        assertEquals(0, EngineStandIn.buttons);
        touch(ACTION_UP, pad.faceX(Gamepad.B_A), pad.faceY(Gamepad.B_A));

        TxOptions.set(app, "TX_TOUCH_CONTROLS", "on");
        // The mode is read again when the window regains focus; "on" shows the pad despite the
        // controller.
        game.onWindowFocusChanged(true);
        assertFalse(pad.padOff);
        assertTrue(EngineStandIn.log.contains("gamepad: touch controls active (mode=on)"));
        TxOptions.set(app, "TX_TOUCH_CONTROLS", "off");
        game.onWindowFocusChanged(true);
        assertTrue(pad.padOff);
        // "auto" hides the pad while a controller is attached; removing the controller shows it
        // again.
        TxOptions.set(app, "TX_TOUCH_CONTROLS", "auto");
        shadowOf(input).removeInputDevice(7);
        game.onWindowFocusChanged(true);
        assertFalse(pad.padOff);
        assertTrue(EngineStandIn.log.contains("gamepad: touch controls active (mode=auto)"));
    }

    @Test public void rumbleShakeMenuKeyAndReset() {
        SensorManager sensors = app.getSystemService(SensorManager.class);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        play();

        // Half strength vibrates for 1000 ms in this setup, and strength 0 cancels.
        Gamepad.rumble(0.5f);
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(1000, shadowOf(vibrator).getMilliseconds());
        Gamepad.rumble(0);
        assertTrue(shadowOf(vibrator).isCancelled());

        // The jolt adds 29.43 = 3 × 9.81 on x over the resting 9.81 on z, and the log is expected
        // to report a 3.0 G peak. Timestamps are in nanoseconds: 0, 16 ms, then rest at 200 ms.
        float[] rest = {0, 0, 9.81f}, jolt = {29.43f, 0, 9.81f};
        long ms = 1_000_000;
        for (Object[] step : new Object[][]{{rest, 0L}, {jolt, 16 * ms}, {rest, 200 * ms}}) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues((float[]) step[0]).setTimestamp((Long) step[1]).build());
            // shaking must be on right after the jolt and off after the resting event 184 ms
            // later.
            if (step[0] == jolt) assertTrue(EngineStandIn.shaking);
        }
        assertFalse(EngineStandIn.shaking);
        assertTrue(EngineStandIn.log.contains("gamepad: phone shaken (peak 3.0 G)"));

        // Menu keys take effect once the main looper is idled. DOWN then OK opens page 1, and two
        // BACKs leave the page and then close the menu, unpausing the engine.
        Gamepad.menuKey(Gamepad.MK_TOGGLE);
        idle(0);
        assertTrue(pad.menuOpen && EngineStandIn.paused);
        Gamepad.menuKey(Gamepad.MK_DOWN);
        Gamepad.menuKey(Gamepad.MK_OK);
        idle(0);
        assertEquals(1, pad.txPage);
        Gamepad.menuKey(Gamepad.MK_BACK);
        Gamepad.menuKey(Gamepad.MK_BACK);
        idle(0);
        assertFalse(pad.menuOpen || EngineStandIn.paused);

        touch(ACTION_DOWN, pad.faceX(Gamepad.B_B), pad.faceY(Gamepad.B_B));
        assertEquals(1L << Gamepad.B_B, EngineStandIn.buttons);
        // B is held when reset_ runs, and idling lets the reset clear the engine's buttons.
        Gamepad.reset_();
        idle(0);
        assertEquals(0, EngineStandIn.buttons);
        // The pad itself let go: its next update still sends no button, and the log is the engine's.
        pad.recompute();
        assertEquals(0, EngineStandIn.buttons);
        assertTrue(EngineStandIn.log.contains("gamepad: phone shaken (peak 3.0 G)"));
    }
}
