package com.selberen.bestcrypt.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.ListView;

import com.selberen.bestcrypt.AppContext;
import com.selberen.bestcrypt.Host;
import com.selberen.bestcrypt.R;
import com.selberen.bestcrypt.Viewers;
import com.selberen.bestcrypt.file.FileFactory;
import com.selberen.bestcrypt.file.FileHolder;
import com.selberen.bestcrypt.file.local.JavaFile;
import com.selberen.bestcrypt.file.local.PrimaryStorage;
import com.selberen.bestcrypt.mimetype.MimeTypes;
import com.selberen.bestcrypt.texteditor.PermissionEditorActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Opening a tapped file with the viewer that its type and the association settings choose.
 */
@RunWith(RobolectricTestRunner.class)
public class AssociationChoiceDialogTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void tappedFilesOpenByTypeAndAssociation() throws Exception {
        Files.write(new File(folder.getRoot(), "readme.txt").toPath(), "plain".getBytes());
        Activity main = Host.start(folder.getRoot());
        installTextViewer(main);

        // a plain file goes to the other apps' viewers, which read it through the app's provider
        Viewers.tap(main, "readme.txt");
        assertEquals("plain", read(main, external(main)));

        // inside a container: the internal viewer by default
        Viewers.container(main, folder.getRoot(), "docs.jbc", "notes.txt", "secret".getBytes());
        Viewers.tap(main, "docs.jbc");
        Viewers.tap(main, "notes.txt");
        assertEquals(PermissionEditorActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // without the internal viewer and with no association the user chooses, and saves the choice
        main.onOptionsItemSelected(shadowOf(main).getOptionsMenu().findItem(R.id.menu_preferences));
        Activity settings = Host.follow(main);
        ((CheckBoxPreference) ((PreferenceFragment) settings.getFragmentManager().findFragmentByTag("options_fragment"))
                .findPreference("useinternalviewer")).setChecked(false);
        settings.finish();
        Viewers.tap(main, "notes.txt");
        AlertDialog dialog = dialog(main);
        assertEquals(4, ((ListView) dialog.findViewById(android.R.id.list)).getCount());
        ((CheckBox) dialog.findViewById(R.id.checkbox)).setChecked(true);
        choose(dialog, 1); // external viewer over a stream
        assertEquals("secret", read(main, external(main)));
        assertEquals(Collections.singleton("txt||1"),
                PreferenceManager.getDefaultSharedPreferences(main).getStringSet("fileextensionset", null));

        // the saved association opens it without asking
        Viewers.tap(main, "notes.txt");
        assertNull(main.getFragmentManager().findFragmentByTag(AssociationChoiceDialog.class.getName()));
        assertEquals("secret", read(main, external(main)));

        // the file's context action chooses once: the internal viewer, the association stays
        Viewers.action(main, "notes.txt", R.id.menu_file_association);
        choose(dialog(main), 0);
        assertEquals(PermissionEditorActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(Collections.singleton("txt||1"),
                PreferenceManager.getDefaultSharedPreferences(main).getStringSet("fileextensionset", null));

        // over the app's web server
        Viewers.action(main, "notes.txt", R.id.menu_file_association);
        choose(dialog(main), 2);
        URL http = new URL(shadowOf(main).getNextStartedActivity().getData().toString());
        assertEquals("127.0.0.1", http.getHost());
        assertEquals("secret", new String(Viewers.read(http.openStream()), "UTF-8"));

        // a decrypted copy in the working folder
        Viewers.action(main, "notes.txt", R.id.menu_file_association);
        choose(dialog(main), 3);
        for (int i = 0; i < 20; i++) Host.settle();
        Intent copy = external(main);
        assertTrue(FileFactory.getMetadata(copy.getData()).getPath().startsWith(PrimaryStorage.getDefaultWorkingDir().getPath()));
        assertEquals("secret", read(main, copy));
    }

    @Test
    public void shortChoiceListAndMimeTypes() throws Exception {
        Activity main = Host.start(folder.getRoot());
        MimeTypes mimeTypes = ((AppContext) main.getApplication()).getMimeTypes();
        assertEquals("audio/mpeg", mimeTypes.getMimeType("a.MP3"));
        assertEquals("text/plain", mimeTypes.getMimeType("notes.txt"));
        assertEquals("application/pdf", mimeTypes.getMimeType("book.pdf"));
        assertEquals(MimeTypes.MIME_GENERIC, mimeTypes.getMimeType("data.unknownext"));

        // a type that Android does not play gets the short list, whose rows start at the stream viewer
        File pdf = folder.newFile("book.pdf");
        AssociationChoiceDialog.show(main, new FileHolder(new JavaFile(pdf), main), null, true);
        Host.settle();
        AlertDialog dialog = dialog(main);
        assertEquals(3, ((ListView) dialog.findViewById(android.R.id.list)).getCount());
        ((CheckBox) dialog.findViewById(R.id.checkbox)).setChecked(true);
        choose(dialog, 0);
        assertEquals(Collections.singleton("pdf||1"),
                PreferenceManager.getDefaultSharedPreferences(main).getStringSet("fileextensionset", null));
    }

    private static void installTextViewer(Activity main) throws Exception {
        ComponentName viewer = new ComponentName("org.example.viewer", "View");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("content");
        filter.addDataScheme("http");
        filter.addDataType("text/plain");
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    private static AlertDialog dialog(Activity main) {
        Host.settle();
        return (AlertDialog) ((AssociationChoiceDialog) main.getFragmentManager()
                .findFragmentByTag(AssociationChoiceDialog.class.getName())).getDialog();
    }

    private static void choose(AlertDialog dialog, int row) {
        ListView rows = dialog.findViewById(android.R.id.list);
        rows.performItemClick(rows.getChildAt(row), row, row);
        Host.settle();
    }

    /** The other app's view request; its URI must be content:// and readable. */
    private static Intent external(Activity main) throws Exception {
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("content", intent.getData().getScheme());
        return intent;
    }

    private static String read(Activity main, Intent intent) throws Exception {
        return new String(Viewers.provided(main, intent.getData()), "UTF-8");
    }
}
