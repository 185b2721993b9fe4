package com.selberen.bestcrypt.texteditor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Instrumentation;
import android.graphics.Color;
import android.os.Bundle;
import android.graphics.drawable.ColorDrawable;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.view.Menu;
import android.widget.EditText;

import com.selberen.bestcrypt.Host;
import com.selberen.bestcrypt.R;
import com.selberen.bestcrypt.Viewers;
import com.selberen.bestcrypt.crypt.Storage;
import com.selberen.bestcrypt.file.container.NativeFile;
import com.selberen.bestcrypt.view.CustomEditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The text editor, opened by tapping a text file inside a container in the main screen's list.
 */
@RunWith(RobolectricTestRunner.class)
public class EditorActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void editsSavesSavesAsDiscardsAndFollowsItsSettings() throws Exception {
        Activity main = Host.start(folder.getRoot());
        Storage storage = Viewers.container(main, folder.getRoot(), "docs.jbc", "notes.txt", "first line\nsecond line\n".getBytes());
        Viewers.tap(main, "docs.jbc");
        Viewers.tap(main, "notes.txt");
        EditorActivity editor = (EditorActivity) Host.follow(main);
        CustomEditText text = editor.findViewById(R.id.editor);
        assertEquals("first line\nsecond line\n", text.getText().toString());

        text.setText("short\n");
        menu(editor, R.id.menu_save);
        assertEquals("short\n", read(storage, "notes.txt"));

        text.setText("unwanted");
        menu(editor, R.id.menu_discard);
        assertEquals("short\n", text.getText().toString());

        text.setText("copy\n");
        menu(editor, R.id.menu_save_as);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) editor.getFragmentManager().findFragmentByTag("EditorSaveAsDialog")).getDialog();
        ((EditText) dialog.findViewById(R.id.edit_text)).setText("copy.txt");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle();
        assertEquals("copy\n", read(storage, "copy.txt"));
        assertEquals("short\n", read(storage, "notes.txt"));
        assertEquals("copy.txt", editor.getTitle().toString());

        // the settings screen: bigger font, light text on black, Windows line ends
        menu(editor, R.id.menu_preferences);
        EditorOptionsActivity options = (EditorOptionsActivity) Host.follow(editor);
        EditorOptionsFragment fragment = (EditorOptionsFragment) options.getFragmentManager()
                .findFragmentByTag(EditorOptionsFragment.FRAGMENT_TAG_EDITOR_OPTION);
        ((EditTextPreference) fragment.findPreference("fontsize")).setText("30");
        ((ListPreference) fragment.findPreference("editortheme")).setValue("1");
        ((ListPreference) fragment.findPreference("lineend")).setValue("1");
        options.finish();
        new Instrumentation().callActivityOnResume(editor); // the editor comes back to the front
        assertEquals(30 * editor.getResources().getDisplayMetrics().scaledDensity, text.getTextSize(), 0.01);
        assertEquals(Color.BLACK, ((ColorDrawable) text.getBackground()).getColor());
        text.setText("a\nb\n");
        menu(editor, R.id.menu_save);
        assertEquals("a\r\nb\r\n", read(storage, "copy.txt"));
    }

    @Test
    public void encodingAndSizeLimit() throws Exception {
        byte[] big = new byte[1024 * 1024 + 1];
        Arrays.fill(big, (byte) 'x');
        Activity main = Host.start(folder.getRoot());
        Viewers.container(main, folder.getRoot(), "texts.jbc", "latin.txt", "caf\u00e9\n".getBytes(StandardCharsets.ISO_8859_1),
                "utf8.txt", "caf\u00e9 \u20ac\n".getBytes(StandardCharsets.UTF_8), "big.txt", big);
        Viewers.tap(main, "texts.jbc");
        for (String name : new String[] {"latin.txt", "utf8.txt"}) {
            Viewers.tap(main, name);
            EditorActivity editor = (EditorActivity) Host.follow(main);
            assertEquals(name.startsWith("latin") ? "caf\u00e9\n" : "caf\u00e9 \u20ac\n",
                    ((CustomEditText) editor.findViewById(R.id.editor)).getText().toString());
            editor.finish();
        }
        Viewers.tap(main, "big.txt");
        EditorActivity editor = (EditorActivity) Host.follow(main);
        assertEquals(editor.getString(R.string.too_large_file_message),
                ((CustomEditText) editor.findViewById(R.id.editor)).getText().toString());
        assertFalse(menu(editor).findItem(R.id.menu_save).isEnabled());
        // a recreated editor (e.g. after rotation) still can't save the notice over the file
        Bundle state = new Bundle();
        new Instrumentation().callActivityOnSaveInstanceState(editor, state);
        EditorActivity recreated = Robolectric.buildActivity(EditorActivity.class, editor.getIntent()).setup(state).get();
        assertFalse(menu(recreated).findItem(R.id.menu_save).isEnabled());
    }

    /** The editor's options menu as it is when the user opens it. */
    private static Menu menu(Activity activity) {
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    private static void menu(Activity activity, int id) {
        Menu menu = menu(activity);
        assertTrue(menu.findItem(id).isEnabled());
        activity.onOptionsItemSelected(menu.findItem(id));
        Host.settle();
    }

    private static String read(Storage storage, String name) throws Exception {
        return new String(Viewers.read(new NativeFile(storage.getRootNativeFile(), name).getInputStream(null)), "UTF-8");
    }
}
