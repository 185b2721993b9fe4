// Stand-in for the remote storage behind the Box and OneDrive SDK stand-ins (stubs/java/com/box,
// stubs/java/com/onedrive): the one place that says in which folder of this machine each of these
// "clouds" keeps its files.
//   - System property "localcloud.root" set: <that folder>/<service>
//   - otherwise:                             <app files dir>/localcloud/<service>
// <service> is "box" or "onedrive". The folder is created when missing. Item ids handed out by the
// stand-ins are paths relative to this folder.
package localcloud;

import android.content.Context;

import java.io.File;

public final class LocalCloudRoot {

    public static final String PROPERTY = "localcloud.root";

    private LocalCloudRoot() {
    }

    public static File get(Context context, String service) {
        String base = System.getProperty(PROPERTY);
        File root = base != null && base.length() > 0 ? new File(base, service)
                : new File(new File(context.getFilesDir(), "localcloud"), service);
        root.mkdirs();
        return root;
    }
}
