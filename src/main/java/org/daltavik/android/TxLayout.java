/*
 * Runs an in-place editor for the on-screen controller layout, where each of twelve controls or
 * groups keeps a position offset stored as a fraction of the view's width and height, loaded from
 * and saved to string preferences through TxOptions. The owning Gamepad calls begin to reset
 * state, draw to outline the visible controls and render a SAVE/RESET/CANCEL toolbar, and touch
 * for each motion event. A drag starts on ACTION_DOWN on the smallest control under the finger and
 * is flagged while it adds overlap with other controls. On ACTION_UP the move is kept or reverted,
 * and a toolbar button acts only when pressed and released on that same button.
 */
package org.daltavik.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.MotionEvent;

import java.util.Arrays;

final class TxLayout {
    /**
     * Key prefix: control i stores its offsets under PREFIX + "X" + i and PREFIX + "Y" + i, e.g.
     * TX_LAYOUT_V1_X3 for index 3.
     */
    static final String PREFIX = "TX_LAYOUT_V1_";

    /**
     * Control indices into x, y, NAMES and oldOverlap; COUNT is the number of controls, not a
     * control itself.
     */
    static final int LEFT = 0, DPAD = 1, FACE = 2, L = 3, ZL = 4, R = 5, ZR = 6,
            L3 = 7, R3 = 8, MINUS = 9, PLUS = 10, PAUSE = 11, COUNT = 12;
    static final String[] NAMES = {"Movement", "D-pad", "ABXY", "L", "ZL", "R", "ZR",
            "L3", "R3", "Minus", "Plus", "Pause"};

    final Gamepad gamepad;
    final Context context;
    /**
     * Offsets as fractions of the view size, clamped to [-1, 1] on load; dx and dy turn them into
     * pixels.
     */
    final float[] x = new float[COUNT];
    final float[] y = new float[COUNT];
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final RectF[] actions = {new RectF(), new RectF(), new RectF()};
    /**
     * -1 means none: selected is the control being dragged, pressedAction the toolbar button
     * touched on ACTION_DOWN, pointer the id of the finger that started the gesture.
     */
    int selected = -1, pressedAction = -1, pointer = -1;
    /**
     * Gesture origin in pixels, and the selected control's offsets before the drag, restored on
     * cancel or on a rejected overlap.
     */
    float startX, startY, oldX, oldY;
    RectF initialBounds;
    /**
     * Overlap area each other control had with the selected one when the drag began, so only
     * overlap beyond that counts as invalid.
     */
    float[] oldOverlap = new float[COUNT];
    boolean invalid;
    String notice = "Drag any control or group";

    TxLayout(Gamepad owner) {
        gamepad = owner;
        context = owner.getContext();
        reload();
    }

    static float clamp(float value, float low, float high) {
        // NaN or infinite input becomes 0, and an empty range returns low; e.g. clamp(5, 10, 2)
        // gives 10.
        if (!Float.isFinite(value)) return 0f;
        if (high < low) return low;
        return Math.max(low, Math.min(high, value));
    }

    /**
     * Missing or unparseable stored values read as 0 through TxOptions.number, then each is
     * clamped to [-1, 1].
     */
    void reload() {
        for (int i = 0; i < COUNT; i++) {
            x[i] = clamp(TxOptions.number(context, PREFIX + "X" + i, 0f), -1f, 1f);
            y[i] = clamp(TxOptions.number(context, PREFIX + "Y" + i, 0f), -1f, 1f);
        }
    }

    /**
     * Pixel offset for control i; e.g. 0.1 on a 1000-pixel-wide view gives 100.
     */
    float dx(int i) {
        return x[i] * gamepad.getWidth();
    }

    float dy(int i) {
        return y[i] * gamepad.getHeight();
    }

    /**
     * Resets only the in-memory offsets to zero; nothing is stored until save runs.
     */
    void defaults() {
        Arrays.fill(x, 0f);
        Arrays.fill(y, 0f);
    }

    /**
     * Removes the stored keys so a later reload reads 0 for every offset; apply writes
     * asynchronously.
     */
    static void resetSaved(Context context) {
        SharedPreferences.Editor editor = TxOptions.prefs(context).edit();
        for (int i = 0; i < COUNT; i++) {
            editor.remove(PREFIX + "X" + i);
            editor.remove(PREFIX + "Y" + i);
        }
        editor.apply();
    }

    /**
     * Writes offsets as strings with a synchronous commit, whose result decides in touch whether
     * the editor closes.
     */
    boolean save() {
        SharedPreferences.Editor editor = TxOptions.prefs(context).edit();
        for (int i = 0; i < COUNT; i++) {
            editor.putString(PREFIX + "X" + i, Float.toString(x[i]));
            editor.putString(PREFIX + "Y" + i, Float.toString(y[i]));
        }
        return editor.commit();
    }

    static int groupFor(int id) {
        switch (id) {
            case Gamepad.B_L: return L;
            case Gamepad.B_ZL: return ZL;
            case Gamepad.B_R: return R;
            case Gamepad.B_ZR: return ZR;
            case Gamepad.B_LS: return L3;
            case Gamepad.B_RS: return R3;
            case Gamepad.B_MINUS: return MINUS;
            case Gamepad.B_PLUS: return PLUS;
            default: throw new IllegalArgumentException("Button group");
        }
    }

    /**
     * D-pad visibility follows gamepad.txDpad, and L3 and R3 follow gamepad.txClicks; hidden
     * controls are skipped by hit, draw and the overlap checks.
     */
    boolean visible(int id) {
        if (id == DPAD) return gamepad.txDpad();
        if (id == L3 || id == R3) return gamepad.txClicks();
        return true;
    }

    RectF circle(float cx, float cy, float radius) {
        return new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
    }

    /**
     * Rectangle of a control as Gamepad currently reports it; ZR and any unknown id share the
     * default branch.
     */
    RectF bounds(int id) {
        switch (id) {
            case LEFT: return circle(gamepad.homeX(), gamepad.homeY(), gamepad.stickR(0));
            case DPAD: return circle(gamepad.dpadCx(), gamepad.dpadCy(), gamepad.dpadR());
            case FACE: return circle(gamepad.faceCx(), gamepad.faceCy(),
                    gamepad.faceGap() + gamepad.faceR());
            case L: return gamepad.txShoulder(Gamepad.B_L);
            case ZL: return gamepad.txShoulder(Gamepad.B_ZL);
            case R: return gamepad.txShoulder(Gamepad.B_R);
            case L3: return gamepad.txStickClick(Gamepad.B_LS);
            case R3: return gamepad.txStickClick(Gamepad.B_RS);
            case MINUS: return gamepad.pill(Gamepad.B_MINUS);
            case PLUS: return gamepad.pill(Gamepad.B_PLUS);
            case PAUSE: return gamepad.txPauseButton();
            case ZR:
            default: return gamepad.txShoulder(Gamepad.B_ZR);
        }
    }

    /**
     * Overlap area of two rectangles, 0 when they are disjoint; e.g. (0,0,10,10) and (5,5,20,20)
     * overlap 5 by 5, giving 25.
     */
    float intersection(RectF a, RectF b) {
        float width = Math.max(0f, Math.min(a.right, b.right) - Math.max(a.left, b.left));
        float height = Math.max(0f, Math.min(a.bottom, b.bottom) - Math.max(a.top, b.top));
        return width * height;
    }

    /**
     * Among visible controls containing the point, picks the one with the smallest bounding area,
     * so a small button inside a larger group wins; ties keep the lower index, and -1 means
     * nothing was hit.
     */
    int hit(float px, float py) {
        int best = -1;
        float bestArea = Float.MAX_VALUE;
        for (int i = 0; i < COUNT; i++) {
            if (!visible(i)) continue;
            RectF bounds = bounds(i);
            if (!bounds.contains(px, py)) continue;
            float area = bounds.width() * bounds.height();
            if (area < bestArea) {
                bestArea = area;
                best = i;
            }
        }
        return best;
    }

    /**
     * Reloads the saved offsets, discarding unsaved changes, and clears any drag or toolbar press.
     */
    void begin() {
        reload();
        selected = pointer = pressedAction = -1;
        invalid = false;
        notice = "Drag any control or group";
    }

    void text(Canvas canvas, String text, float cx, float baseline, float size, int color) {
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        paint.setTextSize(size);
        paint.setColor(color);
        canvas.drawText(text, cx, baseline, paint);
    }

    void toolbar() {
        float width = gamepad.getWidth(), height = gamepad.getHeight(), dp = gamepad.dp;
        // Toolbar is 42% of the width capped at 330 dp, centered, with its top at 43% of the
        // height, split into three segments inset 2 dp on each side; e.g. 1000 px wide at dp 2
        // gives min(420, 660) = 420 px and 140 px segments.
        float toolbarWidth = Math.min(width * 0.42f, 330f * dp);
        float buttonHeight = 40f * dp;
        float left = (width - toolbarWidth) / 2f;
        float top = height * 0.43f;
        for (int i = 0; i < 3; i++) {
            float segment = toolbarWidth / 3f;
            actions[i].set(left + segment * i + 2f * dp, top,
                    left + segment * (i + 1) - 2f * dp, top + buttonHeight);
        }
    }

    void draw(Canvas canvas) {
        float dp = gamepad.dp;
        // Rectangles are recomputed first because the header and notice text are placed from
        // actions[0], and actionAt in touch hit-tests against the rectangles from the last draw.
        toolbar();
        for (int i = 0; i < COUNT; i++) {
            if (!visible(i)) continue;
            RectF bounds = bounds(i);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(i == selected ? 2f * dp : dp);
            // The selected control is red while its move adds overlap and amber otherwise; the
            // others get a translucent white outline.
            paint.setColor(i == selected ? (invalid ? 0xFFFF5555 : 0xFFFFB65C) : 0x85FFFFFF);
            canvas.drawRoundRect(bounds, 5f * dp, 5f * dp, paint);
        }
        float width = gamepad.getWidth();
        float toolbarTop = actions[0].top;
        text(canvas, "EDIT TOUCH LAYOUT", width / 2f, toolbarTop - 24f * dp, 18f * dp, 0xFFF5F5F5);
        String[] labels = {"SAVE", "RESET", "CANCEL"};
        for (int i = 0; i < 3; i++) {
            RectF action = actions[i];
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(i == 0 ? 0xFFCD1939 : 0xFF242A35);
            canvas.drawRoundRect(action, 5f * dp, 5f * dp, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp);
            paint.setColor(0xFFFFB65C);
            canvas.drawRoundRect(action, 5f * dp, 5f * dp, paint);
            text(canvas, labels[i], action.centerX(), action.centerY() + 5f * dp,
                    14f * dp, 0xFFF5F5F5);
        }
        text(canvas, notice, width / 2f, actions[0].bottom + 24f * dp, 13f * dp,
                invalid ? 0xFFFF7777 : 0xFFFFB65C);
        text(canvas, "Game paused while editing", width / 2f, actions[0].bottom + 43f * dp,
                11f * dp, 0xFFB1B7C2);
    }

    int actionAt(float px, float py) {
        for (int i = 0; i < 3; i++) if (actions[i].contains(px, py)) return i;
        return -1;
    }

    /**
     * Restores the pre-drag offsets only while a drag with a tracked finger is active, then clears
     * drag and press state.
     */
    void cancelDrag() {
        if (selected >= 0 && pointer >= 0) {
            x[selected] = oldX;
            y[selected] = oldY;
        }
        selected = pointer = pressedAction = -1;
        invalid = false;
    }

    /**
     * Returns true for every event, so the editor consumes all touches.
     */
    boolean touch(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            startX = event.getX();
            startY = event.getY();
            pointer = event.getPointerId(0);
            pressedAction = actionAt(startX, startY);
            // A touch that starts on a toolbar button never starts a drag.
            if (pressedAction >= 0) return true;
            selected = hit(startX, startY);
            invalid = false;
            if (selected >= 0) {
                oldX = x[selected];
                oldY = y[selected];
                // Bounds and overlaps are captured once here; each move is measured against this
                // snapshot, not against the previous move.
                initialBounds = bounds(selected);
                for (int other = 0; other < COUNT; other++) {
                    oldOverlap[other] = other == selected || !visible(other) ? 0f :
                            intersection(initialBounds, bounds(other));
                }
                notice = "Moving " + NAMES[selected];
            }
            gamepad.invalidate();
            return true;
        }
        // Only the finger that began the drag moves it; an event that no longer contains that
        // pointer is ignored.
        if (action == MotionEvent.ACTION_MOVE && selected >= 0 && pointer >= 0) {
            int pointerIndex = event.findPointerIndex(pointer);
            if (pointerIndex < 0) return true;
            float rawX = event.getX(pointerIndex) - startX;
            float rawY = event.getY(pointerIndex) - startY;
            float margin = 3f * gamepad.dp;
            // The finger offset is clamped so the starting rectangle stays at least 3 dp inside
            // the view, then divided by the view size, with Math.max(1, ...) avoiding a zero
            // divisor; e.g. 50 px on a 1000 px width adds 0.05 to oldX.
            float offsetX = clamp(rawX, margin - initialBounds.left,
                    gamepad.getWidth() - margin - initialBounds.right);
            float offsetY = clamp(rawY, margin - initialBounds.top,
                    gamepad.getHeight() - margin - initialBounds.bottom);
            x[selected] = oldX + offsetX / Math.max(1, gamepad.getWidth());
            y[selected] = oldY + offsetY / Math.max(1, gamepad.getHeight());
            RectF moved = bounds(selected);
            invalid = false;
            for (int other = 0; other < COUNT; other++) {
                if (other == selected || !visible(other)) continue;
                // Flags overlap only when it grows by more than 4 square dp past the starting
                // overlap, so controls that already touched can still be moved.
                if (intersection(moved, bounds(other)) > oldOverlap[other] + 4f * gamepad.dp
                        * gamepad.dp) {
                    invalid = true;
                    break;
                }
            }
            notice = invalid ? "Controls overlap - move apart" : "Moving " + NAMES[selected];
            gamepad.invalidate();
            return true;
        }
        if (action == MotionEvent.ACTION_CANCEL) {
            cancelDrag();
            gamepad.invalidate();
            return true;
        }
        // Lifting the dragging finger while others stay down reverts the drag through cancelDrag.
        if (action == MotionEvent.ACTION_POINTER_UP
                && event.getPointerId(event.getActionIndex()) == pointer) {
            cancelDrag();
            gamepad.invalidate();
            return true;
        }
        // Any other action, such as a second finger going down, is consumed without effect.
        if (action != MotionEvent.ACTION_UP) return true;
        int released = actionAt(event.getX(), event.getY());
        if (selected >= 0) {
            // A drop that adds overlap reverts to the starting offsets.
            if (invalid) {
                x[selected] = oldX;
                y[selected] = oldY;
                notice = "Overlap rejected";
            } else {
                notice = NAMES[selected] + " positioned";
            }
        }
        selected = pointer = -1;
        invalid = false;
        // Save closes the editor only if the commit succeeds, Reset zeroes the offsets without
        // storing them, and Cancel closes without saving.
        if (pressedAction >= 0 && pressedAction == released) {
            if (released == 0) {
                if (save()) {
                    gamepad.closeTxEditor(true);
                    return true;
                }
                notice = "Could not save layout";
            }
            if (released == 1) {
                defaults();
                notice = "Default layout restored";
            }
            if (released == 2) {
                gamepad.closeTxEditor(false);
                return true;
            }
        }
        pressedAction = -1;
        gamepad.invalidate();
        return true;
    }
}
