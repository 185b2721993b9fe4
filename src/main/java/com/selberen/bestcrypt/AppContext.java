/*
 * Sets up app-wide state when the process starts and hands it out to the rest of the app. onCreate
 * stores the application context in a static field, builds the copy helper, MIME table and
 * thumbnail loader, applies default preferences and creates the notification channel. It then
 * copies the bundled tutorial folders into internal storage on a background thread, enables the
 * copy-cancel receiver and starts the timeout handler. getTutorialByNumber reads the same string
 * array and folder as the copy step, so it resolves to where those files land.
 */
package com.selberen.bestcrypt;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.PowerManager;
import android.os.StrictMode;
import android.preference.PreferenceManager;

import com.selberen.bestcrypt.file.IFile;
import com.selberen.bestcrypt.file.local.JavaFile;
import com.selberen.bestcrypt.mimetype.MimeTypes;
import com.selberen.bestcrypt.receiver.CopyCancelReceiver;
import com.selberen.bestcrypt.service.copy.CopyHelper;
import com.selberen.bestcrypt.thumbnail.ThumbnailLoader;
import com.selberen.bestcrypt.util.Notifier;
import com.selberen.bestcrypt.util.TimeoutHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Static context class. Simply use getContext()
 * to get access to android.content.Context object
 */
public class AppContext extends Application {
    /**
     * Null until onCreate runs, so getContext only returns a usable value after the Application
     * has been created.
     */
    private static Context sContext;

    public static final String ACCOUNT_PREFS_NAME = "prefs";

    private ThumbnailLoader mThumbnailLoader;
    private MimeTypes mMimeTypes;
    private CopyHelper mCopyHelper;

    /**
     * Provides the account preferences.
     */
    public static SharedPreferences getAccountPreferences(Context context) {
        // Mode 0 is MODE_PRIVATE, so only this app can read these preferences.
        return context.getSharedPreferences(ACCOUNT_PREFS_NAME, 0);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first so that code run by the later setup steps can already reach getContext.
        sContext = getApplicationContext();
        mCopyHelper = new CopyHelper();
        mMimeTypes  = MimeTypes.newInstance(this);

        mThumbnailLoader = new ThumbnailLoader(this);
        // With readAgain false, the XML defaults are written only if they have never been applied
        // before, so user changes are kept.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

        Notifier.createNotificationChannel(this);

        // Copies the bundled tutorial assets to internal storage in the background
        new Thread(new Runnable() {
            // These field initializers run on the calling thread when the Runnable is built; only
            // the copying itself runs on the new thread.
            AssetManager assetManager = AppContext.this.getAssets();
            String[] tutorialAssetFolders = getResources().getStringArray(R.array.folder_names_items_tutorial);

            @Override
            public void run() {
                copyTutorial(assetManager, tutorialAssetFolders);
            }
        }).start();
        // Runs on every process start, so the receiver is enabled again even if it was disabled
        // earlier.
        setReceiverState(PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
        TimeoutHandler.instance().init();
    }



    /**
     * Lists each asset folder, creates the matching directory under the tutorial folder and copies
     * every entry, overwriting existing files; the first IOException ends the whole loop, so any
     * remaining folders are not copied.
     */
    private void copyTutorial(AssetManager assetManager, String[] tutorialAssetFolders) {
        try {
            for (String folderName : tutorialAssetFolders) {
                String[] tutorialStringArray = assetManager.list(folderName);
                IFile internalTutorialDir = getTutorialFolder();
                File tutorialFolderForDocument = new File(internalTutorialDir.getAbsolutePath(), folderName);
                // An empty asset folder still gets its directory; the inner loop then copies
                // nothing.
                tutorialFolderForDocument.mkdirs();
                for (String tutorialFileName : tutorialStringArray) {
                    File internalTutorialFile = new File(tutorialFolderForDocument.getAbsolutePath(), tutorialFileName);
                    // Asset paths are relative to the assets root, so folder "A" and file "b" open
                    // as "A/b".
                    try (InputStream tutorialInputStream = assetManager.open(folderName + "/" + tutorialFileName);
                         FileOutputStream tutorialOutputStream = new FileOutputStream(internalTutorialFile)){
                        byte[] buffer = new byte[1024];
                        int read;
                        // read returns -1 at end of stream, which ends the loop; the 1024-byte
                        // buffer copies in chunks of up to 1 KB.
                        while ((read = tutorialInputStream.read(buffer)) > 0) {
                            tutorialOutputStream.write(buffer, 0, read);
                        }
                    }
                }
            }
        } catch (IOException ioException) {
            ioException.printStackTrace();
        }
    }

    @SuppressLint("NewApi")
    public static void setStrictMode() {
        // The thread policy applies only to the thread that calls this method; the VM policy
        // applies to the whole process, and both policies only log.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                .detectNetwork()
                .penaltyLog()
                .build());
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                .detectLeakedSqlLiteObjects()
                .detectLeakedClosableObjects()
                .penaltyLog()
                .build());
    }



    /**
     * Allows to access context from any non-activity class
     *
     * @return Context singleton object
     */
    static public Context getContext() {
        return sContext;
    }

    private IFile getTutorialFolder() {
        File file = new File(getFilesDir(), getString(R.string.tutorial_internal_dir));
        return new JavaFile(file);
    }

    /**
     * Retrieves the CopyHelper object
     *
     * @return CopyHelper reference.
     */
    public CopyHelper getCopyHelper() {
        return mCopyHelper;
    }

    /**
     * Retrieves the MimeTypes object
     *
     * @return MimeTypes object
     */
    public MimeTypes getMimeTypes() {
        return mMimeTypes;
    }

    /**
     * Gets the ThumbnailLoader object with its current thread pool
     *
     * @return ThumbnailLoader object
     */
    public ThumbnailLoader getThumbnailLoader() {
        return mThumbnailLoader;
    }

    /**
     * Gets the ThumbnailLoader object
     *
     * @param singleThreaded if true, uses only a single thread to load
     *                       thumbnails
     * @return ThumbnailLoader object
     */
    public ThumbnailLoader getThumbnailLoader(boolean singleThreaded) {
        // For example, singleThreaded true gives 1; a pool of 8 is resized to 1, while a pool
        // already at 1 is left alone. A change between two sizes above 1, such as 4 to 8, is
        // skipped.
        int newSize = singleThreaded ? 1 : 8;

        // Switches between single and multiple threads (if needed)
        if (mThumbnailLoader.getPoolSize() > 1 && newSize == 1 ||
                mThumbnailLoader.getPoolSize() == 1 && newSize > 1) {
            mThumbnailLoader.setPoolSize(newSize);
        }

        return mThumbnailLoader;
    }

    public PowerManager.WakeLock getWakeLock() {
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Returns a new, unacquired lock on each call; the caller must acquire and release it.
        return  powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
    }

    public IFile getTutorialByNumber(int presentationNumber) {
        String[] tutorialNames = getResources().getStringArray(R.array.folder_names_items_tutorial);
        // presentationNumber must be a valid index into the array or an
        // ArrayIndexOutOfBoundsException is thrown; the file is not checked to exist.
        return new JavaFile(new File(getTutorialFolder().getAbsolutePath(), tutorialNames[presentationNumber]));
    }

    private void setReceiverState(int componentEnabledState) {
        ComponentName componentName = new ComponentName(this, CopyCancelReceiver.class);
        PackageManager packageManager = getPackageManager();
        // DONT_KILL_APP stops the running process from being killed when the component state
        // changes.
        packageManager.setComponentEnabledSetting(componentName,
                                                  componentEnabledState,
                                             PackageManager.DONT_KILL_APP);
    }

    public static File getMarshmallowMountPoint() {
        return new File("/storage");
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }
}
