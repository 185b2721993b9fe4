/*
 * Test helpers that drive the app's main file list screen the way a user would, through the
 * activity's fragment manager and Robolectric shadows. Most helpers find the
 * SimpleFileListFragment by its tag, look up a row by name with position, act on that row, and
 * then call Host.settle so the work they started has run before the caller asserts. The dialog
 * helpers poll for a showing DialogFragment that is tagged with its class name, then type into it
 * or click its buttons. createContainer chains menu, dialog, type and click, then polls Storages,
 * and awaitCopy polls CopyService the same way. read, write, names and toast let a test check the
 * outcome on disk and on screen.
 */
package com.selberen.bestcrypt.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.ActionMode;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selberen.bestcrypt.Host;
import com.selberen.bestcrypt.R;
import com.selberen.bestcrypt.crypt.Storages;
import com.selberen.bestcrypt.dialog.create.CreateContainerDialog;
import com.selberen.bestcrypt.file.IFile;
import com.selberen.bestcrypt.file.local.JavaFile;
import com.selberen.bestcrypt.service.copy.CopyService;

import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The user's hands on the main screen: selects rows (the contextual action bar), taps menu items
 * and dialog buttons, types into dialogs, and waits for what they start.
 */
public final class MainScreen {

    private MainScreen() {
    }

    /**
     * Returns null while no fragment carries that tag, and the callers then fail with a
     * NullPointerException.
     */
    public static SimpleFileListFragment list(Activity fma) {
        return (SimpleFileListFragment) fma.getFragmentManager().findFragmentByTag(SimpleFileListFragment.FRAGMENT_TAG_SIMPLE);
    }

    /** Long-presses the rows of the given names in the current folder; returns the action mode. */
    public static ActionMode select(Activity fma, String... names) {
        SimpleFileListFragment list = list(fma);
        ListView listView = list.getListView();
        for (String name : names) {
            // The assertion comes before setItemChecked, so a missing name fails with that name
            // and never reaches setItemChecked with -1.
            int position = position(list, name);
            assertTrue(name + " not listed", position >= 0);
            listView.setItemChecked(position, true);
        }
        // The action mode is read only after settling; null here means that checking the rows did
        // not start the contextual action bar.
        Host.settle();
        assertNotNull(list.getActionMode());
        return list.getActionMode();
    }

    /** Selects the rows and taps the action bar item. */
    public static void action(Activity fma, int itemId, String... names) {
        ActionMode mode = select(fma, names);
        // performIdentifierAction's boolean result is ignored, so this assertion is what makes a
        // missing item fail, naming its id.
        assertNotNull("no action " + itemId, mode.getMenu().findItem(itemId));
        mode.getMenu().performIdentifierAction(itemId, 0);
        Host.settle();
    }

    /** Taps an item of the options menu. */
    public static void menu(Activity fma, int itemId) {
        // The menu is rebuilt and settled first, so clickMenuItem sees the items for the current
        // folder and state rather than a stale menu.
        fma.invalidateOptionsMenu();
        Host.settle();
        assertTrue("menu item " + itemId, shadowOf(fma).clickMenuItem(itemId));
        Host.settle();
    }

    /** Taps the folder row, opening it. */
    public static void open(Activity fma, String name) {
        SimpleFileListFragment list = list(fma);
        int position = position(list, name);
        assertTrue(name + " not listed", position >= 0);
        // Opens through chooseAction with the adapter's item, not through a list click.
        list.chooseAction(list.getAdapter().getItem(position));
        Host.settle();
    }

    /**
     * Linear scan over the adapter that skips null items and returns the first exact name match,
     * or -1. For example, rows [null, a, b] and the name b give 2.
     */
    static int position(SimpleFileListFragment list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            IFile file = list.getAdapter().getItem(i);
            if (file != null && name.equals(file.getName())) {
                return i;
            }
        }
        return -1;
    }

    public static boolean listed(Activity fma, String name) {
        return position(list(fma), name) >= 0;
    }

    /** The dialog fragment on screen under its class name, waiting a little for it to come. */
    @SuppressWarnings("unchecked")
    public static <T extends DialogFragment> T dialog(Activity fma, Class<T> type) {
        // At most 100 rounds, settling between them. A fragment that is added but not yet showing
        // keeps the loop waiting.
        for (int i = 0; i < 100; i++) {
            Fragment fragment = fma.getFragmentManager().findFragmentByTag(type.getName());
            if (fragment != null && ((DialogFragment) fragment).getDialog() != null
                    && ((DialogFragment) fragment).getDialog().isShowing()) {
                return (T) fragment;
            }
            Host.settle();
        }
        throw new AssertionError(type.getSimpleName() + " not shown");
    }

    public static void type(DialogFragment dialog, int editTextId, String text) {
        // Casts and dereferences the view directly, so an id missing from the dialog fails with an
        // exception.
        EditText editText = (EditText) dialog.getDialog().findViewById(editTextId);
        editText.setText(text);
    }

    /**
     * The button is one of the DialogInterface.BUTTON_* constants; this works only for fragments
     * whose dialog is an AlertDialog.
     */
    public static void click(DialogFragment dialog, int button) {
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        Host.settle();
    }

    public static String message(DialogFragment dialog) {
        Dialog d = dialog.getDialog();
        TextView view = (TextView) d.findViewById(android.R.id.message);
        // Returns null when the dialog has no android.R.id.message view, for example a dialog
        // built from a custom layout.
        return view == null ? null : view.getText().toString();
    }

    /** Creates a container in the current folder through New storage; the app opens it. */
    public static void createContainer(Activity fma, String name, String password) {
        // commit, unlike apply, writes the preference synchronously, so the value is stored before
        // the menu item is tapped.
        PreferenceManager.getDefaultSharedPreferences(fma).edit().putString("defaultstoragetype", "1").commit();
        menu(fma, R.id.menu_create_storage);
        CreateContainerDialog create = dialog(fma, CreateContainerDialog.class);
        type(create, R.id.storage_name, name);
        type(create, R.id.storage_size, "5");
        type(create, R.id.storage_password, password);
        type(create, R.id.storage_confirm, password);
        click(create, DialogInterface.BUTTON_POSITIVE);
        // Gives up silently after 50 rounds, so a container that never opens shows up only in the
        // caller's later assertions.
        for (int i = 0; i < 50 && !Storages.areStoragesOpen(); i++) {
            Host.settle();
        }
        Host.settle();
    }

    /** Waits until CopyService no longer works on the file (its job is over). */
    public static void awaitCopy(File source) {
        IFile file = new JavaFile(source);
        // Wraps the File in a JavaFile because CopyService checks IFile items; waits at most 500
        // rounds and does not fail on timeout.
        for (int i = 0; i < 500 && CopyService.isItemBlocked(file); i++) {
            Host.settle();
        }
        Host.settle();
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    public static String read(File file) throws java.io.IOException {
        // Reads the whole file and decodes it as UTF-8, the same charset that write uses.
        return new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
    }

    public static void write(File file, String text) throws java.io.IOException {
        // Creates missing parent folders first; Files.write then creates the file or replaces its
        // content.
        file.getParentFile().mkdirs();
        java.nio.file.Files.write(file.toPath(), text.getBytes("UTF-8"));
    }

    /**
     * Sorts the names so the result does not depend on listing order: a folder holding b and a
     * gives "[a, b]". A path that is not a directory makes list return null and sort throw.
     */
    public static String names(File dir) {
        String[] names = dir.list();
        Arrays.sort(names);
        return Arrays.toString(names);
    }
}
