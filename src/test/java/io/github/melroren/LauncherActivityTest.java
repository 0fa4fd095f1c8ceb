/*
 * Drives LauncherActivity under Robolectric as the home screen would. A launcher intent builds it,
 * the folder picker it asks for is answered with a built tree uri, and each case then reads the
 * next started activity and lastStatus. MainActivity.running is settled before each case, by
 * assignment or by starting a MainActivity, because LauncherActivity reads it in onCreate to
 * choose between the picker and bringing the game back.
 */
package io.github.melroren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.provider.DocumentsContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    /**
     * setup() runs onCreate, so on return the launcher has either asked for the picker or started
     * MainActivity and finished.
     */
    private static ShadowActivity fromHome() {
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return shadowOf(Robolectric.buildActivity(LauncherActivity.class, home).setup().get());
    }

    /**
     * Takes the picker request off the launcher's queue and answers it with RESULT_OK, so
     * onActivityResult runs treeToPath on the built uri.
     */
    private static void pick(ShadowActivity launcher, String authority, String tree) {
        Intent picker = launcher.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        launcher.receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(DocumentsContract.buildTreeDocumentUri(authority, tree)));
    }

    @Test
    public void fromHomeWithNoGameThePickedFolderStartsTheGame() {
        MainActivity.running = false;
        ShadowActivity launcher = fromHome();
        pick(launcher, "com.android.externalstorage.documents", "primary:Games/q1");
        Intent game = launcher.getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), game.getComponent().getClassName());
        assertEquals(Environment.getExternalStorageDirectory() + "/Games/q1",
                game.getStringExtra(MainActivity.EXTRA_GAME));
        // The id "1A2B-3C4D:" has nothing after the colon, so treeToPath returns the volume root,
        // and a volume other than primary maps under /storage, giving a status that ends in "
        // /storage/1A2B-3C4D".
        pick(fromHome(), "com.android.externalstorage.documents", "1A2B-3C4D:");
        assertTrue(LauncherActivity.lastStatus.endsWith(" /storage/1A2B-3C4D"));
    }

    @Test
    public void fromHomeWithAGameRunningBringsItBackWithoutAPicker() {
        // The bring-back path is taken only while MainActivity.running is true, which this case
        // expects a started MainActivity to leave.
        Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra(MainActivity.EXTRA_GAME, "/games/q1")).setup();
        ShadowActivity launcher = fromHome();
        Intent back = launcher.getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        // The bring-back intent names no game, and the second check shows that nothing else, such
        // as the picker, was started.
        assertNull(back.getStringExtra(MainActivity.EXTRA_GAME));
        assertNull(launcher.getNextStartedActivity());
    }

    @Test
    public void aFolderOffTheStorageVolumesStartsNoGame() {
        MainActivity.running = false;
        ShadowActivity launcher = fromHome();
        pick(launcher, "com.example.cloud", "folder:Games");
        // The picker request names no component, so it passes this check; only an explicit start
        // such as MainActivity would fail it.
        for (Intent i; (i = launcher.getNextStartedActivity()) != null; ) assertNull(i.getComponent());
        assertTrue(LauncherActivity.lastStatus.startsWith("Game folder is not on a storage volume"));
    }
}
