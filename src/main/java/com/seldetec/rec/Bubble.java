/*
 * Floating recording remote drawn in a system overlay window that the service shows, hides and
 * feeds state to. update() passes the service's JSON state into the Lamp view, which redraws and
 * resizes itself through wantW() and onMeasure(). Touches on the Lamp either drag the window, by
 * rewriting the shared layout params through moveTo(), or count as taps that call back into the
 * service. When a drag ends, settle() animates to the nearer side and saves the spot in Prefs,
 * which the constructor reads back on the next creation.
 */
package com.seldetec.rec;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;

import org.json.JSONObject;

/**
 * The floating bubble: a small lamp, draggable anywhere, snapping to the
 * nearest side, and the whole remote.
 *
 * Idle: a calm dot. One tap asks to begin.
 * Recording: a red lamp with a ticking clock; one tap reveals pause and stop.
 * Holding the lamp for a moment while idle asks to quit the app.
 */
final class Bubble {

    private final RecService svc;
    private final WindowManager wm;

    /**
     * One params object is reused for the bubble's whole life. moveTo() and settle() mutate it in
     * place, so hide() followed by show() reappears at the last position.
     */
    private final WindowManager.LayoutParams lp;
    private final Lamp view;
    /**
     * Guards addView/removeView so repeated show() or hide() calls do nothing, and keeps
     * updateViewLayout from running on a detached view.
     */
    private boolean shown;
    private final float dp;

    Bubble(RecService svc) {
        this.svc = svc;
        this.wm = (WindowManager) svc.getSystemService(Context.WINDOW_SERVICE);
        this.dp = svc.getResources().getDisplayMetrics().density;
        this.view = new Lamp(svc);
        // Not focusable, so keys and focus stay with whatever app is underneath. NO_LIMITS lets
        // the window run past the screen edge while it is being dragged.
        lp = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        lp.gravity = Gravity.TOP | Gravity.START;
        // A stored x of -1 means it has never been placed; show() turns that into a right-edge
        // position. The y default is 180dp, so 360 px at density 2.
        lp.x = Prefs.sp(svc).getInt("bubbleX", -1);
        lp.y = Prefs.sp(svc).getInt("bubbleY", Math.round(180 * dp));
        lp.windowAnimations = android.R.style.Animation_Toast;
    }

    void show() {
        if (shown) return;
        DisplayMetrics dm = svc.getResources().getDisplayMetrics();
        // First placement hugs the right edge with a 6dp gap. With a 1080 px screen and density
        // 2.75 the idle lamp is 132 px and the gap rounds to 17, giving x = 931.
        if (lp.x < 0) lp.x = dm.widthPixels - view.wantW() - Math.round(6 * dp);
        try {
            wm.addView(view, lp);
            shown = true;
        } catch (RuntimeException e) {
            // addView can throw, for example when overlays are not allowed. shown stays false, so
            // a later show() tries again.
            shown = false;
        }
    }

    void hide() {
        if (!shown) return;
        try {
            wm.removeView(view);
        } catch (RuntimeException ignored) {}
        // Cleared even when removeView throws, so the bubble is always considered gone afterwards.
        shown = false;
    }

    void update(JSONObject s) {
        String phase = s.optString("phase", "idle");
        // Missing keys fall back to "idle" and zeros. Called repeatedly as the service ticks, so
        // every call may redraw or resize the lamp.
        view.set(phase, s.optInt("count"), s.optLong("elapsedMs"));
    }

    /**
     * The params are updated even while hidden, so the next show() uses the new spot.
     */
    private void moveTo(int x, int y) {
        lp.x = x;
        lp.y = y;
        if (shown) {
            try {
                wm.updateViewLayout(view, lp);
            } catch (RuntimeException ignored) {}
        }
    }

    /** Snap to the nearer edge and remember the spot. */
    private void settle() {
        DisplayMetrics dm = svc.getResources().getDisplayMetrics();
        int w = view.getWidth();
        // Picks a side by comparing the bubble's centre with mid-screen. On a 1080 px screen, a
        // 132 px bubble at x=400 has its centre at 466, which is below 540, so it goes left.
        int goal = lp.x + w / 2 < dm.widthPixels / 2
                ? Math.round(6 * dp)
                : dm.widthPixels - w - Math.round(6 * dp);
        // Keeps a 24dp margin top and bottom. At density 2.75 with a 2400 px screen and a 132 px
        // lamp, y is clamped to the range 66 to 2202.
        int y = Math.max(Math.round(24 * dp),
                Math.min(lp.y, dm.heightPixels - view.getHeight() - Math.round(24 * dp)));
        ValueAnimator a = ValueAnimator.ofInt(lp.x, goal);
        a.setDuration(220);
        a.setInterpolator(new DecelerateInterpolator(1.6f));
        // Only x is animated; y is fixed at the clamped value, and every frame goes through
        // moveTo().
        a.addUpdateListener(an -> moveTo((int) an.getAnimatedValue(), y));
        a.start();
        // The final position is saved immediately rather than when the animation finishes.
        Prefs.sp(svc).edit().putInt("bubbleX", goal).putInt("bubbleY", y).apply();
    }

    // ------------------------------------------------------------ the lamp

    private final class Lamp extends View {
        /**
         * p is shared by every shape, so its shader, style and colour are reset before each use;
         * ink is kept for text.
         */
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rr = new RectF();

        /**
         * Mirrors the service's phase string: "idle", "countdown", "recording", "paused" or
         * "saving".
         */
        private String phase = "idle";
        private int count;
        private long elapsed;

        private boolean open;            // recording menu revealed
        /**
         * Time the menu was opened or last used; the menu closes itself 5 s after this.
         */
        private long openedAt;
        private float downX, downY;
        /**
         * Window position at touch-down. The drag adds the total finger offset to this, so
         * rounding errors never pile up.
         */
        private int startX, startY;
        private boolean dragging;
        /** Set once the long press has quit; the release that follows is then no tap. */
        private boolean held;
        /**
         * Last touch time, which drives dimming. It starts at construction, so a new lamp begins
         * bright.
         */
        private long touchedAt = SystemClock.uptimeMillis();

        private final int slop;
        /**
         * Runs only if nothing cancels it within the long-press timeout plus 150 ms, and quits
         * only while idle and not dragging.
         */
        private final Runnable longPress = () -> {
            if (dragging || !"idle".equals(phase)) return;
            performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            held = true;
            svc.startService(new Intent(svc, RecService.class).setAction(RecService.ACT_QUIT));
        };
        /**
         * Just forces a redraw, so onDraw checks the dimming threshold again.
         */
        private final Runnable fade = this::invalidate;

        Lamp(Context c) {
            super(c);
            slop = ViewConfiguration.get(c).getScaledTouchSlop();
            ink.setColor(0xFFF3E6C4);
            ink.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            ink.setTextSize(13 * dp);
            ink.setFontFeatureSettings("tnum");
            // Draws into a hardware layer, so the alpha set in onDraw fades the lamp as one
            // composited image.
            setLayerType(LAYER_TYPE_HARDWARE, null);
        }

        int lampD() { return Math.round(48 * dp); }

        /**
         * At density 2: idle is 96 px; recording with the menu closed adds 124 px for a total of
         * 220; opening the menu adds 192 px for a total of 412.
         */
        int wantW() {
            boolean live = "recording".equals(phase) || "paused".equals(phase) || "saving".equals(phase);
            int w = lampD() + (live ? Math.round(62 * dp) : 0);
            if (live && open) w += Math.round(96 * dp);
            return w;
        }

        void set(String ph, int n, long ms) {
            // A change to elapsed alone only redraws; only a phase or count change can trigger a
            // new layout.
            boolean changed = !ph.equals(phase) || n != count;
            // The menu survives switching between recording and paused, but closes on any other
            // phase change.
            if (!ph.equals(phase) && !"recording".equals(ph) && !"paused".equals(ph)) open = false;
            phase = ph;
            count = n;
            elapsed = ms;
            // Closes a stale menu on a state push. tap()'s delayed check cannot do this once
            // openedAt has been refreshed.
            if (open && SystemClock.uptimeMillis() - openedAt > 5000) {
                open = false;
                changed = true;
            }
            // Relayout happens only when the width would actually change.
            if (changed && getWidth() != wantW()) requestLayout();
            invalidate();
        }

        @Override protected void onMeasure(int ws, int hs) {
            // Ignores the parent's measure specs; the size always follows the phase and menu
            // state.
            setMeasuredDimension(wantW(), lampD());
        }

        @Override protected void onDraw(Canvas c) {
            // cy is both the end-cap radius and the light's centre, so the light sits inside the
            // left square of height h.
            float h = getHeight(), w = getWidth(), cy = h / 2;
            long idleFor = SystemClock.uptimeMillis() - touchedAt;
            boolean rec = "recording".equals(phase);
            boolean pau = "paused".equals(phase);
            boolean sav = "saving".equals(phase);

            // While recording, dim the lamp once it has gone untouched for 3.5 s.
            setAlpha(rec && !open && idleFor > 3500 ? 0.55f : 0.96f);
            if (rec && !open && idleFor <= 3500) {
                removeCallbacks(fade);
                // Schedules a redraw 100 ms past the threshold. If idleFor is 1000 the redraw
                // comes 2600 ms later, at 3600, and the lamp dims. Removing the callback first
                // keeps repeated draws from stacking timers.
                postDelayed(fade, 3600 - idleFor);
            }

            // The body: one slab with a gradient edge.
            rr.set(dp, dp, w - dp, h - dp);
            p.setShader(null);
            p.setStyle(Paint.Style.FILL);
            p.setColor(0xF20B0A08);
            c.drawRoundRect(rr, cy, cy, p);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(1.6f * dp);
            p.setShader(new LinearGradient(0, 0, 0, h, 0xFFF1D58A, 0xFF8A6A2A, Shader.TileMode.CLAMP));
            c.drawRoundRect(rr, cy, cy, p);

            // The light, coloured by phase.
            float r = cy * 0.52f;
            int core = rec ? 0xFFFF3B30
                    : pau ? 0xFFF2A93B
                    : sav ? 0xFFC9A24A
                    : "countdown".equals(phase) ? 0xFFE0453A : 0xFF6E1418;
            if (rec || "countdown".equals(phase)) {
                // A bloom of the lamp itself.
                p.setStyle(Paint.Style.FILL);
                // Keeps the core colour's RGB at partial alpha and fades it to fully transparent
                // at 2.1 times the light's radius.
                p.setShader(new RadialGradient(cy, cy, r * 2.1f, (core & 0x00FFFFFF) | 0x66000000,
                        0, Shader.TileMode.CLAMP));
                c.drawCircle(cy, cy, r * 2.1f, p);
            }
            p.setStyle(Paint.Style.FILL);
            // The gradient centre is offset up and to the left, which gives the light a highlight.
            p.setShader(new RadialGradient(cy - r * 0.35f, cy - r * 0.4f, r * 1.4f,
                    lighten(core), core, Shader.TileMode.CLAMP));
            c.drawCircle(cy, cy, r, p);
            p.setShader(null);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(1.2f * dp);
            p.setColor(0xFFC9A24A);
            c.drawCircle(cy, cy, r + 2.2f * dp, p);

            if ("countdown".equals(phase) && count > 0) {
                // A copy, so the shared ink's typeface and size stay as they were for the clock.
                Paint cp = new Paint(ink);
                cp.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD));
                cp.setTextSize(20 * dp);
                cp.setColor(0xFFFFFFFF);
                cp.setTextAlign(Paint.Align.CENTER);
                c.drawText(String.valueOf(count), cy, cy + 7 * dp, cp);
            }

            // Paused: two bars over the lamp.
            if (pau) {
                p.setStyle(Paint.Style.FILL);
                p.setColor(0xFF1A1206);
                c.drawRect(cy - 4.5f * dp, cy - 5 * dp, cy - 1.5f * dp, cy + 5 * dp, p);
                c.drawRect(cy + 1.5f * dp, cy - 5 * dp, cy + 4.5f * dp, cy + 5 * dp, p);
            }

            // The live clock beside the light.
            if (rec || pau || sav) {
                ink.setTextAlign(Paint.Align.LEFT);
                // While saving, an ellipsis replaces the time that RecService.clock formats.
                String clock = sav ? "…" : RecService.clock(elapsed);
                ink.setColor(pau ? 0xFFF2A93B : 0xFFF3E6C4);
                // The text starts 4dp past the lamp's square, since that square is h wide.
                c.drawText(clock, h + 4 * dp, cy + 4.5f * dp, ink);
            }

            // The revealed menu: pause/resume, then stop.
            if ((rec || pau) && open) {
                // Same menu origin that tap() uses for hit-testing. The pause/resume icon sits
                // about 19–31dp in and the stop square is centred 68dp in.
                float x = lampD() + 62 * dp;
                // pause | resume
                p.setStyle(Paint.Style.FILL);
                p.setColor(0xFFF3E6C4);
                if (rec) {
                    c.drawRect(x + 19 * dp, cy - 7 * dp, x + 22.5f * dp, cy + 7 * dp, p);
                    c.drawRect(x + 25.5f * dp, cy - 7 * dp, x + 29 * dp, cy + 7 * dp, p);
                } else {
                    Path t = new Path();
                    t.moveTo(x + 20 * dp, cy - 7 * dp);
                    t.lineTo(x + 31 * dp, cy);
                    t.lineTo(x + 20 * dp, cy + 7 * dp);
                    t.close();
                    c.drawPath(t, p);
                }
                // stop
                float sx = x + 68 * dp;
                p.setColor(0xFFFF3B30);
                rr.set(sx - 7 * dp, cy - 7 * dp, sx + 7 * dp, cy + 7 * dp);
                c.drawRoundRect(rr, 2 * dp, 2 * dp, p);
                // hairline between
                p.setColor(0x33F3E6C4);
                c.drawRect(x - 1, cy - 12 * dp, x, cy + 12 * dp, p);
            }
        }

        private int lighten(int c) {
            // Brightens each channel by a fixed amount, capped at 255. For example, (100, 50, 40)
            // becomes (190, 120, 100), and a red value of 200 becomes 255.
            int r = Math.min(255, Color.red(c) + 90);
            int g = Math.min(255, Color.green(c) + 70);
            int b = Math.min(255, Color.blue(c) + 60);
            return Color.rgb(r, g, b);
        }

        @Override public boolean onTouchEvent(MotionEvent e) {
            // Any touch resets the dim timer.
            touchedAt = SystemClock.uptimeMillis();
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = e.getRawX();
                    downY = e.getRawY();
                    startX = lp.x; startY = lp.y;
                    dragging = false;
                    held = false;
                    postDelayed(longPress, ViewConfiguration.getLongPressTimeout() + 150);
                    invalidate();
                    return true;
                case MotionEvent.ACTION_MOVE: {
                    // Raw screen coordinates are used because the view itself moves during the
                    // drag; view-local coordinates would shift under the finger.
                    float dx = e.getRawX() - downX, dy = e.getRawY() - downY;
                    // A drag starts only after movement passes the touch slop, and it also cancels
                    // the pending long press.
                    if (!dragging && Math.hypot(dx, dy) > slop) {
                        dragging = true;
                        removeCallbacks(longPress);
                    }
                    if (dragging) moveTo(startX + Math.round(dx), startY + Math.round(dy));
                    return true;
                }
                case MotionEvent.ACTION_UP:
                    removeCallbacks(longPress);
                    // A finished drag snaps to a side. Otherwise the release counts as a tap at
                    // the view-local x, unless the long press has already quit.
                    if (dragging) { settle(); return true; }
                    if (!held) tap(e.getX());
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    removeCallbacks(longPress);
                    // A cancelled drag still snaps to a side, but a cancel never counts as a tap.
                    if (dragging) settle();
                    return true;
            }
            return false;
        }

        /**
         * Decides using the service's own phase rather than the drawn string. Idle starts,
         * countdown stops, and saving or any other phase is ignored. With the menu open at density
         * 2, the menu begins at 220 px: (220, 312) toggles pause and 312 or more stops. Anywhere
         * else toggles the menu.
         */
        private void tap(float x) {
            performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
            RecService.Phase ph = svc.phase();
            if (ph == RecService.Phase.IDLE) {
                svc.requestStart();
                return;
            }
            if (ph == RecService.Phase.COUNTDOWN) {
                svc.stop();
                return;
            }
            if (ph != RecService.Phase.RECORDING && ph != RecService.Phase.PAUSED) return;
            float menuX = lampD() + 62 * dp;
            if (open && x > menuX && x < menuX + 46 * dp) {
                svc.togglePause();
                // Using the menu restarts its 5 s auto-close.
                openedAt = SystemClock.uptimeMillis();
                return;
            }
            if (open && x >= menuX + 46 * dp) {
                open = false;
                svc.stop();
                requestLayout();
                return;
            }
            open = !open;
            openedAt = SystemClock.uptimeMillis();
            requestLayout();
            invalidate();
            // Closes only if 5 s have really passed since openedAt. If the menu was used in the
            // meantime, this does nothing and set() closes it later.
            if (open) postDelayed(() -> {
                if (open && SystemClock.uptimeMillis() - openedAt >= 5000) {
                    open = false;
                    requestLayout();
                    invalidate();
                }
            }, 5100);
        }
    }
}
