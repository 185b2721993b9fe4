/*
 * Drives copy and move through the main screen with MainScreen's helpers, on a temporary folder.
 * start() writes a.txt ("alpha"), src/inner/b.txt ("beta") and an empty dst folder, then opens the
 * host activity on that folder. Each test selects items with an action-bar action, moves to a
 * folder and pastes from the options menu. It then waits with awaitCopy and checks the files on
 * disk, the dialogs and the toasts. The cases cover plain copy and move, clearing the clipboard,
 * name conflicts, pasting a folder into itself, too little space, read-only files, a leftover
 * .part file, stopping a slow copy from its notification, and copying into and out of a container.
 */
package com.selberen.bestcrypt.service.copy;

import android.app.Activity;
import android.content.DialogInterface;

import com.selberen.bestcrypt.Host;
import com.selberen.bestcrypt.R;
import com.selberen.bestcrypt.dialog.FileExistsDialog;
import com.selberen.bestcrypt.dialog.IncompleteDownloadDialog;
import com.selberen.bestcrypt.dialog.OperationProgressDialog;
import com.selberen.bestcrypt.dialog.ServiceDialog;
import com.selberen.bestcrypt.file.local.JavaFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static com.selberen.bestcrypt.fragment.MainScreen.action;
import static com.selberen.bestcrypt.fragment.MainScreen.awaitCopy;
import static com.selberen.bestcrypt.fragment.MainScreen.dialog;
import static com.selberen.bestcrypt.fragment.MainScreen.click;
import static com.selberen.bestcrypt.fragment.MainScreen.createContainer;
import static com.selberen.bestcrypt.fragment.MainScreen.list;
import static com.selberen.bestcrypt.fragment.MainScreen.listed;
import static com.selberen.bestcrypt.fragment.MainScreen.menu;
import static com.selberen.bestcrypt.fragment.MainScreen.message;
import static com.selberen.bestcrypt.fragment.MainScreen.names;
import static com.selberen.bestcrypt.fragment.MainScreen.open;
import static com.selberen.bestcrypt.fragment.MainScreen.read;
import static com.selberen.bestcrypt.fragment.MainScreen.toast;
import static com.selberen.bestcrypt.fragment.MainScreen.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Copy and move from the main screen: the action bar's Copy/Move, the options menu's Paste, and
 * what CopyService asks or refuses on the way.
 */
@RunWith(RobolectricTestRunner.class)
public class CopyServiceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File root;

    /**
     * The files are written before Host.start, so the first listing already shows them.
     */
    private Activity start() throws Exception {
        root = tmp.getRoot();
        write(new File(root, "a.txt"), "alpha");
        write(new File(root, "src/inner/b.txt"), "beta");
        new File(root, "dst").mkdir();
        return Host.start(root);
    }

    @Test
    public void copiesFilesAndFoldersIntoAFolder() throws Exception {
        Activity fma = start();
        action(fma, R.id.menu_copy, "a.txt", "src");
        open(fma, "dst");
        menu(fma, R.id.menu_paste);
        awaitCopy(new File(root, "src"));
        assertEquals("alpha", read(new File(root, "dst/a.txt")));
        assertEquals("beta", read(new File(root, "dst/src/inner/b.txt")));
        // A copy leaves the source in place and still listed in the root folder.
        assertTrue(new File(root, "a.txt").exists());
        assertTrue(listed(fma, "a.txt"));
    }

    @Test
    public void movesAFolderAndClearsTheClipboard() throws Exception {
        Activity fma = start();
        action(fma, R.id.menu_move, "a.txt");
        // Clearing the clipboard drops the pending move of a.txt and hides Paste, so a.txt is
        // never moved and stays in the root.
        menu(fma, R.id.menu_clear_clipboard);
        assertFalse(shadowOf(fma).getOptionsMenu().findItem(R.id.menu_paste).isVisible());
        action(fma, R.id.menu_move, "src");
        open(fma, "dst");
        menu(fma, R.id.menu_paste);
        awaitCopy(new File(root, "src"));
        // After a move the source folder is gone and its tree exists under dst.
        assertFalse(new File(root, "src").exists());
        assertEquals("beta", read(new File(root, "dst/src/inner/b.txt")));
        assertTrue(new File(root, "a.txt").exists());
    }

    @Test
    public void fileExistsSkipOverwriteKeepBothAndTheSameFile() throws Exception {
        Activity fma = start();
        write(new File(root, "dst/a.txt"), "old");
        File target = new File(root, "dst/a.txt");
        // Order matters. NEUTRAL skips and keeps "old", POSITIVE overwrites with "alpha", and
        // NEGATIVE keeps both, which makes the "a - copy.txt" checked later.
        int[] buttons = {DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE};
        for (int button : buttons) {
            action(fma, R.id.menu_copy, "a.txt");
            open(fma, "dst");
            menu(fma, R.id.menu_paste);
            FileExistsDialog question = dialog(fma, FileExistsDialog.class);
            assertEquals("a.txt already exists here.", message(question));
            click(question, button);
            awaitCopy(new File(root, "a.txt"));
            // Each round returns to the root, so the next Copy action finds a.txt there.
            list(fma).pressBack();
            Host.settle();
            if (button == DialogInterface.BUTTON_NEUTRAL) assertEquals("old", read(target));
            if (button == DialogInterface.BUTTON_POSITIVE) assertEquals("alpha", read(target));
        }
        // Back on the question skips the file, and the paste ends
        action(fma, R.id.menu_copy, "a.txt");
        open(fma, "dst");
        menu(fma, R.id.menu_paste);
        // Cancelling the question copies nothing, so dst ends with only a.txt and the copy that
        // keep-both made.
        dialog(fma, FileExistsDialog.class).getDialog().cancel();
        awaitCopy(new File(root, "a.txt"));
        // After the cancelled question a.txt must not stay blocked for later operations.
        assertFalse(CopyService.isItemBlocked(new JavaFile(new File(root, "a.txt"))));
        list(fma).pressBack();
        Host.settle();
        assertEquals("[a - copy.txt, a.txt]", names(new File(root, "dst")));

        // the same file pasted over itself is skipped
        action(fma, R.id.menu_copy, "a.txt");
        menu(fma, R.id.menu_paste);
        FileExistsDialog same = dialog(fma, FileExistsDialog.class);
        click(same, DialogInterface.BUTTON_POSITIVE);
        awaitCopy(new File(root, "a.txt"));
        assertEquals("An item cannot be pasted over itself.", toast());
        assertEquals("alpha", read(new File(root, "a.txt")));
    }

    @Test
    public void refusesToCopyAFolderIntoItself() throws Exception {
        Activity fma = start();
        action(fma, R.id.menu_copy, "src");
        open(fma, "src");
        menu(fma, R.id.menu_paste);
        // Pasting src into itself is refused with a toast, and src still holds only inner.
        assertEquals(fma.getString(R.string.recursive_paste), toast());
        assertEquals("[inner]", names(new File(root, "src")));
    }

    @Test
    public void refusesWhenTheTargetHasNoRoom() throws Exception {
        Activity fma = start();
        File huge = new File(root, "huge.bin");
        try (java.io.RandomAccessFile file = new java.io.RandomAccessFile(huge, "rw")) {
            // The length is set 1 GiB (1L << 30 bytes) above the usable space, so the file can
            // never fit at the target.
            file.setLength(root.getUsableSpace() + (1L << 30)); // sparse: takes no room itself
        }
        // The listing is refreshed so that huge.bin, made after start, can be selected.
        list(fma).refresh();
        Host.settle();
        action(fma, R.id.menu_copy, "huge.bin");
        open(fma, "dst");
        menu(fma, R.id.menu_paste);
        ServiceDialog refusal = dialog(fma, ServiceDialog.class);
        assertTrue(message(refusal), message(refusal).startsWith("There is not enough free space at the target"));
        awaitCopy(huge);
        assertEquals("[]", names(new File(root, "dst")));
    }

    @Test
    public void refusesToOverwriteAReadOnlyFileOrMoveOne() throws Exception {
        Activity fma = start();
        write(new File(root, "dst/a.txt"), "old");
        open(fma, "dst");
        // dst/a.txt is marked read-only with the app's own action from inside dst, then the test
        // returns to the root.
        action(fma, R.id.menu_set_readonly, "a.txt");
        list(fma).pressBack();
        Host.settle();
        action(fma, R.id.menu_copy, "a.txt");
        open(fma, "dst");
        menu(fma, R.id.menu_paste);
        // Choosing Overwrite on the read-only file leads to the write_protected refusal, and the
        // old content stays.
        click(dialog(fma, FileExistsDialog.class), DialogInterface.BUTTON_POSITIVE);
        assertEquals(fma.getString(R.string.write_protected), message(dialog(fma, ServiceDialog.class)));
        awaitCopy(new File(root, "a.txt"));
        assertEquals("old", read(new File(root, "dst/a.txt")));

        dialog(fma, ServiceDialog.class).dismiss();
        // The screen is still in dst, so this selects the read-only dst/a.txt for a move. Pasting
        // it into the root is refused, and the file stays.
        action(fma, R.id.menu_move, "a.txt");
        list(fma).pressBack();
        Host.settle();
        menu(fma, R.id.menu_paste);
        assertEquals(fma.getString(R.string.write_protected), message(dialog(fma, ServiceDialog.class)));
        awaitCopy(new File(root, "dst/a.txt"));
        assertTrue(new File(root, "dst/a.txt").exists());
    }

    @Test
    public void anUnfinishedCopyIsDeletedBeforeThePaste() throws Exception {
        Activity fma = start();
        // A leftover "a.txt.part" holding part of the content triggers IncompleteDownloadDialog.
        // Confirming it deletes the leftover before the paste, leaving only a.txt.
        write(new File(root, "dst/a.txt.part"), "alp");
        action(fma, R.id.menu_copy, "a.txt");
        open(fma, "dst");
        menu(fma, R.id.menu_paste);
        click(dialog(fma, IncompleteDownloadDialog.class), DialogInterface.BUTTON_POSITIVE);
        awaitCopy(new File(root, "a.txt"));
        assertEquals("[a.txt]", names(new File(root, "dst")));
        assertEquals("alpha", read(new File(root, "dst/a.txt")));
    }

    /**
     * A slow source (a pipe fed a little at a time) keeps the copy running: the progress dialog
     * comes, goes to the background, and the notification's stop ends the copy with no half file.
     */
    @Test
    public void progressBackgroundAndStopLeaveNoHalfFile() throws Exception {
        Activity fma = start();
        final File pipe = new File(root, "a.pipe");
        // mkfifo makes a named pipe. Reading it blocks until the feeder writes, which keeps the
        // copy running; exit code 0 is required.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        try (java.io.RandomAccessFile file = new java.io.RandomAccessFile(new File(root, "b.bin"), "rw")) {
            // 8 << 20 is 8 MiB, a sparse second item that is still pending when the copy is
            // stopped.
            file.setLength(8 << 20);
        }
        final java.util.concurrent.atomic.AtomicBoolean stop = new java.util.concurrent.atomic.AtomicBoolean();
        // Writes 16 KiB every 100 ms until stop is set. Errors, such as the reader going away,
        // just end the thread.
        Thread feeder = new Thread(new Runnable() {
            @Override
            public void run() {
                try (java.io.FileOutputStream out = new java.io.FileOutputStream(pipe)) {
                    while (!stop.get()) {
                        out.write(new byte[16 << 10]);
                        Thread.sleep(100);
                    }
                } catch (Exception ignored) {
                }
            }
        });
        feeder.start();
        try {
            list(fma).refresh();
            Host.settle();
            action(fma, R.id.menu_copy, "a.pipe", "b.bin");
            open(fma, "dst");
            menu(fma, R.id.menu_paste);
            android.app.Application app = fma.getApplication();
            android.content.Intent started;
            // Started-service intents are skipped until the one for CopyService.
            do {
                started = shadowOf(app).getNextStartedService();
            } while (!CopyService.class.getName().equals(started.getComponent().getClassName()));
            // Robolectric starts no services by itself, so CopyService is built with the captured
            // intent and given one start command.
            org.robolectric.Robolectric.buildService(CopyService.class, started).create().startCommand(0, 1);

            OperationProgressDialog progress = dialog(fma, OperationProgressDialog.class);
            // NEUTRAL on the progress dialog sends the copy to the background, where a
            // notification is expected.
            click(progress, DialogInterface.BUTTON_NEUTRAL);
            android.app.NotificationManager manager = app.getSystemService(android.app.NotificationManager.class);
            android.app.Notification notification = null;
            // Up to 50 settle rounds are allowed for the first notification to appear.
            for (int i = 0; i < 50 && notification == null; i++) {
                Host.settle();
                if (!shadowOf(manager).getAllNotifications().isEmpty()) notification = shadowOf(manager).getAllNotifications().get(0);
            }
            assertTrue(notification != null);
            notification.actions[0].actionIntent.send();
            Host.settle();
            awaitCopy(pipe);
        } finally {
            // Runs even when an assertion fails, so the feeder stops; the join waits at most 5
            // seconds.
            stop.set(true);
            feeder.join(5000);
        }
        // An empty dst shows that stopping left no partial copy of either item.
        assertEquals("[]", names(new File(root, "dst")));
    }

    @Test
    public void copiesIntoAnOpenContainerAndOutOfIt() throws Exception {
        Activity fma = start();
        action(fma, R.id.menu_copy, "a.txt", "src");
        // The paste follows createContainer directly, so it targets the container that call leaves
        // open, where a.txt and src are then expected in the listing.
        createContainer(fma, "safe", "password1");
        menu(fma, R.id.menu_paste);
        awaitCopy(new File(root, "src"));
        assertTrue(listed(fma, "a.txt"));
        assertTrue(listed(fma, "src"));

        // src is moved from the container back out through the root into dst, and its file content
        // must survive.
        action(fma, R.id.menu_move, "src");
        list(fma).pressBack();
        Host.settle();
        open(fma, "dst");
        menu(fma, R.id.menu_paste);
        awaitCopy(new File(root, "dst/src"));
        assertEquals("beta", read(new File(root, "dst/src/inner/b.txt")));
    }
}
