/*
 * Tests the touch overlay of a running game. The @Before method starts MainActivity with a game,
 * takes the overlay and the shadow of the single canvas its holder hands out, and calls
 * surfaceCreated so drawing begins. Buttons are found where their labels were last drawn, touches
 * go straight to the overlay, and joystick or gamepad events go to the activity; results are read
 * from the engine's log and the canvas history.
 */
package io.github.melroren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLegacyCanvas;

@RunWith(RobolectricTestRunner.class)
public class TouchControlsViewTest {

    private MainActivity main;
    private TouchControlsView overlay;
    private ShadowLegacyCanvas drawn;

    @Before
    public void startGame() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra(MainActivity.EXTRA_GAME, "/games/q1")).setup().get();
        Engine.await("game started: /games/q1");
        overlay = Engine.overlay(main);
        // The overlay's shadow is ShadowDrawingSurfaceView, whose one canvas receives every frame,
        // so this ShadowLegacyCanvas keeps the whole text and circle history.
        drawn = Shadow.extract(((ShadowDrawingSurfaceView) Shadow.extract(overlay)).canvas);
        // Robolectric creates no real surface, so the callback is called directly for the overlay
        // to start drawing.
        overlay.surfaceCreated(overlay.getHolder());
        poll();
    }

    private static void poll() {
        // Advances the main looper's clock by 100 ms, so work posted with a delay up to that
        // length runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Where the label was last drawn: inside its button. */
    private float[] label(String text) {
        // Searches from the newest text event backwards, so the latest drawing of a label wins
        // over older frames.
        for (int i = drawn.getTextHistoryCount() - 1; i >= 0; --i) {
            ShadowCanvas.TextHistoryEvent e = drawn.getDrawnTextEvent(i);
            if (e.text.equals(text)) return new float[] { e.x, e.y };
        }
        throw new AssertionError(text + " was never drawn");
    }

    private boolean touch(int action, float x, float y) {
        // Event times and meta state are zero; this single-pointer form gives the pointer id 0.
        return overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private boolean touch(int action, float[] at) {
        return touch(action, at[0], at[1]);
    }

    @Test
    public void activeLaidOutControlsAreDrawnAsLabelledButtonsAndAStick() {
        // At density 1.00 one dp is one pixel, so the 48 dp bands in the gamepad test are 48 px of
        // the 470 px height.
        assertTrue(Engine.log().contains("controls laid out for 320x470 at density 1.00"));
        // The stick is the only shape drawn as a circle, so exactly one circle is expected.
        assertEquals(1, drawn.getCirclePaintHistoryCount());
        label("A");
        label("B");
        label("MENU");
    }

    @Test
    public void menuButtonSendsOneF12AndTheClosedControlsReleaseEveryKey() {
        touch(MotionEvent.ACTION_DOWN, label("A"));
        touch(MotionEvent.ACTION_UP, label("A"));
        assertTrue(Engine.log().contains("released A"));
        touch(MotionEvent.ACTION_DOWN, label("MENU"));
        List<String> log = Engine.log();
        // Touching MENU must log its press and then key 142 down and up together, as the last
        // three lines.
        assertEquals(List.of("pressed MENU", "key down 142", "key up 142"),
                log.subList(log.size() - 3, log.size()));
        // History is cleared before polling, so the zero text count below shows the closed
        // controls drew no labels.
        drawn.resetCanvasHistory();
        poll();
        assertTrue(Engine.log().containsAll(List.of("menu opened", "released all controls")));
        assertEquals(0, drawn.getTextHistoryCount());
        // With the controls closed the overlay returns false, leaving the touch to other views.
        assertFalse(touch(MotionEvent.ACTION_DOWN, 100, 100));
    }

    @Test
    public void cancelReleasesEveryPointer() {
        float[] a = label("A"), b = label("B");
        // Two pointers, ids 0 and 1, placed on the A and B labels.
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; ++i) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = i == 0 ? a[0] : b[0];
            at[i].y = i == 0 ? a[1] : b[1];
        }
        touch(MotionEvent.ACTION_DOWN, a);
        // The index 1 shifted into the action marks the second pointer as the new one; pointer
        // count 2 and precision 1 on both axes.
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_DOWN
                | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        assertTrue(Engine.log().containsAll(List.of("pressed A", "pressed B")));
        // A single ACTION_CANCEL carrying both pointers must release both buttons.
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL,
                2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        assertTrue(Engine.log().containsAll(List.of("released A", "released B")));
    }

    private void stick(float value) {
        MotionEvent.PointerProperties[] ids = { new MotionEvent.PointerProperties() };
        MotionEvent.PointerCoords[] at = { new MotionEvent.PointerCoords() };
        // Only AXIS_X is set, so the stick's deflection equals value on that axis.
        at[0].setAxisValue(MotionEvent.AXIS_X, value);
        main.dispatchGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE,
                1, ids, at, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_JOYSTICK, 0));
    }

    private long gamepadLines(String inUse) {
        return Engine.log().stream().filter(("gamepad in use: " + inUse)::equals).count();
    }

    @Test
    public void stickPastHalfSwitchesToGamepadAndAMiddleTouchSwitchesBack() {
        // 0.3 is below half and logs no switch; 0.6 is past it and logs exactly one.
        stick(0.3f);
        assertEquals(0, gamepadLines("yes"));
        stick(0.6f);
        assertEquals(1, gamepadLines("yes"));
        long touchModes = gamepadLines("no");
        // The 48 dp bands at the top and bottom are passed on in gamepad mode.
        assertFalse(touch(MotionEvent.ACTION_DOWN, 160, 40));
        assertFalse(touch(MotionEvent.ACTION_DOWN, 160, overlay.getHeight() - 40));
        assertEquals(touchModes, gamepadLines("no"));
        // y 200 lies outside both bands, so the overlay takes the touch and logs one switch back
        // to touch mode.
        assertTrue(touch(MotionEvent.ACTION_DOWN, 160, 200));
        assertEquals(touchModes + 1, gamepadLines("no"));
    }

    @Test
    public void gamepadKeyDownSwitchesToGamepadUntilTheLastGamepadIsRemoved() {
        KeyEvent button = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A);
        button.setSource(InputDevice.SOURCE_GAMEPAD);
        main.dispatchKeyEvent(button);
        assertEquals(1, gamepadLines("yes"));
        drawn.resetCanvasHistory();
        poll();
        long touchModes = gamepadLines("no");
        // Removing an input device must log touch mode once, as no other gamepad takes part in
        // this test.
        main.onInputDeviceRemoved(7);
        assertEquals(touchModes + 1, gamepadLines("no"));
    }
}
