package com.selberen.bestcrypt.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ShortcutInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import com.selberen.bestcrypt.Host;
import com.selberen.bestcrypt.R;
import com.selberen.bestcrypt.crypt.Storages;
import com.selberen.bestcrypt.activity.filemanager.FileManagerActivity;
import com.selberen.bestcrypt.dialog.DeleteDialog;
import com.selberen.bestcrypt.dialog.OrphanedFilesDialog;
import com.selberen.bestcrypt.dialog.create.CreateDirectoryDialog;
import com.selberen.bestcrypt.dialog.create.CreateFileDialog;
import com.selberen.bestcrypt.dialog.open.OpenStorageFileDialog;
import com.selberen.bestcrypt.dialog.single.OverwriteFileDialog;
import com.selberen.bestcrypt.dialog.single.RenameDialog;
import com.selberen.bestcrypt.file.local.JavaFile;
import com.selberen.bestcrypt.file.local.PrimaryStorage;
import com.selberen.bestcrypt.util.Utils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.util.List;

import static com.selberen.bestcrypt.fragment.MainScreen.action;
import static com.selberen.bestcrypt.fragment.MainScreen.click;
import static com.selberen.bestcrypt.fragment.MainScreen.dialog;
import static com.selberen.bestcrypt.fragment.MainScreen.list;
import static com.selberen.bestcrypt.fragment.MainScreen.listed;
import static com.selberen.bestcrypt.fragment.MainScreen.menu;
import static com.selberen.bestcrypt.fragment.MainScreen.names;
import static com.selberen.bestcrypt.fragment.MainScreen.read;
import static com.selberen.bestcrypt.fragment.MainScreen.toast;
import static com.selberen.bestcrypt.fragment.MainScreen.type;
import static com.selberen.bestcrypt.fragment.MainScreen.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The file jobs of the main screen's action bar and options menu, on local folders.
 */
@RunWith(RobolectricTestRunner.class)
public class FileJobsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File root;

    private Activity start() throws Exception {
        root = tmp.getRoot();
        write(new File(root, "a.txt"), "alpha");
        write(new File(root, "dir/inner/b.txt"), "beta");
        return Host.start(root);
    }

    @Test
    public void deletesFilesAndFoldersAskingAboutReadOnlyOnes() throws Exception {
        Activity fma = start();
        write(new File(root, "dir/ro.txt"), "keep?");
        MainScreen.open(fma, "dir");
        action(fma, R.id.menu_set_readonly, "ro.txt");
        list(fma).pressBack();
        Host.settle();
        action(fma, R.id.menu_delete, "a.txt", "dir");
        DeleteDialog confirm = dialog(fma, DeleteDialog.class);
        assertEquals(fma.getString(R.string.really_delete_multiselect, 2), MainScreen.message(confirm));
        click(confirm, DialogInterface.BUTTON_POSITIVE);
        DeleteDialog readOnly = dialog(fma, DeleteDialog.class);
        assertEquals(fma.getString(R.string.remove_read_only_file, "ro.txt"), MainScreen.message(readOnly));
        assertFalse(new File(root, "a.txt").exists());
        assertTrue(new File(root, "dir/ro.txt").exists());
        click(readOnly, DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(root, "dir").exists());
        assertFalse(listed(fma, "a.txt"));
        assertFalse(listed(fma, "dir"));
    }

    @Test
    public void renamesAndRefusesEmptyOrDotsOnlyNames() throws Exception {
        Activity fma = start();
        action(fma, R.id.menu_rename, "a.txt");
        RenameDialog rename = dialog(fma, RenameDialog.class);
        EditText name = (EditText) rename.getDialog().findViewById(R.id.edit_text);
        for (String refused : new String[]{"  ", ".."}) {
            name.setText(refused);
            click(rename, DialogInterface.BUTTON_POSITIVE);
            assertEquals(fma.getString(R.string.not_allowed_name), name.getError().toString());
            assertTrue(rename.getDialog().isShowing());
        }
        name.setText("b:*?c.txt");
        assertEquals("bc.txt", name.getText().toString());
        click(rename, DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(root, "a.txt").exists());
        assertEquals("alpha", read(new File(root, "bc.txt")));
        assertTrue(listed(fma, "bc.txt"));
    }

    @Test
    public void nameFiltersDropForbiddenCharactersAndCutAt255Bytes() throws Exception {
        Activity fma = start();
        menu(fma, R.id.menu_create_folder);
        CreateDirectoryDialog create = dialog(fma, CreateDirectoryDialog.class);
        EditText name = (EditText) create.getDialog().findViewById(R.id.edit_text);
        name.setText("a<b>c|d\"e\\f/g\u0001h");
        assertEquals("abcdefgh", name.getText().toString());
        assertEquals(fma.getString(R.string.symbol_not_allowed), name.getError().toString());
        StringBuilder longName = new StringBuilder();
        for (int i = 0; i < 130; i++) longName.append('\u00e9'); // 2 bytes each
        name.setText(longName);
        assertEquals(127, name.getText().length());
        assertEquals(fma.getString(R.string.name_too_long), name.getError().toString());
    }

    @Test
    public void createsAFolder() throws Exception {
        Activity fma = start();
        menu(fma, R.id.menu_create_folder);
        CreateDirectoryDialog create = dialog(fma, CreateDirectoryDialog.class);
        type(create, R.id.edit_text, "new folder");
        click(create, DialogInterface.BUTTON_POSITIVE);
        assertTrue(new File(root, "new folder").isDirectory());
        assertTrue(listed(fma, "new folder"));
    }

    @Test
    public void createsATextFileOpensItAndAsksBeforeOverwriting() throws Exception {
        Activity fma = start();
        menu(fma, R.id.menu_create_file);
        CreateFileDialog create = dialog(fma, CreateFileDialog.class);
        type(create, R.id.edit_text, "note.txt");
        click(create, DialogInterface.BUTTON_POSITIVE);
        Host.settle();
        assertTrue(new File(root, "note.txt").isFile());
        Intent editor = shadowOf(fma).getNextStartedActivity();
        assertEquals("com.selberen.bestcrypt.texteditor.PermissionEditorActivity", editor.getComponent().getClassName());

        menu(fma, R.id.menu_create_file);
        create = dialog(fma, CreateFileDialog.class);
        type(create, R.id.edit_text, "a.txt");
        click(create, DialogInterface.BUTTON_POSITIVE);
        click(dialog(fma, OverwriteFileDialog.class), DialogInterface.BUTTON_POSITIVE);
        Host.settle();
        assertEquals("", read(new File(root, "a.txt")));
    }

    @Test
    public void detailsShowTypeAndFolderSize() throws Exception {
        Activity fma = start();
        action(fma, R.id.menu_details, "dir");
        AlertDialog details = (AlertDialog) ShadowDialog.getLatestDialog();
        Host.settle();
        assertEquals(fma.getString(R.string.details_type_folder), text(details, R.id.details_type_value));
        assertEquals(Utils.getFormattedSize(fma, 4), text(details, R.id.details_size_value));
        assertEquals(fma.getString(R.string.no), text(details, R.id.details_readonly_value));
    }

    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void setsAndRemovesTheReadOnlyAttribute() throws Exception {
        Activity fma = start();
        write(new File(root, "longer-name.txt"), "gone");
        list(fma).refresh();
        Host.settle();
        action(fma, R.id.menu_set_readonly, "a.txt", "longer-name.txt");
        Host.settle();
        File attributes = new File(root, Utils.getAttributeFileName());
        assertTrue(attributes.exists());
        // deleting one read-only file rewrites the attribute file shorter, with no old tail left
        action(fma, R.id.menu_delete, "longer-name.txt");
        click(dialog(fma, DeleteDialog.class), DialogInterface.BUTTON_POSITIVE);
        click(dialog(fma, DeleteDialog.class), DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(root, "longer-name.txt").exists());
        new com.google.gson.JsonParser().parse(read(attributes));
        JavaFile file = new JavaFile(new File(root, "a.txt"));
        file.getAttributesMap();
        assertTrue(file.isReadOnly());
        action(fma, R.id.menu_remove_readonly, "a.txt");
        Host.settle();
        file.getAttributesMap();
        assertFalse(file.isReadOnly());
    }

    @Test
    public void sendsFilesToAnotherAppThroughTheProvider() throws Exception {
        Activity fma = start();
        write(new File(root, "c.txt"), "gamma");
        list(fma).refresh();
        Host.settle();
        ComponentName other = new ComponentName("org.example.mail", "org.example.mail.Compose");
        shadowOf(fma.getPackageManager()).addActivityIfNotPresent(other);
        for (String action : new String[]{Intent.ACTION_SEND, Intent.ACTION_SEND_MULTIPLE}) {
            IntentFilter filter = new IntentFilter(action);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataType("*/*");
            shadowOf(fma.getPackageManager()).addIntentFilterForActivity(other, filter);
        }
        action(fma, R.id.menu_share, "a.txt");
        Intent send = shadowOf(fma).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.selberen.bestcrypt.filemanager", uri.getAuthority());
        assertEquals("alpha", readUri(fma, uri));

        // files of different types go out as */*, which another app can take
        write(new File(root, "d.png"), "delta");
        list(fma).refresh();
        Host.settle();
        action(fma, R.id.menu_share, "a.txt", "c.txt", "d.png");
        send = shadowOf(fma).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("*/*", send.getType());
        assertNotNull(send.resolveActivity(fma.getPackageManager()));
        List<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals("gamma", readUri(fma, uris.get(1)));
        assertEquals("delta", readUri(fma, uris.get(2)));
    }

    private static String readUri(Activity activity, Uri uri) throws Exception {
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) > 0) out.write(buffer, 0, read);
            return out.toString("UTF-8");
        }
    }

    @Test
    public void shortcutToAContainerOpensItInTheMainScreen() throws Exception {
        Activity fma = start();
        java.nio.file.Files.write(new File(root, "safe.jbc").toPath(), new byte[8192]);
        list(fma).refresh();
        Host.settle();
        action(fma, R.id.menu_create_shortcut, "safe.jbc");
        android.content.pm.ShortcutManager shortcuts = fma.getSystemService(android.content.pm.ShortcutManager.class);
        List<ShortcutInfo> pinned = shortcuts.getPinnedShortcuts();
        assertEquals(1, pinned.size());
        Intent use = pinned.get(0).getIntent();
        Activity opened = Robolectric.buildActivity(FileManagerActivity.class, use).setup().get();
        Host.settle();
        OpenStorageFileDialog ask = dialog(opened, OpenStorageFileDialog.class);
        assertNotNull(ask);
    }

    @Test
    public void excludesAndIncludesTheFolderInTheMediaScan() throws Exception {
        Activity fma = start();
        PreferenceManager.getDefaultSharedPreferences(fma).edit().putBoolean("mediascan", true).commit();
        menu(fma, R.id.menu_media_scan_exclude);
        assertTrue(new File(root, ".nomedia").exists());
        assertEquals(fma.getString(R.string.media_library_removed), toast());
        menu(fma, R.id.menu_media_scan_include);
        assertFalse(new File(root, ".nomedia").exists());
        assertEquals(fma.getString(R.string.media_library_added), toast());
    }

    @Test
    public void clearsOrphanedDecryptedCopiesAtStart() throws Exception {
        Activity fma = start();
        File working = new File(PrimaryStorage.getDefaultWorkingDir().getAbsolutePath());
        write(new File(working, "From_Storage_on/x/doc.txt"), "plain");
        fma.finish();
        fma = Robolectric.buildActivity(FileManagerActivity.class).setup().get();
        OrphanedFilesDialog orphaned = dialog(fma, OrphanedFilesDialog.class);
        click(orphaned, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("[]", names(working));
    }

    @Test
    public void exitFromTheDrawerClosesContainersAndFinishesTheApp() throws Exception {
        Activity fma = start();
        MainScreen.createContainer(fma, "safe", "password1");
        assertTrue(Storages.areStoragesOpen());
        fma.findViewById(R.id.drawer_exit).performClick();
        Host.settle();
        assertFalse(Storages.areStoragesOpen());
        assertTrue(fma.isFinishing());
    }

    @Test
    public void createsRenamesAndDeletesInsideAnOpenContainer() throws Exception {
        Activity fma = start();
        MainScreen.createContainer(fma, "safe", "password1");
        menu(fma, R.id.menu_create_folder);
        CreateDirectoryDialog create = dialog(fma, CreateDirectoryDialog.class);
        type(create, R.id.edit_text, "f");
        click(create, DialogInterface.BUTTON_POSITIVE);
        assertTrue(listed(fma, "f"));
        action(fma, R.id.menu_rename, "f");
        RenameDialog rename = dialog(fma, RenameDialog.class);
        type(rename, R.id.edit_text, "g");
        click(rename, DialogInterface.BUTTON_POSITIVE);
        assertTrue(listed(fma, "g"));
        assertFalse(listed(fma, "f"));
        action(fma, R.id.menu_delete, "g");
        click(dialog(fma, DeleteDialog.class), DialogInterface.BUTTON_POSITIVE);
        assertFalse(listed(fma, "g"));
    }
}
