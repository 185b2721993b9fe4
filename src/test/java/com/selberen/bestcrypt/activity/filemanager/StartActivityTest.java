/*
 * Checks the main screen that Host.start opens on a temporary folder: its list shows the folder's
 * entries with folders before files, tapping a folder row lists that folder, and Back returns to
 * the parent. rows reads names straight from the list's LoaderListAdapter in display order, so
 * index comparisons mean on-screen order.
 */
package com.selberen.bestcrypt.activity.filemanager;

import android.app.Activity;
import android.widget.ListView;

import com.selberen.bestcrypt.Host;
import com.selberen.bestcrypt.adapter.LoaderListAdapter;
import com.selberen.bestcrypt.file.IFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    /**
     * A fresh storage folder for each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static List<String> rows(Activity activity) {
        ListView list = activity.findViewById(android.R.id.list);
        LoaderListAdapter adapter = (LoaderListAdapter) list.getAdapter();
        List<String> names = new ArrayList<>();
        for (IFile file : adapter.getItems()) {
            names.add(file.getName());
        }
        return names;
    }

    @Test
    public void startReachesMainScreenAndBrowsesFolders() throws Exception {
        File storage = tmp.newFolder("storage");
        File alpha = new File(storage, "alpha");
        // Asserting mkdirs and createNewFile makes a setup failure stop the test here instead of
        // in a misleading list assertion.
        assertTrue(new File(alpha, "inner.txt").getParentFile().mkdirs());
        assertTrue(new File(alpha, "inner.txt").createNewFile());
        assertTrue(new File(storage, "beta.txt").createNewFile());

        Activity main = Host.start(storage);
        assertTrue(main instanceof FileManagerActivity);
        List<String> names = rows(main);
        assertTrue(names.toString(), names.contains("alpha") && names.contains("beta.txt"));
        assertTrue("folders come before files", names.indexOf("alpha") < names.indexOf("beta.txt"));

        ListView list = main.findViewById(android.R.id.list);
        int position = names.indexOf("alpha");
        // getChildAt counts from the first visible row, so the adapter position is shifted by
        // getFirstVisiblePosition; the position is also passed as the row id.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
        Host.settle();
        // The exact list shows that the tap replaced the listing with alpha's single entry.
        assertEquals(List.of("inner.txt"), rows(main));

        // Back from a subfolder goes up one level instead of leaving the screen.
        main.onBackPressed();
        Host.settle();
        assertTrue(rows(main).contains("beta.txt"));
    }
}
