/*
 * Checks MainActivity through the lines the engine writes under the "engine" tag: the game path
 * reaching native code, the overlay laid over the layout, the folder status sent just before the
 * game, a cancelled pick's status sent once, and the immersive flags set on focus. Each case
 * drives the lifecycle with Robolectric's ActivityController and idles the main looper so posted
 * work and the engine thread's log catch up.
 */
package io.github.melroren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.View;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** MainActivity whose main library is missing, as on a device without the engine. */
    public static class WithoutEngine extends MainActivity {
        @Override
        protected String[] getLibraries() {
            // Loading "missing_engine" throws UnsatisfiedLinkError, so SDLActivity.onCreate sets
            // mBrokenLibraries and builds neither the layout nor the engine thread.
            return new String[] { "SDL2", "missing_engine" };
        }
    }

    private static Intent withGame(String path) {
        return new Intent().putExtra(MainActivity.EXTRA_GAME, path);
    }

    /** Starts MainActivity without a game and returns the launcher that the engine asked for. */
    private static LauncherActivity pickerAskedFor(ActivityController<MainActivity> main)
            throws InterruptedException {
        // Without EXTRA_GAME the engine logs that it has no game, and the activity is expected to
        // start LauncherActivity with show_picker set.
        main.setup();
        Engine.await("no game given, asking for a game folder");
        Intent asked = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), asked.getComponent().getClassName());
        assertTrue(asked.getBooleanExtra("show_picker", false));
        // Because show_picker is true, this launcher opens the picker even though a game activity
        // exists.
        return Robolectric.buildActivity(LauncherActivity.class, asked).setup().get();
    }

    @Test
    public void startsTheEngineWithTheGamePathAndLaysTheOverlayOver() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, withGame("/games/q1"))
                .setup().get();
        Engine.await("game started: /games/q1");
        assertNotNull(Engine.overlay(main));
    }

    @Test
    public void withoutLibrariesNoOverlayStatusOrGameReachesNativeCode() throws Exception {
        ActivityController<WithoutEngine> broken =
                Robolectric.buildActivity(WithoutEngine.class, withGame("/games/q1")).setup();
        // Asks for a folder on the activity whose libraries failed; nothing from this should reach
        // the log.
        broken.get().pickGameFolder();
        shadowOf(Looper.getMainLooper()).idle();
        // A pending status and a new game are handed over so that, if the activity passed them to
        // native code despite the failed libraries, they would appear in the log.
        LauncherActivity.lastStatus = "Game folder: /games/q2";
        broken.pause().newIntent(withGame("/games/q2")).resume();
        // The sleep gives any engine thread time to write before the looper is idled and the log
        // is checked.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(Engine.overlay(broken.get()));
        // An empty log means neither the status, the game path nor the folder request reached
        // native code.
        assertEquals(List.of(), Engine.log());
    }

    @Test
    public void pickedFolderSendsTheStatusThenTheGame() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class);
        LauncherActivity launcher = pickerAskedFor(main);
        // This is the request LauncherActivity made in onCreate; answering it with a
        // primary-volume tree yields a path under the external storage directory.
        Intent picker = shadowOf(launcher).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        Uri tree = DocumentsContract.buildTreeDocumentUri(
                "com.android.externalstorage.documents", "primary:Games/q2");
        shadowOf(launcher).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree));

        String path = Environment.getExternalStorageDirectory() + "/Games/q2";
        // The launcher's started intent reaches the existing MainActivity as a new intent between
        // pause and resume, the order a singleTask activity receives it in.
        main.pause().newIntent(shadowOf(launcher).getNextStartedActivity()).resume();
        Engine.await("game started: " + path);
        List<String> log = Engine.log();
        // The status line must sit directly before the game line: if the status is at index 4, the
        // game line must be at index 5.
        assertEquals(log.indexOf("game started: " + path) - 1,
                log.indexOf("game folder status: Game folder: " + path));
    }

    @Test
    public void cancelledPickerStatusArrivesOnceInOnResume() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class);
        LauncherActivity launcher = pickerAskedFor(main);
        Intent picker = shadowOf(launcher).getNextStartedActivityForResult().intent;
        // A cancelled result sets lastStatus to "No game folder chosen" and finishes the launcher
        // without starting MainActivity.
        shadowOf(launcher).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertTrue(launcher.isFinishing());

        // The home screen brings the game back with an intent that names no game.
        main.pause().newIntent(new Intent()).resume();
        // A second pause and resume must not send the status again, so exactly one status line is
        // counted below.
        main.pause().resume();
        Engine.await("game folder status: No game folder chosen");
        assertEquals(1, Engine.log().stream().filter(l -> l.startsWith("game folder status")).count());
    }

    @Test
    public void gainedFocusHidesTheSystemBarsOnDecorAndOverlay() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, withGame("/games/q1"))
                .setup().get();
        // These three flags together make immersive sticky full screen; masking with them keeps
        // other visibility bits out of the checks.
        int immersive = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        // Clearing the decor's flags first shows that losing focus does not set them.
        main.getWindow().getDecorView().setSystemUiVisibility(0);
        main.onWindowFocusChanged(false);
        assertFalse((main.getWindow().getDecorView().getSystemUiVisibility() & immersive) != 0);
        // Gaining focus must set all three flags on both the decor view and the overlay.
        main.onWindowFocusChanged(true);
        assertEquals(immersive, main.getWindow().getDecorView().getSystemUiVisibility() & immersive);
        assertEquals(immersive, Engine.overlay(main).getSystemUiVisibility() & immersive);
    }
}
