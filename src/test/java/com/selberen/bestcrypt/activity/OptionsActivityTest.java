/*
 * Drives the settings screen from the main file manager under Robolectric. Each test starts the
 * app on a fresh storage folder with Host.start, clicks the drawer's settings entry, and takes the
 * started OptionsActivity from Host.follow. It then reaches the OptionsFragment by its tag. The
 * helpers find a preference's row by key, click it, and fetch the dialog its DialogPreference
 * opened. The names helper reads the main screen's list again after settling, so changes made in
 * settings can be checked there, while the stored values are read back through OptionsFragment's
 * static getters.
 */
package com.selberen.bestcrypt.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selberen.bestcrypt.Host;
import com.selberen.bestcrypt.R;
import com.selberen.bestcrypt.activity.filemanager.FileManagerActivity;
import com.selberen.bestcrypt.dialog.settings.AssociationDialog;
import com.selberen.bestcrypt.dialog.settings.ExplanationDialog;
import com.selberen.bestcrypt.file.IFile;
import com.selberen.bestcrypt.fragment.OptionsFragment;
import com.selberen.bestcrypt.fragment.SimpleFileListFragment;
import com.selberen.bestcrypt.misc.Themer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings opened from the main screen's drawer, and what they change there. */
@RunWith(RobolectricTestRunner.class)
public class OptionsActivityTest {

    /**
     * Gives each test its own storage root, so no files carry over between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();


    @Test
    public void settingsChangeTheMainScreen() throws Exception {
        File root = tmp.newFolder("storage");
        // The sizes oppose the names, so sorting by size reverses the alphabetical order.
        write(new File(root, "a_big.txt"), 3000);
        write(new File(root, "b_small.txt"), 10);
        // Its name starts with a dot, so it stays out of the list until hidden files are shown.
        write(new File(root, ".hidden"), 1);
        FileManagerActivity fma = (FileManagerActivity) Host.start(root);
        // By default the list is sorted by name, and the hidden file is absent.
        assertEquals("[a_big.txt, b_small.txt]", names(fma));

        fma.findViewById(R.id.drawer_settings).performClick();
        // The click only asks for the settings activity; follow launches it and returns it.
        OptionsActivity options = (OptionsActivity) Host.follow(fma);
        OptionsFragment fragment = (OptionsFragment) options.getFragmentManager().findFragmentByTag("options_fragment");
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);

        // sort by size (second entry), then hidden files: the main list follows each change
        click(list, "sortby");
        ((AlertDialog) dialogOf(fragment, "sortby")).getListView().performItemClick(null, 1, 1);
        Host.settle();
        assertEquals("Size", fragment.findPreference("sortby").getSummary());
        // Ascending by size puts the 10-byte file before the 3000-byte one.
        assertEquals("[b_small.txt, a_big.txt]", names(fma));
        click(list, "displayhiddenfiles");
        // At 1 byte, the hidden file sorts first: 1 < 10 < 3000.
        assertEquals("[.hidden, b_small.txt, a_big.txt]", names(fma));

        // a long press explains the setting
        list.getOnItemLongClickListener().onItemLongClick(list, null, position(list, "ascending"), 0);
        // The explanation is a dialog fragment, which appears only once the looper has run its
        // transaction.
        Host.settle();
        DialogFragment explanation = (DialogFragment) options.getFragmentManager().findFragmentByTag(ExplanationDialog.class.getName());
        assertEquals(options.getString(R.string.explanation_ascending),
                ((TextView) explanation.getDialog().findViewById(android.R.id.message)).getText().toString());
        explanation.dismiss();

        // the slider stores an int, the form SizeExceedDialog writes and the readers take first
        click(list, "synchronizedsize");
        Dialog slider = dialogOf(fragment, "synchronizedsize");
        ((SeekBar) slider.findViewById(R.id.seekbar)).setProgress(45 - 5);
        ((AlertDialog) slider).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle();
        // The progress was set to 45 minus 5, so the stored value counts from an offset of 5 and
        // reads back as 45 MB.
        assertEquals(45, OptionsFragment.getSynchronizedSizeInMB(fma));

        // the theme: every themed screen rebuilds itself in the new one
        click(list, "themeindex");
        ((AlertDialog) dialogOf(fragment, "themeindex")).getListView().performItemClick(null, 2, 2);
        Host.settle();
        assertEquals(Themer.Theme.DARK.ordinal(), OptionsFragment.getThemeIndex(fma));
        // Changing the theme destroyed the main screen, so the test looks for the instance that
        // replaced it.
        assertTrue(fma.isDestroyed());
        // The shadow's controller holds the activity that the recreate produced.
        ActivityController<?> controller = ReflectionHelpers.getField(shadowOf(fma), "controller");
        Activity recreated = controller.get();
        assertEquals(R.style.Theme_Dir_Dark_TranslucentNav, (int) shadowOf(recreated).callGetThemeResId());
    }

    @Test
    public void sizeFromTheSizeDialogAndAssociationsShowInSettings() throws Exception {
        // An empty folder is enough here, since only the stored preferences are checked.
        FileManagerActivity fma = (FileManagerActivity) Host.start(tmp.newFolder("storage"));
        OptionsFragment.setSynchronizedSizeInMB(fma, 37); // as SizeExceedDialog's "enlarge" button does
        OptionsFragment.addAssociationToPreferences("mp4", OptionsFragment.PlayerTypes.EXTERNAL_OVER_HTTP, fma);
        fma.findViewById(R.id.drawer_settings).performClick();
        OptionsActivity options = (OptionsActivity) Host.follow(fma);
        OptionsFragment fragment = (OptionsFragment) options.getFragmentManager().findFragmentByTag("options_fragment");
        // The summary shows the stored megabytes as plain text.
        assertEquals("37", fragment.findPreference("synchronizedsize").getSummary());

        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        // The association's summary lists the extension that was added.
        assertEquals("mp4", fragment.findPreference("fileassociation").getSummary());
        click(list, "fileassociation");
        DialogFragment associations = (DialogFragment) options.getFragmentManager().findFragmentByTag(AssociationDialog.class.getName());
        ListAdapter rows = ((AlertDialog) associations.getDialog()).getListView().getAdapter();
        // Each row reads as the extension, a dash, then the player's label.
        assertEquals("mp4 - " + options.getString(R.string.external_player_over_http), rows.getItem(0).toString());
    }

    /**
     * Writes size zero bytes; only the length matters, for sorting.
     */
    private static void write(File file, int size) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
    }

    /**
     * Settles first so the list has reloaded, and keeps only files, so folders never appear in the
     * expected strings.
     */
    private static String names(FileManagerActivity fma) {
        Host.settle();
        SimpleFileListFragment list = (SimpleFileListFragment) fma.getFragmentManager()
                .findFragmentByTag(SimpleFileListFragment.FRAGMENT_TAG_SIMPLE);
        List<String> names = new ArrayList<>();
        for (IFile file : list.getAdapter().getItems()) {
            if (file.isFile()) {
                names.add(file.getName());
            }
        }
        return names.toString();
    }

    /**
     * The row index counts every adapter entry, and only a Preference with this key matches.
     */
    private static int position(ListView list, String key) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                return i;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    private static void click(ListView list, String key) {
        int position = position(list, key);
        // No row view is passed; the preference list acts on the position alone.
        list.performItemClick(null, position, position);
        Host.settle();
    }

    private static Dialog dialogOf(OptionsFragment fragment, String key) {
        // A DialogPreference opens its own dialog, so it is taken from the preference rather than
        // the fragment manager.
        Dialog dialog = ((DialogPreference) fragment.findPreference(key)).getDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }
}
