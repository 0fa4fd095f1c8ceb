package io.github.melroren;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowLog;

/** Reads the engine stand-in's log while the main looper runs, and finds the overlay. */
final class Engine {

    private Engine() {}

    static List<String> log() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("engine")) lines.add(item.msg);
        return lines;
    }

    /** Waits up to five seconds for the engine to log line, running the main looper meanwhile. */
    static void await(String line) throws InterruptedException {
        for (int i = 0; i < 500; ++i) {
            shadowOf(Looper.getMainLooper()).idle();
            if (log().contains(line)) return;
            Thread.sleep(10);
        }
        fail("engine never logged \"" + line + "\"; it logged " + log());
    }

    /** The touch overlay MainActivity laid over SDL's layout, or null when there is none. */
    static TouchControlsView overlay(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        if (content.getChildCount() == 0) return null;
        ViewGroup layout = (ViewGroup) content.getChildAt(0);
        for (int i = 0; i < layout.getChildCount(); ++i) {
            if (layout.getChildAt(i) instanceof TouchControlsView) {
                return (TouchControlsView) layout.getChildAt(i);
            }
        }
        return null;
    }
}
