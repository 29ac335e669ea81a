/*
 * Draws a full-screen status card onto a Canvas from one packed state int. The low four bits pick
 * a phase, and the phase chooses a heading and a wrapped message. Bit 0x10 adds a driver-changed
 * note. All sizes scale from a 700 by 400 reference. Terminal phases get a close button whose
 * bounds are kept in action; other phases get a progress bar that moves with uptime, so it only
 * animates if draw is called again. The two paints are reconfigured on every use, so each drawing
 * step sets the style and color it needs.
 */
package org.daltavik.android;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.text.StaticLayout;
import android.text.TextPaint;

final class TxStatus {
    /**
     * Shared by shapes and single-line text; every use sets its own color, and the button code
     * restores FILL after stroking.
     */
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final TextPaint body = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Holds the close button rectangle from the last draw, or is empty when that draw showed a
     * progress bar instead.
     */
    final RectF action = new RectF();

    // The low four bits of the state hold the phase; these phases end the session.
    static boolean terminal(int state) {
        // Masking drops flag bits such as 0x10, so 0x13 reduces to phase 3 and still counts as
        // terminal.
        state &= 0xf;
        return state == 2 || state == 3
            || state == 5 || state == 6
            || state == 8;
    }

    void text(Canvas c, String value, float left, float y, float size, int color,
              boolean bold, boolean italic, float width) {
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.LEFT);
        // Italic takes priority over bold and always renders bold-italic.
        paint.setTypeface(Typeface.create("sans-serif-condensed",
            italic ? Typeface.BOLD_ITALIC : bold ? Typeface.BOLD : Typeface.NORMAL));
        paint.setColor(color);
        paint.setTextSize(size);
        float measured = paint.measureText(value);
        // Shrinks the text to fit: at size 30, a 300 px measure against a 200 px width gives size
        // 20. The measured > 0 check stops a divide by zero when width is negative.
        if (measured > width && measured > 0f) paint.setTextSize(size * width / measured);
        c.drawText(value, left, y, paint);
    }

    void draw(Canvas c, int state, float width, float height) {
        final int phase = state & 0xf;
        // Bit 0x10 marks a graphics driver change.
        final boolean driverChanged = (state & 0x10) != 0;
        // Uses the tighter axis so the layout never overflows; at 1400 by 600, min(2, 1.5) gives
        // 1.5.
        final float scale = Math.min(width / 700f, height / 400f);
        final float left = 26f * scale;
        // The text column runs from the left margin to 52% of the width, and every text and bar
        // width is clamped to it.
        final float panel = width * 0.52f - left;
        final float bottom = height * 0.74f;
        c.drawColor(0xFF171B24);

        final Path shade = new Path();
        shade.moveTo(width * 0.70f, 0f);
        shade.lineTo(width, 0f);
        shade.lineTo(width, height);
        shade.lineTo(width * 0.47f, height);
        shade.close();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFF74182C);
        c.drawPath(shade, paint);

        paint.setColor(0xFFCD1939);
        paint.setStrokeWidth(10f * scale);
        c.drawLine(width * 0.70f, 0f, width * 0.47f, height, paint);
        paint.setColor(0xFFFFB65C);
        paint.setStrokeWidth(2f * scale);
        c.drawLine(width * 0.716f, 0f, width * 0.486f, height, paint);
        paint.setColor(0x20ffffff);
        paint.setStrokeWidth(scale);
        // Draws eight faint diagonals spaced 4.5% of the width apart, parallel to the accent
        // stripe.
        for (int i = 1; i < 9; i++) {
            float offset = i * 0.045f;
            c.drawLine(width * (0.72f + offset), 0f,
                width * (0.49f + offset), height, paint);
        }

        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTextSize(height * 0.48f);
        paint.setColor(0x24ffffff);
        c.drawText("X", width * 0.78f, height * 0.65f, paint);

        String label;
        String message;
        // Phase 0 and phases 9 to 15 fall through to the default starting text.
        switch (phase) {
        case 1:
            label = "COMPATIBILITY CHECK";
            message = "Preparing the game.";
            break;
        case 2:
            label = "CHECK COMPLETE";
            message = "The compatibility check has finished.";
            break;
        case 3:
            label = "STARTUP ERROR";
            message = TxDrivers.supported()
                ? "Game initialization failed. Check the game data and GPU driver settings before restarting."
                : "Game initialization failed. Check the game data before restarting.";
            break;
        case 4:
            label = "LOADING GAME";
            message = "Preparing game resources and Vulkan graphics.";
            break;
        case 5:
            label = "SESSION ENDED";
            message = "The game session has ended. Reopen the app to start again.";
            break;
        case 6:
            label = "GAME ERROR";
            message = "The game stopped unexpectedly. Please restart.";
            break;
        case 7:
            label = "GRAPHICS CHECK";
            message = "Checking Vulkan graphics compatibility.";
            break;
        case 8:
            label = "GRAPHICS INITIALIZATION ERROR";
            message = TxDrivers.supported()
                ? "The Vulkan window could not be initialized. Reopen the app and check GPU driver settings."
                : "The Vulkan window could not be initialized. Reopen the app and try again.";
            break;
        default:
            label = "STARTING GAME";
            message = "Starting the game.";
            break;
        }

        text(c, "TOKYO XANADU", left, height * 0.20f,
            30f * scale, 0xFFF5F5F5, true, true, panel);
        text(c, "eX+", left, height * 0.31f,
            36f * scale, 0xFFCD1939, true, false, panel);
        text(c, label, left, height * 0.43f,
            21f * scale, 0xFFFFB65C, true, false, panel);

        body.setColor(0xFFF5F5F5);
        body.setTextSize(15f * scale);
        body.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));
        // The int cast truncates, and the clamp keeps the layout width at least 1 when panel is
        // zero or negative on tiny canvases.
        StaticLayout wrapped = StaticLayout.Builder.obtain(message, 0, message.length(), body,
            Math.max(1, (int) panel)).build();
        // Save and restore confine the translation to the wrapped message, so later drawing keeps
        // canvas coordinates.
        c.save();
        c.translate(left, height * 0.47f);
        wrapped.draw(c);
        c.restore();

        // The note sits just above the progress bar and is hidden on terminal screens, where the
        // button takes that spot.
        if (driverChanged && !terminal(state)) {
            text(c, "Graphics driver changed.", left, bottom - 12f * scale, 12f * scale,
                0xFFFFB65C, false, false, panel);
        }
        if (terminal(state)) {
            action.set(left, bottom, left + panel, bottom + 42f * scale);
            paint.setColor(0xFFCD1939);
            c.drawRoundRect(action, 5f * scale, 5f * scale, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(scale);
            paint.setColor(0xFFFFB65C);
            c.drawRoundRect(action, 5f * scale, 5f * scale, paint);
            paint.setStyle(Paint.Style.FILL);
            // The text width is panel minus 28 scaled px, matching the 14 px inset on each side of
            // the button.
            text(c, "CLOSE SESSION", action.left + 14f * scale,
                action.centerY() + 5f * scale, 17f * scale,
                0xFFF5F5F5, true, false, panel - 28f * scale);
        } else {
            action.setEmpty();
            RectF track = new RectF(left, bottom, left + panel, bottom + 5f * scale);
            paint.setColor(0xFF242A35);
            c.drawRoundRect(track, 2f * scale, 2f * scale, paint);
            // Loops every 1400 ms. At 700 ms, progress is 0.5, so the bar spans from 36% to 64% of
            // the panel. The 0.72 factor plus the 0.28 bar width keep its right edge inside the
            // track.
            float progress = (SystemClock.uptimeMillis() % 1400) / 1400f;
            float indicator = left + panel * 0.72f * progress;
            paint.setColor(0xFFCD1939);
            c.drawRoundRect(indicator, track.top, indicator + panel * 0.28f, track.bottom,
                2f * scale, 2f * scale, paint);
        }

        text(c, "VERSION 1.1", width * 0.72f, height * 0.86f,
            16f * scale, 0xFFFFB65C, true, false, width * 0.25f);
        text(c, "VULKAN RENDERER", width * 0.72f, height * 0.91f,
            14f * scale, 0xFFF5F5F5, true, false, width * 0.25f);
    }
}
