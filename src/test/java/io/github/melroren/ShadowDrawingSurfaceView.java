/*
 * Replaces SurfaceView's holder under Robolectric so that each lockCanvas returns one shared
 * Canvas, whose shadow the tests read for what the overlay drew.
 */
package io.github.melroren;

import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/** Robolectric's surface holder has no canvas; this one records what the overlay draws. */
@Implements(SurfaceView.class)
public class ShadowDrawingSurfaceView extends ShadowSurfaceView {

    final Canvas canvas = new Canvas();

    /**
     * Only lockCanvas is changed; every other call keeps FakeSurfaceHolder's behaviour.
     */
    private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
        @Override
        public Canvas lockCanvas() {
            return canvas;
        }
    };

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }
}
