package com.selberen.bestcrypt.activity.filemanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.view.ViewGroup;
import android.widget.EditText;

import com.selberen.bestcrypt.Host;
import com.selberen.bestcrypt.R;
import com.selberen.bestcrypt.activity.SaveAsActivity;
import com.selberen.bestcrypt.crypt.Storages;
import com.selberen.bestcrypt.dialog.PickFileDialog;
import com.selberen.bestcrypt.dialog.open.OpenStorageFileDialog;
import com.selberen.bestcrypt.file.FileFactory;
import com.selberen.bestcrypt.file.IFile;
import com.selberen.bestcrypt.file.container.NativeFile;
import com.selberen.bestcrypt.fragment.OptionsFragment;
import com.selberen.bestcrypt.provider.BookmarkJobTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Save As, picking a file or folder for a caller, and opening a container handed over. */
@RunWith(RobolectricTestRunner.class)
public class IntentsFromOtherAppsTest {

    /**
     * Each test gets its own directory, so the storage root and containers start empty.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();


    /** Another app's files, served by its content provider. */
    public static class OtherApp extends ContentProvider {
        /**
         * Static so the test can set it before Robolectric creates the provider; query and
         * openFile both read it, so it must be set before the provider's first use.
         */
        static File file;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // One row with the display name and byte length, the OpenableColumns a receiver reads
            // to name the incoming file; the projection, selection and sort order passed in are
            // not used.
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            cursor.addRow(new Object[]{file.getName(), file.length()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The file is always opened read-only, whatever mode the caller asks for.
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return "application/octet-stream";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writing is not supported: insert returns null, and delete and update report zero
            // rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void saveAsIntoAFolderAndIntoAnOpenContainer() throws Exception {
        File root = tmp.newFolder("storage");
        new File(root, "docs").mkdirs();
        File download = new File(root, "Download/report.txt");
        // The file holds "hello", so waitFor can tell the copy has landed once the target's length
        // is no longer zero.
        write(download, "hello");
        FileManagerActivity fma = (FileManagerActivity) Host.start(root);
        BookmarkJobTest.createArchive(fma, "box");
        // The container is made, then every storage is closed and the main screen paused, so the
        // Save As flow starts with nothing open and only one resumed activity.
        closeAll(fma);
        pause(fma);

        // SaveAsActivity hands the file on to the file manager and finishes itself; Host.follow
        // returns the activity it started.
        Activity save = Robolectric.buildActivity(SaveAsActivity.class, new Intent(Intent.ACTION_VIEW).setData(Uri.fromFile(download))).setup().get();
        FileManagerActivity pick = (FileManagerActivity) Host.follow(save);
        assertTrue(save.isFinishing());
        BookmarkJobTest.tap(BookmarkJobTest.list(pick), "docs");
        // The pick bar starts out holding the incoming file's name.
        assertEquals("report.txt", pickBarText(pick));
        setPickBarText(pick, "renamed.txt"); // saved under the name typed in the pick bar
        pickButton(pick);
        File saved = new File(root, "docs/renamed.txt");
        // The copy runs off the test thread, so the test polls the target's length for up to 100 ×
        // 50 ms = 5 s before reading it.
        waitFor(saved);
        assertEquals("hello", read(saved));
        assertEquals(pick.getString(R.string.saveas_file_saved), ShadowToast.getTextOfLatestToast());
        // A successful save shows the saved toast and finishes the picker.
        assertTrue(pick.isFinishing());
        pause(pick);

        // from a content provider, into a container opened from the picker
        OtherApp.file = download;
        // This registers OtherApp under the authority of the URI below, so the content resolver
        // sends the query and the open to it.
        Robolectric.setupContentProvider(OtherApp.class, "other.app.files");
        save = Robolectric.buildActivity(SaveAsActivity.class, new Intent(Intent.ACTION_VIEW).setData(Uri.parse("content://other.app.files/42"))).setup().get();
        pick = (FileManagerActivity) Host.follow(save);
        assertEquals("report.txt", pickBarText(pick)); // the provider's display name
        // The picker opens in docs, where the previous save went.
        assertEquals(new File(root, "docs").getAbsolutePath(), pick.getPathBar().getCurrentDirectory().getAbsolutePath());
        // The parent of docs is the storage root, where box.bca lies.
        pick.getPathBar().cd(pick.getPathBar().getCurrentDirectory().getParentFile()); // its path bar button
        Host.settle();
        BookmarkJobTest.tap(BookmarkJobTest.list(pick), "box.bca");
        // In pick mode, tapping a container asks whether to pick the file itself or to open it;
        // the negative button opens it.
        DialogFragment pickOrOpen = (DialogFragment) pick.getFragmentManager().findFragmentByTag(PickFileDialog.class.getName());
        ((AlertDialog) pickOrOpen.getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // open
        enterPassword(pick);
        IFile container = pick.getPathBar().getCurrentDirectory();
        // Once the container is open, the current directory is the container itself, and its
        // absolute path is the .bca file's path.
        assertEquals(new File(root, "box.bca").getAbsolutePath(), container.getAbsolutePath());
        pickButton(pick);
        IFile inContainer = FileFactory.getFile(container, "report.txt");
        // The copy into the container finishes in the background; exists() is polled for up to 5
        // s.
        for (int i = 0; i < 100 && !inContainer.exists(); i++) {
            Thread.sleep(50);
        }
        // A file inside the container is no plain file on disk, so it is read through IFile's
        // stream.
        assertEquals("hello", read(inContainer.getInputStream(pick.getContentResolver())));
    }

    @Test
    public void pickAFileOrAFolderForACaller() throws Exception {
        File root = tmp.newFolder("storage");
        new File(root, "docs").mkdirs();
        new File(root, "docs/b.txt").createNewFile();
        // The main screen is started once and paused, so the picker built below is the only
        // resumed activity.
        pause(Host.start(root));

        // A fresh main screen built with the OpenIntents PICK_FILE action runs in pick mode; the
        // button-text extra is passed along but not checked.
        FileManagerActivity pick = Robolectric.buildActivity(FileManagerActivity.class,
                new Intent("org.openintents.action.PICK_FILE").putExtra("org.openintents.extra.BUTTON_TEXT", "Attach")).setup().get();
        Host.settle();
        BookmarkJobTest.tap(BookmarkJobTest.list(pick), "docs");
        BookmarkJobTest.tap(BookmarkJobTest.list(pick), "b.txt");
        // In pick mode, tapping a file fills the pick bar instead of opening the file.
        assertEquals("b.txt", pickBarText(pick));
        pickButton(pick);
        assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
        Uri picked = shadowOf(pick).getResultIntent().getData();
        assertEquals(new File(root, "docs/b.txt").getAbsolutePath(), picked.getPath());
        // The returned URI carries the absolute path, and FileFactory maps it back to the same
        // file.
        assertEquals(new File(root, "docs/b.txt"), new File(FileFactory.getFile(picked, pick.getContentResolver()).getAbsolutePath()));
        // the folder is remembered for the next pick
        assertEquals(new File(root, "docs").getAbsolutePath(), OptionsFragment.getDefaultPickFileUri(pick).getPath());
        pause(pick);

        pick = Robolectric.buildActivity(FileManagerActivity.class, new Intent("org.openintents.action.PICK_DIRECTORY")).setup().get();
        Host.settle();
        // PICK_DIRECTORY starts in the folder remembered from the file pick above.
        assertEquals(new File(root, "docs").getAbsolutePath(), pick.getPathBar().getCurrentDirectory().getAbsolutePath());
        // Only folders are listed here, and docs holds only b.txt, so the list is empty.
        assertEquals("[]", String.valueOf(BookmarkJobTest.list(pick).getAdapter().getItems())); // folders only
        setPickBarText(pick, "missing");
        pickButton(pick);
        // A name that does not exist in the current folder returns nothing and shows the
        // not-exists toast.
        assertNull(shadowOf(pick).getResultIntent());
        assertEquals(pick.getString(R.string.input_not_exists), ShadowToast.getTextOfLatestToast());
        pick.getPathBar().cd(pick.getPathBar().getCurrentDirectory().getParentFile());
        Host.settle();
        // From the root, the typed name is taken relative to the current folder, so "docs" picks
        // that folder.
        setPickBarText(pick, "docs");
        pickButton(pick);
        assertEquals(new File(root, "docs").getAbsolutePath(), shadowOf(pick).getResultIntent().getData().getPath());
    }

    @Test
    public void openAContainerHandedOver() throws Exception {
        File root = tmp.newFolder("storage");
        FileManagerActivity fma = (FileManagerActivity) Host.start(root);
        BookmarkJobTest.createArchive(fma, "box");
        closeAll(fma);
        pause(fma);
        File box = new File(root, "box.bca");

        FileManagerActivity view = Robolectric.buildActivity(FileManagerActivity.class,
                new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(box), "application/bca")).setup().get();
        enterPassword(view);
        // An opened container shows as a NativeFile current directory whose path is the .bca
        // file's path.
        assertTrue(view.getPathBar().getCurrentDirectory() instanceof NativeFile);
        assertEquals(box.getAbsolutePath(), view.getPathBar().getCurrentDirectory().getAbsolutePath());
        closeAll(view);
        pause(view);

        // a storage file that is not there: the app says so
        ShadowToast.reset();
        view = Robolectric.buildActivity(FileManagerActivity.class, new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.fromFile(new File(root, "gone.jbc")), "application/jbc")).setup().get();
        Host.settle();
        assertEquals(view.getString(R.string.input_not_exists), ShadowToast.getTextOfLatestToast());
        pause(view);

        // through another app's content provider: read-only
        OtherApp.file = box;
        Robolectric.setupContentProvider(OtherApp.class, "other.app.files");
        view = Robolectric.buildActivity(FileManagerActivity.class,
                new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("content://other.app.files/7"), "application/bca")).setup().get();
        enterPassword(view);
        assertTrue(view.getPathBar().getCurrentDirectory() instanceof NativeFile);
        // A container opened through another app's content URI belongs to a read-only storage.
        assertTrue(Storages.getStorageToWhomFileBelongs(view.getPathBar().getCurrentDirectory()).isReadOnly());
    }

    private static void closeAll(FileManagerActivity fma) {
        // The unmount menu item closes the open storages; settling repeats at most 5 times while
        // any are still open.
        shadowOf(fma).clickMenuItem(R.id.menu_unmount);
        for (int i = 0; i < 5 && Storages.areStoragesOpen(); i++) {
            Host.settle();
        }
    }

    private static void enterPassword(FileManagerActivity fma) {
        // The first settle lets the password dialog appear before it is looked up by its
        // class-name tag.
        Host.settle();
        DialogFragment dialog = (DialogFragment) fma.getFragmentManager().findFragmentByTag(OpenStorageFileDialog.class.getName());
        AlertDialog alert = (AlertDialog) dialog.getDialog();
        ((EditText) alert.findViewById(R.id.edit_text)).setText("password1");
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Opening finishes asynchronously; this settles at most 20 times until the current
        // directory is a NativeFile and then returns either way, leaving the caller's assertions
        // to catch a failure.
        for (int i = 0; i < 20 && !(fma.getPathBar().getCurrentDirectory() instanceof NativeFile); i++) {
            Host.settle();
        }
    }

    /** The activity leaves the screen (Robolectric leaves it resumed when the next one starts). */
    private static void pause(Activity activity) {
        // The shadow keeps its ActivityController in a private field, read here by reflection.
        ActivityController<?> controller = ReflectionHelpers.getField(shadowOf(activity), "controller");
        controller.pause();
    }

    private static ViewGroup pickBar(Activity activity) {
        return (ViewGroup) activity.findViewById(R.id.pick_bar);
    }

    private static String pickBarText(Activity activity) {
        // This relies on the pick bar's layout: child 0 is the name field and child 1 is the pick
        // button.
        return ((EditText) pickBar(activity).getChildAt(0)).getText().toString();
    }

    private static void setPickBarText(Activity activity, String text) {
        ((EditText) pickBar(activity).getChildAt(0)).setText(text);
    }

    private static void pickButton(Activity activity) {
        // A hidden pick bar means the activity is not in pick mode, so the tap fails at once
        // instead of clicking a button nobody can see.
        assertEquals(android.view.View.VISIBLE, pickBar(activity).getVisibility());
        pickBar(activity).getChildAt(1).performClick();
        Host.settle();
    }

    private static void write(File file, String text) throws Exception {
        // Parent folders such as Download are created first, because FileOutputStream does not
        // create them.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    private static void waitFor(File file) throws InterruptedException {
        // This returns after 5 s even if the file is still empty; the caller's read then shows the
        // failure.
        for (int i = 0; i < 100 && file.length() == 0; i++) {
            Thread.sleep(50);
        }
    }

    private static String read(File file) throws Exception {
        return read(new java.io.FileInputStream(file));
    }

    private static String read(InputStream in) throws Exception {
        // The try block closes the stream it was given, so callers pass a fresh stream and do not
        // reuse it.
        try (InputStream stream = in) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[256];
            // The loop stops when read returns 0 or -1, copying at most 256 bytes each round.
            for (int n; (n = stream.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }
}
