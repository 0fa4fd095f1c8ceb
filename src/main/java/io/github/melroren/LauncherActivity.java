/*
 * The app's launcher entry. Started from the home screen while a game is running, it brings that
 * game back. Otherwise, and always when MainActivity's pickGameFolder asks with "show_picker", it
 * opens the system folder picker. A picked folder on a storage volume becomes a file path that
 * starts MainActivity with it in EXTRA_GAME. lastStatus keeps the one-line result of the pick for
 * MainActivity to hand to native code; a cancelled picker just finishes, so MainActivity's
 * onResume delivers the status.
 */
package io.github.melroren;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;

public class LauncherActivity extends Activity {

    /** Authority of the external-storage documents provider, whose tree ids name a volume. */
    private static final String EXTERNAL_STORAGE_AUTHORITY = "com.android.externalstorage.documents";
    private static final int REQUEST_FOLDER = 1;

    /** The last pick's status for native code; MainActivity reads and clears it. */
    static volatile String lastStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean showPicker = getIntent().getBooleanExtra("show_picker", false);
        if (!showPicker && MainActivity.running) {
            // MainActivity is singleTask, so this brings the running game back.
            startActivity(new Intent(this, MainActivity.class));
            finish();
            return;
        }
        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQUEST_FOLDER);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_FOLDER) return;
        Uri tree = resultCode == RESULT_OK && data != null ? data.getData() : null;
        if (tree == null) {
            lastStatus = "No game folder chosen";
            finish();
            return;
        }
        String path = treeToPath(tree);
        if (path == null) {
            lastStatus = "Game folder is not on a storage volume: " + tree;
            finish();
            return;
        }
        lastStatus = "Game folder: " + path;
        Intent game = new Intent(this, MainActivity.class);
        game.putExtra(MainActivity.EXTRA_GAME, path);
        startActivity(game);
        finish();
    }

    /** The file path of a tree from the external-storage provider, or null for any other tree. */
    private static String treeToPath(Uri tree) {
        if (!EXTERNAL_STORAGE_AUTHORITY.equals(tree.getAuthority())) return null;
        // A tree id is "volume:relative/path"; the primary volume is the external storage directory.
        String id = DocumentsContract.getTreeDocumentId(tree);
        int colon = id.indexOf(':');
        if (colon < 0) return null;
        String volume = id.substring(0, colon);
        String relative = id.substring(colon + 1);
        String root = "primary".equals(volume)
                ? Environment.getExternalStorageDirectory().getPath() : "/storage/" + volume;
        return relative.isEmpty() ? root : root + "/" + relative;
    }
}
