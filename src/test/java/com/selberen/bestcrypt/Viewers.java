package com.selberen.bestcrypt;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ListView;

import com.selberen.bestcrypt.crypt.Storage;
import com.selberen.bestcrypt.file.IFile;
import com.selberen.bestcrypt.file.container.NativeFile;
import com.selberen.bestcrypt.file.local.JavaFile;
import com.selberen.bestcrypt.fragment.SimpleFileListFragment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Files for the viewer tests and the user's tap on a row of the main screen's list.
 */
public final class Viewers {

    private Viewers() {
    }

    /** A PNG picture of one colour. */
    public static byte[] png(int color) {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Creates an open 5 MB container in the folder and writes the files (name, bytes, ...) into it. */
    public static Storage container(Activity main, File folder, String name, Object... files) throws IOException {
        File file = new File(folder, name);
        file.createNewFile();
        Storage storage = new Storage(new JavaFile(file), main);
        if (storage.createNewStorage("password1", 5 << 20) < 0) {
            throw new IOException("no container");
        }
        for (int i = 0; i < files.length; i += 2) {
            IFile inner = new NativeFile(storage.getRootNativeFile(), (String) files[i]).createNewFile();
            try (OutputStream out = inner.getOutputStream(main.getContentResolver())) {
                out.write((byte[]) files[i + 1]);
            }
        }
        list(main).refresh();
        Host.settle();
        return storage;
    }

    /** All bytes of the stream, which is closed. */
    public static byte[] read(InputStream stream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = stream) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** What another app reads from a content URI that the app hands out. */
    public static byte[] provided(Context context, Uri uri) throws Exception {
        InputStream in = context.getContentResolver().openInputStream(uri);
        Thread.sleep(500); // Robolectric's pipe is a file: let the provider's writer finish first
        return read(in);
    }

    public static SimpleFileListFragment list(Activity main) {
        return (SimpleFileListFragment) main.getFragmentManager().findFragmentByTag(SimpleFileListFragment.FRAGMENT_TAG_SIMPLE);
    }

    /** Long-presses the named file's row and picks the context action, as a user does. */
    public static void action(Activity main, String name, int actionId) {
        SimpleFileListFragment fragment = list(main);
        ListView view = fragment.getListView();
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            if (((IFile) view.getAdapter().getItem(i)).getName().equals(name)) {
                view.setItemChecked(i, true);
                Host.settle();
                fragment.getActionMode().getMenu().performIdentifierAction(actionId, 0);
                Host.settle();
                return;
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** Taps the row of the named file, as a user does, and lets what it starts run. */
    public static void tap(Activity main, String name) throws InterruptedException {
        Thread.sleep(350); // the list ignores a second tap within the double-tap timeout
        for (int wait = 0; wait < 50; wait++) { // the list may still be loading
            SimpleFileListFragment fragment = list(main);
            ListView view = fragment.getListView();
            for (int i = 0; i < view.getAdapter().getCount(); i++) {
                if (((IFile) view.getAdapter().getItem(i)).getName().equals(name)) {
                    fragment.onListItemClick(view, view.getChildAt(i), i, i);
                    Host.settle();
                    return;
                }
            }
            Host.settle();
        }
        throw new AssertionError("no row " + name);
    }
}
