/*
 * Runs the container jobs of the folder list end to end under Robolectric, using ContainerScreen's
 * helpers for menu, long-press, tap and dialog steps. The jobs covered are creating, opening,
 * filling, closing and reopening containers and archives; refusing bad input; opening busy-marked
 * storages; read-only opening and the open-storage limit; work inside a container; password
 * change; closing with files in use; and opening a marked storage at the next start. Each test
 * starts the screen on a fresh TemporaryFolder root, and the @After hook closes every storage the
 * test left open. Background work is awaited with until, which settles the main looper until a
 * condition holds.
 */
package com.selberen.bestcrypt.fragment;

import android.content.DialogInterface;
import android.widget.CheckBox;

import com.selberen.bestcrypt.R;
import com.selberen.bestcrypt.crypt.Storage;
import com.selberen.bestcrypt.crypt.Storages;
import com.selberen.bestcrypt.dialog.DeleteDialog;
import com.selberen.bestcrypt.dialog.InappropriatelyClosedDialog;
import com.selberen.bestcrypt.dialog.create.CreateArchiveDialog;
import com.selberen.bestcrypt.dialog.create.CreateContainerDialog;
import com.selberen.bestcrypt.dialog.create.CreateDirectoryDialog;
import com.selberen.bestcrypt.dialog.open.OpenStorageFileDialog;
import com.selberen.bestcrypt.dialog.openfiles.OpenFilesInStorageDialog;
import com.selberen.bestcrypt.dialog.single.ChangePasswordDialog;
import com.selberen.bestcrypt.dialog.single.RenameDialog;
import com.selberen.bestcrypt.file.FileFactory;
import com.selberen.bestcrypt.file.local.JavaFile;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;

import static com.selberen.bestcrypt.fragment.ContainerScreen.PASSWORD;
import static com.selberen.bestcrypt.fragment.ContainerScreen.click;
import static com.selberen.bestcrypt.fragment.ContainerScreen.fill;
import static com.selberen.bestcrypt.fragment.ContainerScreen.ok;
import static com.selberen.bestcrypt.fragment.ContainerScreen.read;
import static com.selberen.bestcrypt.fragment.ContainerScreen.texts;
import static com.selberen.bestcrypt.fragment.ContainerScreen.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The container jobs of the folder list, run from the main screen as a user runs them. */
@RunWith(RobolectricTestRunner.class)
public class ContainerJobsTest {

    /**
     * The phrase "old mill" from this text is searched for in the raw container bytes to show the
     * content is not stored as plain text.
     */
    private static final String SECRET = "Meet at the old mill at nine";

    /**
     * Its root is the folder the app is started on, and the place where every test container is
     * created.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Set only by start, so it stays null if a test fails before starting the screen.
     */
    private ContainerScreen screen;

    @After
    public void finish() {
        // ContainerScreen.finish calls Storages.closeAllStorages, and Storages counts open
        // storages through static calls. Without this step, a storage a test left open would still
        // be counted in the next test.
        if (screen != null) screen.finish();
    }

    /**
     * ContainerScreen.start stores "0" as the default storage type when archive is true and "1"
     * otherwise. The tests show that true leads to .bca archives and false to .jbc containers.
     */
    private ContainerScreen start(boolean archive) {
        return screen = new ContainerScreen(folder.getRoot()).start(archive);
    }

    @Test
    public void createOpenFillCloseReopen() throws Exception {
        // The file is written before start, so the first listing already shows it without a
        // refresh.
        Files.write(new File(folder.getRoot(), "note.txt").toPath(), SECRET.getBytes(StandardCharsets.UTF_8));
        start(false);
        File file = new File(folder.getRoot(), "safe.jbc");
        // The size field is in MiB: "5" yields 5 << 20 = 5,242,880 bytes, which is checked below.
        createContainer("safe", "5", PASSWORD, PASSWORD);
        // The create job also opens the new container and enters it, so the open count and
        // inside() are awaited together.
        until(() -> Storages.getOpenStoragesNumber() == 1 && screen.inside());
        assertEquals(5 << 20, file.length());
        assertEquals("safe.jbc", screen.fma.getPathBar().getCurrentDirectory().getName());
        // A freshly created container is empty, unlike those made by ContainerScreen.container,
        // which hold hello.txt.
        assertEquals(0, screen.count());
        screen.menu(R.id.menu_unmount);
        until(() -> Storages.getOpenStoragesNumber() == 0);

        // Copy is chosen outside the container and paste inside it, so the clipboard must survive
        // opening a storage.
        screen.cab(R.id.menu_copy, "note.txt");
        screen.open("safe.jbc", PASSWORD);
        until(() -> Storages.getOpenStoragesNumber() == 1 && screen.inside());
        screen.menu(R.id.menu_paste);
        until(() -> screen.item("note.txt") != null);
        screen.menu(R.id.menu_unmount);
        until(() -> Storages.getOpenStoragesNumber() == 0);
        // ISO_8859_1 maps each byte to exactly one char, so the raw file can be searched as text
        // without decoding failures.
        assertFalse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1).contains("old mill"));
        // Building a Storage directly on the closed file reads its stored status. The channel is
        // closed afterwards so the file is released before it is reopened.
        Storage closed = new Storage(new JavaFile(file));
        assertFalse(closed.getStatus().isBusy()); // the close took its busy name off
        closed.getChannel().close();

        screen.open("safe.jbc", PASSWORD);
        until(() -> screen.inside() && screen.item("note.txt") != null);
        assertEquals(SECRET, read(screen.item("note.txt")));
    }

    @Test
    public void createContainerRefusesBadPasswordsAndTakenNames() throws Exception {
        assertTrue(new File(folder.getRoot(), "taken.jbc").createNewFile());
        start(false);
        // A refused attempt keeps the dialog showing, so each later call to createContainer reuses
        // it and fills its fields again.
        createContainer("safe", "5", "", "");
        assertEquals(screen.fma.getString(R.string.empty_password), screen.error(CreateContainerDialog.class, R.id.storage_password));
        createContainer("safe", "5", PASSWORD, "password2");
        assertEquals(screen.fma.getString(R.string.check_password), screen.error(CreateContainerDialog.class, R.id.storage_confirm));
        createContainer("taken", "5", PASSWORD, PASSWORD);
        // The taken-name check reports asynchronously, unlike the two password errors above, so it
        // is awaited.
        until(() -> screen.error(CreateContainerDialog.class, R.id.storage_name) != null);
        assertEquals(screen.fma.getString(R.string.storage_exists), screen.error(CreateContainerDialog.class, R.id.storage_name));
        // Nothing may have been written or opened: there is no safe.jbc, taken.jbc keeps its zero
        // length, and no storage is open.
        assertFalse(new File(folder.getRoot(), "safe.jbc").exists());
        assertEquals(0, new File(folder.getRoot(), "taken.jbc").length());
        assertEquals(0, Storages.getOpenStoragesNumber());
    }

    @Test
    public void createdArchiveGrowsWithItsContent() throws Exception {
        // The photo holds 300,000 zero bytes, so the archive must grow by at least that much once
        // the photo is pasted.
        byte[] photo = new byte[300000];
        Files.write(new File(folder.getRoot(), "photo.jpg").toPath(), photo);
        // With the archive type chosen, the create menu shows CreateArchiveDialog, which is filled
        // with no size field.
        start(true);
        screen.menu(R.id.menu_create_storage);
        CreateArchiveDialog dialog = (CreateArchiveDialog) screen.dialog(CreateArchiveDialog.class);
        fill(dialog, R.id.storage_name, "box");
        fill(dialog, R.id.storage_password, PASSWORD);
        fill(dialog, R.id.storage_confirm, PASSWORD);
        ok(dialog);
        until(() -> Storages.getOpenStoragesNumber() == 1 && screen.inside());
        File file = new File(folder.getRoot(), "box.bca");
        long empty = file.length();
        // A new archive stays under 1 << 20 = 1,048,576 bytes, whereas a container is preallocated
        // at its full size.
        assertTrue(empty < 1 << 20);
        screen.menu(R.id.menu_unmount);
        until(() -> Storages.getOpenStoragesNumber() == 0);

        screen.cab(R.id.menu_copy, "photo.jpg");
        screen.open("box.bca", PASSWORD);
        until(() -> Storages.getOpenStoragesNumber() == 1 && screen.inside());
        assertTrue(Storages.getFirstOpenStorage().isArchive());
        screen.menu(R.id.menu_paste);
        until(() -> screen.item("photo.jpg") != null);
        assertTrue(file.length() >= empty + photo.length);
    }

    @Test
    public void wrongPasswordOrForeignFileIsRefused() throws Exception {
        // The fixed seed gives the same 8,192 noise bytes on every run; they form no valid
        // storage.
        byte[] noise = new byte[8192];
        new Random(1).nextBytes(noise);
        Files.write(new File(folder.getRoot(), "fake.jbc").toPath(), noise);
        start(false).container("safe.jbc");
        screen.open("fake.jbc", PASSWORD);
        // The negative button first dismisses the error dialog and then the password dialog that
        // stayed behind it.
        until(() -> texts(ShadowDialog.getLatestDialog()).contains(screen.fma.getString(R.string.storage_wrong_file_system)));
        click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        click(screen.dialog(OpenStorageFileDialog.class).getDialog(), DialogInterface.BUTTON_NEGATIVE);

        // A wrong password shows an error but leaves the password dialog open, so the user can
        // type again in the same dialog.
        screen.open("safe.jbc", "password2");
        until(() -> texts(ShadowDialog.getLatestDialog()).contains(screen.fma.getString(R.string.storage_wrong_password)));
        assertEquals(0, Storages.getOpenStoragesNumber());
        click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertNotNull(screen.dialog(OpenStorageFileDialog.class));
        fill(screen.dialog(OpenStorageFileDialog.class), R.id.edit_text, PASSWORD);
        ok(screen.dialog(OpenStorageFileDialog.class));
        until(() -> Storages.getOpenStoragesNumber() == 1);
    }

    @Test
    public void storageLeftBusyByAnotherDeviceIsOpenedOnRequest() throws Exception {
        // The busy name is written with a private method through reflection, and the channel is
        // then closed without the close job that would clear the name.
        File file = start(false).container("safe.jbc");
        // as a crash on another phone leaves it
        Storage storage = new Storage(new JavaFile(file));
        ReflectionHelpers.callInstanceMethod(storage, "setBusiedName",
                ReflectionHelpers.ClassParameter.from(byte[].class, "Tablet:other.app".getBytes(StandardCharsets.UTF_8)));
        storage.getChannel().close();
        screen.open("safe.jbc", PASSWORD);
        until(() -> screen.dialog(InappropriatelyClosedDialog.class) != null);
        // The dialog shows the device part of the busy name, and nothing is opened until the user
        // confirms.
        assertTrue(texts(screen.dialog(InappropriatelyClosedDialog.class).getDialog()).contains("Tablet"));
        assertEquals(0, Storages.getOpenStoragesNumber());
        ok(screen.dialog(InappropriatelyClosedDialog.class));
        until(() -> Storages.getOpenStoragesNumber() == 1);
    }

    @Test
    public void readOnlyOpenAndTheLimitOfOpenStorages() throws Exception {
        start(false);
        // Five containers are made so that opening the fifth exceeds the limit of four that the
        // toast reports.
        for (int i = 1; i <= 5; i++) screen.container("c" + i + ".jbc");
        screen.cab(R.id.menu_mount, "c1.jbc");
        until(() -> screen.passwordDialog() != null);
        ((CheckBox) screen.passwordDialog().getDialog().findViewById(R.id.checkbox_read_only)).setChecked(true);
        fill(screen.passwordDialog(), R.id.edit_text, PASSWORD);
        ok(screen.passwordDialog());
        until(() -> Storages.getOpenStoragesNumber() == 1 && screen.inside());
        assertTrue(Storages.getFirstOpenStorage().isReadOnly());
        // Read-only mode reaches the path bar's directory, which reports that it cannot be
        // written.
        assertFalse(screen.fma.getPathBar().getCurrentDirectory().canWrite());
        // Each pass goes back to the folder list and opens the next container, so after pass i
        // there are i open storages; open is a final copy of i because the lambda needs one.
        for (int i = 2; i <= 4; i++) {
            screen.pressBack();
            screen.open("c" + i + ".jbc", PASSWORD);
            final int open = i;
            until(() -> Storages.getOpenStoragesNumber() == open && screen.inside());
        }
        screen.pressBack();
        // A tap beyond the limit shows only a toast: no password dialog appears and the count
        // stays at 4.
        screen.tap("c5.jbc");
        assertEquals(screen.fma.getString(R.string.mounted_too_much, 4), ShadowToast.getTextOfLatestToast());
        assertNull(screen.passwordDialog());
        assertEquals(4, Storages.getOpenStoragesNumber());
    }

    @Test
    public void workInsideAnOpenContainer() throws Exception {
        start(false).container("safe.jbc");
        screen.open("safe.jbc", PASSWORD);
        until(() -> Storages.getOpenStoragesNumber() == 1 && screen.inside());
        screen.menu(R.id.menu_create_folder);
        fill(screen.dialog(CreateDirectoryDialog.class), R.id.edit_text, "letters");
        ok(screen.dialog(CreateDirectoryDialog.class));
        until(() -> screen.item("letters") != null);
        assertTrue(screen.item("letters").isDirectory());
        // The note is written through the file API rather than the UI, to give the rename a folder
        // that is not empty.
        try (OutputStream out = FileFactory.getFile(screen.item("letters"), "note.txt").getOutputStream(screen.fma.getContentResolver())) {
            out.write(SECRET.getBytes(StandardCharsets.UTF_8));
        }
        screen.cab(R.id.menu_rename, "letters");
        fill(screen.dialog(RenameDialog.class), R.id.edit_text, "mail");
        ok(screen.dialog(RenameDialog.class));
        until(() -> screen.item("mail") != null);
        screen.tap("mail");
        until(() -> screen.item("note.txt") != null);
        assertEquals(SECRET, read(screen.item("note.txt")));
        screen.cab(R.id.menu_delete, "note.txt");
        ok(screen.dialog(DeleteDialog.class));
        // Deleting the only file leaves the renamed folder empty.
        until(() -> screen.count() == 0);

        // The first back leaves mail for the container root, and the second returns to the folder
        // list.
        screen.pressBack();
        screen.pressBack();
        assertTrue(Storages.getFirstOpenStorage().getUsableSpace() > 4 << 20);
        // The expected 5 equals the length of "hello" in the hello.txt made by container(); the
        // deleted note is no longer counted.
        assertEquals(5, Storages.getFirstOpenStorage().getUsedSpace()); // hello.txt
        String row = screen.row("safe.jbc");
        // Formatting the string with an empty argument leaves only its fixed wording, which the
        // row must contain.
        assertTrue(row, row.contains(screen.fma.getString(R.string.media_size_available, "")));
    }

    @Test
    public void changePasswordKeepsTheContent() throws Exception {
        File file = start(false).container("safe.jbc");
        changePassword("password2", "newpassword");
        // A wrong old password is refused with a toast, and the container is left as it was.
        until(() -> screen.fma.getString(R.string.password_old_wrong).equals(ShadowToast.getTextOfLatestToast()));
        changePassword(PASSWORD, "newpassword");
        until(() -> screen.fma.getString(R.string.password_change_success).equals(ShadowToast.getTextOfLatestToast()));
        // Opening directly with the old password must return -2 instead of succeeding, which shows
        // the key really changed.
        assertEquals(-2, new Storage(new JavaFile(file)).open(PASSWORD));
        screen.open("safe.jbc", "newpassword");
        until(() -> screen.inside() && screen.item("hello.txt") != null);
        assertEquals("hello", read(screen.item("hello.txt")));
    }

    @Test
    public void closeOneSeveralOrAllAndAskAboutOpenFiles() throws Exception {
        start(false);
        // Each container is opened, and back is pressed to return to the list, so all three end up
        // open together.
        for (int i = 1; i <= 3; i++) screen.container("c" + i + ".jbc");
        for (int i = 1; i <= 3; i++) {
            screen.open("c" + i + ".jbc", PASSWORD);
            final int open = i;
            until(() -> Storages.getOpenStoragesNumber() == open && screen.inside());
            screen.pressBack();
        }
        screen.cab(R.id.menu_unmount_multiple, "c1.jbc", "c2.jbc");
        until(() -> Storages.getOpenStoragesNumber() == 1);
        screen.tap("c3.jbc");
        until(() -> screen.item("hello.txt") != null);
        // The stream is kept open to stand for a file still in use; unmount all then asks first
        // and closes nothing until OK is pressed.
        InputStream viewer = screen.item("hello.txt").getInputStream(screen.fma.getContentResolver());
        screen.menu(R.id.menu_unmount_all);
        assertNotNull(screen.dialog(OpenFilesInStorageDialog.class));
        assertEquals(1, Storages.getOpenStoragesNumber());
        ok(screen.dialog(OpenFilesInStorageDialog.class));
        until(() -> Storages.getOpenStoragesNumber() == 0);
        // The stream is closed only after the forced close; reopening c3 shows its content is
        // intact.
        viewer.close();
        screen.open("c3.jbc", PASSWORD);
        until(() -> screen.inside() && screen.item("hello.txt") != null);
        assertEquals("hello", read(screen.item("hello.txt")));
    }

    @Test
    public void storageMarkedInItsPasswordDialogOpensAtTheNextStart() throws Exception {
        start(false).container("safe.jbc");
        screen.tap("safe.jbc");
        until(() -> screen.passwordDialog() != null);
        ((CheckBox) screen.passwordDialog().getDialog().findViewById(R.id.checkbox)).setChecked(true);
        fill(screen.passwordDialog(), R.id.edit_text, PASSWORD);
        ok(screen.passwordDialog());
        until(() -> Storages.getOpenStoragesNumber() == 1);
        // Finishing closes every storage, so the second start must ask for the password again
        // through OpenStorageFileDialog.
        screen.finish();

        start(false);
        until(() -> screen.dialog(OpenStorageFileDialog.class) != null);
        fill(screen.dialog(OpenStorageFileDialog.class), R.id.edit_text, PASSWORD);
        ok(screen.dialog(OpenStorageFileDialog.class));
        until(() -> screen.inside() && screen.item("hello.txt") != null);
    }

    /**
     * The dialog is reopened from the menu only when none is showing, because a refused attempt
     * leaves the dialog open.
     */
    private void createContainer(String name, String size, String password, String confirm) {
        if (screen.dialog(CreateContainerDialog.class) == null) {
            screen.menu(R.id.menu_create_storage);
        }
        CreateContainerDialog dialog = (CreateContainerDialog) screen.dialog(CreateContainerDialog.class);
        fill(dialog, R.id.storage_name, name);
        fill(dialog, R.id.storage_size, size);
        fill(dialog, R.id.storage_password, password);
        fill(dialog, R.id.storage_confirm, confirm);
        ok(dialog);
    }

    /**
     * The old password and then the new one, typed twice, are entered in the dialog reached from
     * safe.jbc's long-press menu.
     */
    private void changePassword(String old, String newPassword) {
        screen.cab(R.id.menu_change_password, "safe.jbc");
        ChangePasswordDialog dialog = (ChangePasswordDialog) screen.dialog(ChangePasswordDialog.class);
        fill(dialog, R.id.password_old, old);
        fill(dialog, R.id.password_new, newPassword);
        fill(dialog, R.id.password_new_repeat, newPassword);
        ok(dialog);
    }
}
