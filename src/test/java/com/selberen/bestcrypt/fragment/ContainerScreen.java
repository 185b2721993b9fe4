package com.selberen.bestcrypt.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selberen.bestcrypt.Host;
import com.selberen.bestcrypt.R;
import com.selberen.bestcrypt.activity.filemanager.FileManagerActivity;
import com.selberen.bestcrypt.crypt.Storage;
import com.selberen.bestcrypt.crypt.Storages;
import com.selberen.bestcrypt.dialog.open.OpenStorageDialog;
import com.selberen.bestcrypt.dialog.open.OpenStorageFileDialog;
import com.selberen.bestcrypt.file.FileFactory;
import com.selberen.bestcrypt.file.IFile;
import com.selberen.bestcrypt.file.container.NativeFile;
import com.selberen.bestcrypt.file.local.JavaFile;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen driven the way a user drives it in the container tests: options menu, the list's
 * long-press menu, taps in the list and the dialogs' own fields and buttons.
 */
public class ContainerScreen {

    public static final String PASSWORD = "password1";

    public final File folder;
    public FileManagerActivity fma;

    public ContainerScreen(File folder) {
        this.folder = folder;
    }

    /** Starts the app on the folder; archive picks the storage type the create menu makes. */
    public ContainerScreen start(boolean archive) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("defaultstoragetype", archive ? "0" : "1").commit();
        fma = (FileManagerActivity) Host.start(folder);
        return this;
    }

    /** The user leaves the app: the screen pauses (and no longer gets bus messages). */
    public void leave() {
        Instrumentation instrumentation = ReflectionHelpers.getField(fma, "mInstrumentation");
        instrumentation.callActivityOnPause(fma);
        Host.settle();
    }

    /** The user comes back to the app. */
    public void comeBack() {
        ReflectionHelpers.callInstanceMethod(fma, "performResume", ReflectionHelpers.ClassParameter.from(boolean.class, false),
                ReflectionHelpers.ClassParameter.from(String.class, "back"));
        Host.settle();
    }

    /** Closes what a test left open and takes its screen off the bus. */
    public void finish() {
        Storages.closeAllStorages(RuntimeEnvironment.getApplication());
        if (fma != null && fma.isResumed()) leave();
    }

    /** A closed container made with the app's own Storage, holding hello.txt; the list is refreshed. */
    public File container(String name) throws Exception {
        File file = new File(folder, name);
        assertTrue(file.createNewFile());
        Storage storage = new Storage(new JavaFile(file), fma);
        assertTrue(storage.createNewStorage(PASSWORD, 5 << 20) >= 0);
        try (OutputStream out = FileFactory.getFile(storage.getRootNativeFile(), "hello.txt")
                .getOutputStream(fma.getContentResolver())) {
            out.write("hello".getBytes(StandardCharsets.UTF_8));
        }
        assertTrue(storage.close());
        Storages.removeFromOpenStorages(storage);
        if (list() != null) {
            menu(R.id.menu_refresh);
            until(() -> item(name) != null);
        }
        return file;
    }

    /** Taps the storage file and types the password into the dialog that asks for it. */
    public void open(String name, String password) {
        tap(name);
        until(() -> passwordDialog() != null);
        DialogFragment dialog = passwordDialog();
        fill(dialog, R.id.edit_text, password);
        ok(dialog);
    }

    /** The password dialog: OpenStorageDialog after a tap in the list, OpenStorageFileDialog from elsewhere. */
    public DialogFragment passwordDialog() {
        DialogFragment dialog = dialog(OpenStorageDialog.class);
        return dialog != null ? dialog : dialog(OpenStorageFileDialog.class);
    }

    public static String read(IFile file) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = file.getInputStream(RuntimeEnvironment.getApplication().getContentResolver())) {
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    /** Waits for the background tasks behind a step: runs the main looper until the condition holds. */
    public static void until(BooleanSupplier condition) {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Host.settle();
        }
        assertTrue(condition.getAsBoolean());
        Host.settle();
    }

    /** The file list on screen: the folder list or a virtual list of the drawer. */
    public LoaderListFragment list() {
        Fragment list = fma.getFragmentManager().findFragmentById(R.id.list_container);
        return list instanceof LoaderListFragment && list.getView() != null ? (LoaderListFragment) list : null;
    }

    /** True while the path bar shows a folder inside a container. */
    public boolean inside() {
        return fma.getPathBar().getCurrentDirectory() instanceof NativeFile;
    }

    private int position(String name) {
        ListView view = list().getListView();
        for (int i = 0; i < view.getCount(); i++) {
            if (name.equals(((IFile) view.getItemAtPosition(i)).getName())) return i;
        }
        return -1;
    }

    public IFile item(String name) {
        int i = list() == null ? -1 : position(name);
        return i < 0 ? null : (IFile) list().getListView().getItemAtPosition(i);
    }

    public int count() {
        return list().getListView().getCount();
    }

    /** The texts the list row of the named entry shows. */
    public String row(String name) {
        ListView view = list().getListView();
        return texts(view.getAdapter().getView(position(name), null, view));
    }

    public void tap(String name) {
        int i = position(name);
        assertTrue(name, i >= 0);
        shadowOf(list().getListView()).performItemClick(i);
        Host.settle();
    }

    public void pressBack() {
        fma.onBackPressed();
        Host.settle();
    }

    /** Long-press selection of the named entries and a tap on the context action bar's item. */
    public void cab(int id, String... names) {
        for (String name : names) {
            int i = position(name);
            assertTrue(name, i >= 0);
            list().getListView().setItemChecked(i, true);
        }
        Host.settle();
        ActionMode mode = ((MultiChoiceLoaderListFragment) list()).getActionMode();
        assertTrue(mode.getMenu().findItem(id).isVisible());
        mode.getMenu().performIdentifierAction(id, 0);
        Host.settle();
    }

    public void menu(int id) {
        fma.invalidateOptionsMenu();
        Host.settle();
        Menu menu = shadowOf(fma).getOptionsMenu();
        MenuItem item = menu.findItem(id);
        assertTrue(item.isVisible());
        fma.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        Host.settle();
    }

    public DialogFragment dialog(Class<? extends DialogFragment> type) {
        return (DialogFragment) fma.getFragmentManager().findFragmentByTag(type.getName());
    }

    /** The error shown on a field of the dialog, or null. */
    public String error(Class<? extends DialogFragment> type, int field) {
        CharSequence error = ((EditText) dialog(type).getDialog().findViewById(field)).getError();
        return error == null ? null : error.toString();
    }

    /** The texts a dialog on screen shows ("" when it is not showing). */
    public static String texts(Dialog dialog) {
        return dialog != null && dialog.isShowing() ? texts(dialog.getWindow().getDecorView()) : "";
    }

    private static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    public static void fill(DialogFragment dialog, int id, String text) {
        ((EditText) dialog.getDialog().findViewById(id)).setText(text);
    }

    public static void ok(DialogFragment dialog) {
        click(dialog.getDialog(), DialogInterface.BUTTON_POSITIVE);
    }

    public static void click(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        Host.settle();
    }
}
