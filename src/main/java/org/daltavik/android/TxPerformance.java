/*
 * Draws a five-column performance banner over the Gamepad view and lets the user drag it by a grip
 * strip. Each draw call lays out the banner with geometry(), then calls sample(). sample() works
 * out FPS and app CPU on the calling thread at most once a second, and hands the slower GPU,
 * battery and thermal reads to one shared background thread. That thread writes only the volatile
 * strings, which draw() reads on its next pass. touch() turns drags on the grip into a normalised
 * position, and the position is saved to preferences when the gesture ends.
 */
package org.daltavik.android;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class TxPerformance {
    static final String ENABLED = "TX_PERF_OSD";
    static final String POS_X = "TX_OSD_X";
    static final String POS_Y = "TX_OSD_Y";
    /**
     * One daemon thread shared by every instance, so sensor reads queue one after another and
     * never run in parallel.
     */
    static final ExecutorService SENSOR =
            Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "tx-osd-sensors");
                t.setDaemon(true);
                return t;
            });
    /**
     * Supplies size, density, redraw requests and the native frame and GPU counters.
     */
    final Gamepad owner;
    final Context context;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final RectF banner = new RectF(), grip = new RectF(), inner = new RectF();
    /**
     * A lastTime of zero marks that no sample has been taken yet, so the next sample shows "--"
     * instead of a delta.
     */
    long lastTime, lastFrames, lastCpu, lastGpuNs;
    String fps = "--", cpu = "--";
    /**
     * Written by the sensor thread and read by draw(), hence volatile.
     */
    volatile String gpu = "N/A", battery = "--", temperature = "--", thermal = "--";
    /**
     * Set while a sensor task is queued or running, so at most one is pending at a time.
     */
    volatile boolean sampling;
    /**
     * Fractions from 0 to 1 of the banner's free travel across and down the view, not pixels.
     */
    float posX = 0.5f, posY = 0.16f;
    /**
     * active is set only by draw(), so touch() ignores events until the banner has been drawn
     * since the last suspend().
     */
    boolean positionLoaded, active, dragging;
    float dragX, dragY;
    /**
     * Pointer id of the dragging finger; -1 means none.
     */
    int pointer = -1;
    /**
     * Keeps "no counter" from being logged on every failed read, until a read succeeds again.
     */
    boolean gpuUnavailableLogged;
    String gpuSource = "", gpuApp = "N/A";

    TxPerformance(Gamepad owner) {
        this.owner = owner;
        context = owner.getContext().getApplicationContext();
    }

    /**
     * The TX_PERF_OSD option is read with the DM_SHOW_FPS value passed as its default, and only
     * the exact string "1" enables the banner.
     */
    static boolean enabled(Context context) {
        return "1".equals(TxOptions.get(context, ENABLED,
                TxOptions.get(context, "DM_SHOW_FPS", "0")));
    }

    static void setEnabled(Context context, boolean enabled) {
        TxOptions.set(context, ENABLED, enabled ? "1" : "0");
    }

    /**
     * Non-finite input, such as NaN from a bad stored value, yields min rather than passing
     * through Math.max and Math.min.
     */
    float clamp(float value, float min, float max) {
        if (!Float.isFinite(value)) return min;
        return Math.max(min, Math.min(max, value));
    }

    float dp() {
        return owner.getResources().getDisplayMetrics().density;
    }

    /**
     * Called whenever the banner is disabled. It resets the timing so the next sample starts
     * fresh, forces the position to be reloaded from preferences, and drops any drag in progress.
     */
    void suspend() {
        lastTime = lastGpuNs = 0;
        gpuApp = "N/A";
        positionLoaded = active = dragging = false;
        pointer = -1;
        grip.setEmpty();
        banner.setEmpty();
    }

    /**
     * Returns the trimmed first line, or null for an empty file or on any failure, including a
     * missing or unreadable file.
     */
    String readCounter(String path) {
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            String line = reader.readLine();
            return line == null ? null : line.trim();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Rejects values outside 0 to 100, logs the source only when it differs from the last one, and
     * clears the unavailable flag so a later failure is logged again. For example, 37.6 becomes
     * "38%".
     */
    String reportGpu(double percent, String source) {
        if (!Double.isFinite(percent) || percent < 0 || percent > 100) return null;
        if (!source.equals(gpuSource)) {
            gpuSource = source;
            Log.i("TxGpu", "Utilization source: " + source);
        }
        gpuUnavailableLogged = false;
        return Math.round(percent) + "%";
    }

    // Tries the known vendor sysfs counters in turn; the first plausible value wins.
    String readGpu() {
        String primary[] = {
                "/sys/class/kgsl/kgsl-3d0/gpu_busy_percentage",
                "/sys/class/kgsl/kgsl-3d0/device/gpu_busy_percentage",
                "/sys/devices/platform/kgsl-3d0.0/kgsl/kgsl-3d0/gpu_busy_percentage",
                "/sys/kernel/gpu/gpu_busy_percentage",
                "/sys/class/misc/mali0/device/utilisation"
        };
        for (String path : primary) {
            String line = readCounter(path);
            // Accepts one to three digits with an optional percent sign, such as "87 %". A value
            // like "250" passes this check but is then rejected by reportGpu.
            if (line == null || !line.matches("\\d{1,3}\\s*%?")) continue;
            try {
                String result = reportGpu(Double.parseDouble(line.replace("%", "").trim()), path);
                if (result != null) return result;
            } catch (Exception ignored) {
            }
        }

        String busyFiles[] = {
                "/sys/class/kgsl/kgsl-3d0/gpubusy",
                "/sys/class/kgsl/kgsl-3d0/device/gpubusy",
                "/sys/devices/platform/kgsl-3d0.0/kgsl/kgsl-3d0/gpubusy"
        };
        for (String path : busyFiles) {
            String line = readCounter(path);
            if (line == null) continue;
            // These files hold a busy count and a total count. For example, "300 1000" gives 300 *
            // 100 / 1000 = 30%.
            String parts[] = line.split("\\s+");
            if (parts.length != 2) continue;
            try {
                double busy = Double.parseDouble(parts[0]);
                double total = Double.parseDouble(parts[1]);
                if (total <= 0 || busy < 0 || busy > total) continue;
                String result = reportGpu(busy * 100.0 / total, path);
                if (result != null) return result;
            } catch (Exception ignored) {
            }
        }

        // Only the first whitespace-separated token of this file is used.
        String ged = readCounter("/sys/kernel/ged/hal/gpu_utilization");
        if (ged != null) {
            String parts[] = ged.split("\\s+");
            if (parts.length >= 1) {
                try {
                    String result = reportGpu(
                            Double.parseDouble(parts[0]), "/sys/kernel/ged/hal/gpu_utilization");
                    if (result != null) return result;
                } catch (Exception ignored) {
                }
            }
        }

        File[] nodes = new File("/sys/class/devfreq").listFiles();
        if (nodes != null) {
            for (File node : nodes) {
                String name = node.getName().toLowerCase(Locale.ROOT);
                // Scans devfreq devices whose names contain "mali" or "gpu", case-insensitively,
                // and parses only the text before any '@' in their load file.
                if (!name.contains("mali") && !name.contains("gpu")) continue;
                File load = new File(node, "load");
                String line = readCounter(load.getPath());
                if (line == null) continue;
                int at = line.indexOf('@');
                if (at > 0) line = line.substring(0, at);
                line = line.trim();
                try {
                    String result = reportGpu(Double.parseDouble(line), load.getPath());
                    if (result != null) return result;
                } catch (Exception ignored) {
                }
            }
        }

        if (!gpuUnavailableLogged) {
            Log.i("TxGpu", "No readable GPU utilization counter");
            gpuUnavailableLogged = true;
        }
        return "N/A";
    }

    /**
     * Runs on the SENSOR thread. For example, battery level 45 with scale 50 gives "90%", and a
     * raw temperature of 315 gives "31.5°C".
     */
    void readSensors() {
        gpu = readGpu();
        try {
            // Registering a null receiver for the sticky battery broadcast just returns the last
            // battery Intent, without subscribing to updates.
            Intent intent = context.registerReceiver(
                    null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (intent != null) {
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                int raw = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Integer.MIN_VALUE);
                battery = level >= 0 && scale > 0
                        ? Math.round(level * 100f / scale) + "%" : "N/A";
                temperature = raw != Integer.MIN_VALUE
                        ? String.format(Locale.ROOT, "%.1f\u00b0C", raw / 10f) : "N/A";
            } else battery = temperature = "N/A";
        } catch (Exception e) { battery = temperature = "N/A"; }
        try {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // Indexed by PowerManager's thermal status values 0 to 6; any other value shows as
            // "N/A".
            String[] names = {"Normal", "Light", "Moderate", "Severe", "Critical",
                    "Emergency", "Shutdown"};
            int status = pm.getCurrentThermalStatus();
            thermal = status >= 0 && status < names.length ? names[status] : "N/A";
        } catch (Exception e) { thermal = "N/A"; }
    }

    void sample() {
        long now = SystemClock.uptimeMillis();
        // Throttles to one sample per second. Draws that arrive in between reuse the previous
        // strings.
        if (lastTime != 0 && now - lastTime < 1000) return;
        long frames = Gamepad.nativeFrames();
        long gpuNs = 0;
        // gpuNs stays 0 if the native method is absent, which leaves gpuApp at "N/A".
        try { gpuNs = Gamepad.nativeGpuBusyNs(); } catch (UnsatisfiedLinkError ignored) { }
        gpuApp = "N/A";
        if (lastTime != 0 && lastGpuNs > 0 && gpuNs > lastGpuNs) {
            long elapsedMs = now - lastTime, gpuDeltaNs = gpuNs - lastGpuNs;
            if (elapsedMs >= 1000 && elapsedMs < 5000) {
                // Busy nanoseconds over elapsed nanoseconds. For example, 500,000,000 ns in 1000
                // ms gives 50%. Readings up to 105% are accepted and shown as at most "~100%".
                double percent = gpuDeltaNs * 100.0 / (elapsedMs * 1_000_000.0);
                if (Double.isFinite(percent) && percent >= 0 && percent <= 105)
                    gpuApp = "~" + Math.round(Math.min(100, percent)) + "%";
            }
        }
        lastGpuNs = gpuNs;
        long cpuTime = android.os.Process.getElapsedCpuTime();
        if (lastTime != 0) {
            long elapsedMs = now - lastTime, frameDelta = frames - lastFrames, cpuDelta = cpuTime - lastCpu;
            // A gap of 5 seconds or more, for example after a pause, or a counter that moved
            // backwards, discards the deltas and shows "--".
            if (elapsedMs > 0 && elapsedMs < 5000 && frameDelta >= 0 && cpuDelta >= 0) {
                fps = String.format(Locale.ROOT, "%.0f", frameDelta * 1000.0 / elapsedMs);
                int cores = Math.max(1, Runtime.getRuntime().availableProcessors());
                // Process CPU time is divided over all cores. For example, 1500 ms of CPU in 1000
                // ms on 4 cores gives 37.5, shown as "38%".
                double percent = cpuDelta * 100.0 / (elapsedMs * cores);
                cpu = Math.round(Math.max(0, Math.min(100, percent))) + "%";
            } else { fps = "--"; cpu = "--"; }
        } else { fps = "--"; cpu = "--"; }
        lastTime = now;
        lastFrames = frames;
        lastCpu = cpuTime;
        if (!sampling) {
            sampling = true;
            // The finally block clears the flag even if readSensors throws, so later samples can
            // queue again.
            SENSOR.execute(() -> {
                try {
                    readSensors();
                } finally {
                    sampling = false;
                }
            });
        }
        // Requests a redraw just after the 1-second throttle ends, so the banner keeps refreshing
        // without input.
        owner.postInvalidateDelayed(1050);
    }

    /**
     * Loads the saved position once per enable. It then sizes the banner and maps posX and posY
     * into the space left inside an 8dp margin. For example, with a 1000px view at density 2 the
     * width is min(550, 410, 968) = 410, the centre x range is 221 to 779, and posX 0.5 puts the
     * centre at 500.
     */
    void geometry() {
        float density = dp();
        float viewWidth = owner.getWidth(),
              viewHeight = owner.getHeight();
        if (!positionLoaded) {
            posX = clamp(TxOptions.number(context, POS_X, 0.5f), 0, 1);
            posY = clamp(TxOptions.number(context, POS_Y, 0.16f), 0, 1);
            positionLoaded = true;
        }
        float width = Math.min(275f * density,
                      Math.min(viewWidth * 0.41f, viewWidth - 16f * density)),
              height = Math.min(32f * density, viewHeight * 0.14f);
        float margin = 8f * density,
              minCx = margin + width / 2f,
              maxCx = viewWidth - margin - width / 2f,
              minCy = margin + height / 2f,
              maxCy = viewHeight - margin - height / 2f,
              cx = minCx + Math.max(0, maxCx - minCx) * posX,
              cy = minCy + Math.max(0, maxCy - minCy) * posY;
        banner.set(cx - width / 2f, cy - height / 2f,
                   cx + width / 2f, cy + height / 2f);
        // The grip is a 15dp strip on the left edge of the banner; only touches that start here
        // begin a drag.
        grip.set(banner.left, banner.top, banner.left + 15f * density, banner.bottom);
    }

    void text(Canvas canvas, String value, float x, float y,
                      float textSize, int color, float width, boolean bold) {
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(Typeface.create("sans-serif-condensed",
                bold ? Typeface.BOLD : Typeface.NORMAL));
        paint.setTextSize(textSize);
        paint.setColor(color);
        float measured = paint.measureText(value);
        // Shrinks the text to fit the cell. For example, a 22px label measuring 60px in a 40px
        // cell is redrawn at 22 * 40 / 60 ≈ 14.7px.
        if (measured > width && measured > 0) paint.setTextSize(textSize * width / measured);
        canvas.drawText(value, x, y, paint);
    }

    void draw(Canvas canvas) {
        if (!enabled(context)) { suspend(); return; }
        if (owner.getWidth() < 1 || owner.getHeight() < 1) return;
        active = true;
        geometry();
        // sample() runs after geometry() so that its delayed redraw keeps this loop going while
        // the banner is enabled.
        sample();
        float density = dp();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xD9171B24);
        canvas.drawRoundRect(banner, 4f * density, 4f * density, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(0.7f * density);
        paint.setColor(0xFF586173);
        canvas.drawRoundRect(banner, 4f * density, 4f * density, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFFCD1939);
        canvas.drawRect(banner.left + 3f * density, banner.top + 1f * density,
                        banner.right - 3f * density, banner.top + 2.5f * density, paint);
        paint.setColor(dragging ? 0xFFFFB65C : 0xFFB1B7C2);
        for (int i = 0; i < 3; i++) {
            canvas.drawCircle(grip.centerX() - 2f * density,
                              grip.centerY() + (i - 1) * 4 * density, density, paint);
            canvas.drawCircle(grip.centerX() + 2f * density,
                              grip.centerY() + (i - 1) * 4 * density, density, paint);
        }
        // The area right of the grip, less 3dp of padding, is split into five equal cells.
        float x = grip.right, cell = (banner.right - x - 3f * density) / 5f;
        // When no system GPU counter is readable, the GPU column shows the native busy-time
        // estimate and changes its label to match.
        String values[] = {fps, cpu, "N/A".equals(gpu) ? gpuApp : gpu,
                           temperature, thermal};
        String labels[] = {"FPS", "APP CPU",
                           "N/A".equals(gpu) ? "GPU APP" : "GPU", "BATTERY", "THERMAL"};
        for (int i = 0; i < 5; i++) {
            float cx = x + (i + 0.5f) * cell;
            if (i > 0) {
                paint.setColor(0x305F6878);
                paint.setStrokeWidth(0.7f * density);
                canvas.drawLine(x + i * cell, banner.top + 5f * density,
                                x + i * cell, banner.bottom - 4f * density, paint);
            }
            text(canvas, labels[i], cx, banner.top + 12f * density,
                    8f * density, 0xFFB1B7C2, cell - 3f * density, true);
            int color = i == 3 ? 0xFFFFB65C : 0xFFF5F5F5;
            if (i == 0) {
                // FPS uses one colour at 30 or above and another below. "--" fails to parse, so
                // the default colour stays.
                try { color = Float.parseFloat(fps) >= 30 ? 0xFF86EFAC : 0xFFFFB65C; }
                catch (Exception ignored) { }
            }
            text(canvas, values[i], cx, banner.top + 25f * density,
                    11f * density, color, cell - 3f * density, true);
        }
    }

    boolean touch(MotionEvent event) {
        // Returning false lets the event pass to the rest of the view.
        if (!active || !enabled(context)) return false;
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            if (!grip.contains(event.getX(), event.getY())) return false;
            dragging = true;
            pointer = event.getPointerId(0);
            // Keeps the finger's offset from the banner centre, so the banner does not jump under
            // the finger when dragging starts.
            dragX = event.getX() - banner.centerX();
            dragY = event.getY() - banner.centerY();
            owner.invalidate();
            return true;
        }
        if (!dragging) return false;
        if (action == MotionEvent.ACTION_MOVE) {
            // Follows only the pointer that started the drag. Math.max(1, ...) below avoids
            // dividing by zero when there is no travel.
            int index = event.findPointerIndex(pointer);
            if (index >= 0) {
                float margin = 8f * dp();
                float minCx = margin + banner.width() / 2f,
                      maxCx = owner.getWidth() - margin - banner.width() / 2f,
                      minCy = margin + banner.height() / 2f,
                      maxCy = owner.getHeight() - margin - banner.height() / 2f;
                float cx = event.getX(index) - dragX,
                      cy = event.getY(index) - dragY;
                posX = clamp((cx - minCx) / Math.max(1, maxCx - minCx), 0, 1);
                posY = clamp((cy - minCy) / Math.max(1, maxCy - minCy), 0, 1);
                geometry();
                owner.invalidate();
            }
        }
        // Saves the position when the gesture ends or the tracked finger lifts. If the tracked
        // finger lifts, dragging stays set until UP or CANCEL, but with pointer at -1 later moves
        // find no index and leave the banner in place.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL ||
                (action == MotionEvent.ACTION_POINTER_UP &&
                 event.getPointerId(event.getActionIndex()) == pointer)) {
            TxOptions.prefs(context).edit().putString(POS_X, Float.toString(posX))
                    .putString(POS_Y, Float.toString(posY)).apply();
            pointer = -1;
            if (action != MotionEvent.ACTION_POINTER_UP) dragging = false;
            owner.invalidate();
        }
        // Every event is consumed while a drag is in progress.
        return true;
    }
}
