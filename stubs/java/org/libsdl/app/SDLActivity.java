/*
 * Stand-in for SDL's Java activity, which no registry serves; it holds only what MainActivity
 * uses. onCreate loads the libraries from getLibraries() in order. When one fails to load it sets
 * mBrokenLibraries and makes no layout; otherwise it builds mLayout around the game's surface,
 * sets it as the content view and runs the engine's native main on a thread of its own, handing
 * it the activity and the getArguments() array. The key natives live in the SDL2 stand-in.
 */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SDLActivity extends Activity {

    /** Holds the game's surface view and is the content view; null when the libraries failed. */
    protected ViewGroup mLayout;

    /** True when a library from getLibraries() could not be loaded. */
    protected boolean mBrokenLibraries;

    protected String[] getLibraries() {
        return new String[] { "SDL2", "main" };
    }

    protected String[] getArguments() {
        return new String[0];
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            for (String lib : getLibraries()) System.loadLibrary(lib);
        } catch (UnsatisfiedLinkError e) {
            mBrokenLibraries = true;
            return;
        }
        mLayout = new FrameLayout(this);
        mLayout.addView(new SurfaceView(this));
        setContentView(mLayout);
        final String[] arguments = getArguments();
        Thread main = new Thread(new Runnable() {
            @Override
            public void run() {
                nativeMain(SDLActivity.this, arguments);
            }
        }, "SDLThread");
        main.setDaemon(true);
        main.start();
    }

    /** The engine's main, in the main library: it gets the activity and the argument array. */
    private static native void nativeMain(SDLActivity activity, String[] arguments);

    public static native void onNativeKeyDown(int keycode);

    public static native void onNativeKeyUp(int keycode);
}
