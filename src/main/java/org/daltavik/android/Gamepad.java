/*
 * Draws touch controls over the game and turns fingers into a button mask and four stick axes,
 * which it sends to native code. Fingers the controls do not claim go to the game as touch points
 * within the centred 16:9 picture. `onTouchEvent` gives each pointer an owner through `begin`,
 * `move` and `end`. `recompute` then rebuilds the whole pad state from every finger still down,
 * and `pushGame` sends the game touches. While the native status code is zero or more, a status
 * screen takes over drawing and touch; otherwise the pause menu, when open, replaces the controls.
 * Static entry points post to the main thread and act on the single shared `view`; that view is
 * built by `start` and shown in a full-screen popup.
 */
package org.daltavik.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.input.InputManager;
import android.media.AudioAttributes;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.Editable;
import android.text.InputFilter;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

/**
 * The on-screen controls drawn over the game, and the in-game pause menu.
 */
public final class Gamepad extends View {
    /** Button numbers; a pressed button sets bit (1 << number) in the button mask. */
    static final int B_A = 0, B_B = 1, B_X = 2, B_Y = 3, B_LS = 4, B_RS = 5, B_L = 6, B_R = 7, B_ZL = 8, B_ZR = 9, B_PLUS = 10, B_MINUS = 11, B_LEFT = 12, B_UP = 13, B_RIGHT = 14, B_DOWN = 15, B_N = 16;

    /** What a pointer is driving, kept in the low byte of owner[]. */
    static final int C_NONE = 0, C_STICK = 1, C_DPAD = 2, C_FACE = 3, C_BTN = 4, C_SWAP = 5, C_GAME = 6, C_MENU = 7;

    /** The buttons hit-tested and drawn besides the face diamond, in order. */
    static final int[] K_BTNS = {B_ZL, B_L, B_ZR, B_R, B_MINUS, B_PLUS, B_LS, B_RS};

    /**
     * Indexed by button number. The four d-pad entries are null, and `label` draws nothing for
     * null; entries 0 to 3 label the face discs.
     */
    static final String[] NAMES = {"A", "B", "X", "Y", "L3", "R3", "L", "R", "ZL", "ZR", "+", "\u2212", null, null, null, null};

    /**
     * `IDLE`, `ON` and `LINE` are used by `shape` and `txCrimson` and by the outline paint, and
     * `TEXT` and `TEXT_ON` by `label`. The controls drawn by `txRound` and `txCircle` take their
     * own colours through `txColor` instead.
     */
    static final int IDLE = Color.argb(145, 32, 39, 49),
            ON = Color.argb(235, 255, 182, 92),
            LINE = Color.argb(170, 205, 211, 220),
            RING = Color.argb(15, 255, 255, 255),
            TEXT = Color.argb(240, 255, 255, 255),
            TEXT_ON = Color.argb(179, 0, 0, 0);

    // Layout measures, in units of u().
    static final float K_FACE_X = 100, K_FACE_R = 23, K_PILL_Y = 24, K_PILL_W = 84, K_PILL_H = 34, K_PILL_DX = 46, K_SWAP_R = 17,
            K_PAD_Y = 100, K_LOW_Y = 240, K_LOW_X = 78, K_L_X = 40, K_ZL_X = 112, K_L_Y = 29, K_ZL_Y = 29, K_L_R = 32, K_ZL_R = 32,
            K_STICK_X = 105, K_STICK_R = 65, K_CLICK_X = 184, K_CLICK_R = 29, K_RSTICK_R = 60, K_DPAD_R = 60,
            K_DROP_REACH = 72.2f, K_DROP_TIP = 1.45f, K_ARM_IN = 7f, K_ARM_W = 12f,
            K_LEFT_REACH = 138f, K_FACE_REACH = 176.75f, K_UP_REACH = 165f,
            K_DEAD = 0.10f, K_FULL = 0.80f, K_RSWIPE = 1f / 3f, K_CORNER_IN = 0.5f,
            K_FACE_GRAB = 1.6f, K_FACE_GRAB_3D = 1.15f,
            K_STICK_GRAB = 1f, K_DPAD_GRAB = 1f;
    /**
     * The pause button stays fully visible for 3000 ms after `menuShownAt`, then fades linearly
     * over 600 ms. For example, 3300 ms after a reveal the alpha is 1 - 300/600 = 0.5, and from
     * 3600 ms on it is 0.
     */
    static final long MENU_SHOW_MS = 3000, MENU_FADE_MS = 600;
    /**
     * `K_KNOB_R` is the radius of the drawn left-stick knob. `K_GAP` is not read by any code in
     * this class.
     */
    static final float K_GAP = 12, K_KNOB_R = 26;
    /**
     * Limits for the user size: `setPadSize` clamps `scaleSet` into this range, and `padScale`
     * never returns less than `SCALE_MIN` even when the fitted size is smaller.
     */
    static final float SCALE_MIN = 0.6f, SCALE_MAX = 1.4f;
    /**
     * The distance in layout units from the face-diamond centre to each of the four discs.
     */
    static final float K_FACE_GAP = 48;

    /**
     * Key codes accepted by `menuKey` and `menuKeyUi`. `MK_LEFT` and `MK_RIGHT` both step an
     * option forward.
     */
    static final int MK_TOGGLE = 0, MK_UP = 1, MK_DOWN = 2, MK_LEFT = 3, MK_RIGHT = 4, MK_OK = 5, MK_BACK = 6;
    /** Home-page row positions. */
    static final int M_RESUME = 0, M_GRAPHICS = 1, M_PERFORMANCE = 2, M_CONTROLS = 3, M_LEAVE = 6;

    /**
     * Set to the application context in `start`; `rumble` uses it to reach the phone vibrator when
     * no controller can rumble.
     */
    static Context ctx;
    /**
     * Replaced on every `attachPopup`, which first dismisses the previous popup if it is still
     * showing.
     */
    static PopupWindow popup;
    /**
     * Each static entry point checks this for null before acting, because it stays null until
     * `start` has run on the main thread.
     */
    static Gamepad view;   // live instance
    /** The shake listener from `shakeStart`; `shakeListen` holds it only while the game is in front. */
    static SensorEventListener shake;

    /**
     * The face, d-pad and button masks from the previous `recompute`; new bits compared against
     * them decide whether a press vibrates.
     */
    long btnBits;
    /**
     * Counters for `selfCheck`, zeroed at its start and reported in its final log line.
     */
    int checks;
    /**
     * The down time shared by one synthetic gesture, set in `press` so that the later move and up
     * events carry the same down time.
     */
    long downT;
    long dpadBits;
    long faceBits;
    int fails;
    /**
     * The formatted frame-rate text; null hides the counter until the first full 500 ms sample is
     * in.
     */
    String fps;
    long fpsAt;
    long fpsFrames;
    boolean fpsOn;
    Paint fpsPaint;
    /**
     * Counts the `pushGame` calls that sent at least one game touch.
     */
    int gameTouches;
    /**
     * Which sticks were held at the last `recompute`: bit 1 is the left stick, bit 2 the camera
     * stick. A bit newly set causes a vibration.
     */
    int hapticSticks;
    /** Safe zone: the display cutout insets. */
    float insB, insL, insR, insT;
    /**
     * The last mask sent to native code; `selfCheck` compares it with the expected bit.
     */
    long lastBtn;
    /**
     * Set when a finger lifts on the pause button; `onTouchEvent` opens the menu after
     * `recompute`, so the release has already been sent.
     */
    boolean menuGo;
    /**
     * True while a finger that went down on the pause button is still down; it keeps the button
     * fully visible and draws it as pressed.
     */
    boolean menuHeld;
    boolean menuOpen;
    Paint menuPaint;
    /**
     * The highlighted row on the current page; a touch down on a row and the up and down keys move
     * it.
     */
    int menuSel;
    /** Centre of the floating right (camera) stick. */
    float rcx, rcy;
    boolean swapHeld;
    /**
     * While true, `onTouchEvent` hands touches to `txLayout` and `onDraw` draws the editor instead
     * of the game controls.
     */
    boolean txEditing;
    /**
     * The uptime before which `txSyncFpsLimit` skips its work; `menuAct` sets it to 0 to force an
     * immediate sync.
     */
    long txNextFpsCheck;
    /**
     * The time the current menu page opened; `menuDraw` fades the page content in over 180 ms from
     * it.
     */
    long txOpened;

    /**
     * The low byte holds the `C_*` kind. The bits above it hold the button number for `C_BTN`, the
     * stick side for `C_STICK` or the game slot for `C_GAME`. The array is indexed by pointer id
     * masked to 0..63.
     */
    final long[] owner = new long[64];
    /**
     * The face-disc bits under each face finger. They are refreshed on every move, so sliding from
     * one disc to another changes which button is held.
     */
    final long[] faceOf = new long[64];
    /**
     * `down` marks live pointers, and `px` and `py` hold each one's last position; `recompute` and
     * `pushGame` read only these arrays, not the event.
     */
    final boolean[] down = new boolean[64];
    final float[] px = new float[64], py = new float[64];
    /**
     * The left stick (index 0) and the camera stick (index 1) each have at most one owning
     * pointer; `stickX` and `stickY` hold that finger's last point.
     */
    int[] stick = {-1, -1};   // pointer holding the left and right sticks, -1 none
    float[] stickX = new float[2], stickY = new float[2];
    /**
     * Maps up to 16 game touch slots to pointer ids. The slot number, not the pointer id, is the
     * touch id sent to the game.
     */
    final int[] game = new int[16];   // game touch slot -> pointer, -1 free

    final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The axis values last sent, read by `selfCheck`; it is replaced with a new array by every
     * `recompute`.
     */
    int[] lastAx = new int[4];

    /**
     * The user size factor, set from the environment through `setPadSize`; `padScale` still
     * shrinks it to what fits the screen.
     */
    float scaleSet = 1.0f;
    /** How far the pads move in from the screen corners (0..1). */
    float insetSet = 0.0f;
    /** How far the pads are lifted from the bottom edge (0..1). */
    float raiseSet = 0.0f;
    /**
     * Starts so far back that the elapsed time is always at least 3600 ms, so the pause button is
     * invisible until the first `menuReveal`. This only matters while `padOff` is true.
     */
    long menuShownAt = -3600;
    /**
     * Repaints every 50 ms while the pad is hidden and the pause button is still fading; the chain
     * stops once the alpha reaches 0 or the pad is shown.
     */
    final Runnable menuFade = new Runnable() {
        @Override
        public void run() {
            invalidate();
            if (padOff && menuAlpha() > 0) postDelayed(this, 50);
        }
    };
    /**
     * Main-thread handler that carries the self-repeating `fpsRun` tick, so `fpsSet` can cancel it
     * with `removeCallbacks`.
     */
    final Handler fpsH = new Handler(Looper.getMainLooper());
    final Runnable fpsRun = new Runnable() {
        @Override
        public void run() {
            fpsTick();
        }
    };
    final Paint txPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final RectF txRect = new RectF();
    /**
     * -1 can never equal a real limit (0, 30, 45 or 60), so the first sync always sends the limit,
     * including 0.
     */
    int txLastFpsLimit = -1;
    final TxStatus txStatusUI = new TxStatus();
    /**
     * -99 differs from every code, including -1, so the first draw records the status.
     * `txDrawGame` resets fingers only on a change from exactly -1, so the first draw never
     * resets.
     */
    int txLastStatus = -99;
    /**
     * Makes `txDrawGame` schedule `txStatusWatch` only once; the watcher clears it when the view
     * is detached, so a later draw restarts it.
     */
    boolean txWatchStarted = false;
    /**
     * True only if the current gesture on a finished status screen went down on its close action;
     * closing needs both the down and the up there.
     */
    boolean txClosePressed = false;
    /** Redraws while the native status changes, polling faster while a status is shown. */
    final Runnable txStatusWatch = new Runnable() {
        @Override
        public void run() {
            if (!isAttachedToWindow()) {
                txWatchStarted = false;
                return;
            }
            int status = txStatusCode();
            if (status != txLastStatus) invalidate();
            // Polls every 100 ms while a status screen is up (code zero or more) and every 500 ms
            // otherwise.
            postDelayed(this, status >= 0 ? 100 : 500);
        }
    };
    /**
     * Holds the user's offsets per control group; `homeX`, `pill` and the other position helpers
     * add its `dx` and `dy` to the base layout.
     */
    final TxLayout txLayout = new TxLayout(this);
    final TxPerformance txPerformance = new TxPerformance(this);
    /**
     * The row a touch went down on, or -1; `menuTouch` acts only if the finger lifts on that same
     * row.
     */
    int menuDown = -1;
    /** Menu pages: 0 home, 1 graphics, 2 performance, 3 controls, 4 system, 5 save management, 6 leave confirmation. */
    int txPage = 0;
    /**
     * Rows per page, indexed by `txPage`. On pages 1 to 5 the last row is BACK, which `menuAct`
     * handles as `menuN() - 1`. Home rows 1 to 5 open the page with the same number, and row 6
     * opens the confirmation page.
     */
    String[][] txRows = {
            {"RESUME GAME", "GRAPHICS", "PERFORMANCE", "CONTROLS", "SYSTEM", "SAVE MANAGEMENT", "RETURN TO LAUNCHER"},
            {"Console mode", "Shader loading", "Display sync", "Resolution", "BACK"},
            {"FPS limit", "Performance display", "BACK"},
            {"Touch controls", "Control opacity", "Camera sensitivity", "Camera dead zone", "D-pad", "L3 / R3", "Edit touch layout", "BACK"},
            {"Memory available", "Thermal status", "BACK"},
            {"Save progress in the original game first", "BACK"},
            {"CANCEL", "RETURN TO LAUNCHER"}};
    final float dp;
    final SharedPreferences prefs;
    /**
     * Always `full = true` and `tap = false` here and in `nextLayout`. With `tap` false, buttons
     * are hit-tested, and with `full` true the d-pad, stick clicks and camera stick are allowed.
     */
    boolean full, tap;
    boolean padOff;             // touch controls hidden (controller plugged in or forced off)

    Gamepad(Context c) {
        super(c);
        dp = c.getResources().getDisplayMetrics().density;
        prefs = c.getSharedPreferences("daltavik", Context.MODE_PRIVATE);
        // Free slots must read -1, because `gameBegin` takes the first slot that is below zero.
        Arrays.fill(game, -1);
        line.setStyle(Paint.Style.STROKE);
        line.setStrokeWidth(1.5f * dp);
        line.setColor(LINE);
        fill.setStyle(Paint.Style.FILL);
        text.setTextAlign(Paint.Align.CENTER);
        text.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        full = true;
        tap = false;
        // Picks the initial visibility from the touch-mode option and the connected controllers;
        // `start` calls `padsChanged` again once the view is live.
        padOff = computePadOff();
        prefs.edit().putInt("DmPadLayout", 1).apply();
        setHapticFeedbackEnabled(true);
    }

    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        // The insets are only updated when a cutout is reported; otherwise the previous values,
        // zero at first, stay in force.
        if (insets.getDisplayCutout() != null) {
            DisplayCutout cutout = insets.getDisplayCutout();
            insL = cutout.getSafeInsetLeft();
            insR = cutout.getSafeInsetRight();
            insT = cutout.getSafeInsetTop();
            insB = cutout.getSafeInsetBottom();
        }
        // Every control position derives from the insets, so the view is redrawn whenever they
        // arrive.
        invalidate();
        return insets;
    }

    /** Size, inset and raise as strings; each one that parses is clamped into its range. */
    void setPadSize(String scale, String inset, String raise) {
        // Each argument is independent; a null or unparsable one leaves its current value. For
        // example, scale "2" becomes 1.4, and raise "-1" becomes 0.
        if (scale != null) try {
            scaleSet = Math.max(SCALE_MIN, Math.min(SCALE_MAX, Float.parseFloat(scale)));
        } catch (NumberFormatException ignore) { }
        if (inset != null) try {
            insetSet = Math.max(0f, Math.min(1f, Float.parseFloat(inset)));
        } catch (NumberFormatException ignore) { }
        if (raise != null) try {
            raiseSet = Math.max(0f, Math.min(1f, Float.parseFloat(raise)));
        } catch (NumberFormatException ignore) { }
    }

    /** Layout base: the safe area measured against a 700 x 400 box. */
    float baseU() {
        // Takes the smaller of safe width / 700 and safe height / 400. For a 2400 x 1080 screen
        // with no cutout this is min(3.43, 2.70) = 2.70. The `max(1, ...)` and the 0.01 floor keep
        // the value positive before the view has a size.
        return Math.max(0.01f, Math.min(Math.max(1, safeR() - safeL()) / 700f, Math.max(1, getHeight() - insT - insB) / 400f));
    }

    float padScale() {
        // Caps the user size so the 550 x 359 unit controls fit the safe area. On 2400 x 1080 with
        // base 2.70, fitX = 1.62 and fitY = 1.11. A size of 1.4 therefore becomes 1.11, but never
        // less than `SCALE_MIN`.
        float base = baseU(), fitX = (safeR() - safeL()) / (550f * base), fitY = (getHeight() - insT - insB) / (base * 359f), fit = Math.min(fitX, fitY);
        return Math.max(SCALE_MIN, Math.min(scaleSet, fit));
    }

    /** Final draw scale: the base, then the user size clamped to what fits. */
    float u() {
        return baseU() * padScale();
    }

    float insetPx() {
        // The spare width on each side is half the safe width minus 267 units, scaled by
        // `insetSet`. On 2400 px with u = 3.0 this is 1200 - 801 = 399, so an inset of 0.5 moves
        // the left and right pads in by about 200 px.
        return Math.max(0f, (safeR() - safeL()) / 2f - u() * 267f) * Math.max(0f, Math.min(1f, insetSet));
    }

    float raisePx() {
        // Spare height below the 359-unit layout, scaled by `raiseSet`. With height 1080 and u =
        // 2.7, a raise of 1 lifts the bottom pads by 1080 - 969.3 = 110.7 px.
        return Math.max(0f, getHeight() - insT - insB - u() * 359f) * Math.max(0f, Math.min(1f, raiseSet));
    }

    float safeL() {
        return insL;
    }

    float safeR() {
        return getWidth() - insR;
    }

    float safeT() {
        return insT;
    }

    /**
     * The bare safe edges; the `cornerL`, `cornerR` and `cornerB` variants add the inset and
     * raise, and only the bottom pads are positioned from those.
     */
    float cornerL0() {
        return safeL();
    }

    float cornerR0() {
        return safeR();
    }

    float cornerB() {
        return cornerB0() - raisePx();
    }

    float cornerB0() {
        return getHeight() - insB;
    }

    float cornerL() {
        return cornerL0() + insetPx();
    }

    float cornerR() {
        return cornerR0() - insetPx();
    }

    /**
     * The face diamond sits 100 units left of the inset right corner and 145 units above the
     * raised bottom.
     */
    float txBaseFaceCx() {
        return cornerR() - u() * K_FACE_X;
    }

    float txBaseFaceCy() {
        return cornerB() - u() * 145f;
    }

    float faceGap() {
        return u() * K_FACE_GAP;
    }

    float faceR() {
        return u() * K_FACE_R;
    }

    float faceX(int b) {
        // Places A to the right, Y to the left and B and X on the centre column, with `faceY`
        // putting B below and X above, forming a diamond.
        return b == B_A ? faceCx() + faceGap() : b == B_Y ? faceCx() - faceGap() : faceCx();
    }

    float faceY(int b) {
        return b == B_B ? faceCy() + faceGap() : b == B_X ? faceCy() - faceGap() : faceCy();
    }

    float txBaseHomeX() {
        return cornerL() + u() * K_STICK_X;
    }

    float txBaseHomeY() {
        return cornerB() - u() * K_PAD_Y;
    }

    float stickCx(int s) {
        // The camera stick floats at `rcx`/`rcy`, set where its finger landed; the left stick is
        // fixed at the home position plus its layout offset.
        return s == 1 ? rcx : homeX();
    }

    float stickCy(int s) {
        return s == 1 ? rcy : homeY();
    }

    /** The camera sensitivity scales the look stick's reach: a higher sensitivity needs less travel. */
    float stickR(int s) {
        // Reads the option on every call and clamps it to 0.5..2. With sensitivity 1.25 the camera
        // stick's radius is 60 / 1.25 = 48 units, so full deflection needs less travel.
        float sens = Math.max(.5f, Math.min(2f, TxOptions.number(getContext(), "TX_SENSITIVITY", 1f)));
        return (s == 1 ? K_RSTICK_R / sens : K_STICK_R) * u();
    }

    boolean inRightArea(float x) {
        // True for the rightmost third of the full view width; the cutout insets are not taken
        // into account.
        return x >= getWidth() - getWidth() * K_RSWIPE;
    }

    float dpadR() {
        return u() * K_DPAD_R;
    }

    float txBaseDpadCx() {
        return cornerL() + u() * K_LOW_X;
    }

    float txBaseDpadCy() {
        return cornerB() - u() * K_LOW_Y;
    }

    static boolean isDrop(int id) {
        return id == B_ZL || id == B_L || id == B_ZR || id == B_R;
    }

    static boolean isClick(int id) {
        return id == B_LS || id == B_RS;
    }

    static boolean fullOnly(int id) {
        // The stick clicks and the four d-pad numbers (12 and above) are drawn only when `full` is
        // set.
        return id == B_LS || id == B_RS || id >= B_LEFT;
    }

    float txBaseDropCx(int id) {
        boolean right = id == B_ZR || id == B_R;
        float keyx = u() * ((id == B_ZL || id == B_ZR) ? K_ZL_X : K_L_X);
        // The shoulders are anchored to the safe edges, not the inset corners, so inset and raise
        // do not move them. ZL and ZR sit 112 units in and L and R sit 40 units in.
        return right ? safeR() - keyx : safeL() + keyx;
    }

    float txBaseDropCy(int id) {
        // All four shoulders share one height, 29 units below the safe top.
        return safeT() + u() * K_L_Y;
    }

    float dropR(int id) {
        return u() * (id == B_ZL || id == B_ZR ? K_ZL_R : K_L_R);
    }

    float txBaseClickCx(int id) {
        return id == B_RS ? safeR() - u() * K_CLICK_X : safeL() + u() * K_CLICK_X;
    }

    float txBaseClickCy() {
        return safeT() + u() * 29f;
    }

    /** + and - sit side by side at the bottom centre. */
    RectF txBasePill(int id) {
        // Uses the cutout bottom rather than `cornerB`, so raising the pads does not lift + and -.
        // The centres sit 46 units either side of the safe-area middle.
        float cx = (safeL() + safeR()) / 2f + (id == B_PLUS ? K_PILL_DX : -K_PILL_DX) * u();
        float cy = getHeight() - insB - u() * K_PILL_Y;
        float pw = u() * K_PILL_W, ph = u() * K_PILL_H;
        return new RectF(cx - pw / 2f, cy - ph / 2f, cx + pw / 2f, cy + ph / 2f);
    }

    float swapCx() {
        return (safeL() + safeR()) / 2f + u() * 115f;
    }

    float swapCy() {
        return safeT() + u() * K_PILL_Y;
    }

    float txBaseMenuCx() {
        return (safeL() + safeR()) / 2f;
    }

    float txBaseMenuCy() {
        return safeT() + u() * 29f;
    }

    static float dist(float x1, float y1, float x2, float y2) {
        return (float) Math.hypot(x1 - x2, y1 - y2);
    }

    RectF txShoulder(int id) {
        // A 64 x 40 unit box around the shoulder's centre, offset by the layout; the same box
        // serves drawing and hit-testing, so what is seen is what is hit.
        float cx = dropCx(id), cy = dropCy(id);
        float w = dropR(id), h = u() * 20f;
        return new RectF(cx - w, cy - h, cx + w, cy + h);
    }

    RectF txStickClick(int id) {
        float cx = clickCx(id), cy = clickCy(id);
        float w = u() * K_CLICK_R, h = u() * 20f;
        return new RectF(cx - w, cy - h, cx + w, cy + h);
    }

    RectF txPauseButton() {
        float cx = menuCx(), cy = menuCy();
        float w = u() * 34f, h = u() * 20f;
        return new RectF(cx - w, cy - h, cx + w, cy + h);
    }

    boolean txDpadHit(float x, float y) {   // square hit: the dpad is wide, the glyphs are small
        // The square extends `dpadR` (60 units) from the centre on each side, so it is 120 units
        // wide.
        float r = dpadR();
        return Math.abs(x - dpadCx()) <= r && Math.abs(y - dpadCy()) <= r;
    }

    boolean txDpad() {
        // The d-pad exists only with `full` on and its option enabled; drawing, hit-testing and
        // the self-check all check this.
        return full && TxOptions.enabled(getContext(), "TX_DPAD");
    }

    boolean txClicks() {
        return full && TxOptions.enabled(getContext(), "TX_STICK_CLICKS");
    }

    /** The button at (x, y) under the current layout, or -1; the stick clicks only count when switched on. */
    int btnAt(float x, float y) {
        // Tests the buttons in `K_BTNS` order, so where boxes overlap the earlier button wins.
        // Pills are located through `pill`, which carries the layout offset.
        for (int b : K_BTNS) {
            if (isClick(b) && !txClicks())
                continue;
            RectF box = isDrop(b) ? txShoulder(b) : isClick(b) ? txStickClick(b) : pill(b);
            if (box.contains(x, y))
                return b;
        }
        return -1;
    }

    static RectF grow(RectF r, float d) {
        return new RectF(r.left - d, r.top - d, r.right + d, r.bottom + d);
    }

    boolean inSwap(float x, float y) {   // there is no layout switch
        return false;
    }

    boolean inMenu(float x, float y) {
        // The hidden pause button cannot be pressed: at alpha 0 touches there fall through to the
        // game or the controls.
        return menuAlpha() > 0 && txPauseButton().contains(x, y);
    }

    float menuAlphaAfter(long elapsed) {
        return elapsed < MENU_SHOW_MS ? 1f : elapsed < MENU_SHOW_MS + MENU_FADE_MS ? 1f - (elapsed - MENU_SHOW_MS) / (float) MENU_FADE_MS : 0f;
    }

    /** With touch controls hidden the pause button fades out unless held. */
    float menuAlpha() {
        // While the touch controls are shown the pause button is always fully visible.
        return !padOff || menuHeld ? 1f : menuAlphaAfter(SystemClock.uptimeMillis() - menuShownAt);
    }

    void menuReveal() {
        if (!padOff)
            return;
        menuShownAt = SystemClock.uptimeMillis();
        // Removing the callback before posting keeps a single `menuFade` chain running, however
        // often touches reveal the button.
        removeCallbacks(menuFade);
        post(menuFade);
    }

    long faceAt(float x, float y) {   // every disc under the finger
        long bits = 0;
        // At the default spacing, neighbouring discs are about 67.9 units apart against a combined
        // radius of 46, so at most one bit is set.
        for (int i = 0; i <= 3; i++) {
            if (dist(x, y, faceX(i), faceY(i)) <= faceR())
                bits |= 1L << i;
        }
        return bits;
    }

    /** Direction bits for a finger on the d-pad; overlapping sectors give diagonals, the centre gives none. */
    long dpadAt(float x, float y) {
        // Touches within a quarter of the radius (15 units) of the centre give no direction.
        float dx = x - dpadCx(), dy = y - dpadCy();
        double r = Math.hypot(dx, dy);
        if (r < dpadR() * .25)
            return 0;
        // The y difference is negated because screen y grows downward, so straight up is +90
        // degrees.
        double deg = Math.toDegrees(Math.atan2(-dy, dx));   // up 90
        long bits = 0;
        // Each direction covers 135 degrees, so neighbours overlap by 45. At 45 degrees both RIGHT
        // (-67.5..67.5) and UP (22.5..157.5) are set, a diagonal; at 0 only RIGHT is set.
        if (deg > -67.5 && deg < 67.5) bits = 1L << B_RIGHT;
        if (deg > 22.5 && deg < 157.5) bits |= 1L << B_UP;
        if (deg > 112.5 || deg < -112.5) bits |= 1L << B_LEFT;
        if (deg < -22.5 && deg > -157.5) bits |= 1L << B_DOWN;
        return bits;
    }

    float[] knob(int s) {   // knob toward finger, clamped
        // An idle stick has no offset.
        if (stick[s] < 0)
            return new float[]{0, 0};
        float dx = stickX[s] - stickCx(s), dy = stickY[s] - stickCy(s);
        float d = (float) Math.hypot(dx, dy), r = stickR(s);
        // The offset is clamped to the rim along the same direction. A finger 130 units right of a
        // 65-unit stick gives (65, 0).
        if (d > r) {
            dx *= r / d;
            dy *= r / d;
        }
        return new float[]{dx, dy};
    }

    /** Rebuilds buttons and axes from every finger down and sends them to the game. */
    void recompute() {
        long faces = 0, clicks = 0, pads = 0;
        boolean swap = false, menu = false;
        // Walks every pointer slot instead of using the event, so the result always reflects all
        // fingers down.
        for (int p = 0; p < 64; p++) {
            if (!down[p]) continue;
            // `C_BTN` pointers contribute the bit named in their high bits, and d-pad pointers are
            // re-read from their current position.
            int o = (int) (owner[p] & 0xFF);
            if (o == C_FACE) faces |= faceOf[p];
            else if (o == C_BTN) clicks |= 1L << (int) (owner[p] >> 8);
            else if (o == C_DPAD) pads |= dpadAt(px[p], py[p]);
            else if (o == C_SWAP) swap = true;
            else if (o == C_MENU) menu = true;
        }
        int[] ax = new int[4];
        for (int s = 0; s < 2; s++) {
            float[] knob = knob(s);
            float r = stickR(s), d = (float) Math.hypot(knob[0], knob[1]);
            // The left stick uses a fixed 10% dead zone; the camera stick's comes from the option
            // clamped to 0..0.3, with a default of 0.08.
            float dead = (s == 1 ? Math.max(0f, Math.min(0.3f, TxOptions.number(getContext(), "TX_DEADZONE", 0.08f))) : K_DEAD) * r;
            if (d <= dead)
                continue;
            // Maps distance from the dead edge to 80% of the radius onto 0..1, divided by the
            // distance so that multiplying the offsets keeps their direction. With r = 100, dead =
            // 10 and a finger 50 right, (50 - 10) / 70 = 0.571, and x = 0.571 * 32767 = 18724.
            float v = Math.min((d - dead) / (r * K_FULL - dead), 1f) / d;
            ax[s * 2] = Math.round(knob[0] * v * 32767);
            // Sent with up positive, the opposite of screen y.
            ax[s * 2 + 1] = Math.round(-knob[1] * v * 32767);
            if (s == 1) {
                // Inversion applies only to the camera stick, read from options on every
                // recompute.
                if ("1".equals(TxOptions.get(getContext(), "TX_INVERT_X", "0"))) ax[2] = -ax[2];
                if ("1".equals(TxOptions.get(getContext(), "TX_INVERT_Y", "0"))) ax[3] = -ax[3];
            }
        }
        long btns = faces | pads | clicks;
        long entered = btns & ~(faceBits | dpadBits | btnBits);   // only new presses vibrate
        int sticks = (stick[0] >= 0 ? 1 : 0) | (stick[1] >= 0 ? 2 : 0);
        // Vibrates on any button newly pressed, a new press of the pause button, or a stick newly
        // grabbed. A held or released control does not vibrate.
        if (entered != 0 || (swap && !swapHeld) || (menu && !menuHeld) || (~hapticSticks & sticks) != 0)
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        hapticSticks = sticks;
        faceBits = faces;
        dpadBits = pads;
        btnBits = clicks;
        swapHeld = swap;
        menuHeld = menu;
        // Sends the combined mask (one bit per `B_*` number) and four axes, each in -32767..32767.
        nativeTouchPad(btns, ax[0], ax[1], ax[2], ax[3]);
        lastBtn = btns;
        lastAx = ax;
        invalidate();
    }

    /** Sends the game's own touches as positions normalised to the centred 16:9 picture. */
    void pushGame() {
        float vw = getWidth(), vh = getHeight();
        if (vw <= 0 || vh <= 0)
            return;
        // A screen wider than 16:9 has bars left and right. On 2400 x 1080 the picture is 1920 x
        // 1080 starting at x = 240, so a touch at x = 1200 is sent as 0.5.
        boolean pillar = vw / vh > 16f / 9f;
        float sw = pillar ? 16f * vh / 9f : vw, sh = pillar ? vh : 9f * vw / 16f;
        float fx = (vw - sw) / 2f, fy = (vh - sh) / 2f;
        int[] ids = new int[16];
        float[] fxs = new float[16], fys = new float[16];
        int n = 0;

        for (int p = 0; p < 16; p++) {
            if (game[p] < 0) continue;
            ids[n] = p;
            // Touches over the bars are clamped to the picture edge, and the top is 0.999, keeping
            // values below 1.
            fxs[n] = Math.min(Math.max((px[game[p]] - fx) / sw, 0f), .999f);
            fys[n] = Math.min(Math.max((py[game[p]] - fy) / sh, 0f), .999f);
            n++;
        }
        // Every active slot is sent on each call; a count of 0 tells the game that all its touches
        // have lifted.
        nativeGameTouch(ids, fxs, fys, n);
        if (n > 0) gameTouches++;
    }

    /**
     * Returns false when all 16 slots are taken; the pointer then keeps owner 0 and is ignored
     * until it lifts.
     */
    boolean gameBegin(int p) {   // hand the pointer to the game in the first free slot
        for (int slot = 0; slot < 16; slot++) {
            if (game[slot] < 0) {
                game[slot] = p;
                owner[p] = (long) slot << 8 | C_GAME;
                return true;
            }
        }
        return false;
    }

    /**
     * Claims a new pointer in priority order: the pause button, then with the pad hidden
     * everything goes to the game, then a button box, then the scored face, d-pad and stick areas,
     * and finally the camera stick or the game.
     */
    void begin(int p, float x, float y) {
        down[p] = true;
        px[p] = x;
        py[p] = y;
        owner[p] = 0;
        faceOf[p] = 0;
        boolean hit = inMenu(x, y);
        // Every touch down restarts the pause button's visible period, so with the pad hidden any
        // tap brings it back.
        menuReveal();
        boolean game = false;
        if (hit) {
            owner[p] = C_MENU;
        } else if (padOff) {
            game = gameBegin(p);
        } else {
            int b = tap ? -1 : btnAt(x, y);
            if (b >= 0) {
                owner[p] = (long) b << 8 | C_BTN;
            } else if (tap) {
                game = gameBegin(p);
            } else {
                long hitb = faceAt(x, y);
                // Scores are lower-is-better: 0 for a face disc, 1 for nothing yet. A d-pad hit
                // scores 0.1, so it loses to a face disc but beats empty space.
                float best = hitb == 0 ? 2f : 0f;
                int targ;
                if (best <= 1f) {
                    targ = C_FACE;
                } else {
                    best = 1f;
                    targ = C_NONE;
                }
                if (txDpad()) {
                    float dpadScore = txDpadHit(x, y) ? 0.1f : 2f;
                    if (dpadScore < best) {
                        best = dpadScore;
                        targ = C_DPAD;
                    }
                }
                // The left stick takes the touch when its distance over the radius beats the best
                // score. A finger 30 units from home with a 65-unit radius gives 0.46 < 1, which
                // wins over empty space but not over a face disc. A second finger there is not
                // taken while the stick is held.
                if (stick[0] < 0 && dist(x, y, homeX(), homeY()) / stickR(0) < best) {
                    targ = C_STICK;
                }
                int side = 0;   // anything else free starts the floating camera stick where it lands
                // Only a free camera stick can start here, centred under the finger; when it is
                // busy the touch goes to the game.
                if (targ == C_NONE && full && stick[1] < 0) {
                    rcx = x;
                    rcy = y;
                    side = 1;
                    targ = C_STICK;
                }
                if (targ == C_FACE) {
                    owner[p] = C_FACE;
                    faceOf[p] = faceAt(x, y);
                } else if (targ == C_DPAD) {
                    owner[p] = C_DPAD;
                } else if (targ == C_STICK) {
                    // The stick side is stored above the kind byte so that `move` knows which
                    // stick's point to update.
                    owner[p] = (long) side << 8 | C_STICK;
                    stick[side] = p;
                    stickX[side] = x;
                    stickY[side] = y;
                } else {
                    game = gameBegin(p);
                }
            }
        }
        // Only a new game touch needs sending here; pad changes are sent by the `recompute` that
        // follows.
        if (game) pushGame();
    }

    void move(int p, float x, float y) {
        if (!down[p]) return;
        px[p] = x;
        py[p] = y;

        // Face fingers re-test the discs on every move, so a slide changes the held button.
        if ((owner[p] & 0xFF) == C_FACE) faceOf[p] = faceAt(x, y);
        else if ((owner[p] & 0xFF) == C_STICK) {
            int s = (int) (owner[p] >> 8);
            stickX[s] = x;
            stickY[s] = y;
            if (s == 1) {   // the camera stick's centre follows a finger that drags past its rim
                float dist = dist(x, y, rcx, rcy), r = stickR(1);
                if (dist > r) {
                    // The centre is pulled along the line so the finger stays on the rim. With
                    // `rcx` = 0, r = 50 and a finger at x = 80, the new `rcx` = 80 - 80 * 50 / 80
                    // = 30.
                    rcx = x - (x - rcx) * r / dist;
                    rcy = y - (y - rcy) * r / dist;
                }
            }
        }
    }

    boolean end(int p, boolean menuTap) {
        // An unknown or already lifted pointer returns false and changes nothing.
        if (!down[p]) return false;
        boolean swapTap = menuTap && (owner[p] & 0xFF) == C_SWAP && inSwap(px[p], py[p]);
        if (menuTap && (owner[p] & 0xFF) == C_MENU && inMenu(px[p], py[p])) menuGo = true;   // released on the pause button
        // The slot number sits in the high bits; masking with 15 keeps it inside the 16-slot
        // table.
        if ((owner[p] & 0xFF) == C_GAME) game[(int) (owner[p] >> 8) & 15] = -1;
        for (int s = 0; s < 2; s++) if (stick[s] == p) stick[s] = -1;
        // Clearing the owner and face bits makes the slot fresh for `begin`, which sets them anew.
        down[p] = false;
        owner[p] = 0;
        faceOf[p] = 0;
        return swapTap;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The layout editor gets all touches. If a status screen appears meanwhile, the editor
        // closes and its unsaved changes are dropped.
        if (txEditing) {
            if (txStatusCode() >= 0) {
                closeTxEditor(false);
                return true;
            }
            return txLayout.touch(event);
        }
        // The performance overlay gets first refusal, but only with no status screen and the menu
        // closed.
        if (txStatusCode() < 0 && !menuOpen && txPerformance.touch(event)) return true;
        int status = txStatusCode();
        if (status >= 0) {   // a status screen owns the touch; a finished one closes from its button
            if (TxStatus.terminal(status)) {
                int action = event.getActionMasked();
                boolean onClose = txStatusUI.action.contains(event.getX(), event.getY());
                // The close action needs both the down and the up on its rectangle; a cancel
                // clears the press.
                if (action == MotionEvent.ACTION_DOWN) txClosePressed = onClose;
                if (action == MotionEvent.ACTION_CANCEL) txClosePressed = false;
                if (action == MotionEvent.ACTION_UP) {
                    boolean close = txClosePressed && onClose;
                    txClosePressed = false;
                    if (close) {
                        Context context = getContext();
                        if (context instanceof Activity) ((Activity) context).finish();
                    }
                }
            }
            return true;
        }
        // With the menu open the controls are skipped entirely.
        if (menuOpen) return menuTouch(event);
        boolean done = false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                // Pointer ids are masked to 0..63 to index the fixed arrays.
                begin(event.getPointerId(event.getActionIndex()) & 63, event.getX(event.getActionIndex()), event.getY(event.getActionIndex()));
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP: {
                int p = event.getPointerId(event.getActionIndex()) & 63;
                // The kind must be read before `end` clears it, so the lifted game touch is pushed
                // afterwards.
                boolean game = (owner[p] & 0xFF) == C_GAME;
                end(p, true);
                if (game) { done = true; }
                break;
            }
            case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < event.getPointerCount(); i++) {
                    int p = event.getPointerId(i) & 63;
                    move(p, event.getX(i), event.getY(i));
                    // A move event reports every pointer; game touches are pushed if any game
                    // finger is among them.
                    done = done || (owner[p] & 0xFF) == C_GAME;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // Lifts every pointer without opening the menu and pushes the empty game touch
                // set.
                for (int p = 0; p < 64; p++) end(p, false);
                done = true;
                break;
            default:
                break;
        }
        if (done) pushGame();
        // Runs after every event, so native code sees the pad state even for events that changed
        // nothing.
        recompute();
        if (menuGo) {
            menuGo = false;
            // Opened only after `recompute`, so the pause button's release is already sent;
            // `menuSet` then resets all fingers.
            menuSet(true);
        }
        return true;
    }

    void nextLayout() {
        // The layout always stays at full 3D with tap mode off, and the preference is rewritten to
        // 1 each time.
        full = true;
        tap = false;
        prefs.edit().putInt("DmPadLayout", 1).apply();
        invalidate();
    }

    void reset() {
        // Ends every pointer with `menuTap` false so the menu cannot open, frees all game slots,
        // then sends an empty touch set and an all-zero pad.
        for (int p = 0; p < 64; p++) end(p, false);
        Arrays.fill(game, -1);
        pushGame();
        recompute();
    }

    void shape(Canvas c, Path path, boolean on) {
        // Fills, then outlines, a path with the shared paints; pressed uses `ON`.
        fill.setColor(on ? ON : IDLE);
        c.drawPath(path, fill);
        c.drawPath(path, line);
    }

    void txCrimson(Canvas c, Path path, boolean on) {
        fill.setColor(on ? Color.argb(240, 255, 182, 92) : Color.argb(195, 205, 25, 57));
        c.drawPath(path, fill);
        c.drawPath(path, line);
    }

    void label(Canvas c, String s, float cx, float cy, float size, boolean dark) {
        if (s == null)
            return;
        text.setTextSize(size);
        text.setColor(dark ? TEXT_ON : TEXT);
        Paint.FontMetrics fm = text.getFontMetrics();
        // Shifting by half of ascent + descent centres the glyphs vertically on `cy`.
        c.drawText(s, cx, cy - (fm.ascent + fm.descent) / 2f, text);
    }

    static Path circle(float cx, float cy, float r) {
        Path p = new Path();
        p.addCircle(cx, cy, r, Path.Direction.CW);
        return p;
    }

    static Path drop(float cx, float cy, float r, double rad) {   // a circle drawn out to a point at the given angle
        // The tip sits 1.45 radii out. The half-angle acos(1 / 1.45) is about 46.4 degrees, the
        // tangent points, so the straight sides meet the circle smoothly and the arc covers the
        // remaining 267.2 degrees.
        double tip = K_DROP_TIP * r;
        double half = Math.acos(r / tip);
        Path p = new Path();
        p.moveTo((float) (cx + r * Math.cos(rad - half)), (float) (cy + r * Math.sin(rad - half)));
        p.lineTo((float) (cx + tip * Math.cos(rad)), (float) (cy + tip * Math.sin(rad)));
        p.lineTo((float) (cx + r * Math.cos(rad + half)), (float) (cy + r * Math.sin(rad + half)));
        p.arcTo(new RectF(cx - r, cy - r, cx + r, cy + r), (float) Math.toDegrees(rad + half), (float) (360 - Math.toDegrees(2 * half)));
        p.close();
        return p;
    }

    static Path arm(float cx, float cy, float inset, float half, float reach, double rad) {   // a pointed arm, rotated by rad around the centre
        // Built pointing up (negative y), starting `inset` from the centre and 2 * `half` wide.
        // The outer end is cut in a V, with the middle point at `reach` and the corners at `reach
        // + half`. The shape is then rotated by `rad` using the usual 2D rotation.
        float[][] local = {{-half, -inset}, {half, -inset}, {half, -(reach + half)}, {0, -reach}, {-half, -(reach + half)}};
        double c = Math.cos(rad), s = Math.sin(rad);
        Path p = new Path();
        for (int i = 0; i < local.length; i++) {
            float x = (float) (cx + local[i][0] * c - local[i][1] * s);
            float y = (float) (cy + local[i][0] * s + local[i][1] * c);
            if (i == 0) p.moveTo(x, y);
            else p.lineTo(x, y);
        }
        p.close();
        return p;
    }

    /** Frames per second from the native frame counter, sampled every 500 ms. */
    void fpsTick() {
        long f = nativeFrames();
        long t = SystemClock.elapsedRealtime();
        // The first tick after `fpsSet` only records a baseline, since `fpsAt` is 0. Afterwards 30
        // frames in 500 ms give 30 * 1000 / 500 = 60 fps.
        if (fpsAt != 0 && t > fpsAt) {
            fps = String.format(Locale.ROOT, "%.0f fps", (f - fpsFrames) * 1000.0 / (t - fpsAt));
            invalidate();
        }
        fpsFrames = f;
        fpsAt = t;
        // Reschedules itself every 500 ms until `fpsSet(false)` removes it.
        fpsH.postDelayed(fpsRun, 500);
    }

    void fpsSet(boolean on) {
        // Cancelling first keeps a repeated `fpsSet(true)` from starting a second tick chain.
        fpsH.removeCallbacks(fpsRun);
        fpsOn = on;
        fps = null;
        fpsAt = 0;
        if (on) fpsTick();
        else invalidate();
    }

    void fpsDraw(Canvas c) {
        if (fps == null) return;
        if (fpsPaint == null) {
            fpsPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            fpsPaint.setTypeface(Typeface.DEFAULT_BOLD);
            fpsPaint.setShadowLayer(3f, 1f, 1f, 0xFF000000);
        }
        fpsPaint.setTextSize(u() * 15f);
        fpsPaint.setColor(0xFFF5F5F5);
        fpsPaint.setTextAlign(Paint.Align.CENTER);
        c.drawText(fps, (safeL() + safeR()) / 2f, safeT() + u() * 69f, fpsPaint);
    }

    /** The colour with the user's control opacity, or fully opaque while pressed. */
    int txColor(int opaque, boolean pressed) {
        // Pressed controls are opaque; otherwise the option is clamped to 0.2..1, with a default
        // of 0.6. 0.6 gives alpha round(153) = 153 in the top byte.
        float opacity = pressed ? 1f : Math.max(.2f, Math.min(1.0f, TxOptions.number(getContext(), "TX_OPACITY", .6f)));
        int alpha = Math.round(opacity * 255f);
        return (opaque & 0x00FFFFFF) | (alpha << 24);
    }

    void txRound(Canvas c, RectF box, String label, boolean pressed, boolean crimson) {
        float u = u();
        txPaint.setStyle(Paint.Style.FILL);
        // A pressed control is amber; otherwise `crimson` picks crimson and the rest are navy. The
        // fill, stroke and label are drawn in three passes, with sizes scaled by u.
        txPaint.setColor(txColor(pressed ? 0xFFFFB65C : crimson ? 0xFFBD1437 : 0xFF242A35, pressed));
        float r = 7f * u;
        c.drawRoundRect(box, r, r, txPaint);
        txPaint.setStyle(Paint.Style.STROKE);
        txPaint.setStrokeWidth(1.3f * u);
        txPaint.setColor(txColor(pressed ? 0xFFFFEDCD : 0xFFC9CBD0, pressed));
        c.drawRoundRect(box, r, r, txPaint);
        txPaint.setStyle(Paint.Style.FILL);
        txPaint.setTypeface(Typeface.DEFAULT_BOLD);
        txPaint.setTextAlign(Paint.Align.CENTER);
        txPaint.setTextSize(15f * u);
        txPaint.setColor(txColor(pressed ? 0xFF242A35 : 0xFFF5F5F5, pressed));
        c.drawText(label, box.centerX(), box.centerY() - (txPaint.ascent() + txPaint.descent()) / 2f, txPaint);
    }

    void txCircle(Canvas c, float cx, float cy, float r, String label, boolean pressed, boolean crimson) {
        float u = u();
        if (pressed)
            r *= .93f;   // press feedback
        txPaint.setStyle(Paint.Style.FILL);
        txPaint.setColor(txColor(pressed ? 0xFFFFB65C : crimson ? 0xFFBD1437 : 0xFF242A35, pressed));
        c.drawCircle(cx, cy, r, txPaint);
        txPaint.setStyle(Paint.Style.STROKE);
        txPaint.setStrokeWidth(1.4f * u);
        txPaint.setColor(txColor(0xFFE4D6D8, pressed));
        c.drawCircle(cx, cy, r, txPaint);
        txPaint.setStyle(Paint.Style.FILL);
        txPaint.setColor(txColor(pressed ? 0xFF242A35 : 0xFFF5F5F5, pressed));
        txPaint.setTextAlign(Paint.Align.CENTER);
        txPaint.setTypeface(Typeface.DEFAULT_BOLD);
        txPaint.setTextSize(16f * u);
        c.drawText(label, cx, cy - (txPaint.ascent() + txPaint.descent()) / 2f, txPaint);
    }

    /** Applies the FPS limit option (30, 45 or 60, else none) at most once a second, only when it changed. */
    void txSyncFpsLimit() {
        // Does its work at most once per 1000 ms. An unparsable or unsupported value becomes 0, no
        // limit, and native code is called only when the limit changes.
        long now = SystemClock.uptimeMillis();
        if (now < txNextFpsCheck) return;
        txNextFpsCheck = now + 1000;
        int limit = 0;
        int wanted = 0;
        try {
            wanted = Integer.parseInt(TxOptions.get(getContext(), "TX_FPS_LIMIT", "0"));
        } catch (Exception ignore) { }
        if (wanted == 30 || wanted == 45 || wanted == 60) limit = wanted;
        if (limit != txLastFpsLimit) {
            nativeSetFpsLimit(limit);
            txLastFpsLimit = limit;
        }
    }

    int txStatusCode() {
        try {
            // Zero or more means a status screen owns the view, and -1 means none. A missing
            // native method is also read as -1.
            return nativeTxStatus();
        } catch (UnsatisfiedLinkError err) {
            return -1;
        }
    }

    void openTxEditor() {
        // Opens only from the open menu with no status screen. Fingers are released and the
        // performance overlay suspended first, so nothing stays held under the editor.
        if (txStatusCode() < 0 && menuOpen) {
            reset();
            txPerformance.suspend();
            txLayout.begin();
            txEditing = true;
            invalidate();
        }
    }

    void closeTxEditor(boolean keep) {
        // Without `keep` the saved offsets are reloaded, dropping the edits. The menu then returns
        // to the controls page (3).
        if (!keep) txLayout.reload();
        txEditing = false;
        reset();
        txMenuPage(3);
        invalidate();
    }

    // Control positions: the base layout plus the user's offsets from the layout editor.

    float homeX() {
        // Shoulders, clicks and pills find their layout group through `TxLayout.groupFor`.
        return txBaseHomeX() + (txLayout == null ? 0f : txLayout.dx(TxLayout.LEFT));
    }

    float homeY() {
        return txBaseHomeY() + (txLayout == null ? 0f : txLayout.dy(TxLayout.LEFT));
    }

    float dpadCx() {
        return txBaseDpadCx() + (txLayout == null ? 0f : txLayout.dx(TxLayout.DPAD));
    }

    float dpadCy() {
        return txBaseDpadCy() + (txLayout == null ? 0f : txLayout.dy(TxLayout.DPAD));
    }

    float faceCx() {
        return txBaseFaceCx() + (txLayout == null ? 0f : txLayout.dx(TxLayout.FACE));
    }

    float faceCy() {
        return txBaseFaceCy() + (txLayout == null ? 0f : txLayout.dy(TxLayout.FACE));
    }

    float menuCx() {
        return txBaseMenuCx() + (txLayout == null ? 0f : txLayout.dx(TxLayout.PAUSE));
    }

    float menuCy() {
        return txBaseMenuCy() + (txLayout == null ? 0f : txLayout.dy(TxLayout.PAUSE));
    }

    float dropCx(int id) {
        return txBaseDropCx(id) + (txLayout == null ? 0f : txLayout.dx(TxLayout.groupFor(id)));
    }

    float dropCy(int id) {
        return txBaseDropCy(id) + (txLayout == null ? 0f : txLayout.dy(TxLayout.groupFor(id)));
    }

    float clickCx(int id) {
        return txBaseClickCx(id) + (txLayout == null ? 0f : txLayout.dx(TxLayout.groupFor(id)));
    }

    float clickCy() {
        return txBaseClickCy();
    }

    float clickCy(int id) {
        return txBaseClickCy() + (txLayout == null ? 0f : txLayout.dy(TxLayout.groupFor(id)));
    }

    RectF pill(int id) {
        // `txBasePill` returns a new rectangle each call, so offsetting it here never accumulates.
        RectF box = txBasePill(id);
        if (txLayout != null) {
            int group = TxLayout.groupFor(id);
            box.offset(txLayout.dx(group), txLayout.dy(group));
        }
        return box;
    }

    @Override
    protected void onDraw(Canvas c) {
        // Runs on every frame; the method itself throttles to once a second.
        txSyncFpsLimit();
        if (txEditing && txStatusCode() < 0) {   // the editor draws the controls as they play, under its own handles
            c.drawColor(0x55000000);
            // The editor must show the controls as they play, so the menu and hidden-pad flags are
            // forced off while drawing. The `finally` block puts them back even if drawing throws.
            boolean wasMenu = menuOpen, wasOff = padOff;
            menuOpen = false;
            padOff = false;
            try {
                txDrawGame(c);
            } finally {
                menuOpen = wasMenu;
                padOff = wasOff;
            }
            txLayout.draw(c);
            return;
        }
        txDrawGame(c);
        // The overlay draws only with no status screen and the menu closed; otherwise it is
        // suspended.
        if (txLastStatus < 0 && !menuOpen) txPerformance.draw(c);
        else txPerformance.suspend();
    }

    void txDrawGame(Canvas c) {
        // The status watcher starts on the first draw and again after a detach cleared the flag.
        if (!txWatchStarted) {
            txWatchStarted = true;
            postDelayed(txStatusWatch, 100);
        }
        int status = txStatusCode();
        if (status != txLastStatus) {
            // Entering a status screen from normal play releases every finger, so no button stays
            // held behind it.
            if (status >= 0 && txLastStatus == -1) reset();
            txLastStatus = status;
            txClosePressed = false;
        }
        if (status >= 0) {
            txStatusUI.draw(c, status, getWidth(), getHeight());
            // A status that is still running redraws every 80 ms; a terminal one waits for its
            // close action.
            if (!TxStatus.terminal(status)) postInvalidateDelayed(80);
            return;
        }
        if (menuOpen) {
            menuDraw(c);
            return;
        }
        float u = u();
        long lit = faceBits | dpadBits | btnBits;
        // With the pad hidden only the pause button is drawn, fading out.
        if (!padOff && !tap) {
            for (int i = 0; i <= 3; i++) {
                txCircle(c, faceX(i), faceY(i), faceR(), NAMES[i], (lit >> i & 1L) != 0, true);
            }
            for (int b : K_BTNS) {
                // A button is drawn only when its layout allows it and, for L3 and R3, when the
                // stick clicks are enabled; `btnAt` and `selfCheck` apply the same click rule.
                if ((!fullOnly(b) || full) && (!isClick(b) || txClicks())) {
                    boolean on = (lit >> b & 1L) != 0;
                    if (isDrop(b)) txRound(c, txShoulder(b), NAMES[b], on, false);
                    else if (isClick(b)) txRound(c, txStickClick(b), NAMES[b], on, false);
                    else txRound(c, pill(b), NAMES[b], on, false);
                }
            }
            float hx = homeX(), hy = homeY(), r = stickR(0);
            txPaint.setStyle(Paint.Style.FILL);
            txPaint.setColor(txColor(0xFF171B24, false));
            c.drawCircle(hx, hy, r, txPaint);
            txPaint.setStyle(Paint.Style.STROKE);
            txPaint.setStrokeWidth(1.4f * u);
            txPaint.setColor(txColor(0xFFC0C4CC, false));
            c.drawCircle(hx, hy, r, txPaint);
            txPaint.setStyle(Paint.Style.FILL);
            String[] arrows = {"\u2191", "\u2192", "\u2193", "\u2190"};
            for (int i = 0; i < 4; i++) {
                // i * 90 - 90 degrees puts i = 0 up, 1 right, 2 down and 3 left, matching the
                // arrow order. The arrows sit at 78% of the radius, 4 units low.
                double rad = i * Math.PI / 2.0 - Math.PI / 2.0;
                txPaint.setTextSize(u * 12f);
                txPaint.setTextAlign(Paint.Align.CENTER);
                txPaint.setColor(txColor(0xFFE6E6E6, false));
                c.drawText(arrows[i], (float) Math.cos(rad) * r * 0.78f + hx, (float) Math.sin(rad) * r * 0.78f + hy + 4f * u, txPaint);
            }
            float[] k = knob(0);
            // The knob moves 60% of the finger's offset: at most 0.6 * 65 = 39 units, plus a
            // 26-unit knob, reaches exactly the 65-unit ring.
            txCircle(c, hx + k[0] * 0.6f, hy + k[1] * 0.6f, K_KNOB_R * u, "", stick[0] >= 0, true);
            if (txDpad()) {
                int[] dirs = {B_UP, B_RIGHT, B_DOWN, B_LEFT};
                for (int i = 0; i < 4; i++) {
                    double rad = i * Math.PI / 2.0 - Math.PI / 2.0;
                    // Each arrow key is a 36-unit square whose centre is 38 units from the d-pad
                    // centre; `selfCheck` taps those same points.
                    float cx = dpadCx() + (float) Math.cos(rad) * 38f * u;
                    float cy = dpadCy() + (float) Math.sin(rad) * 38f * u;
                    float half = 18f * u;
                    txRect.set(cx - half, cy - half, cx + half, cy + half);
                    txRound(c, txRect, arrows[i], (lit >> dirs[i] & 1L) != 0, false);
                }
            }
        }
        float alpha = menuAlpha();
        if (alpha > 0) {
            RectF box = txPauseButton();
            float pad = u * 2f;
            // The layer fades the whole button, fill, outline and glyph, together. It is padded by
            // 2 units so the stroke is not clipped.
            int layer = c.saveLayerAlpha(box.left - pad, box.top - pad, box.right + pad, box.bottom + pad, Math.round(alpha * 255f));
            txRound(c, box, "\u2161", menuHeld, true);
            c.restoreToCount(layer);
        }
        fpsDraw(c);
    }

    int menuN() {
        return txRows[txPage].length;
    }

    int menuId(int i) {
        return i;
    }

    /**
     * Any page change clears the selection and press state and restarts the 180 ms fade-in.
     */
    void txMenuPage(int p) {
        txPage = p;
        menuSel = 0;
        menuDown = -1;
        txOpened = SystemClock.uptimeMillis();
        invalidate();
    }

    void menuSet(boolean open) {
        if (open == menuOpen) return;
        if (open) {
            // Fingers are released before pausing. If native code cannot pause, the app leaves for
            // the launcher and `menuOpen` stays false.
            reset();
            // the menu pauses the game; if the game cannot be paused, leave instead
            if (!hold(true)) { toLauncher(); return; }
            txMenuPage(0);
        } else {
            hold(false);
        }
        menuOpen = open;
        invalidate();
    }

    boolean hold(boolean pause) {
        try {
            // False when native code declines or the method is missing; `menuSet` treats false as
            // a failed pause.
            return nativePause(pause);
        } catch (UnsatisfiedLinkError err) {
            return false;
        }
    }

    float txMenuU() {
        return dp;
    }

    float txRowGap() {
        return 5f * dp;
    }

    float txRowHeight() {
        // The safe height minus 32 dp of margin, the 67 dp heading and the gaps, shared between
        // the rows and capped at 46 dp. With dp = 3 and 7 rows on 1080 px this is (1080 - 96 - 201
        // - 90) / 7 = 99 px.
        float box = getHeight() - insT - insB - 32f * dp - 67f * dp - (menuN() - 1) * txRowGap();
        return Math.max(1, Math.min(46f * dp, box / menuN()));
    }

    RectF menuBox() {
        // The box's left edge is at least 26 dp and clears the cutout by 12 dp, and its right edge
        // ends 24 dp short of 58% of the width. It is centred vertically in the safe height and
        // kept at least 12 dp from the top.
        float left = Math.max(insL + 12f * dp, 26f * dp);
        float right = getWidth() * 0.58f - 24f * dp;
        float height = 67f * dp + menuN() * txRowHeight() + (menuN() - 1) * txRowGap();
        float top = insT + Math.max(12f * dp, (getHeight() - insT - insB - height) / 2f);
        return new RectF(left, top, right, top + height);
    }

    RectF menuRow(int i) {
        RectF b = menuBox();
        // Rows start 67 dp below the box top, leaving room for the heading and title.
        float top = b.top + 67f * dp + i * (txRowHeight() + txRowGap());
        return new RectF(b.left, top, b.right, top + txRowHeight());
    }

    int menuRowAt(float x, float y) {
        for (int i = 0; i < menuN(); i++) if (menuRow(i).contains(x, y)) return i;
        return -1;
    }

    String menuLabel(int i) {
        return txRows[txPage][i];
    }

    String menuValue(int i) {
        Context c = getContext();
        // Returns null for rows with no value, such as BACK. `menuDraw` then shows no tag, and
        // `menuKeyUi` ignores left and right there.
        if (txPage == 1  // GRAPHICS
        ) return i == 0 ? ("1".equals(TxOptions.get(c, "DM_OPMODE", "0")) ? "Docked" : "Handheld")
                : i == 1 ? ("0".equals(TxOptions.get(c, "DM_VK_ASYNC_PIPE", "1")) ? "Standard" : "Fast")
                        : i == 2 ? ("0".equals(TxOptions.get(c, "DM_VK_PRESENT_TIMING", "1")) ? "Off" : "On")
                                : i == 3 ? TxResolution.label(c) : null;
        // Any stored limit other than "0" is shown as its text followed by " FPS".
        if (txPage == 2) return i == 0 ? (!"0".equals(TxOptions.get(getContext(), "TX_FPS_LIMIT", "0")) ? TxOptions.get(getContext(), "TX_FPS_LIMIT", "0") + " FPS" : "Off") : i == 1 ? (!TxPerformance.enabled(getContext()) ? "Off" : "On") : null;
        if (txPage == 3  // CONTROLS
        ) return i == 0 ? ("on".equals(txTouchMode()) ? "Always On" : "off".equals(txTouchMode()) ? "Off" : "Auto")
                : i == 1 ? Math.round(TxOptions.number(c, "TX_OPACITY", .6f) * 100) + "%"
                        : i == 2 ? Math.round(TxOptions.number(c, "TX_SENSITIVITY", 1f) * 100) + "%"
                                : i == 3 ? Math.round(TxOptions.number(c, "TX_DEADZONE", 0.08f) * 100) + "%"
                                        : i == 4 ? (!txDpad() ? "Off" : "On") : i == 5 ? (!txClicks() ? "Off" : "On") : null;
        if (txPage == 4) return i == 0 ? TxOptions.memory(c) : i == 1 ? TxOptions.thermal(c) : null;
        return null;
    }

    boolean hasLauncher() {
        return false;
    }

    void toLauncher() {
        toLauncher(false);
    }

    void toLauncher(boolean firstUse) {
        // Only an activity context can return; any other context does nothing.
        if (!(getContext() instanceof Activity)) return;
        TxReturn.home((Activity) getContext());
    }

    /** A synthetic touchscreen MotionEvent, for the self check. */
    MotionEvent makeEvent(int action, int[] ids, float[][] curs) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[ids.length];
        MotionEvent.PointerCoords[] cur = new MotionEvent.PointerCoords[ids.length];
        for (int i = 0; i < ids.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = ids[i];
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            cur[i] = new MotionEvent.PointerCoords();
            cur[i].x = curs[i][0];
            cur[i].y = curs[i][1];
            cur[i].pressure = 1f;
            cur[i].size = 1f;
        }
        // Builds a finger event on the touchscreen source with full pressure; `downT` from `press`
        // ties the move and up to the same gesture.
        return MotionEvent.obtain(downT, SystemClock.uptimeMillis(), action, ids.length, props, cur, 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    void send(MotionEvent e) {
        // Goes through the normal touch path, then recycles the event since nothing keeps it.
        onTouchEvent(e);
        e.recycle();
    }

    void press(float x, float y) {
        downT = SystemClock.uptimeMillis();
        send(makeEvent(MotionEvent.ACTION_DOWN, new int[]{0}, new float[][]{{x, y}}));
    }

    void release(float x, float y) {
        send(makeEvent(MotionEvent.ACTION_UP, new int[]{0}, new float[][]{{x, y}}));
    }

    void check(String name, boolean ok) {
        checks++;
        if (!ok) fails++;
        nativeLog("gamepad check: " + name + " " + (ok ? "ok" : "FAILED"));
    }

    void tapCheck(String name, float lx, float ly, long bit) {
        press(lx, ly);
        // The press must produce exactly this bit and nothing else, and the release must clear the
        // mask to 0.
        check(name + " pressed", lastBtn == bit);
        release(lx, ly);
        check(name + " released", lastBtn == 0);
    }

    /** Taps every control with synthetic touches and logs whether each one registers. */
    void selfCheck() {
        // Taps every visible control through the real touch path and logs a line per check. It
        // does nothing but log when the pad is hidden.
        fails = 0;
        checks = 0;
        reset();
        if (padOff) { nativeLog("touch test: physical controller active"); return; }
        check("Permanent 3D", full && !tap);
        check("Layout switch disabled", !inSwap(swapCx(), swapCy()));
        for (int i = 0; i <= 3; i++) {
            tapCheck(NAMES[i], faceX(i), faceY(i), 1L << i);
        }
        for (int b : K_BTNS) {
            if (!isClick(b) || txClicks()) {
                float bx = isDrop(b) ? dropCx(b) : isClick(b) ? clickCx(b) : pill(b).centerX();
                float by = isDrop(b) ? dropCy(b) : isClick(b) ? clickCy(b) : pill(b).centerY();
                tapCheck(NAMES[b], bx, by, 1L << b);
            }
        }
        if (txDpad()) {
            float a = u() * 38f;
            tapCheck("D-pad up", dpadCx(), dpadCy() - a, 1L << B_UP);
            tapCheck("D-pad right", dpadCx() + a, dpadCy(), 1L << B_RIGHT);
            tapCheck("D-pad down", dpadCx(), dpadCy() + a, 1L << B_DOWN);
            tapCheck("D-pad left", dpadCx() - a, dpadCy(), 1L << B_LEFT);
        }
        press(homeX(), homeY());
        // Moving a full radius clamps the value to 1. (r - 0.1r) / (0.8r - 0.1r) exceeds 1, so the
        // x axis becomes 32767, above the 30000 check.
        send(makeEvent(MotionEvent.ACTION_MOVE, new int[]{0}, new float[][]{{homeX() + stickR(0), homeY()}}));
        check("Movement right", lastAx[0] > 30000);
        release(homeX() + stickR(0), homeY());
        check("Movement released", lastAx[0] == 0 && lastAx[1] == 0);

        // The screen centre must be claimed by no control, so pressing there starts the floating
        // camera stick and moving its radius fully deflects it.
        float cx = (safeL() + safeR()) / 2f, cy = getHeight() * .5f;
        press(cx, cy);
        send(makeEvent(MotionEvent.ACTION_MOVE, new int[]{0}, new float[][]{{cx + stickR(1), cy}}));
        check("Unused screen operates camera", Math.abs(lastAx[2]) > 30000 && lastBtn == 0);
        release(cx + stickR(1), cy);
        check("Camera released", lastAx[2] == 0 && lastAx[3] == 0);
        reset();
        nativeLog("V8 touch test: " + checks + " checks, " + fails + " failed");
    }

    /** Touch control mode: "on", "off" or "auto" (the default). */
    String txTouchMode() {
        String m = TxOptions.get(getContext(), "TX_TOUCH_CONTROLS", "auto");
        // Any unknown value falls back to "auto".
        return "on".equals(m) || "off".equals(m) ? m : "auto";
    }

    /** True if an external, numbered game controller is connected (touchscreens, styluses and mice excluded). */
    static boolean anyPad() {
        // Only external, non-virtual devices with a controller number count; touch, stylus and
        // mouse sources are skipped. A joystick counts only if it reports both X and Y axes.
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice d = InputDevice.getDevice(id);
            if (d == null || d.isVirtual() || !d.isExternal()) continue;
            int s = d.getSources();
            if ((s & InputDevice.SOURCE_TOUCHSCREEN) == InputDevice.SOURCE_TOUCHSCREEN) continue;
            if ((s & InputDevice.SOURCE_STYLUS) == InputDevice.SOURCE_STYLUS) continue;
            if ((s & InputDevice.SOURCE_MOUSE) == InputDevice.SOURCE_MOUSE) continue;
            boolean pad = (s & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD;
            boolean joy = (s & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK && d.getMotionRange(MotionEvent.AXIS_X) != null && d.getMotionRange(MotionEvent.AXIS_Y) != null;
            if (d.getControllerNumber() > 0 && (pad || joy)) return true;
        }
        return false;
    }

    boolean computePadOff() {
        String m = txTouchMode();
        // "on" never hides the pad and "off" always does; "auto" hides it while `anyPad` finds a
        // controller.
        if ("on".equals(m))
            return false;
        if ("off".equals(m))
            return true;
        return anyPad();
    }

    void padsChanged() {   // controllers plugged in / unplugged, or the touch mode changed
        boolean off = computePadOff();
        // Acts only on a real change: fingers are released, the pause button is revealed, and the
        // change is logged.
        if (off != padOff) {
            padOff = off;
            reset();
            menuReveal();
            invalidate();
            nativeLog("gamepad: " + (off ? "touch controls hidden (mode=" + txTouchMode() + ")" : "touch controls active (mode=" + txTouchMode() + ")"));
        }
    }

    /** Shows the view in a full-screen popup over the activity, retrying until its window is laid out. */
    static void attachPopup(Activity a) {
        // Retries every 80 ms until the activity's decor view has a window token and a size.
        if (a == null || a.isFinishing() || view == null) return;
        View root = a.getWindow().getDecorView();
        if (root.getWindowToken() == null || root.getWidth() <= 0 || root.getHeight() <= 0) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    attachPopup(a);
                }
            }, 80);
            return;
        }
        if (popup != null && popup.isShowing()) try {
            popup.dismiss();
        } catch (Throwable ignored) {
        }
        // A full-screen, non-focusable popup takes touches without taking focus from the activity.
        // Clipping is off so it can cover cutout areas, and insets are requested again so the
        // layout sees them.
        popup = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setTouchable(true);
        popup.setFocusable(false);
        popup.setClippingEnabled(false);
        popup.setAttachedInDecor(true);
        popup.setWindowLayoutType(WindowManager.LayoutParams.TYPE_APPLICATION_PANEL);
        popup.showAtLocation(root, Gravity.NO_GRAVITY, 0, 0);
        view.requestApplyInsets();
        view.invalidate();
    }

    public static void onActivityFocus(Activity a) {
        // Re-checks controllers on each focus and shows the popup again if it is gone.
        if (view == null) return;
        view.padsChanged();
        if (popup == null || !popup.isShowing())
            attachPopup(a);
        else view.invalidate();
    }

    public static void menuKey(final int k) {
        // May be called from any thread; the key is handled on the main thread, where the view
        // lives.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (view != null)
                    view.menuKeyUi(k);
            }
        });
    }

    /** A menu key (MK_*) from a controller or keyboard, on the UI thread. */
    void menuKeyUi(int k) {
        // Keys are ignored while editing the layout or while a status screen is up. Only the
        // toggle works while the menu is closed.
        if (txEditing) return;
        if (txStatusCode() >= 0) return;
        if (k == MK_TOGGLE) {
            menuSet(!menuOpen);
            return;
        }
        if (!menuOpen) {
            return;
        }
        if (k == MK_UP) {
            // Adding `menuN() - 1` before the modulo wraps up from row 0 to the last row without
            // going negative.
            menuSel = (menuSel + menuN() - 1) % menuN();
        } else if (k == MK_DOWN) {
            menuSel = (menuSel + 1) % menuN();
        } else if (k == MK_OK) {
            menuAct(menuSel);
        } else if (k == MK_BACK) {
            if (txPage == 0) {
                menuSet(false);
            } else txMenuPage(0);
        } else if ((k == MK_LEFT || k == MK_RIGHT) && txPage >= 1 && txPage <= 3 && menuValue(menuSel) != null) {
            // Both left and right step forward, since `menuAct` only cycles one way.
            menuAct(menuSel);   // left / right steps an option's value
        }
        invalidate();
    }

    void txMenuText(Canvas c, String s, float x, float y, float px, int col) {
        menuPaint.setTextAlign(Paint.Align.LEFT);
        menuPaint.setTextSize(px);
        menuPaint.setColor(col);
        c.drawText(s, x, y, menuPaint);
    }

    /** The pause menu: a slanted backdrop on the right, the page title and its rows on the left. */
    void menuDraw(Canvas c) {
        // The paint is created lazily and reused. The backdrop is a quadrilateral from 70% of the
        // width at the top to 47% at the bottom, edged by a crimson and an amber line.
        if (menuPaint == null) menuPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint p = menuPaint;
        float w = getWidth(), h = getHeight(), u = dp;
        float sx = getResources().getDisplayMetrics().scaledDensity;
        int bg = 0xFF171B24, crimson = 0xFFCD1939, amber = 0xFFFFB65C, cream = 0xFFF5F5F5, navy = 0xFF242A35, edge = 0xFF394352;
        final RectF box = menuBox();
        p.setStyle(Paint.Style.FILL);
        p.setShader(null);
        c.drawColor(bg);
        float leftEdge = w * 0.70f, outerBottom = w * 0.47f;
        Path openingPanel = new Path();
        openingPanel.moveTo(leftEdge, 0);
        openingPanel.lineTo(w, 0);
        openingPanel.lineTo(w, h);
        openingPanel.lineTo(outerBottom, h);
        openingPanel.close();
        p.setColor(0xFF74182C);
        c.drawPath(openingPanel, p);
        p.setColor(crimson);
        p.setStrokeWidth(10f * u);
        c.drawLine(leftEdge, 0, outerBottom, h, p);
        p.setColor(amber);
        p.setStrokeWidth(2f * u);
        c.drawLine(w * 0.716f, 0, w * 0.486f, h, p);
        p.setColor(0x20FFFFFF);
        p.setStrokeWidth(u);
        // Eight thin translucent lines, 4.5% of the width apart, parallel to the panel edge.
        for (int i = 1; i < 9; i++) {
            float step = i * 0.045f;
            c.drawLine((0.72f + step) * w, 0, w * (step + 0.49f), h, p);
        }
        // the big X watermark on the panel
        p.setTypeface(Typeface.DEFAULT_BOLD);
        p.setTextAlign(Paint.Align.LEFT);
        p.setTextSize(h * 0.48f);
        p.setColor(0x24FFFFFF);
        c.drawText("X", w * 0.78f, h * 0.65f, p);
        // fade the page in over 180 ms
        float reveal = Math.min(1f, (SystemClock.uptimeMillis() - txOpened) / 180f);
        // Everything up to the matching `restoreToCount` fades in together with the page.
        int layer = c.saveLayerAlpha(0, 0, w, h, Math.round(reveal * 255f));

        String[] heads = {"PAUSED", "GRAPHICS", "PERFORMANCE", "CONTROLS", "SYSTEM", "SAVE MANAGEMENT", "RETURN TO LAUNCHER"};
        p.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        p.setTextSize(13f * sx);
        p.setColor(amber);
        float inset = 16f * u;
        c.drawText("TOKYO XANADU eX+", box.left, box.top + inset, p);
        p.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD_ITALIC));
        p.setTextSize(30f * sx);
        p.setColor(cream);
        // The title is ellipsized to the box width so long page names fit.
        String title = TextUtils.ellipsize(heads[txPage], new TextPaint(p), box.width(), TextUtils.TruncateAt.END).toString();
        c.drawText(title, box.left, box.top + 49f * u, p);

        p.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));

        for (int i = 0; i < menuN(); i++) {
            RectF row = menuRow(i);
            boolean hot = i == menuSel;
            p.setStyle(Paint.Style.FILL);
            p.setColor(hot ? crimson : navy);
            c.drawRoundRect(row, 5 * u, 5 * u, p);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(u);
            p.setColor(hot ? amber : edge);
            c.drawRoundRect(row, 5 * u, 5 * u, p);
            p.setStyle(Paint.Style.FILL);
            p.setColor(hot ? amber : 0xFF586173);
            c.drawRect(row.left, row.top, row.left + 4 * u, row.bottom, p);

            // The value is sized first so that the label gets what remains. That is the row width
            // minus 28 dp of padding, the value's width and a 12 dp gap, with at least 1 px.
            String tag = menuValue(i);
            float vw = 0;
            if (tag != null) {
                p.setTextSize(14f * sx);
                // A value may take at most 43% of the row width before it is ellipsized.
                tag = TextUtils.ellipsize(tag, new TextPaint(p), row.width() * 0.43f, TextUtils.TruncateAt.END).toString();
                vw = p.measureText(tag);
            }
            p.setTextSize(Math.min(17f * sx, row.height() * .54f));
            p.setColor(cream);
            float yd = row.centerY() - (p.ascent() + p.descent()) / 2f;
            float avail = Math.max(1, row.width() - 28f * u - vw - (tag == null ? 0 : 12f * u));
            String label = TextUtils.ellipsize(menuLabel(i), new TextPaint(p), avail, TextUtils.TruncateAt.END).toString();
            c.drawText(label, row.left + inset, yd, p);
            if (tag != null) {
                p.setTextSize(Math.min(14f * sx, row.height() * .48f));
                p.setColor(amber);
                yd = row.centerY() - (p.ascent() + p.descent()) / 2f;
                c.drawText(tag, row.right - 12 * u - p.measureText(tag), yd, p);
            }
        }
        p.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        p.setTextAlign(Paint.Align.CENTER);
        p.setTextSize(17f * sx);
        p.setColor(amber);
        float verX = w - 110f * u, verY = h - 58f * u;
        c.drawText("VERSION 1.1", verX, verY, p);
        p.setColor(cream);
        p.setTextSize(14f * sx);
        c.drawText("VULKAN RENDERER", verX, verY + 21f * u, p);
        // Only the graphics, performance, save and leave pages show a note; an empty string draws
        // nothing.
        String scope = txPage == 1 || txPage == 2 ? "Graphics changes apply next time you play."
                : txPage == 5 ? "Manage saves from the launcher." : txPage == 6 ? "Save your progress before returning." : "";
        if (!scope.isEmpty()) {   // wrapped note on the panel
            p.setTextAlign(Paint.Align.LEFT);
            p.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));
            p.setTextSize(15f * sx);
            p.setColor(cream);
            int dw = Math.max(1, (int) (w * .30f));
            StaticLayout text = StaticLayout.Builder.obtain(scope, 0, scope.length(), new TextPaint(p), dw).build();
            c.save();
            c.translate(w * .64f, h * .45f);
            text.draw(c);
            c.restore();
        }
        c.restoreToCount(layer);
        p.setTextAlign(Paint.Align.LEFT);
        // Keeps redrawing each frame until the fade-in completes.
        if (reveal < 1f) postInvalidateOnAnimation();
    }

    /** A row acts when the finger lifts on the same row it went down on. */
    boolean menuTouch(MotionEvent e) {
        // Only the primary down, up and cancel are handled; moves and extra pointers do nothing.
        int a = e.getActionMasked();
        float x = e.getX(e.getActionIndex()), y = e.getY(e.getActionIndex());
        if (a == MotionEvent.ACTION_DOWN) {
            menuDown = menuRowAt(x, y);
            if (menuDown >= 0) menuSel = menuDown;
            invalidate();
        } else if (a == MotionEvent.ACTION_UP) {
            int hit = menuDown;
            menuDown = -1;
            if (hit >= 0 && hit == menuRowAt(x, y)) menuAct(hit);
        }
        else if (a == MotionEvent.ACTION_CANCEL) menuDown = -1;
        return true;
    }

    /** One row's action, shared by touch and keys: opens a page, or steps the row's option. */
    void menuAct(int i) {
        Context c = getContext();
        // Every row action vibrates, whether from touch or a key.
        performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        if (txPage == 0) {
            // Home rows 1 to 5 open the page with the same number, and row 6 opens the leave
            // confirmation.
            if (i == M_RESUME) menuSet(false);
            else if (i == M_LEAVE) txMenuPage(6);
            else txMenuPage(i);
        } else if (txPage == 6) {
            if (i == 0) txMenuPage(0);
            else toLauncher();
        } else if (i == menuN() - 1) {
            txMenuPage(0);   // BACK
        } else if (txPage == 1) {
            if (i == 0) TxOptions.cycle(c, "DM_OPMODE", "0", "0", "1");
            if (i == 1) TxOptions.cycle(c, "DM_VK_ASYNC_PIPE", "1", "1", "0");
            if (i == 2) TxOptions.cycle(c, "DM_VK_PRESENT_TIMING", "1", "1", "0");
            if (i == 3) TxResolution.cycle(c);
        } else if (txPage == 2) {
            if (i == 0) {
                String v = TxOptions.get(getContext(), "TX_FPS_LIMIT", "0");
                // Steps 0, 30, 45, 60 and back to 0; any other stored value restarts at 0. The
                // throttle is cleared so the new limit reaches native code at once.
                TxOptions.set(getContext(), "TX_FPS_LIMIT", "0".equals(v) ? "30" : "30".equals(v) ? "45" : "45".equals(v) ? "60" : "0");
                txNextFpsCheck = 0;
                txSyncFpsLimit();
                invalidate();
                return;
            }
            // The overlay is toggled and suspended; it comes back on its own in `onDraw` once the
            // menu closes.
            if (i == 1) { TxPerformance.setEnabled(c, !TxPerformance.enabled(c)); txPerformance.suspend(); }
        } else if (txPage == 3) {
            // `padsChanged` applies the new touch mode at once, hiding or showing the pad.
            if (i == 0) { TxOptions.cycle(c, "TX_TOUCH_CONTROLS", "auto", "auto", "on", "off"); padsChanged(); }
            if (i == 1) TxOptions.cycle(c, "TX_OPACITY", "0.6", "0.35", "0.6", "0.85", "1.0");
            if (i == 2) TxOptions.cycle(c, "TX_SENSITIVITY", "1.0", "0.75", "1.0", "1.25", "1.5");
            if (i == 3) TxOptions.cycle(c, "TX_DEADZONE", "0.08", "0.04", "0.08", "0.12", "0.16");
            if (i == 4) TxOptions.cycle(c, "TX_DPAD", "1", "1", "0");
            if (i == 5) TxOptions.cycle(c, "TX_STICK_CLICKS", "1", "1", "0");
            // Returns early because `openTxEditor` redraws itself.
            if (i == 6) { openTxEditor(); return; }
        }
        invalidate();
    }

    public static void start(final Activity a) {
        final Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable() {
            @Override
            public void run() {
                // Everything waits until the activity window has a token and a size, checked every
                // 80 ms, because the popup needs it.
                View root = a.getWindow().getDecorView();
                if (root.getWindowToken() == null || root.getWidth() <= 0 || root.getHeight() <= 0) {
                    h.postDelayed(this, 80);   // wait for the activity window to be laid out
                    return;
                }
                ctx = a.getApplicationContext();
                view = new Gamepad(a);
                view.setPadSize(nativeEnv("DM_PAD_SCALE"), nativeEnv("DM_PAD_INSET"), nativeEnv("DM_PAD_RAISE"));
                // Input-device callbacks run on `h`, the main thread, so `padsChanged` always runs
                // on the UI thread.
                attachPopup(a);
                ((InputManager) a.getSystemService(Context.INPUT_SERVICE)).registerInputDeviceListener(new InputManager.InputDeviceListener() {
                    @Override
                    public void onInputDeviceAdded(int deviceId) {
                        view.padsChanged();
                    }

                    @Override
                    public void onInputDeviceRemoved(int deviceId) {
                        view.padsChanged();
                    }

                    @Override
                    public void onInputDeviceChanged(int deviceId) {
                        view.padsChanged();
                    }
                }, h);
                view.padsChanged();
                shakeStart(a);
                nativeLog("gamepad: touch controls shown (" + (view.tap ? "Tap" : view.full ? "3D" : "2D")
                        + (view.scaleSet == 1f && view.insetSet == 0f && view.raiseSet == 0f ? ""
                        : String.format(Locale.ROOT, ", size %.0f%%, inset %.0f%%, height %.0f%%",
                        view.scaleSet * 100f, view.insetSet * 100f, view.raiseSet * 100f)) + ")");
                if ("1".equals(nativeEnv("DM_SHOW_FPS"))) {
                    view.fpsSet(true);
                }
                // Any value other than "0" runs the self-check 1.5 s later, leaving time for the
                // layout to settle.
                String test = nativeEnv("DM_PAD_TEST");
                if (test != null && !test.equals("0")) {
                    h.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            view.selfCheck();
                        }
                    }, 1500);
                }
            }
        });
    }

    public static void reset_() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Posted because callers may be on any thread, and the view must be changed on the
                // UI thread.
                if (view != null) view.reset();
            }
        });
    }

    /** Rumbles the first controller that can, else the phone; 0 or less stops it. */
    public static void rumble(float strength) {
        // The first controller with a working vibrator wins; otherwise the phone vibrator is used.
        // Each call starts a 1000 ms pulse, and a strength of 0 or less cancels it.
        Vibrator vibrator = null;
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice device = InputDevice.getDevice(id);
            if (device != null && device.getControllerNumber() > 0 && device.getVibrator() != null
                    && device.getVibrator().hasVibrator()) {
                vibrator = device.getVibrator();
                break;
            }
        }
        if (vibrator == null && ctx != null) {
            vibrator = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
        }
        if (vibrator == null || !vibrator.hasVibrator()) return;
        if (strength <= 0f) {
            vibrator.cancel();
            return;
        }
        // With amplitude control, strength maps to 1..255; 0.5 gives round(127.5) = 128. Without
        // it, the default amplitude is used.
        vibrator.vibrate(VibrationEffect.createOneShot(1000,
                vibrator.hasAmplitudeControl() ? Math.max(1, Math.min(255, Math.round(strength * 255f))) : VibrationEffect.DEFAULT_AMPLITUDE),
                new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).build());
    }

    /** Shaking the phone shakes the controller: acceleration away from the slowly tracked gravity past the threshold (in G). */
    static void shakeStart(Context context) {
        // The threshold comes from `DM_SHAKE_G` if it parses as a positive number, else 1.5 G. No
        // accelerometer means the feature is off.
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sensors == null ? null : sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (sensor == null) {
            nativeLog("gamepad: no accelerometer, shaking the phone does nothing");
            return;
        }
        String env = System.getenv("DM_SHAKE_G");
        double threshold = 1.5;
        if (env != null) {
            try {
                if (Double.parseDouble(env) > 0) threshold = Double.parseDouble(env);
            } catch (NumberFormatException ignore) { }
        }
        final double thr = threshold;
        if (shake != null) sensors.unregisterListener(shake);   // a listener from an earlier start is dropped
        // The listener samples about every 16.7 ms and runs on the main thread; its fields track
        // gravity and the current shake.
        sensors.registerListener(shake = new SensorEventListener() {
            double gx, gy, gz;
            boolean init;
            boolean on;
            double peak;
            long last = -1;

            @Override
            public void onSensorChanged(SensorEvent event) {
                // Converts the readings from metres per second squared to G.
                double x = event.values[0] / 9.81;
                double y = event.values[1] / 9.81;
                double z = event.values[2] / 9.81;
                if (!init) {
                    gx = x;
                    gy = y;
                    gz = z;
                    init = true;
                }
                // The force is measured against the gravity estimate before that estimate moves 2%
                // toward the new sample. Slow tilts are absorbed, but sudden jolts stand out.
                double force = Math.sqrt((x - gx) * (x - gx) + (y - gy) * (y - gy) + (z - gz) * (z - gz));
                gx += (x - gx) * 0.02;
                gy += (y - gy) * 0.02;
                gz += (z - gz) * 0.02;
                if (force > thr) {
                    // A new shake starts with a fresh peak; the peak is logged once when the shake
                    // ends.
                    if (last < 0) peak = 0;
                    last = event.timestamp;
                    peak = Math.max(peak, force);
                }
                boolean shaking = last >= 0 && event.timestamp - last < 120000000L;   // held 120 ms after the last peak
                if (!shaking && last >= 0) {
                    nativeLog(String.format("gamepad: phone shaken (peak %.1f G)", peak));
                    last = -1;
                }
                // Native code is told only on the edges, when shaking starts or stops.
                if (shaking != on) {
                    on = shaking;
                    nativeShake(shaking);
                }
            }

            @Override
            public void onAccuracyChanged(Sensor s, int accuracy) { }
        }, sensor, 16667, new Handler(Looper.getMainLooper()));
        nativeLog(String.format("gamepad: shaking the phone shakes the controller (threshold %.2f G)", threshold));
    }

    /** Drops the shake listener when the game's activity pauses and takes it back when it resumes. */
    static void shakeListen(Context context, boolean on) {
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (shake == null || sensors == null) return;
        if (on) sensors.registerListener(shake, sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), 16667, new Handler(Looper.getMainLooper()));
        else sensors.unregisterListener(shake);
    }

    public static String ask(Activity activity, String title, String sub, String guide, String initial, int maxChars) {
        // No minimum length is required here. A cancel returns null, and an answer is decoded back
        // from UTF-8.
        byte[] answer = ask(activity, bytes(title), bytes(sub), bytes(guide), bytes(initial), maxChars, 0);
        return answer == null ? null : text(answer);
    }

    static byte[] bytes(String s) {
        return s == null ? null : s.getBytes(StandardCharsets.UTF_8);
    }

    static String text(byte[] b) {
        // A null part becomes an empty string, so absent and empty titles, hints and notes behave
        // the same.
        return b == null ? "" : new String(b, StandardCharsets.UTF_8);
    }

    /** Asks for a line of text in a dialog and blocks the calling thread until it closes; null when cancelled. */
    public static byte[] ask(final Activity a, byte[] titleBytes, byte[] subBytes, byte[] guideBytes, byte[] initialBytes, final int maxChars, int minChars) {
        final String title = text(titleBytes);
        final String sub = text(subBytes);
        final String guide = text(guideBytes);
        final String initial = text(initialBytes);
        // The minimum is capped at the maximum when one is set, so OK can always become enabled. A
        // minimum of 5 with a maximum of 3 becomes 3.
        final int min = maxChars > 0 ? Math.min(minChars, maxChars) : minChars;
        final String[] out = {null};
        final CountDownLatch done = new CountDownLatch(1);
        // The dialog is built on the main thread while the caller waits on the latch. The caller
        // must therefore be another thread, or the post never runs.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                LinearLayout layout = new LinearLayout(a);
                layout.setOrientation(LinearLayout.VERTICAL);
                int pad = (int) (a.getResources().getDisplayMetrics().density * 20f);
                layout.setPadding(pad, pad / 2, pad, 0);
                if (sub != null && !sub.isEmpty()) {
                    TextView subView = new TextView(a);
                    subView.setText(sub);
                    layout.addView(subView);
                }
                final EditText in = new EditText(a);
                in.setSingleLine(true);
                in.setText(initial);
                in.setSelection(in.getText().length());
                if (!guide.isEmpty()) in.setHint(guide);
                // The filter limits the text by Java char count.
                if (maxChars > 0) in.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxChars)});
                layout.addView(in);
                AlertDialog dialog = new AlertDialog.Builder(a, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                        .setTitle(title != null && !title.isEmpty() ? title : null).setView(layout)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int which) {
                                out[0] = in.getText().toString();
                                done.countDown();
                            }
                        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int which) {
                                done.countDown();
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface di) {
                                done.countDown();
                            }
                        }).create();
                // The keyboard is requested as soon as the dialog shows.
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                dialog.show();
                GradientDrawable background = new GradientDrawable();
                background.setColor(0xFF242A35);
                background.setCornerRadius(a.getResources().getDisplayMetrics().density * 6f);
                if (dialog.getWindow() != null) dialog.getWindow().setBackgroundDrawable(background);
                in.setTextColor(0xFFF5F5F5);
                in.setHintTextColor(0xFFB1B7C2);
                in.setBackgroundTintList(ColorStateList.valueOf(0xFFFFB65C));
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(0xFFFFB65C);
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(0xFFF5F5F5);
                in.requestFocus();
                final Button ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                // OK is enabled only while the text is at least the minimum length, checked now
                // and after every edit.
                ok.setEnabled(in.length() >= min);
                in.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) { }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        ok.setEnabled(editable.length() >= min);
                    }
                });
                // Test hook: after 1 s it enters one character and logs whether OK is enabled. It
                // then enters text containing a surrogate pair and presses OK.
                if ("2".equals(nativeEnv("DM_TEXT_TEST"))) {
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            in.setText("Z");
                            nativeLog("text box check: minimum " + min + ", OK with 1 character "
                                    + (ok.isEnabled() ? "enabled" : "disabled"));
                            in.setText("Zelda\ud83d\ude00");
                            ok.performClick();
                        }
                    }, 1000);
                }
            }
        });
        try {
            // An interrupted wait returns null, like a cancel.
            done.await();
        } catch (InterruptedException e) {
            return null;
        }
        // Cancel or back leaves `out[0]` null, so the result is null; otherwise the typed text is
        // returned as UTF-8.
        return out[0] != null ? out[0].getBytes(StandardCharsets.UTF_8) : null;
    }

    static native int nativeDefaultLayout();

    static native String nativeEnv(String name);

    static native long nativeFrames();

    /**
     * The ids are game slot numbers 0..15, and the coordinates are fractions 0..0.999 of the 16:9
     * picture. Only the first `count` entries are filled.
     */
    static native void nativeGameTouch(int[] ids, float[] xs, float[] ys, int count);

    static native long nativeGpuBusyNs();

    static native void nativeLog(String message);

    static native int nativeOpMode();

    /**
     * `hold` treats a false return as a failed pause, and `menuSet` then leaves for the launcher.
     */
    static native boolean nativePause(boolean pause);

    static native void nativeSetFpsLimit(int fps);

    static native void nativeShake(boolean on);

    /**
     * Receives the mask with one bit per `B_*` number and the axes in -32767..32767, with up
     * positive.
     */
    static native void nativeTouchPad(long buttons, int lx, int ly, int rx, int ry);

    /**
     * A value of zero or more makes the view show the status screen and take all touches.
     */
    static native int nativeTxStatus();
}
