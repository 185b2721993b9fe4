/*
 * Exercises each value of Clouds end to end from the main screen's navigation drawer: sign-in
 * through activities started for a result, browsing, copy and paste both ways, folder creation,
 * rename, delete, encrypted containers made on a cloud, local mirrors with synchronize, offline
 * use and upload on exit, and the dialogs shown for busy, removed and oversized storages. Each
 * cloud's files lie in a folder under clouds that is handed to Host.startClouds, so the tests
 * check results by reading those files directly. setUp resets PrimaryStorage's cached folders and
 * the clouds' sessions before the main screen is used, and tearDown destroys the screen. Each
 * helper that changes the screen calls awaitWork, which settles the main looper until the copy
 * service and the AsyncTask pool are idle.
 */
package com.selberen.bestcrypt.cloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Instrumentation;
import android.content.ContentResolver;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.app.ListFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;

import com.selberen.bestcrypt.Host;
import com.selberen.bestcrypt.R;
import com.selberen.bestcrypt.adapter.navdrawer.NavDrawerExpandableListAdapter;
import com.selberen.bestcrypt.adapter.navdrawer.NavigationGroups;
import com.selberen.bestcrypt.crypt.Storages;
import com.selberen.bestcrypt.dialog.CreateStorageOnCloudSynchronizedDialog;
import com.selberen.bestcrypt.dialog.DeleteDialog;
import com.selberen.bestcrypt.dialog.FileExistsDialog;
import com.selberen.bestcrypt.dialog.LocalMirrorsDialog;
import com.selberen.bestcrypt.dialog.RestoreFolderDialog;
import com.selberen.bestcrypt.dialog.SizeExceedDialog;
import com.selberen.bestcrypt.dialog.SyncOnExitDialog;
import com.selberen.bestcrypt.dialog.create.CreateContainerDialog;
import com.selberen.bestcrypt.dialog.open.OpenStorageDialog;
import com.selberen.bestcrypt.dialog.open.OpenStorageFileDialog;
import com.selberen.bestcrypt.dialog.ServiceDialog;
import com.selberen.bestcrypt.dialog.create.CreateDirectoryDialog;
import com.selberen.bestcrypt.dialog.single.RenameDialog;
import com.selberen.bestcrypt.file.FileHolder;
import com.selberen.bestcrypt.file.IFile;
import com.selberen.bestcrypt.file.local.PrimaryStorage;
import com.selberen.bestcrypt.fragment.OrphanedListFragment;
import com.selberen.bestcrypt.fragment.SimpleFileListFragment;
import com.selberen.bestcrypt.provider.GoogleDriveFileProvider;
import com.selberen.bestcrypt.service.copy.CopyService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The clouds' jobs, driven from the main screen's drawer against the replacements in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class CloudsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The password given to every container created or opened in these tests.
     */
    private static final String PASSWORD = "password1";

    private Activity main;
    /**
     * Parent of the per-cloud folders; see folder().
     */
    private File clouds;

    @Before
    public void setUp() throws Exception {
        clouds = tmp.newFolder("clouds");
        // The clouds are started before the main screen, so the screen finds them when it opens.
        Host.startClouds(clouds);
        // the app's folders are found once a process; each test's process has its own storage
        for (String dir : new String[]{"sApplicationDir", "sDefaultWorkingDir", "sDefaultStorageDir", "sDefaultSyncDir", "sMirrorSyncDir"}) {
            // The cached folder fields are nulled by reflection, so they are looked up again under
            // this test's temporary storage.
            ReflectionHelpers.setStaticField(PrimaryStorage.class, dir, null);
        }
        main = Host.start(tmp.newFolder("storage"));
        // the clouds' sessions live as long as the process: earlier tests' sessions end here
        Clouds.closeAllChannels(main);
        Clouds.clearAllCredentials(main);
    }

    /** The main screen goes away, as when the app is left, so that it hears no later test's messages. */
    @After
    public void tearDown() {
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // Pause, stop and destroy are called in lifecycle order, as when a user leaves the app.
        instrumentation.callActivityOnPause(main);
        instrumentation.callActivityOnStop(main);
        instrumentation.callActivityOnDestroy(main);
    }

    /** The folder of this machine that holds the cloud's files. */
    private File folder(Clouds cloud) {
        // The index is the cloud's ordinal, so this array must follow the enum's declaration
        // order; an ordinal past the fourth would throw ArrayIndexOutOfBoundsException.
        return new File(clouds, new String[]{"googledrive", "dropbox", "onedrive", "box"}[cloud.ordinal()]);
    }

    @Test
    public void signInBrowseSignOut() throws Exception {
        for (Clouds cloud : Clouds.values()) {
            File dir = new File(folder(cloud), "Docs");
            dir.mkdirs();
            // The folder is created on the cloud's side before sign-in, so the first listing must
            // show exactly Docs.
            Files.write(new File(dir, "a.txt").toPath(), "hello".getBytes());
            openFromDrawer(cloud);
            assertTrue(cloud.name(), cloud.getInstance().isConnected());
            assertEquals(cloud.name(), "[Docs]", names().toString());

            // The sign-out menu item is sent straight to the list fragment rather than through the
            // activity menu.
            list().onOptionsItemSelected(new RoboMenuItem(R.id.menu_cloud_clear));
            awaitWork();
            // After sign-out the cloud reports no connection, and its folder is gone from the
            // list.
            assertFalse(cloud.name(), cloud.getInstance().isConnected());
            assertFalse(cloud.name(), names().contains("Docs"));
        }
    }

    @Test
    public void browseDownloadUploadCreateRenameDelete() throws Exception {
        // The same path as the storage folder created in setUp, so files written here appear on
        // the phone side.
        File local = new File(tmp.getRoot(), "storage");
        for (Clouds cloud : Clouds.values()) {
            File docs = new File(folder(cloud), "Docs");
            docs.mkdirs();
            Files.write(new File(docs, "a.txt").toPath(), ("from " + cloud).getBytes());
            // up.txt is written on the phone side for the upload half of each round.
            Files.write(new File(local, "up.txt").toPath(), ("to " + cloud).getBytes());
            openFromDrawer(cloud);
            open("Docs");
            action(R.id.menu_copy, "a.txt");
            // The clipboard keeps the cloud file across the switch to the phone group, where the
            // paste downloads it.
            drawerGroup(NavigationGroups.GROUP_PHONE);
            menu(R.id.menu_paste);
            assertEquals(cloud.name(), "from " + cloud, read(new File(local, "a.txt")));

            // The phone list is showing now, so this selects the local up.txt for upload.
            action(R.id.menu_copy, "up.txt");
            openFromDrawer(cloud);
            open("Docs");
            menu(R.id.menu_paste);
            assertEquals(cloud.name(), "to " + cloud, read(new File(docs, "up.txt")));
            drawerGroup(NavigationGroups.GROUP_PHONE);
            action(R.id.menu_copy, "up.txt"); // pasted again: keep both
            openFromDrawer(cloud);
            open("Docs");
            menu(R.id.menu_paste);
            // The negative button of the file-exists dialog keeps both files, naming the new one
            // "up - copy.txt".
            click(dialog(FileExistsDialog.class), DialogInterface.BUTTON_NEGATIVE);
            assertEquals(cloud.name(), "to " + cloud, read(new File(docs, "up - copy.txt")));

            menu(R.id.menu_create_folder);
            DialogFragment create = dialog(CreateDirectoryDialog.class);
            ((EditText) create.getDialog().findViewById(R.id.edit_text)).setText("Sub");
            click(create, DialogInterface.BUTTON_POSITIVE);
            // The new folder is created as a real directory on the cloud's side.
            assertTrue(cloud.name(), new File(docs, "Sub").isDirectory());

            action(R.id.menu_rename, "up.txt");
            DialogFragment taken = dialog(RenameDialog.class);
            ((EditText) taken.getDialog().findViewById(R.id.edit_text)).setText("a.txt");
            click(taken, DialogInterface.BUTTON_POSITIVE);
            // Renaming onto an existing name fails with a toast and leaves the other file's
            // content unchanged.
            assertEquals(cloud.name(), main.getString(R.string.rename_failure), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
            assertEquals(cloud.name(), "from " + cloud, read(new File(docs, "a.txt")));
            action(R.id.menu_rename, "up.txt");
            DialogFragment rename = dialog(RenameDialog.class);
            ((EditText) rename.getDialog().findViewById(R.id.edit_text)).setText("renamed.txt");
            click(rename, DialogInterface.BUTTON_POSITIVE);
            assertEquals(cloud.name(), "to " + cloud, read(new File(docs, "renamed.txt")));

            // Three rows are selected together, so one delete confirmation removes them all.
            action(R.id.menu_delete, "a.txt", "Sub", "up - copy.txt");
            click(dialog(DeleteDialog.class), DialogInterface.BUTTON_POSITIVE);
            assertEquals(cloud.name(), "[renamed.txt]", Arrays.toString(docs.list()));
            // The cloud's folder and the app's list must agree after the delete.
            assertEquals(cloud.name(), "[renamed.txt]", names().toString());
            // The downloaded copy is removed, so the next cloud's paste of a.txt does not stop at
            // the file-exists dialog.
            new File(local, "a.txt").delete();
        }
    }

    @Test
    public void containerOnCloud() throws Exception {
        File local = new File(tmp.getRoot(), "storage");
        Files.write(new File(local, "secret.txt").toPath(), "top secret text".getBytes());
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("defaultstoragetype", "1").apply(); // containers
        for (Clouds cloud : Clouds.values()) {
            // Each round starts from the phone side, where secret.txt is copied to the clipboard.
            drawerGroup(NavigationGroups.GROUP_PHONE);
            // secret.txt was written after the phone list was loaded, so a refresh is needed
            // before it can be selected.
            menu(R.id.menu_refresh);
            action(R.id.menu_copy, "secret.txt");
            openFromDrawer(cloud);
            menu(R.id.menu_create_storage);
            if (cloud.ordinal() == 0) { // not on Wi-Fi: the dialog turns the Wi-Fi-only setting off
                click(dialog(CreateStorageOnCloudSynchronizedDialog.class), DialogInterface.BUTTON_POSITIVE);
            }
            createSafe();
            // Creating the container leaves it open, which counts as exactly one open storage.
            assertEquals(cloud.name(), 1, Storages.getOpenStoragesNumber());
            // The clipboard still holds secret.txt, so pasting puts it inside the new container.
            menu(R.id.menu_paste);
            assertEquals(cloud.name(), "[secret.txt]", names().toString());
            menu(R.id.menu_unmount);
            assertEquals(cloud.name(), 0, Storages.getOpenStoragesNumber());

            // The container's bytes are read from the cloud's side after unmounting.
            byte[] container = Files.readAllBytes(new File(folder(cloud), "safe.jbc").toPath());
            // 5 << 20 is 5,242,880 bytes, the 5 MB size that createSafe types.
            assertTrue(cloud.name(), container.length >= 5 << 20);
            // ISO-8859-1 maps each byte to one character, so the text search checks that the
            // plaintext does not appear in the raw bytes.
            assertFalse(cloud.name(), new String(container, "ISO-8859-1").contains("top secret"));
            open("safe.jbc");
            DialogFragment password = dialog(OpenStorageFileDialog.class, OpenStorageDialog.class);
            ((EditText) password.getDialog().findViewById(R.id.edit_text)).setText(PASSWORD);
            click(password, DialogInterface.BUTTON_POSITIVE);
            // The open finishes asynchronously, so the test waits until the list's path is the
            // container.
            until(() -> "safe.jbc".equals(list().getPathFile().getName()));
            assertEquals(cloud.name(), "[secret.txt]", names().toString());
            openFromDrawer(cloud);
            menu(R.id.menu_cloud_clear); // signing out first closes the storage open from the cloud
            // No storage is left open, so the next cloud's round starts clean.
            assertEquals(cloud.name(), 0, Storages.getOpenStoragesNumber());
        }
    }

    @Test
    public void mirrorsOpenOfflineAndSyncOnExit() throws Exception {
        File local = new File(tmp.getRoot(), "storage");
        Files.write(new File(local, "secret.txt").toPath(), "top secret text".getBytes());
        Files.write(new File(local, "offline.txt").toPath(), "written offline".getBytes());
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("defaultstoragetype", "1").apply(); // containers
        // With the Wi-Fi-only setting off, synchronizing runs on any network, so no confirmation
        // dialog is shown.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("syncwifionly", false).apply();
        drawerGroup(NavigationGroups.GROUP_PHONE);
        menu(R.id.menu_refresh);
        action(R.id.menu_copy, "secret.txt");
        openFromDrawer(Clouds.DROPBOX);
        menu(R.id.menu_create_storage);
        createSafe();
        menu(R.id.menu_paste);
        menu(R.id.menu_unmount);
        // One container made on Clouds.DROPBOX, holding secret.txt, becomes the reference bytes
        // copied to every cloud below.
        byte[] container = Files.readAllBytes(new File(folder(Clouds.DROPBOX), "safe.jbc").toPath());
        ShadowConnectivityManager network = shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE));
        // The current network info is kept so it can be restored after each offline step.
        NetworkInfo online = ((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        File[] mirrors = new File[Clouds.values().length];
        for (Clouds cloud : Clouds.values()) {
            folder(cloud).mkdirs();
            drawerGroup(NavigationGroups.GROUP_PHONE);
            // offline.txt goes on the clipboard here, so it can be pasted into the mirror once the
            // cloud is offline.
            action(R.id.menu_copy, "offline.txt");
            // The same container bytes are written on the cloud's side, so every mirror starts
            // equal to the reference.
            Files.write(new File(folder(cloud), "safe.jbc").toPath(), container);
            openFromDrawer(cloud);
            // A refresh lists the file written behind the app's back, which mirrorOf needs.
            menu(R.id.menu_refresh);
            mirrors[cloud.ordinal()] = mirrorOf("safe.jbc");
            action(R.id.menu_synchronize, "safe.jbc");
            // Synchronizing creates a mirror that is byte-for-byte the cloud copy; unsynchronizing
            // deletes it, and synchronizing again restores it.
            assertTrue(cloud.name(), Arrays.equals(container, Files.readAllBytes(mirrors[cloud.ordinal()].toPath())));
            action(R.id.menu_unsynchronize, "safe.jbc");
            assertFalse(cloud.name(), mirrors[cloud.ordinal()].exists());
            action(R.id.menu_synchronize, "safe.jbc");
            assertTrue(cloud.name(), mirrors[cloud.ordinal()].exists());

            network.setActiveNetworkInfo(null); // offline: the cloud in the drawer offers its mirrors
            openFromDrawer(cloud);
            // The positive button of the local-mirrors dialog shows the list of mirrors.
            click(dialog(LocalMirrorsDialog.class), DialogInterface.BUTTON_POSITIVE);
            OrphanedListFragment mirrorList = (OrphanedListFragment) main.getFragmentManager().findFragmentByTag(OrphanedListFragment.FRAGMENT_TAG_ORPHANED);
            ListAdapter shown = mirrorList.getListAdapter();
            List<String> listed = new ArrayList<>();
            for (int i = 0; i < shown.getCount(); i++) {
                Object item = shown.getItem(i);
                // Rows may be FileHolder wrappers or plain IFile items, and both are reduced to
                // names.
                listed.add((item instanceof FileHolder ? ((FileHolder) item).getFile() : (IFile) item).getName());
            }
            assertTrue(cloud.name() + listed, listed.contains("safe.jbc"));
            // The click goes straight to the list view with no row view, and the row id is passed
            // as 0.
            mirrorList.getListView().performItemClick(null, listed.indexOf("safe.jbc"), 0);
            awaitWork();
            DialogFragment password = dialog(OpenStorageFileDialog.class, OpenStorageDialog.class);
            ((EditText) password.getDialog().findViewById(R.id.edit_text)).setText(PASSWORD);
            click(password, DialogInterface.BUTTON_POSITIVE);
            until(() -> "safe.jbc".equals(list().getPathFile().getName()));
            assertEquals(cloud.name(), "[secret.txt]", names().toString());
            menu(R.id.menu_paste);
            // offline.txt is pasted into the mirror while the cloud is unreachable.
            assertEquals(cloud.name(), "[offline.txt, secret.txt]", names().toString());
            menu(R.id.menu_unmount);
            network.setActiveNetworkInfo(online);
            // Back online, the mirror now differs from the reference bytes, which are still what
            // the cloud holds.
            assertFalse(cloud.name(), Arrays.equals(container, Files.readAllBytes(mirrors[cloud.ordinal()].toPath())));
        }
        main.findViewById(R.id.drawer_exit).performClick(); // the mirrors changed offline are uploaded on exit
        awaitWork();
        // The positive button of the sync-on-exit dialog uploads the changed mirrors.
        click(dialog(SyncOnExitDialog.class), DialogInterface.BUTTON_POSITIVE);
        awaitWork();
        for (Clouds cloud : Clouds.values()) {
            byte[] uploaded = Files.readAllBytes(new File(folder(cloud), "safe.jbc").toPath());
            assertFalse(cloud.name(), Arrays.equals(container, uploaded));
            // Each cloud copy must now equal its mirror and differ from the reference, so every
            // cloud received its own upload.
            assertTrue(cloud.name(), Arrays.equals(Files.readAllBytes(mirrors[cloud.ordinal()].toPath()), uploaded));
        }
    }

    @Test
    public void busyStorageIsSynchronizedOnlyWhenTheUserSaysSo() throws Exception {
        // Containers as the storage type and sync on any network, set in one edit.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("defaultstoragetype", "1").putBoolean("syncwifionly", false).apply();
        openFromDrawer(Clouds.DROPBOX);
        menu(R.id.menu_create_storage);
        createSafe();
        menu(R.id.menu_unmount);
        File onCloud = new File(folder(Clouds.DROPBOX), "safe.jbc");
        File mirror = mirrorOf("safe.jbc");
        long time = onCloud.lastModified();
        leaveBusy(onCloud); // another device has it open
        // leaveBusy rewrites the file; the old modification time is put back so the cloud copy
        // does not look newer than the mirror.
        onCloud.setLastModified(time);
        // The busy cloud bytes are kept to show that skipping leaves them untouched.
        byte[] busy = Files.readAllBytes(onCloud.toPath());
        // Moving the mirror's time 2 s ahead makes it the newer side, so entering the cloud wants
        // to upload it.
        mirror.setLastModified(mirror.lastModified() + 2000); // changed here

        openFromDrawer(Clouds.DROPBOX);
        // The neutral button of the busy-cloud dialog skips the upload, so the cloud copy stays
        // the busy bytes.
        click(dialog(com.selberen.bestcrypt.dialog.BusyCloudDialog.class), DialogInterface.BUTTON_NEUTRAL); // skip
        assertTrue(Arrays.equals(busy, Files.readAllBytes(onCloud.toPath())));
        openFromDrawer(Clouds.DROPBOX);
        // The positive button uploads anyway, and the cloud copy then equals the mirror.
        click(dialog(com.selberen.bestcrypt.dialog.BusyCloudDialog.class), DialogInterface.BUTTON_POSITIVE); // synchronize
        assertTrue(Arrays.equals(Files.readAllBytes(mirror.toPath()), Files.readAllBytes(onCloud.toPath())));

        leaveBusy(mirror); // another app here has the mirror open
        openFromDrawer(Clouds.DROPBOX);
        // The negative button of the busy-local dialog opens the mirror instead of synchronizing.
        click(dialog(com.selberen.bestcrypt.dialog.BusyLocalDialog.class), DialogInterface.BUTTON_NEGATIVE); // open it instead
        dialog(OpenStorageFileDialog.class, OpenStorageDialog.class);
        // The password dialog is shown, and the cloud copy was not overwritten by the busy mirror.
        assertFalse(Arrays.equals(Files.readAllBytes(mirror.toPath()), Files.readAllBytes(onCloud.toPath())));
    }

    private static void leaveBusy(File container) throws Exception {
        // A Storage over the file writes a busy marker, through the private setBusiedName, naming
        // another device or app; the channel is then closed so the file is released while the
        // marker stays.
        com.selberen.bestcrypt.crypt.Storage storage = new com.selberen.bestcrypt.crypt.Storage(new com.selberen.bestcrypt.file.local.JavaFile(container));
        ReflectionHelpers.callInstanceMethod(storage, "setBusiedName",
                ReflectionHelpers.ClassParameter.from(byte[].class, "Tablet:other.app".getBytes("UTF-8")));
        storage.getChannel().close();
    }

    @Test
    public void mirrorOfAStorageRemovedOnTheCloudIsRestoredOrMovedOut() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("syncwifionly", false).apply();
        // 8192 bytes, filled with seeded random data by putOnCloud.
        byte[] bytes = new byte[8192];
        File external = new File(tmp.getRoot(), "storage");
        for (Clouds cloud : Clouds.values()) {
            File onCloud = putOnCloud(cloud, "safe.jbc", bytes, 1);
            File mirror = mirrorOf("safe.jbc");
            action(R.id.menu_synchronize, "safe.jbc");
            // Synchronizing creates the mirror before the cloud copy is removed.
            assertTrue(cloud.name(), mirror.exists());

            onCloud.delete(); // removed by another device: entering the cloud asks about the mirror
            openFromDrawer(cloud);
            click(dialog(RestoreFolderDialog.class), DialogInterface.BUTTON_POSITIVE);
            // The positive button of the restore dialog uploads the mirror, so the cloud file
            // comes back with the same bytes.
            assertTrue(cloud.name(), onCloud.exists() && Arrays.equals(bytes, Files.readAllBytes(onCloud.toPath())));

            onCloud.delete();
            openFromDrawer(cloud);
            click(dialog(RestoreFolderDialog.class), DialogInterface.BUTTON_NEGATIVE);
            // The negative button moves the mirror out to local storage, so neither the mirror nor
            // the cloud copy is left.
            assertFalse(cloud.name(), mirror.exists() || onCloud.exists());
            assertTrue(cloud.name(), Arrays.equals(bytes, Files.readAllBytes(new File(external, "safe.jbc").toPath())));
            // The moved file is deleted, so the next cloud's round does not meet an existing
            // safe.jbc.
            new File(external, "safe.jbc").delete();
        }
    }

    @Test
    public void mirrorUploadCutByTheNetworkIsRetriedOnTheNextSignIn() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("syncwifionly", false).apply();
        byte[] bytes = new byte[8192];
        File onCloud = putOnCloud(Clouds.DROPBOX, "safe.jbc", bytes, 3);
        File mirror = mirrorOf("safe.jbc");
        action(R.id.menu_synchronize, "safe.jbc");
        // Changing the first byte makes the mirror differ from the cloud copy.
        bytes[0]++;
        Files.write(mirror.toPath(), bytes); // changed offline
        mirror.setLastModified(mirror.lastModified() + 2000);

        Host.startClouds(tmp.newFolder("elsewhere")); // the signed-in cloud's server is gone
        openFromDrawer(Clouds.DROPBOX);
        // Entering the cloud with its files gone shows the sync-error toast and leaves the cloud
        // copy unchanged.
        assertEquals(main.getString(R.string.sync_error), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertFalse(Arrays.equals(bytes, Files.readAllBytes(onCloud.toPath())));

        Host.startClouds(clouds); // back: signing in again uploads the mirror
        // The sessions are closed and cleared, so the next drawer tap signs in again and retries
        // the upload.
        Clouds.closeAllChannels(main);
        Clouds.clearAllCredentials(main);
        openFromDrawer(Clouds.DROPBOX);
        assertTrue(Arrays.equals(bytes, Files.readAllBytes(onCloud.toPath())));
    }

    @Test
    public void storageAboveTheSyncLimitRaisesTheLimitOrMovesTheMirrorOut() throws Exception {
        android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        // The sync limit is set to 5, read as megabytes through getSynchronizedSizeInMB.
        prefs.edit().putBoolean("syncwifionly", false).putInt("synchronizedsize", 5).apply();
        // 6 << 20 = 6,291,456 bytes, just over the 5 MB limit.
        byte[] big = new byte[6 << 20];
        File onCloud = putOnCloud(Clouds.DROPBOX, "big.jbc", big, 2);
        File mirror = mirrorOf("big.jbc");
        action(R.id.menu_synchronize, "big.jbc"); // no mirror and above the limit: left out
        assertEquals(main.getString(R.string.already_synchronized_or_impossible_size_all), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertFalse(mirror.exists());
        // A limit of 10 lets the 6 MB file be synchronized, so a mirror exists before the limit is
        // lowered again.
        prefs.edit().putInt("synchronizedsize", 10).apply();
        action(R.id.menu_synchronize, "big.jbc");
        prefs.edit().putInt("synchronizedsize", 5).apply();
        big[0]++;
        // The cloud copy changes, so synchronizing would have to write a mirror above the lowered
        // limit.
        Files.write(onCloud.toPath(), big); // changed on the cloud; its mirror is now above the limit
        action(R.id.menu_synchronize, "big.jbc");
        click(dialog(SizeExceedDialog.class), DialogInterface.BUTTON_NEUTRAL); // raise the limit and synchronize
        // After the neutral button, the limit reads 7 for the 6 MB file, and the mirror holds the
        // new bytes.
        assertEquals(7, com.selberen.bestcrypt.fragment.OptionsFragment.getSynchronizedSizeInMB(main));
        assertTrue(Arrays.equals(big, Files.readAllBytes(mirror.toPath())));

        Files.write(onCloud.toPath(), new byte[0]); // the cloud copy is left empty: its tap offers the mirror
        menu(R.id.menu_refresh);
        open("big.jbc");
        click(dialog(SizeExceedDialog.class), DialogInterface.BUTTON_NEGATIVE); // view: the mirror opens as a storage
        DialogFragment password = dialog(OpenStorageFileDialog.class, OpenStorageDialog.class);
        // The file handed to the password dialog is a ContentFile rather than the cloud file.
        assertTrue(password.getArguments().getParcelable("org.openintents.extra.DIALOG_FILE") instanceof com.selberen.bestcrypt.file.content.ContentFile);
        // The negative button cancels the password dialog before the move-out path is tried.
        click(password, DialogInterface.BUTTON_NEGATIVE);
        openFromDrawer(Clouds.DROPBOX);
        open("big.jbc");
        click(dialog(SizeExceedDialog.class), DialogInterface.BUTTON_POSITIVE); // move it out
        assertFalse(mirror.exists());
        // The positive button deletes the mirror and leaves its bytes in the storage root as
        // big.jbc.
        assertTrue(Arrays.equals(big, Files.readAllBytes(new File(tmp.getRoot(), "storage/big.jbc").toPath())));
    }

    @Test
    public void driveFileProviderServesAFileToAnotherApp() throws Exception {
        File docs = new File(folder(Clouds.GOOGLE_DRIVE), "Docs");
        docs.mkdirs();
        Files.write(new File(docs, "a.txt").toPath(), "shared text".getBytes());
        openFromDrawer(Clouds.GOOGLE_DRIVE);
        // The URI names the provider's authority, the encoded cloud type, the file's path, and the
        // cloud's nature as a query parameter.
        Uri uri = Uri.parse("content://" + GoogleDriveFileProvider.AUTHORITY + "/" + Uri.encode(Clouds.GOOGLE_DRIVE.getInstance().getCloudType())
                + "/Docs/a.txt?nature_parameter=" + Clouds.GOOGLE_DRIVE.getInstance().getNature());
        ContentResolver resolver = main.getContentResolver();
        String[] read = new String[2];
        Thread otherApp = new Thread(() -> { // another app's call comes in off the main thread
            try (Cursor cursor = resolver.query(uri, null, null, null, null);
                 java.io.InputStream in = resolver.openInputStream(uri)) {
                // The stream is polled for up to 100 × 50 ms = 5 s until data is available.
                for (int i = 0; i < 100 && in.available() == 0; i++) {
                    Thread.sleep(50); // the provider's transfer thread fills the pipe
                }
                cursor.moveToFirst();
                read[0] = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME));
                // IOUtils reads the stream to its end, so the whole file is returned, not just the
                // first chunk.
                read[1] = new String(org.apache.commons.io.IOUtils.toByteArray(in), "UTF-8");
            } catch (Exception e) {
                // An exception in this thread cannot fail the test directly; it leaves read unset,
                // and the final assertion fails.
                throw new IllegalStateException(e);
            }
        });
        otherApp.start();
        // join gives up after 20 s; an unfinished thread then also shows as nulls in read.
        otherApp.join(20000);
        assertEquals("[a.txt, shared text]", Arrays.toString(read));
    }

    // ------------------------------------------------------------------ driving the app

    private SimpleFileListFragment list() {
        // The fragment is found by its tag, so this returns null when a different list fragment is
        // showing.
        return (SimpleFileListFragment) main.getFragmentManager().findFragmentByTag(SimpleFileListFragment.FRAGMENT_TAG_SIMPLE);
    }

    private List<String> names() {
        // A list with no adapter yet gives an empty name list instead of failing.
        ListAdapter adapter = ((ListFragment) list()).getListAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            names.add((item instanceof FileHolder ? ((FileHolder) item).getFile() : (IFile) item).getName());
        }
        return names;
    }

    private static String read(File file) throws java.io.IOException {
        // A missing file reads as null, so a content assertion fails with a message instead of
        // throwing.
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : null;
    }

    /** Fills the new-storage dialog for safe.jbc (5 MB) and waits until the new storage is open. */
    private void createSafe() throws Exception {
        // Each field is found by its id inside the dialog, so the layout must keep these ids.
        DialogFragment create = dialog(CreateContainerDialog.class);
        ((EditText) create.getDialog().findViewById(R.id.storage_name)).setText("safe");
        ((EditText) create.getDialog().findViewById(R.id.storage_size)).setText("5");
        ((EditText) create.getDialog().findViewById(R.id.storage_password)).setText(PASSWORD);
        ((EditText) create.getDialog().findViewById(R.id.storage_confirm)).setText(PASSWORD);
        click(create, DialogInterface.BUTTON_POSITIVE);
        // The new storage opens asynchronously; until waits for the list's path to become
        // safe.jbc.
        until(() -> "safe.jbc".equals(list().getPathFile().getName()));
    }

    /** Where the listed cloud file's local mirror lies. */
    /** Fills bytes from the seed, puts them on the cloud's server as name, opens the cloud from the drawer and lists it. */
    private File putOnCloud(Clouds cloud, String name, byte[] bytes, int seed) throws Exception {
        // A fixed seed gives the same bytes every run, and different seeds keep the test files
        // distinct.
        new java.util.Random(seed).nextBytes(bytes);
        File file = new File(folder(cloud), name);
        folder(cloud).mkdirs();
        Files.write(file.toPath(), bytes);
        openFromDrawer(cloud);
        // A refresh lists the file written on the cloud's side behind the app's back.
        menu(R.id.menu_refresh);
        return file;
    }

    private File mirrorOf(String name) {
        // The name must be listed in the current list, because the mirror path is derived from the
        // listed IFile.
        IFile onCloud = (IFile) list().getAdapter().getItem(position(name));
        return new File(com.selberen.bestcrypt.file.local.JavaFile.getFileForMirrorOnSDCard(onCloud).getAbsolutePath());
    }

    /** Taps the folder's row. */
    private void open(String name) throws Exception {
        // chooseAction is the step a row tap runs, so files as well as folders can be opened this
        // way.
        list().chooseAction(list().getAdapter().getItem(position(name)));
        awaitWork();
    }

    private int position(String name) {
        int position = names().indexOf(name);
        // The assertion message shows every listed name, so a missing row is easy to trace.
        assertTrue(name + " not listed in " + names(), position >= 0);
        return position;
    }

    /** Selects the rows and taps the item of the contextual action bar. */
    private void action(int itemId, String... names) throws Exception {
        for (String name : names) {
            // Checking rows starts the contextual action mode, which must exist before its menu is
            // used.
            list().getListView().setItemChecked(position(name), true);
        }
        awaitWork();
        list().getActionMode().getMenu().performIdentifierAction(itemId, 0);
        awaitWork();
    }

    private void menu(int itemId) throws Exception {
        // Invalidating first rebuilds the menu for the current screen; clickMenuItem returns false
        // when the item is absent, and the assertion then fails.
        main.invalidateOptionsMenu();
        awaitWork();
        assertTrue("menu item " + itemId, shadowOf(main).clickMenuItem(itemId));
        awaitWork();
    }

    /** The dialog of one of the given types on screen. */
    @SafeVarargs
    private final DialogFragment dialog(Class<? extends DialogFragment>... types) throws Exception {
        // The check runs at most 100 rounds of awaitWork, and a dialog counts only once its window
        // is showing.
        for (int i = 0; i < 100; i++) {
            for (Class<? extends DialogFragment> type : types) {
                DialogFragment dialog = (DialogFragment) main.getFragmentManager().findFragmentByTag(type.getName());
                if (dialog != null && dialog.getDialog() != null && dialog.getDialog().isShowing()) {
                    return dialog;
                }
            }
            awaitWork();
        }
        // None of the types was shown in time, so the test fails with their names.
        throw new AssertionError(Arrays.toString(types) + " not shown");
    }

    /**
     * The click goes to the AlertDialog's own button, and the wait afterwards lets the work it
     * starts finish.
     */
    private void click(DialogFragment dialog, int button) throws Exception {
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        awaitWork();
    }

    private static void until(java.util.function.BooleanSupplier condition) throws Exception {
        // This waits at most 100 rounds of awaitWork and returns silently, so callers assert the
        // condition afterwards.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            awaitWork();
        }
    }

    /** Waits for the copy service and the background tasks that the step started. */
    private static void awaitWork() throws Exception {
        // CopyService's static jobs collection is read by reflection; waiting lasts while it is
        // not empty.
        java.lang.reflect.Field field = CopyService.class.getDeclaredField("jobs");
        field.setAccessible(true);
        java.util.Collection<?> jobs = (java.util.Collection<?>) field.get(null);
        java.lang.reflect.Field asking = CopyService.class.getDeclaredField("copyPaused"); // a copy waiting for the user's answer
        asking.setAccessible(true);
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        Host.settle();
        // A copy paused for the user's answer stops the wait, or the dialog could never be
        // clicked; the loop stops after at most 500 settles.
        for (int i = 0; i < 500 && ((!jobs.isEmpty() && !asking.getBoolean(null)) || tasks.getActiveCount() > 0); i++) {
            Host.settle();
        }
        Host.settle();
    }

    private void drawerGroup(NavigationGroups group) throws Exception {
        ExpandableListView drawer = main.findViewById(R.id.list_expandable_left);
        NavDrawerExpandableListAdapter adapter = (NavDrawerExpandableListAdapter) drawer.getExpandableListAdapter();
        int position = adapter.getGroupPosition(group);
        // The group header is tapped at its flat list position, as a user's tap on the group would
        // be.
        drawer.performItemClick(adapter.getGroupView(position, false, null, drawer),
                drawer.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(position)), adapter.getGroupId(position));
        awaitWork();
    }

    /** Taps the cloud in the drawer's Clouds group and goes through its sign-in screens. */
    private void openFromDrawer(Clouds cloud) throws Exception {
        ExpandableListView drawer = main.findViewById(R.id.list_expandable_left);
        NavDrawerExpandableListAdapter adapter = (NavDrawerExpandableListAdapter) drawer.getExpandableListAdapter();
        int group = adapter.getGroupPosition(NavigationGroups.GROUP_CLOUDS);
        drawer.expandGroup(group);
        // The child index is the cloud's ordinal, so the drawer's Clouds group must list the
        // clouds in enum order.
        int child = cloud.ordinal();
        View view = adapter.getChildView(group, child, false, null, drawer);
        drawer.performItemClick(view, drawer.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)),
                adapter.getChildId(group, child));
        awaitWork();
        DialogFragment warning = (DialogFragment) main.getFragmentManager().findFragmentByTag(ServiceDialog.class.getName());
        if (warning != null) { // Google Drive's warning: open anyway
            ((AlertDialog) warning.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            awaitWork();
        }
        // Each sign-in activity started for a result is run and answered in turn until none is
        // pending.
        while (shadowOf(main).peekNextStartedActivityForResult() != null) {
            runForResult(main);
        }
    }

    /** Runs the activity the caller started for a result, pressing its sign-in button, and hands the result back. */
    private static void runForResult(Activity caller) throws Exception {
        // getNext removes the entry from the shadow's queue, so the caller's loop moves on even
        // when this returns early.
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        // Starts with a negative request code expect no result and are skipped.
        if (started.requestCode < 0) {
            return;
        }
        Activity activity;
        try {
            // The activity is built from the class named in the intent, with the intent it was
            // started with.
            activity = Robolectric.buildActivity(Class.forName(started.intent.getComponent().getClassName())
                    .asSubclass(Activity.class), started.intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        awaitWork();
        View button = activity.findViewById(R.id.auth_button);
        // An activity that already finished during setup gets no click on the sign-in button.
        if (!activity.isFinishing() && button != null) {
            button.performClick();
            awaitWork();
        }
        // Nested sign-in screens are handled by recursion before this activity's result is handed
        // back.
        while (!activity.isFinishing() && shadowOf(activity).peekNextStartedActivityForResult() != null) {
            runForResult(activity);
        }
        // The result code and data the started activity set are delivered to the caller as
        // onActivityResult would receive them.
        shadowOf(caller).receiveResult(started.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        awaitWork();
    }
}




