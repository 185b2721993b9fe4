package com.selberen.bestcrypt;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.TextView;

import com.selberen.bestcrypt.activity.filemanager.StartActivity;
import com.selberen.bestcrypt.file.IFile;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.StorageVolumeBuilder;

import externalstorage.VolumeDocumentsProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the host's part for the start and the tests: grants storage access the way Android's
 * settings would, launches StartActivity and follows each activity it starts.
 */
public final class Host {

    private Host() {
    }

    /** Starts the app on the given primary storage folder and returns the activity it ends on. */
    public static Activity start(File storage) {
        StaticState.reset();
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        ShadowEnvironment.addExternalDir(storage.getAbsolutePath());
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE,
                Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int uid = app.getApplicationInfo().uid;
        shadowOf(app.getPackageManager()).setPackagesForUid(uid, app.getPackageName());
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                uid, app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Android creates the app's content providers when its process starts
        try {
            for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(),
                    PackageManager.GET_PROVIDERS).providers) {
                app.getContentResolver().acquireContentProviderClient(provider.authority).close();
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        Activity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        return follow(activity);
    }

    /**
     * Puts a removable volume in, as Android does when a card or drive is mounted: the folder
     * stands for it, served by the external storage documents provider (stubs/java/externalstorage),
     * listed by StorageManager under the description, and the folder picker is there to grant it.
     */
    public static void mount(String volumeId, String description, File folder) {
        Application app = RuntimeEnvironment.getApplication();
        ProviderInfo info = new ProviderInfo();
        info.authority = VolumeDocumentsProvider.AUTHORITY;
        info.exported = info.grantUriPermissions = true;
        info.readPermission = info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(VolumeDocumentsProvider.class).create(info);
        VolumeDocumentsProvider.mount(volumeId, folder);
        shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder(volumeId, folder,
                description, UserHandle.getUserHandleForUid(app.getApplicationInfo().uid), Environment.MEDIA_MOUNTED)
                .setIsRemovable(true).setFsUuid(volumeId).build());
        ResolveInfo picker = new ResolveInfo();
        picker.activityInfo = new ActivityInfo();
        picker.activityInfo.packageName = "com.android.documentsui";
        picker.activityInfo.name = "com.android.documentsui.picker.PickActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), picker);
    }

    /** Takes the volume out as Android does: eject while it is still there, then removed. */
    public static void unmount(String volumeId) {
        Application app = RuntimeEnvironment.getApplication();
        Uri volume = Uri.fromFile(new File("/storage", volumeId));
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_EJECT, volume));
        settle();
        VolumeDocumentsProvider.unmount(volumeId);
        shadowOf(app.getSystemService(StorageManager.class)).resetStorageVolumeList();
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_REMOVED, volume));
        settle();
    }

    /** The user picks the volume's top folder in the folder picker the activity opened last. */
    public static void pickVolume(Activity activity, String volumeId) {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri tree = DocumentsContract.buildTreeDocumentUri(VolumeDocumentsProvider.AUTHORITY, volumeId + ":");
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(tree).addFlags(
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
        settle();
    }

    private static localcloud.CloudServer[] cloudServers = {};

    /**
     * Starts the replacements of the clouds on 127.0.0.1, each keeping its files in a folder of the
     * given one (dropbox, googledrive; Box and OneDrive use box and onedrive directly), and points
     * the app's clients at them.
     */
    public static void startClouds(File folder) throws IOException {
        for (localcloud.CloudServer server : cloudServers) {
            server.stop();
        }
        cloudServers = new localcloud.CloudServer[]{new localcloud.DropboxServer(new File(folder, "dropbox")),
                new localcloud.DriveServer(new File(folder, "googledrive"))};
        System.setProperty("dropbox.base.url", cloudServers[0].start());
        System.setProperty("googledrive.base.url", cloudServers[1].start());
        System.setProperty(localcloud.LocalCloudRoot.PROPERTY, folder.getAbsolutePath());
    }

    /** Launches every activity that the given one started, and returns the last one. */
    public static Activity follow(Activity activity) {
        settle();
        Intent next;
        while ((next = shadowOf(activity).getNextStartedActivity()) != null && next.getComponent() != null) {
            try {
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                activity = Robolectric.buildActivity(type, next).setup().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            settle();
        }
        return activity;
    }

    /** Runs the main looper until background tasks and their results have come through. */
    public static void settle() {
        for (int quiet = 0, i = 0; quiet < 5 && i < 400; i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            quiet = ShadowLooper.getShadowMainLooper().isIdle() ? quiet + 1 : 0;
        }
    }

    /** What the screen shows: its title, the texts of its visible views, its menu items. */
    public static String describe(Activity activity) {
        StringBuilder out = new StringBuilder("Title: ").append(activity.getTitle()).append('\n');
        texts(activity.getWindow().getDecorView(), out);
        Menu menu = shadowOf(activity).getOptionsMenu();
        if (menu != null) {
            out.append("Menu:");
            for (int i = 0; i < menu.size(); i++) {
                if (menu.getItem(i).isVisible()) {
                    out.append(" [").append(menu.getItem(i).getTitle()).append(']');
                }
            }
            out.append('\n');
        }
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof AbsListView && ((AbsListView) view).getAdapter() != null) {
            Adapter rows = ((AbsListView) view).getAdapter();
            out.append("  List (").append(rows.getCount()).append(" rows):");
            for (int i = 0; i < rows.getCount(); i++) {
                out.append(" [").append(rows.getItem(i) instanceof IFile ? ((IFile) rows.getItem(i)).getName() : rows.getItem(i)).append(']');
            }
            out.append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), out);
            }
        }
    }

    /** Draws the activity's window into a PNG file. */
    public static void screenshot(Activity activity, File png) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
