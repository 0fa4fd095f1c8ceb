/*
 * Runs the native program through SDL, passing the game path from the launching intent as its only
 * argument, and lays a touch-control overlay over SDL's layout. Gamepad attach and detach
 * callbacks, plus key and motion events from gamepad sources, decide whether the overlay treats a
 * gamepad or the touch screen as the current input. The native side can ask for a new game folder
 * through pickGameFolder, which opens LauncherActivity and sets launcherOpen. When the activity
 * comes back, onNewIntent (game picked) or onResume (no game) hands the launcher's status string
 * to native code. Immersive fullscreen is re-applied each time the window regains focus.
 */
package io.github.melroren;

import android.content.Intent;
import android.hardware.input.InputManager;
import android.os.Bundle;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.libsdl.app.SDLActivity;

public class MainActivity extends SDLActivity implements InputManager.InputDeviceListener {

    /**
     * Intent extra holding the game path. It is read at startup by getArguments and again in
     * onNewIntent when the launcher returns a choice.
     */
    static final String EXTRA_GAME = "game";

    /** True between onCreate and onDestroy. */
    static volatile boolean running = false;

    /** Transparent overlay we draw the touch controls on; null when the native libraries failed to load. */
    private TouchControlsView touch;

    /** True while the launcher opened by pickGameFolder is showing. */
    private boolean launcherOpen;

    @Override
    protected String[] getLibraries() {
        // Listed in load order, SDL2 first, then the program's own library.
        return new String[] { "SDL2", "main" };
    }

    @Override
    protected String[] getArguments() {
        // Without the extra the native program starts with an empty argument array instead of a
        // null entry.
        String game = getIntent() != null
                ? getIntent().getStringExtra(EXTRA_GAME) : null;
        return game != null ? new String[] { game } : new String[0];
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set even when the libraries failed to load, so it tracks the activity lifecycle rather
        // than load success.
        running = true;

        // Skip the overlay when there is no layout or the libraries are missing.
        if (mLayout == null || mBrokenLibraries) return;

        // touch stays null after the early return above, which is why every later use checks for
        // null.
        touch = new TouchControlsView(this);
        mLayout.addView(touch, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        touch.setMenuListener(new TouchControlsView.MenuListener() {
            @Override
            public void onMenuRequested() {
                // Forward the menu request as an F12 key press.
                onNativeKeyDown(KeyEvent.KEYCODE_F12);
                // Down and up are sent back to back, so the native side sees one complete F12 tap
                // for each menu request.
                onNativeKeyUp(KeyEvent.KEYCODE_F12);
            }
        });

        // Watch for gamepads being attached or detached.
        InputManager im = (InputManager) getSystemService(INPUT_SERVICE);
        if (im != null) {
            // A null Handler delivers the device callbacks on the calling thread's looper, which
            // here is the UI thread.
            im.registerInputDeviceListener(this, null);
        }
        // The listener only reports later changes, so the state of gamepads already attached is
        // set here once.
        touch.setGamepadInUse(anyGamepadConnected());
    }

    @Override
    protected void onDestroy() {
        running = false;
        InputManager im = (InputManager) getSystemService(INPUT_SERVICE);
        // The listener is registered only on the path that creates touch, so the same condition
        // guards unregistering.
        if (im != null && touch != null) {
            im.unregisterInputDeviceListener(this);
        }
        super.onDestroy();
    }

    /**
     * Open the launcher so the user can (re)pick a game folder.
     * Marshals onto the UI thread.
     */
    public void pickGameFolder() {
        // launcherOpen is written on the UI thread, the same thread onResume and onNewIntent read
        // it on.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                launcherOpen = true;
                Intent i = new Intent(MainActivity.this, LauncherActivity.class);
                i.putExtra("show_picker", true);
                startActivity(i);
            }
        });
    }

    /** The launcher is back: deliver its last status to the native side. */
    private void launcherClosed() {
        launcherOpen = false;
        // Read and cleared together, so a status is delivered at most once. A null status becomes
        // an empty string, so native code always receives a non-null value.
        String status = LauncherActivity.lastStatus;
        LauncherActivity.lastStatus = null;
        nativeGameFolderStatus(status != null ? status : "");
    }

    /** The launcher picked a game: deliver the status and request the game. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String game = intent.getStringExtra(EXTRA_GAME);
        // An intent without a game leaves launcherOpen set, so the following onResume still
        // delivers the status.
        if (game == null || mBrokenLibraries) return;
        launcherClosed();
        // Status goes first, then the game request, so native code sees the folder result before
        // the new game.
        nativeRequestGame(game);
    }

    /** The launcher finished without picking a game: deliver the status only. */
    @Override
    protected void onResume() {
        super.onResume();
        // Android calls onNewIntent before onResume, so when a game was picked launcherClosed has
        // already cleared the flag and the status is not delivered twice.
        if (launcherOpen && !mBrokenLibraries) launcherClosed();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) hideSystemBars();
    }

    /**
     * Immersive fullscreen: hide the status/navigation bars. Re-applied
     * on every gained focus.
     */
    private void hideSystemBars() {
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        getWindow().getDecorView().setSystemUiVisibility(flags);
        // The overlay is a separate view and gets the same flags as the decor view.
        if (touch != null) touch.setSystemUiVisibility(flags);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down events switch to gamepad mode. The event still goes to super, so SDL
        // receives it either way.
        if (touch != null && isGamepadSource(event.getSource())
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            touch.setGamepadInUse(true);
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        if (touch != null && isGamepadSource(event.getSource())
                && event.getAction() == MotionEvent.ACTION_MOVE) {
            // Both sticks and the hat are checked against a 0.5 threshold, so a resting stick does
            // not switch modes. An axis at 0.3 is ignored, one at 0.6 switches to gamepad mode.
            int[] axes = { MotionEvent.AXIS_X, MotionEvent.AXIS_Y,
                    MotionEvent.AXIS_Z, MotionEvent.AXIS_RZ,
                    MotionEvent.AXIS_HAT_X, MotionEvent.AXIS_HAT_Y };
            for (int a : axes) {
                if (Math.abs(event.getAxisValue(a)) > 0.5f) {
                    touch.setGamepadInUse(true);
                    break;
                }
            }
        }
        return super.dispatchGenericMotionEvent(event);
    }

    @Override
    public void onInputDeviceAdded(int deviceId) {
        // getDevice can return null for a device that is already gone, and isGamepad returns false
        // in that case.
        if (touch != null && isGamepad(InputDevice.getDevice(deviceId))) {
            touch.setGamepadInUse(true);
        }
    }

    @Override
    public void onInputDeviceRemoved(int deviceId) {
        // The removed device can no longer be queried, so all devices are rescanned. Gamepad mode
        // stays on while any other gamepad remains.
        if (touch != null && !anyGamepadConnected()) touch.setGamepadInUse(false);
    }

    @Override
    public void onInputDeviceChanged(int deviceId) {}

    private static boolean isGamepad(InputDevice d) {
        // Virtual devices are excluded, so software input sources never count as a gamepad.
        if (d == null || d.isVirtual()) return false;
        int s = d.getSources();
        // Each source constant is compared as a full mask, so the device must carry every bit of
        // the gamepad or joystick source.
        return (s & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                || (s & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK;
    }

    private static boolean anyGamepadConnected() {
        for (int id : InputDevice.getDeviceIds()) {
            if (isGamepad(InputDevice.getDevice(id))) return true;
        }
        return false;
    }

    private static boolean isGamepadSource(int source) {
        // Unlike isGamepad this also accepts D-pad sources, so D-pad events switch modes even
        // though a D-pad-only device does not count when it is attached.
        return (source & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                || (source & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK
                || (source & InputDevice.SOURCE_DPAD) == InputDevice.SOURCE_DPAD;
    }

    public static native void nativeRequestGame(String path);

    public static native void nativeGameFolderStatus(String status);
}
