/*
 * Draws and feeds the on-screen controls, whose geometry and hit testing are held by native code.
 * A Runnable on the main looper polls native state every POLL_MS: bit 1 triggers a relayout, and
 * bit 0 turns the controls on or off, releasing all held keys when they go off. Drawing happens
 * only in redraw, which needs a live surface and paints the shapes from nativeGetShapes only while
 * active and laid out. Touch events go to nativeTouch one pointer at a time, and a returned bit 1
 * fires the MenuListener. gamepadInUse filters touches and is mirrored to native code.
 */
package io.github.melroren;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * On-screen touch controls. Geometry and hit-testing live on the native
 * side; this class only draws the shapes it reports and forwards touch
 * events. Rendered on its own SurfaceView whose Z order is placed above
 * the game's surface.
 */
public class TouchControlsView extends SurfaceView implements SurfaceHolder.Callback {

    /*--- engine bridge --------------------------------------------------*/

    private static native int  nativePoll();          // bit0 active, bit1 relayout needed
    /**
     * Takes the view size in pixels and the display density, so native code can size the controls
     * in dp.
     */
    private static native void nativeLayout(int w, int h, float density);
    /** Fills out[FLOATS_PER_SHAPE*i...] = (layout, btn, x, y, w, h, alpha); returns count. */
    private static native int  nativeGetShapes(float[] out);
    /**
     * Returns a bit mask, and only bit 1 (value 2), the menu request, is read here.
     */
    private static native int  nativeTouch(int action, int pointerId, float x, float y);
    private static native void nativeReleaseAll();
    private static native void nativeSetGamepadInUse(boolean inUse);
    /**
     * Called at most once per button index, because the result is cached in labels.
     */
    private static native String nativeButtonLabel(int btn);

    /**
     * Must match the layout written by nativeGetShapes, and it also sizes the shapes buffer.
     */
    private static final int FLOATS_PER_SHAPE = 7;
    private static final int POLL_MS = 100;
    /**
     * Height of the top and bottom edge bands in dp. At density 2.0 this is 96 pixels.
     */
    private static final float SYSTEM_EDGE_DP = 48.0f;

    /*--- state ----------------------------------------------------------*/

    interface MenuListener { void onMenuRequested(); }

    /**
     * Posting to the main looper keeps the poll on the same thread as touch handling, surface
     * callbacks and MainActivity's calls into this view.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint label = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Mirrors bit 0 of the last poll and gates both drawing and touch handling.
     */
    private boolean active;
    private boolean gamepadInUse;     // see setGamepadInUse()
    /**
     * Becomes true after the first nativeLayout call with a non-zero size and never goes back to
     * false.
     */
    private boolean laidOut;
    private MenuListener menuListener;
    /**
     * lockCanvas is used only between surfaceCreated and surfaceDestroyed.
     */
    private boolean surfaceReady;

    /**
     * Room for 64 shapes. Labels are cached for button indices 0 to 31, and buttons outside that
     * range are drawn without text.
     */
    private final float[] shapes = new float[64 * FLOATS_PER_SHAPE];
    private final String[] labels = new String[32];

    public TouchControlsView(Context context) {
        super(context);
        // Translucent format so the game shows through, with the Z order
        // placed above the game's surface.
        getHolder().setFormat(PixelFormat.TRANSLUCENT);
        getHolder().addCallback(this);
        // Media-overlay Z order stacks this surface above the SDL surface.
        setZOrderMediaOverlay(true);
        fill.setStyle(Paint.Style.FILL);
        label.setTextAlign(Paint.Align.CENTER);
        label.setFakeBoldText(true);
    }

    /** Records whether a hardware gamepad or the touch screen is the current input. */
    void setGamepadInUse(boolean inUse) {
        // Repeat calls return early, so each gamepad key-down does not trigger a native call and a
        // redraw.
        if (inUse == gamepadInUse) return;
        gamepadInUse = inUse;
        nativeSetGamepadInUse(inUse);
        redraw();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Starts the poll chain. Each run reposts itself, so removing the callback on detach stops
        // the whole chain.
        handler.post(poll);
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(poll);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        // Any size change, including the first one, recomputes the native layout.
        relayout();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        // A new surface has undefined contents, so it is painted right away.
        redraw();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        redraw();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
    }

    private void relayout() {
        // Skips calls made before the view has a size. onSizeChanged calls this again once the
        // size is real.
        if (getWidth() <= 0 || getHeight() <= 0) return;
        float density = getResources().getDisplayMetrics().density;
        nativeLayout(getWidth(), getHeight(), density);
        if (!laidOut) {
            laidOut = true;
            // Pass the gamepad state on once the first layout exists.
            nativeSetGamepadInUse(gamepadInUse);
        }
        redraw();
    }

    /**
     * Poll the engine every POLL_MS for layout changes and for the
     * controls being switched on or off.
     */
    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            int mask = nativePoll();
            // The relayout comes before the active check, so a redraw triggered by activation uses
            // the new geometry.
            if ((mask & 2) != 0) relayout();
            boolean nowActive = (mask & 1) != 0;
            if (nowActive != active) {
                active = nowActive;
                if (!active) nativeReleaseAll(); // never leave a key held
                redraw();
            }
            // The poll stops only when onDetachedFromWindow removes this callback.
            handler.postDelayed(this, POLL_MS);
        }
    };

    /**
     * Draw the current button layout onto the overlay surface. SurfaceHolder
     * has no invalidate(); a redraw is pushed explicitly.
     */
    private void redraw() {
        if (!surfaceReady) return;
        Canvas c = getHolder().lockCanvas();
        // lockCanvas can return null, and then there is nothing to unlock or post.
        if (c == null) return;
        try {
            // Clears the whole surface, so no pixels from the previous frame stay over the game.
            c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            // While inactive or before the first layout the overlay is left fully transparent.
            if (active && laidOut) drawControls(c);
        } finally {
            getHolder().unlockCanvasAndPost(c);
        }
    }

    private void drawControls(Canvas canvas) {
        int count = nativeGetShapes(shapes);
        for (int i = 0; i < count; ++i) {
            int at = i * FLOATS_PER_SHAPE;
            int layout = (int) shapes[at];
            int btn    = (int) shapes[at + 1];
            float x = shapes[at + 2], y = shapes[at + 3];
            float w = shapes[at + 4], h = shapes[at + 5];
            float alpha = shapes[at + 6];

            // Maps alpha from 0..1 to 0..255 on a fixed grey. An alpha of 0.5 gives round(127.5) =
            // 128.
            fill.setARGB(Math.round(alpha * 255f), 0xB3, 0xB3, 0xB3);
            if (layout == 1) { // circle: x, y is the centre, w the radius
                canvas.drawCircle(x, y, w, fill);
            } else {
                // Corner radius is 18% of the shorter side. A 100×60 button gets 10.8.
                float corner = Math.min(w, h) * 0.18f;
                canvas.drawRoundRect(x, y, x + w, y + h, corner, corner, fill);
                if (btn >= 0 && btn < labels.length) {
                    // Labels are fetched once per index and never refreshed afterwards.
                    if (labels[btn] == null) labels[btn] = nativeButtonLabel(btn);
                    // Text alpha is double the fill alpha, capped at 1: 0.3 gives 153 and 0.6
                    // gives 255. For the size on a 100×60 button, "A" gives min(27, 110/4 = 27.5)
                    // = 27, and "START" gives min(27, 110/5) = 22.
                    label.setARGB(
                        Math.round(Math.min(1f, alpha * 2f) * 255f), 0xFF, 0xFF, 0xFF);
                    // Shrink text to fit the button.
                    label.setTextSize(
                        Math.min(h * 0.45f, w * 1.1f / Math.max(4, labels[btn].length())));
                    // ascent is negative and descent positive, so subtracting half their sum
                    // centres the glyphs vertically on y + h/2.
                    float baseline = y + h * 0.5f
                        - (label.descent() + label.ascent()) * 0.5f;
                    canvas.drawText(labels[btn], x + w * 0.5f, baseline, label);
                }
            }
        }
    }

    /*--- input ----------------------------------------------------------*/

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // Returning false on a down event means the rest of that gesture is not delivered
            // here.
            if (!active || !laidOut) return false;
            if (gamepadInUse) {
                // While a gamepad is in use, touches near the top or bottom
                // edge are left alone; any other touch switches back to the
                // touch controls.
                float margin = SYSTEM_EDGE_DP * getResources().getDisplayMetrics().density;
                // At density 2.0 and a height of 1080, touches with y < 96 or y > 984 are passed
                // on.
                if (event.getY() < margin || event.getY() > getHeight() - margin) {
                    return false;
                }
                // This down event is then forwarded below like any other touch.
                setGamepadInUse(false);
            }
        }
        boolean menu = false;
        if (action == MotionEvent.ACTION_CANCEL) {
            // Release every pointer on cancel.
            for (int i = 0; i < event.getPointerCount(); ++i) {
                // Every pointer is sent as ACTION_UP, so native code releases any button a
                // cancelled gesture was holding.
                nativeTouch(MotionEvent.ACTION_UP,
                    event.getPointerId(i), event.getX(i), event.getY(i));
            }
        } else {
            // Pointer down or up events refer only to the pointer at getActionIndex, while a move
            // reports all pointers. If the second of three fingers lifts, only index 1 is sent.
            int first = (action == MotionEvent.ACTION_POINTER_DOWN
                      || action == MotionEvent.ACTION_POINTER_UP)
                      ? event.getActionIndex() : 0;
            int count = (action == MotionEvent.ACTION_MOVE)
                      ? event.getPointerCount() : 1;
            for (int i = first; i < first + count; ++i) {
                int ret = nativeTouch(action, event.getPointerId(i),
                                      event.getX(i), event.getY(i));
                // Menu requests from any pointer are collected across the loop.
                if ((ret & 2) != 0) menu = true;
            }
        }
        // Redraws after every event, so any shape changes native code made for this touch show up.
        redraw();
        // Fires at most once per event, after all pointers are handled and the frame is posted.
        if (menu && menuListener != null) menuListener.onMenuRequested();
        // Claiming every event past the down check keeps the rest of the gesture coming to this
        // view.
        return true;
    }

    void setMenuListener(MenuListener l) {
        // Holds a single listener and replaces any earlier one. A null value is allowed and is
        // checked before each call.
        menuListener = l;
    }
}
