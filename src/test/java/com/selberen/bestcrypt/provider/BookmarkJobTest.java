/*
 * Robolectric tests of bookmarks on the file manager screen. menu_bookmark adds the current folder
 * when picked from the options menu, or the checked row when picked from the contextual action
 * bar. BookmarkListFragment, found under the tag bookmarks_fragment, lists the bookmarks, opens
 * one on a tap, and opens its parent or deletes it through its action bar. The second test creates
 * an encrypted archive with createArchive, bookmarks a folder inside it, and reads the stored
 * BookmarkProvider rows through rows. list, position, tap and cab take any
 * MultiChoiceLoaderListFragment, so the same code drives the file list and the bookmark list.
 */
package com.selberen.bestcrypt.provider;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;

import com.selberen.bestcrypt.Host;
import com.selberen.bestcrypt.R;
import com.selberen.bestcrypt.activity.filemanager.FileManagerActivity;
import com.selberen.bestcrypt.crypt.Storages;
import com.selberen.bestcrypt.dialog.create.CreateArchiveDialog;
import com.selberen.bestcrypt.file.FileFactory;
import com.selberen.bestcrypt.file.IFile;
import com.selberen.bestcrypt.file.container.NativeFile;
import com.selberen.bestcrypt.fragment.BookmarkListFragment;
import com.selberen.bestcrypt.fragment.MultiChoiceLoaderListFragment;
import com.selberen.bestcrypt.fragment.SimpleFileListFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Bookmarks added from the main screen, listed in the right pane, opened and deleted. */
@RunWith(RobolectricTestRunner.class)
public class BookmarkJobTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();


    @Test
    public void addListOpenAndDelete() throws Exception {
        // The root folder is named storage, which is the name its bookmark shows.
        File root = tmp.newFolder("storage");
        new File(root, "docs").mkdirs();
        new File(root, "docs/a.txt").createNewFile();
        FileManagerActivity fma = (FileManagerActivity) Host.start(root);
        BookmarkListFragment bookmarks = (BookmarkListFragment) fma.getFragmentManager().findFragmentByTag("bookmarks_fragment");

        // No row is checked, so the options menu bookmarks the current folder, the root.
        shadowOf(fma).clickMenuItem(R.id.menu_bookmark); // the current folder
        Host.settle();
        tap(list(fma), "docs");
        // Inside docs, a.txt is bookmarked through the action bar of the file list.
        cab(list(fma), "a.txt", R.id.menu_bookmark);
        // Bookmarks are listed here in the order they were added.
        assertEquals("[storage, a.txt]", names(bookmarks));

        // The current folder is now docs after the tap above.
        shadowOf(fma).clickMenuItem(R.id.menu_bookmark); // docs is no bookmark yet
        Host.settle();
        shadowOf(fma).clickMenuItem(R.id.menu_bookmark); // now it is: not added twice
        Host.settle();
        assertEquals("[storage, a.txt, docs]", names(bookmarks));

        // Opening a folder bookmark makes it the path bar's current directory.
        tap(bookmarks, "storage");
        assertEquals(root.getAbsolutePath(), fma.getPathBar().getCurrentDirectory().getAbsolutePath());
        cab(bookmarks, "a.txt", R.id.menu_open_parent);
        // Open parent on the a.txt bookmark goes to docs, the folder that holds it.
        assertEquals(new File(root, "docs").getAbsolutePath(), fma.getPathBar().getCurrentDirectory().getAbsolutePath());

        cab(bookmarks, "a.txt", R.id.menu_delete);
        assertEquals("[storage, docs]", names(bookmarks));
        bookmarks.getListView().setItemChecked(0, true);
        bookmarks.getListView().setItemChecked(1, true);
        // Two rows are checked at once, so a single delete removes both.
        bookmarks.getActionMode().getMenu().performIdentifierAction(R.id.menu_delete, 0);
        assertEquals("[]", names(bookmarks));
    }

    /**
     * Inside a container a bookmark is keyed by the container's path and the hashes of the names
     * below it, and it is listed only while the container is open.
     */
    @Test
    public void bookmarksInsideContainers() throws Exception {
        File root = tmp.newFolder("storage");
        FileManagerActivity fma = (FileManagerActivity) Host.start(root);
        BookmarkListFragment bookmarks = (BookmarkListFragment) fma.getFragmentManager().findFragmentByTag("bookmarks_fragment");
        // createArchive returns the folder the path bar shows once the archive is open, that is,
        // the archive's root.
        IFile container = createArchive(fma, "box");
        IFile inner = FileFactory.getFile(container, "inner");
        inner.mkdir();
        // inner was made through the file API and not through the UI, so the list is refreshed to
        // show it.
        list(fma).refresh();
        Host.settle();
        cab(list(fma), "inner", R.id.menu_bookmark);
        assertEquals("[inner]", names(bookmarks));
        // The stored path is the archive file box.bca, then /, then the name's String.hashCode,
        // not the plain name inner.
        String hashed = new File(root, "box.bca").getAbsolutePath() + "/" + "inner".hashCode();
        assertEquals("[" + hashed + " in_storage=1 last=0]", rows(fma));
        assertTrue(BookmarkProvider.exists(inner, fma.getContentResolver()));
        // saveBookmark returns false because this bookmark already exists.
        assertFalse(BookmarkProvider.saveBookmark(inner, fma.getContentResolver()));

        tap(bookmarks, "inner");
        // Opening the bookmark enters the archive, so the current directory is a NativeFile.
        assertTrue(fma.getPathBar().getCurrentDirectory() instanceof NativeFile);
        assertEquals("inner", fma.getPathBar().getCurrentDirectory().getName());

        shadowOf(fma).clickMenuItem(R.id.menu_unmount);
        // Waits at most five rounds for the archive to close; the assertions below show whether it
        // did.
        for (int i = 0; i < 5 && Storages.areStoragesOpen(); i++) {
            Host.settle();
        }
        // the row stays, beside the container's last folder, but shows only while it is open
        assertEquals("[" + hashed + " in_storage=1 last=0, " + hashed + " in_storage=1 last=1]", rows(fma));
        // The rows are still stored, yet the list is empty while the archive is closed.
        assertEquals("[]", names(bookmarks));
    }

    public static IFile createArchive(FileManagerActivity fma, String name) {
        // Assumes the create menu shows CreateArchiveDialog, found by its class-name tag.
        shadowOf(fma).clickMenuItem(R.id.menu_create_storage);
        Host.settle();
        DialogFragment dialog = (DialogFragment) fma.getFragmentManager().findFragmentByTag(CreateArchiveDialog.class.getName());
        AlertDialog alert = (AlertDialog) dialog.getDialog();
        ((EditText) alert.findViewById(R.id.storage_name)).setText(name);
        ((EditText) alert.findViewById(R.id.storage_password)).setText("password1");
        ((EditText) alert.findViewById(R.id.storage_confirm)).setText("password1");
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits at most 20 rounds; if the archive never opens, the outer folder is returned
        // instead of failing.
        for (int i = 0; i < 20 && !(fma.getPathBar().getCurrentDirectory() instanceof NativeFile); i++) {
            Host.settle();
        }
        return fma.getPathBar().getCurrentDirectory();
    }

    public static SimpleFileListFragment list(FileManagerActivity fma) {
        return (SimpleFileListFragment) fma.getFragmentManager().findFragmentByTag(SimpleFileListFragment.FRAGMENT_TAG_SIMPLE);
    }

    public static int position(MultiChoiceLoaderListFragment list, String name) {
        // Settles first so the adapter holds the loader's latest rows. Unlike MainScreen.position,
        // a missing name throws instead of returning -1.
        Host.settle();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).getName().equals(name)) {
                return i;
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** A tap on a row; taps closer than the double-tap timeout are ignored by the list. */
    public static void tap(MultiChoiceLoaderListFragment list, String name) throws InterruptedException {
        // Sleeps 400 ms of real time before each tap, longer than that timeout.
        Thread.sleep(400);
        int position = position(list, name);
        // Clicks with a null view and the position used as the row id.
        list.getListView().performItemClick(null, position, position);
        Host.settle();
    }

    /** Checks one row and picks the action from the contextual action bar. */
    public static void cab(MultiChoiceLoaderListFragment list, String name, int actionId) {
        ListView view = list.getListView();
        // Checking the row starts the action mode, which is read right away to pick the action.
        view.setItemChecked(position(list, name), true);
        list.getActionMode().getMenu().performIdentifierAction(actionId, 0);
        Host.settle();
    }

    private static String names(BookmarkListFragment bookmarks) {
        // Settles so a reload caused by the last action has finished before the names are read.
        Host.settle();
        List<String> names = new ArrayList<>();
        for (IFile file : bookmarks.getAdapter().getItems()) {
            names.add(file.getName());
        }
        return names.toString();
    }

    private static String rows(FileManagerActivity fma) {
        List<String> rows = new ArrayList<>();
        // Queries every row with no projection, filter or sort. try-with-resources closes the
        // cursor, and getColumnIndexOrThrow fails if a column is missing.
        try (Cursor c = BookmarkProvider.query(null, null, null, null, fma.getContentResolver())) {
            while (c.moveToNext()) {
                rows.add(c.getString(c.getColumnIndexOrThrow("path")) + " in_storage=" + c.getInt(c.getColumnIndexOrThrow("in_storage"))
                        + " last=" + c.getInt(c.getColumnIndexOrThrow("is_last_path")));
            }
        }
        return rows.toString();
    }
}
