/*
 * Runs the app's start path once: it resolves the package's launch intent, builds that activity,
 * answers its folder picker with a folder made under external storage, then builds MainActivity
 * from the intent it started and prints the engine's log. The folder name comes from the "folder"
 * system property and is "Game" when unset.
 */
package io.github.melroren;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.DocumentsContract;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as a user does, with Robolectric as its host, and prints the engine's log:
 * mvn -q test -Dtest=StartApp -Dfolder=NAME. Not a test; the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        String name = System.getProperty("folder", "Game");
        // The folder is made so the picked path exists on Robolectric's file system.
        new File(Environment.getExternalStorageDirectory(), name).mkdirs();
        Context context = RuntimeEnvironment.getApplication();
        // The launch activity is read from the manifest rather than named, so the run starts
        // whichever activity the package declares.
        Intent home = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity launcher = Robolectric.buildActivity(
                Class.forName(home.getComponent().getClassName()).asSubclass(Activity.class), home)
                .setup().get();
        Intent picker = shadowOf(launcher).getNextStartedActivityForResult().intent;
        shadowOf(launcher).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(
                DocumentsContract.buildTreeDocumentUri(
                        "com.android.externalstorage.documents", "primary:" + name)));
        Intent game = shadowOf(launcher).getNextStartedActivity();
        Robolectric.buildActivity(MainActivity.class, game).setup();
        // Five rounds of a 100 ms sleep plus 100 ms of looper time give the engine thread about
        // half a second to log before the lines are printed.
        for (int i = 0; i < 5; ++i) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        for (String line : Engine.log()) System.out.println(line);
    }
}
