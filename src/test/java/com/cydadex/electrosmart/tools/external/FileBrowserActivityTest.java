/*
 * Tests FileBrowserActivity in its two modes against a folder built in public Downloads. In file
 * mode it lists subfolders and the files whose extension matches EEVM in any case, then returns
 * the tapped file's path. In folder mode it opens a subfolder, goes up and returns the current
 * folder. open builds the activity from an action plus the extension and start-folder extras, and
 * items reads the adapter's rows as strings.
 */
package com.cydadex.electrosmart.tools.external;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cydadex.electrosmart.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileBrowserActivityTest {

    private File mFolder;
    private File mSub;

    @Before
    public void setUp() throws Exception {
        // The picker starts in this folder, and it receives all the test entries.
        mFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        mSub = new File(mFolder, "sub");
        // mkdir and createNewFile are asserted true, so every entry must be new when setUp runs.
        assertTrue(mSub.mkdir());
        // Two names match EEVM in different cases, c.txt and d.DB match no filter, and e.eevm lies
        // inside sub.
        for (String name : new String[]{"a.eevm", "B.EEVM", "c.txt", "d.DB", "sub/e.eevm"})
            assertTrue(new File(mFolder, name).createNewFile());
    }

    @Test
    public void fileModeListsFoldersAndFilesOfTheExtensionIgnoringCaseAndReturnsTheTappedFile() {
        Activity picker = open(FileBrowserActivity.SELECT_FILE_ACTION);
        ListView list = (ListView) picker.findViewById(R.id.fileListView);

        // The folder comes first with a trailing slash, then B.EEVM and a.eevm; c.txt, d.DB and
        // the file inside sub are not listed.
        assertEquals(Arrays.asList("sub/", "B.EEVM", "a.eevm"), items(list));
        // The button that picks the current folder is hidden in file mode.
        assertEquals(View.GONE, picker.findViewById(R.id.selectCurrentDirectoryButton).getVisibility());
        // Position 2 is a.eevm, and tapping it finishes with that file's absolute path.
        shadowOf(list).performItemClick(2);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(new File(mFolder, "a.eevm").getAbsolutePath(), shadowOf(picker).getResultIntent()
                .getStringExtra(FileBrowserActivity.EXTRA_FILE_PATH_RETURN));

        Activity cancelled = open(FileBrowserActivity.SELECT_FILE_ACTION);
        // Back finishes the picker with RESULT_CANCELED.
        cancelled.onBackPressed();
        assertTrue(cancelled.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
    }

    @Test
    public void folderModeOpensAFolderGoesUpAndReturnsTheCurrentFolder() {
        Activity picker = open(FileBrowserActivity.SELECT_DIRECTORY_ACTION);
        ListView list = (ListView) picker.findViewById(R.id.fileListView);

        // Position 0 is sub/, and tapping it opens that folder, which lists only e.eevm.
        shadowOf(list).performItemClick(0);
        assertEquals(Arrays.asList("e.eevm"), items(list));
        assertTrue(((TextView) picker.findViewById(R.id.currentDirectoryTextView)).getText().toString()
                .endsWith(mSub.getAbsolutePath()));
        // In folder mode, tapping a file does not finish the picker.
        shadowOf(list).performItemClick(0);
        assertFalse(picker.isFinishing());
        // Going up returns to the start folder, where sub/ is first again; tapping it reopens sub,
        // so sub is the folder returned.
        picker.findViewById(R.id.upDirectoryButton).performClick();
        assertEquals("sub/", items(list).get(0));
        shadowOf(list).performItemClick(0);

        picker.findViewById(R.id.selectCurrentDirectoryButton).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(mSub.getAbsolutePath(), shadowOf(picker).getResultIntent()
                .getStringExtra(FileBrowserActivity.EXTRA_DIRECTORY_PATH_RETURN));
    }

    private Activity open(String action) {
        Intent intent = new Intent(action, null, RuntimeEnvironment.getApplication(), FileBrowserActivity.class);
        // The filter is given in upper case while the files use both cases, which is what the case
        // test needs.
        intent.putExtra(FileBrowserActivity.EXTRA_FILTER_EXTENSION, "EEVM");
        intent.putExtra(FileBrowserActivity.EXTRA_DIRECTORY_PATH, mFolder.getAbsolutePath());
        return Robolectric.buildActivity(FileBrowserActivity.class, intent).setup().get();
    }

    private static List<String> items(ListView list) {
        List<String> items = new ArrayList<String>();
        // Reads the adapter and not the child views, so rows that are not laid out still count.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            items.add(list.getAdapter().getItem(i).toString());
        return items;
    }
}
