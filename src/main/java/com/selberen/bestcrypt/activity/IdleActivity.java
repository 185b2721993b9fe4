/*
 * Listens, while the activity is in the foreground, for copy-service broadcasts and turns them
 * into UI: one-button explanation dialogs, a progress dialog that the first update creates and
 * later updates refresh, a file-exists prompt, an auto-dismount hook and closing the activity. The
 * receiver is registered in onResume and unregistered in onPause, through LocalBroadcastManager on
 * API 33 and above and through the system broadcast mechanism below that. The progress dialog
 * reference survives re-creation through the saved instance state. Content URIs are resolved into
 * IFile objects wrapped in ResolveIntentMessage, with a background task as fallback when the query
 * touches the network on the main thread. The remaining helpers classify the screen from display
 * metrics, lock or unlock orientation, set a cancelled result and request the notification
 * permission before copy work moves to the background.
 */
package com.selberen.bestcrypt.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.NetworkOnMainThreadException;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.Toast;

import com.selberen.bestcrypt.R;
import com.selberen.bestcrypt.activity.filemanager.ConvertSchemeContentToFileMessage;
import com.selberen.bestcrypt.activity.filemanager.ConvertSchemeContentToFileTask;
import com.selberen.bestcrypt.dialog.FileExistsDialog;
import com.selberen.bestcrypt.dialog.GoogleCloudWarningDialog;
import com.selberen.bestcrypt.dialog.OperationProgressDialog;
import com.selberen.bestcrypt.dialog.ServiceDialog;
import com.selberen.bestcrypt.file.FileFactory;
import com.selberen.bestcrypt.file.IFile;
import com.selberen.bestcrypt.file.content.ContentFile;
import com.selberen.bestcrypt.file.web.WebFile;
import com.selberen.bestcrypt.ottobus.message.ResolveIntentMessage;
import com.selberen.bestcrypt.server.nano.SimpleWebServer;
import com.selberen.bestcrypt.service.copy.CopyService;
import com.selberen.bestcrypt.util.TimeoutHandler;
import com.selberen.bestcrypt.util.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * <p/>
 * Activity that has copy service receiver.
 * </p>
 */
public abstract class IdleActivity extends Activity {

    /**
     * Shared by the receiver, the permission dialog and subclasses, and volatile so a write from
     * one thread is seen by others; null means no progress dialog has been created since the last
     * reset or re-creation.
     */
    protected volatile OperationProgressDialog operationProgressDialog;

    /**
     * Maps each copy-service action either to a dialog or to a string resource shown in a
     * one-button service dialog; actions not listed in the switch are ignored.
     */
    private BroadcastReceiver copyServiceReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // -1 marks "no string resource"; only the plain message cases set it, and the check
            // after the switch shows the dialog for them.
            int resourceId = -1;
            switch (action) {
                case "com.selberen.bestcrypt.action.INSUFFICIENT_SPACE":
                    // The explanation comes ready-made from the sender and may be null if the
                    // extra is missing; it is passed through unchanged.
                    String explanation = intent.getStringExtra("com.selberen.bestcrypt.extra.DIALOG_MESSAGE");
                    showServiceDialogOneButton(explanation);
                    break;
                case "com.selberen.bestcrypt.action.STORAGE_MOUNTED":
                    resourceId = R.string.storage_mounted;
                    break;
                case "com.selberen.bestcrypt.action.ERROR_GETTING_SPACE":
                    resourceId = R.string.notif_error_getting_space;
                    break;
                case "com.selberen.bestcrypt.action.READ_ONLY":
                    resourceId = R.string.read_only_partition_write;
                    break;
                case "com.selberen.bestcrypt.action.COPY_IMPOSSIBLE":
                    resourceId = R.string.write_protected;
                    break;
                case "com.selberen.bestcrypt.action.UPDATE_PROGRESS":
                    // First update: build the dialog from whatever title, message and value extras
                    // are present, so a partial first intent still gives a valid dialog with the
                    // missing parts unset.
                    if (operationProgressDialog == null) {
                        operationProgressDialog = new OperationProgressDialog();
                        operationProgressDialog.setCancelable(false);
                        Bundle args = new Bundle();
                        if (intent.hasExtra("com.selberen.bestcrypt.extra.DIALOG_PROGRESS_TITLE")) {
                            args.putString("org.openintents.extra.TITLE", intent.getStringExtra("com.selberen.bestcrypt.extra.DIALOG_PROGRESS_TITLE"));
                        }

                        if (intent.hasExtra("com.selberen.bestcrypt.extra.DIALOG_PROGRESS_MESSAGE")) {
                            args.putString("org.openintents.extra.MESSAGE", intent.getStringExtra("com.selberen.bestcrypt.extra.DIALOG_PROGRESS_MESSAGE"));
                        }

                        if (intent.hasExtra("com.selberen.bestcrypt.extra.DIALOG_PROGRESS_VALUE")) {
                            // -1 is the default when the extra holds no int, and the check below
                            // drops any negative value, so the dialog never receives a negative
                            // progress.
                            int value = intent.getIntExtra("com.selberen.bestcrypt.extra.DIALOG_PROGRESS_VALUE", -1);
                            if (value >= 0) {
                                args.putInt("org.openintents.extra.VALUE", value);
                            }
                        }

                        operationProgressDialog.setArguments(args);

                        // The dialog is only shown when the activity can still commit fragment
                        // transactions; otherwise the object stays in the field unshown and later
                        // updates are skipped by the isAdded check.
                        if (!operationProgressDialog.isAdded() && !isFinishing() && !isDestroyed()) {
                            operationProgressDialog.show(getFragmentManager(), OperationProgressDialog.class.getName());
                        }
                    } else {
                        // Later updates only touch a dialog that is attached, so an update that
                        // arrives after the dialog is dismissed or before it is added has no
                        // effect.
                        if (operationProgressDialog != null && operationProgressDialog.isAdded()) {
                            if (intent.hasExtra("com.selberen.bestcrypt.extra.DIALOG_PROGRESS_TITLE")) {
                                String title = intent.getStringExtra("com.selberen.bestcrypt.extra.DIALOG_PROGRESS_TITLE");
                                operationProgressDialog.setTitle(title);
                            }

                            if (intent.hasExtra("com.selberen.bestcrypt.extra.DIALOG_PROGRESS_MESSAGE")) {
                                String message = intent.getStringExtra("com.selberen.bestcrypt.extra.DIALOG_PROGRESS_MESSAGE");
                                operationProgressDialog.setMessage(message);
                            }

                            if (intent.hasExtra("com.selberen.bestcrypt.extra.DIALOG_PROGRESS_VALUE")) {
                                int value = intent.getIntExtra("com.selberen.bestcrypt.extra.DIALOG_PROGRESS_VALUE", -1);
                                if (value >= 0) {
                                    operationProgressDialog.setProgress(value);
                                }
                            }
                        }
                    }
                    break;
                case "com.selberen.bestcrypt.action.FILE_EXISTS":
                    // The prompt is skipped while finishing, but the sticky removal below still
                    // runs so the same request is not delivered again.
                    if (!isFinishing() && !isDestroyed()) {
                        Bundle bundle = new Bundle();
                        // Extras are copied under the key names the dialog reads, and IS_THE_SAME
                        // defaults to false when the sender omits it.
                        bundle.putParcelable("org.openintents.extra.DIALOG_FILE", intent.getParcelableExtra("com.selberen.bestcrypt.extra.DIALOG_FILE"));
                        bundle.putBoolean("com.selberen.bestcrypt.extra.IS_THE_SAME", intent.getBooleanExtra("com.selberen.bestcrypt.extra.IS_THE_SAME", false));
                        FileExistsDialog dialog = new FileExistsDialog();
                        dialog.setArguments(bundle);
                        dialog.show(getFragmentManager(), FileExistsDialog.class.getName());
                    }

                    // Below API 33 the receiver is registered with the system, and a sticky
                    // broadcast would be redelivered on every onResume registration; removing it
                    // makes the prompt appear once.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                        removeStickyBroadcast(intent);
                    }
                    break;
                case "com.selberen.bestcrypt.action.AUTO_DISMOUNT":
                    // Same reason as FILE_EXISTS: the sticky auto-dismount intent is cleared
                    // before the hook runs, so resuming another activity does not dismount again.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                        removeStickyBroadcast(new Intent("com.selberen.bestcrypt.action.AUTO_DISMOUNT").setPackage(getPackageName()));
                    }
                    // Empty in this class; subclasses override it to react to the dismount.
                    onAutoDismount();
                    break;
                case "com.selberen.bestcrypt.action.CLOSE_APP":
                    finish();
                    break;
            }

            // Example: READ_ONLY sets resourceId to the read-only string, so this line shows that
            // text in a one-button dialog; INSUFFICIENT_SPACE already showed its own text and
            // leaves resourceId at -1.
            if (resourceId >= 0) {
                showServiceDialogOneButton(getString(resourceId));
            }
        }
    };

    /**
     * Returns the shown dialog, or null when the activity is finishing or destroyed, so callers
     * must handle null.
     */
    public ServiceDialog showServiceDialogOneButton(String explanation) {
        if (!isFinishing() && !isDestroyed()) {
            Bundle bundle = new Bundle();
            bundle.putString("org.openintents.extra.DIALOG_EXPLANATION", explanation);

            ServiceDialog dialog = new ServiceDialog();
            dialog.setArguments(bundle);
            dialog.show(getFragmentManager(), ServiceDialog.class.getName());

            return dialog;
        }

        return null;
    }

    /**
     * Same guard as showServiceDialogOneButton: null is returned instead of showing on a finishing
     * activity.
     */
    public GoogleCloudWarningDialog showGoogleCloudWarningDialog() {
        if (!isFinishing() && !isDestroyed()) {
            GoogleCloudWarningDialog dialog = new GoogleCloudWarningDialog();
            dialog.show(getFragmentManager(), ServiceDialog.class.getName());

            return dialog;
        }

        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After re-creation the framework rebuilds the fragment, and this puts the rebuilt
        // instance back in the field so later UPDATE_PROGRESS intents update the visible dialog
        // and do not create a second one.
        if (savedInstanceState != null) {
            operationProgressDialog = (OperationProgressDialog) getFragmentManager().getFragment(savedInstanceState, "OperationProgressDialog");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only an attached dialog is saved; putFragment needs a fragment that is in this
        // FragmentManager.
        if (operationProgressDialog != null && operationProgressDialog.isAdded()) {
            getFragmentManager().putFragment(outState, "OperationProgressDialog", operationProgressDialog);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Runs after onStart and sets the field again from the same saved key, matching the value
        // onCreate read.
        operationProgressDialog = (OperationProgressDialog) getFragmentManager().getFragment(savedInstanceState, "OperationProgressDialog");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // These actions match the cases in copyServiceReceiver; a new case there also needs its
        // action added here or it is never delivered.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.selberen.bestcrypt.action.COPY_IMPOSSIBLE");
        filter.addAction("com.selberen.bestcrypt.action.STORAGE_MOUNTED");
        filter.addAction("com.selberen.bestcrypt.action.UPDATE_PROGRESS");
        filter.addAction("com.selberen.bestcrypt.action.INSUFFICIENT_SPACE");
        filter.addAction("com.selberen.bestcrypt.action.ERROR_GETTING_SPACE");
        filter.addAction("com.selberen.bestcrypt.action.READ_ONLY");
        filter.addAction("com.selberen.bestcrypt.action.CLOSE_APP");
        filter.addAction("com.selberen.bestcrypt.action.FILE_EXISTS");
        filter.addAction("com.selberen.bestcrypt.action.AUTO_DISMOUNT");

        // On API 33 and above the receiver hears only local broadcasts sent inside this process
        // through LocalBroadcastManager; below that it uses the system registration, which also
        // receives sticky intents.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            LocalBroadcastManager.getInstance(this).registerReceiver(copyServiceReceiver, filter);

        } else {
            registerReceiver(copyServiceReceiver, filter);

        }

        // Paired with pause() in onPause so the timeout tracking follows the foreground state of
        // the activity.
        TimeoutHandler.instance().resume();
    }

    @Override
    protected void onPause() {

        // Must mirror the branch in onResume: unregistering from the other mechanism would throw
        // because the receiver was never registered there.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(copyServiceReceiver);

        } else {
            unregisterReceiver(copyServiceReceiver);

        }

        super.onPause();

        TimeoutHandler.instance().pause();

    }

    /**
     * Resolution order: query the provider; on a SecurityException choose a message id and stop if
     * the provider is missing or not exported; then use the _data column path if it names an
     * existing file, otherwise fall back to a ContentFile or WebFile.
     */
    protected ResolveIntentMessage convertSchemeContentToFileSynchronous(Uri uri) {
        int messageId = -1;
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(uri, null, null, null, null);
        } catch (SecurityException securityExeption) {
            securityExeption.printStackTrace();

            // A null authority skips both the message id and the provider check, so the method
            // goes on with a null cursor and ends with a plain ContentFile.
            String authority = uri.getAuthority();
            if (authority != null) {
                switch (authority) {
                    case "com.android.gmail.ui":
                        messageId = R.string.google_mail_broken;
                        break;
                    case "com.google.android.apps.photos.contentprovider":
                        messageId = R.string.google_photo_broken;
                        break;
                    default:
                        messageId = R.string.sharing_broken;
                }

                ProviderInfo providerInfo = Utils.getProviderInfo(this, authority);
                // A provider that cannot be found or is not exported cannot be read, so the caller
                // gets a null file together with the explanatory message id.
                if (providerInfo == null || !providerInfo.exported) {
                    return new ResolveIntentMessage(null, messageId);
                }
            }

        } catch (UnsupportedOperationException uoe) {
            uoe.printStackTrace();

        } catch(NullPointerException npe) {
            npe.printStackTrace();

        }catch(Exception e) {
            e.printStackTrace();

        }

        // moveToFirst is false for an empty result, which goes to the last branch and wraps the
        // URI as a ContentFile without further checks.
        if (cursor != null && cursor.moveToFirst()) {
            if (Arrays.asList(cursor.getColumnNames()).contains("_data")) {
                // getColumnIndexOrThrow cannot throw here because the column list was just
                // checked; the path value itself may still be null.
                String path = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
                cursor.close();

                // A null path or one that does not exist on disk cannot be used as a local file,
                // so the method tests whether the content URI itself can be opened before choosing
                // a WebFile.
                if (path == null || !new File(path).exists()) {
                    ContentFile contentFile = new ContentFile(uri, getContentResolver());
                    if (contentFile.exists()) {
                        return new ResolveIntentMessage(contentFile, messageId);
                    } else {
                        WebFile webFile = new WebFile(uri);
                        return new ResolveIntentMessage(webFile, messageId);
                    }
                } else {
                    // Example: "storage/x.bin" becomes IFile.SEPARATOR + "storage/x.bin"; an empty
                    // path is left as is.
                    if (path.length() > 0 && !path.startsWith(IFile.SEPARATOR)) {
                        path = IFile.SEPARATOR + path;
                    }
                    // The incoming URI's nature_parameter query value is carried into the new URI
                    // so FileFactory builds the file type that value selects.
                    Uri newUri = Utils.buildFromPath(path, uri.getQueryParameter("nature_parameter"));
                    IFile file = FileFactory.getFile(newUri, getContentResolver());
                    return new ResolveIntentMessage(file, messageId);
                }
            } else {
                cursor.close();
                ContentFile contentFile = new ContentFile(uri, getContentResolver());
                long available = -1;
                // available() is used only as a probe that the stream opens; an IOException leaves
                // available at -1 and selects WebFile below.
                try (InputStream inputStream = contentFile.getInputStream(getContentResolver())) {
                    available = inputStream.available();

                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (available >= 0) {
                    return new ResolveIntentMessage(contentFile, messageId);
                } else {
                    WebFile webFile = new WebFile(uri);
                    return new ResolveIntentMessage(webFile, messageId);
                }
            }
        } else {
            if (cursor != null) {
                cursor.close();
            }
            ContentFile contentFile = new ContentFile(uri, getContentResolver());
            return new ResolveIntentMessage(contentFile, messageId);
        }
    }

    /**
     * NetworkOnMainThreadException is thrown when the provider query does network work on the main
     * thread; only in that case is the query moved to a task and awaited.
     */
    public ResolveIntentMessage convertSchemeContentToFile(Uri uri) {
        ResolveIntentMessage message = null;
        try {
            message = convertSchemeContentToFileSynchronous(uri);

        } catch (NetworkOnMainThreadException e) {

            ConvertSchemeContentToFileMessage convertSchemeContentToFileMessage = null;
            try {
                // Blocks the caller for at most 3 seconds; a timeout, interruption or task failure
                // leaves the message null, which returns a null file with no message id.
                convertSchemeContentToFileMessage = new ConvertSchemeContentToFileTask(uri, this).get(3, TimeUnit.SECONDS);

            } catch (InterruptedException | ExecutionException | TimeoutException ex) {
                ex.printStackTrace();

            }

            int messageId = -1;

            if (convertSchemeContentToFileMessage != null) {
                // Same authority-to-message mapping and provider check as the synchronous path,
                // applied to the exception the task recorded.
                if (convertSchemeContentToFileMessage.isSecurityExceptionTrowed()) {
                    String authority = uri.getAuthority();
                    if (authority != null) {
                        switch (authority) {
                            case "com.android.gmail.ui":
                                messageId = R.string.google_mail_broken;
                                break;
                            case "com.google.android.apps.photos.contentprovider":
                                messageId = R.string.google_photo_broken;
                                break;
                            default:
                                messageId = R.string.sharing_broken;
                        }

                        ProviderInfo providerInfo = Utils.getProviderInfo(this, authority);
                        if (providerInfo == null || !providerInfo.exported) {
                            return new ResolveIntentMessage(null, messageId);
                        }
                    }
                }

                Cursor cursor = convertSchemeContentToFileMessage.getCursor();
                if (cursor != null && cursor.moveToFirst()) {
                    if (Arrays.asList(cursor.getColumnNames()).contains("_data")) {
                        String path = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
                        cursor.close();

                        // Unlike the synchronous path, a non-null path is used without checking
                        // that the file exists, and a null path goes straight to ContentFile with
                        // no WebFile fallback.
                        if (path == null) {
                            return new ResolveIntentMessage(new ContentFile(uri, getContentResolver()), messageId);
                        } else {
                            if (path.length() > 0 && !path.startsWith(IFile.SEPARATOR)) {
                                path = IFile.SEPARATOR + path;
                            }
                            Uri newUri = Utils.buildFromPath(path, uri.getQueryParameter("nature_parameter"));
                            IFile file = FileFactory.getFile(newUri, getContentResolver());
                            return new ResolveIntentMessage(file, messageId);
                        }
                    } else {
                        cursor.close();
                        return new ResolveIntentMessage(new ContentFile(uri, getContentResolver()), messageId);
                    }
                } else {
                    if (cursor != null) {
                        cursor.close();
                    }
                    return new ResolveIntentMessage(new ContentFile(uri, getContentResolver()), messageId);
                }
            } else {
                return new ResolveIntentMessage(null, -1);
            }
        }
        // Set only when the synchronous call returned normally; every fallback branch has already
        // returned.
        return message;
    }

    /**
     * Returns the current orientation of the screen.
     *
     * @return Values: 1 - portrait, 2 - landscape, 3 - square.
     */
    @SuppressWarnings("deprecation")
    public int getScreenOrientation() {
        // Width and height are compared directly, so the result follows the current rotation, not
        // the device's natural orientation.
        Display display = getWindowManager().getDefaultDisplay();

        int orientation;
        if (display.getWidth() == display.getHeight()) {
            orientation = Configuration.ORIENTATION_SQUARE;
        } else if (display.getWidth() < display.getHeight()) {
            orientation = Configuration.ORIENTATION_PORTRAIT;
        } else {
            orientation = Configuration.ORIENTATION_LANDSCAPE;
        }
        return orientation;
    }

    /**
     * determine the device is tablet or not
     *
     * @param context
     * @return boolean
     */
    public static boolean isTablet(Activity context) {
        // Diagonal in inches from physical pixels divided by pixels per inch; example: 1200 by
        // 1920 pixels at 240 dpi on both axes gives 5 by 8 inches, a diagonal of about 9.43, plus
        // 0.5 for 9.93.
        Display display = context.getWindow().getWindowManager().getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics); //실제 픽셀 수를 얻기 위해
        float pix = displayMetrics.widthPixels / displayMetrics.xdpi;
        float piy = displayMetrics.heightPixels / displayMetrics.ydpi;
        // The added 0.5 means the 7-inch test below passes for any true diagonal of 6.5 inches or
        // more.
        double inch = Math.sqrt(pix * pix + piy * piy) + 0.5; //반올림 위해

        // Shows the value truncated to two decimals as a long toast each time this is called, so
        // it needs a live window for the toast.
        Toast.makeText(context, "inch : " + (int) (inch * 100) / 100.0, Toast.LENGTH_LONG).show();
        double tabletMinInches = 7;

        return (inch >= tabletMinInches);
    }

    /**
     * determine the device is tablet or not
     *
     * @param context
     * @return boolean
     */
    public static boolean isTabletDevice(Activity context) {
        Configuration con = context.getResources().getConfiguration();
        // Only the xlarge size class can return true; within it the device must also report one of
        // the five listed densities.
        if ((con.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            DisplayMetrics metrics = new DisplayMetrics();
            context.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            if (metrics.densityDpi == DisplayMetrics.DENSITY_DEFAULT || metrics.densityDpi == DisplayMetrics.DENSITY_HIGH || metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM || metrics.densityDpi == DisplayMetrics.DENSITY_TV || metrics.densityDpi == DisplayMetrics.DENSITY_XHIGH) {
                return true;
            } else {
                return false;
            }

        }
        return false;
    }

    /**
     * 해당 기기가 태블릿 인지 아닌지 판단한다
     *
     * @return
     */
    public boolean isTablet() {
        // Compute screen size
        int orientation = IdleActivity.this.getScreenOrientation();
        // Takes the shorter side of the display: the width in portrait, otherwise the height, so
        // rotation does not change the result.
        int screenWidth;
        Display display = getWindowManager().getDefaultDisplay();
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            screenWidth = display.getWidth();
        } else {
            screenWidth = display.getHeight();
        }

        // Convert pixel to dp
        Resources resources = getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        // Converts pixels to dp; example: 1440 pixels at density 2.0 gives 720 dp, which counts as
        // a tablet, while 1200 pixels at 2.0 gives 600 dp, which does not.
        screenWidth = (int) (screenWidth / displayMetrics.density);

        int sizeScreen = screenWidth; // 실제 화면 크기에서 dp 단위로 변경한 너비
        // Only 720 dp and above returns true; the 600 to 719 dp band and below 600 both return
        // false, split only to separate the cases.
        if (sizeScreen >= 720) {
            // Do something with tablet
            return true;

        } else if (sizeScreen < 600) {
            // Do something with phone
            return false;

        } else {
            // Do something with phone resized to 7-inch
            return false;
        }
    }

    /**
     * Returns the natural orientation of the device.
     * <p>1 - portrait, 2 - landscape</p>
     *
     * @return
     */
    @SuppressWarnings("deprecation")
    public int getScreenDefaultOrientation() {
        WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Configuration configuration = getResources().getConfiguration();

        Display display = windowManager.getDefaultDisplay();
        int rotation = display.getRotation();
        // A landscape configuration at rotation 0 or 180, or a portrait one at 90 or 270, means
        // the device's natural orientation is landscape, returned as 2.
        if (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) || ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && configuration.orientation == Configuration.ORIENTATION_PORTRAIT)) {
            return 2;
        }

        return 1;
    }

    /**
     * Pins the current orientation by mapping the rotation and the current aspect to a fixed
     * orientation constant; unlockOrientation undoes it.
     */
    public void lockOrientation() {
        Display display = getWindowManager().getDefaultDisplay();
        int rotation = display.getRotation();

        int height;
        int width;
        Point size = new Point();
        display.getSize(size);
        height = size.y;
        width = size.x;

        // The aspect test inside each case separates devices whose natural orientation is portrait
        // from those whose natural orientation is landscape; example: rotation 90 with width
        // greater than height gives LANDSCAPE, otherwise REVERSE_PORTRAIT.
        switch (rotation) {
            case Surface.ROTATION_90:
                if (width > height) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                }
                break;
            case Surface.ROTATION_180:
                if (height > width) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                }
                break;
            case Surface.ROTATION_270:
                if (width > height) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                break;
            // Covers ROTATION_0: the current aspect alone picks portrait or landscape.
            default:
                if (height > width) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
        }
    }

    public void unlockOrientation() {
        // UNSPECIFIED lets the system choose again after lockOrientation.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    protected void exitWithCancelled() {
        // The returned intent is not needed; the call matters because it stops the web server and
        // records the cancelled result before finish.
        getResultIntent(RESULT_CANCELED);
        finish();
    }

    protected Intent getResultIntent(int code) {
        // The embedded web server is stopped on every result, so any caller that sets a result
        // through this method also ends serving.
        SimpleWebServer.stopIfAlive();
        // The result intent carries only this package name, with no data or extras.
        Intent resultIntent = new Intent().setPackage(getPackageName());
        setResult(code, resultIntent);

        return resultIntent;
    }

    public void checkNotificationPermission() {
        // True when the user has denied the permission before without choosing not to be asked
        // again; in that case the rationale is shown before the request.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.POST_NOTIFICATIONS")) {
            showPermissionRationaleDialog();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.POST_NOTIFICATIONS"}, REQUEST_CODE_POST_NOTIFICATIONS);
        }
    }

    private void showPermissionRationaleDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_title_permission_needed)
                .setMessage(R.string.notification_permission_denied)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // Retries the same request code, so the answer reaches
                    // onRequestPermissionsResult like a direct request.
                    ActivityCompat.requestPermissions(this, new String[]{"android.permission.POST_NOTIFICATIONS"}, REQUEST_CODE_POST_NOTIFICATIONS);
                })
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                    // Cancelling drops any earlier progress dialog reference and shows a new blank
                    // one with no arguments, which later UPDATE_PROGRESS intents then fill in.
                    operationProgressDialog = null;
                    operationProgressDialog = new OperationProgressDialog();
                    operationProgressDialog.setCancelable(false);
                    operationProgressDialog.show(getFragmentManager(), OperationProgressDialog.class.getName());
                })
                .show();
    }

    /**
     * Matches requests with their results; only this code is handled in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE_POST_NOTIFICATIONS = 405;

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE_POST_NOTIFICATIONS) {
            // The request asks for one permission, so only the first result is checked; an empty
            // array, as when the request is interrupted, counts as denied.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Notification 권한 허용 시 Notification 출력되도록 함
                CopyService.setOperationInBackground(this);
            } else {
                // On denial the copy work is not moved to the background; the user only sees this
                // toast.
                Toast.makeText(this, R.string.notification_permission_denied, Toast.LENGTH_LONG).show();
            }
        }
    }

    private void proceedToShowNotification() {
    }

    /**
     * Called by the receiver after the sticky auto-dismount intent is cleared; the default does
     * nothing.
     */
    public void onAutoDismount() {}
}
