/*
 * Shows the current folder as a list inside FileManagerActivity and turns taps, context-menu
 * actions, options-menu items and background results into navigation, storage opening and closing,
 * clipboard copy and move, deletion, syncing and thumbnail updates. Navigation is handed to the
 * activity's PathBar. When a ChangeDirectoryMessage arrives, open and then openDir set the path
 * file, save the old list's scroll position and restart the loader; onLoadingChanging and
 * onDataApplied then restore a scroll position. Results of background work arrive as Otto bus
 * messages and broadcasts, both registered in onResume and dropped in onPause, so those handlers
 * run only while the fragment is resumed. The host activity is held in fma from onAttach to
 * onDetach, the clipboard is the application-wide CopyHelper, and scroll positions live in a
 * static map shared by every instance.
 */
package com.selberen.bestcrypt.fragment;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.provider.DocumentFile;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.selberen.bestcrypt.AppContext;
import com.selberen.bestcrypt.R;
import com.selberen.bestcrypt.activity.IdleActivity;
import com.selberen.bestcrypt.activity.filemanager.ChangeThumbnailMultipleTask;
import com.selberen.bestcrypt.activity.filemanager.ChangeThumbnailTask;
import com.selberen.bestcrypt.activity.filemanager.FileManagerActivity;
import com.selberen.bestcrypt.activity.filemanager.PickFileTask;
import com.selberen.bestcrypt.adapter.FileHolderListAdapter;
import com.selberen.bestcrypt.adapter.LoaderListAdapter;
import com.selberen.bestcrypt.adapter.ViewHolder;
import com.selberen.bestcrypt.cloud.Clouds;
import com.selberen.bestcrypt.crypt.IStorage;
import com.selberen.bestcrypt.crypt.Storage;
import com.selberen.bestcrypt.crypt.Storages;
import com.selberen.bestcrypt.dialog.CreateStorageOnCloudSynchronizedDialog;
import com.selberen.bestcrypt.dialog.DeleteDialog;
import com.selberen.bestcrypt.dialog.DeleteResult;
import com.selberen.bestcrypt.dialog.PickFileDialog;
import com.selberen.bestcrypt.dialog.ReadOnlyStorageAttributeDialog;
import com.selberen.bestcrypt.dialog.RestoreFolderDialog;
import com.selberen.bestcrypt.dialog.create.CreateDirectoryDialog;
import com.selberen.bestcrypt.dialog.create.CreateFileDialog;
import com.selberen.bestcrypt.dialog.openfiles.OpenFilesInStorageDialog;
import com.selberen.bestcrypt.dialog.openfiles.OpenFilesOnCloudDialog;
import com.selberen.bestcrypt.dialog.openfiles.OpenFilesOnShareDialog;
import com.selberen.bestcrypt.dialog.single.ChangePasswordDialog;
import com.selberen.bestcrypt.dialog.single.RenameDialog;
import com.selberen.bestcrypt.file.FileFactory;
import com.selberen.bestcrypt.file.FileHolder;
import com.selberen.bestcrypt.file.ICloudFile;
import com.selberen.bestcrypt.file.IFile;
import com.selberen.bestcrypt.file.container.NativeFile;
import com.selberen.bestcrypt.file.local.JavaFile;
import com.selberen.bestcrypt.file.local.PrimaryStorage;
import com.selberen.bestcrypt.file.removable.SafFile;
import com.selberen.bestcrypt.file.removable.SafFileSd;
import com.selberen.bestcrypt.file.removable.SafFileUsb;
import com.selberen.bestcrypt.file.removable.SecondaryCards;
import com.selberen.bestcrypt.file.share.ShareFile;
import com.selberen.bestcrypt.misc.Connectivity;
import com.selberen.bestcrypt.misc.ReadOnly;
import com.selberen.bestcrypt.misc.ScrollPosition;
import com.selberen.bestcrypt.ottobus.OttoBus;
import com.selberen.bestcrypt.ottobus.message.AutoOpenResult;
import com.selberen.bestcrypt.ottobus.message.ChangeDirectoryMessage;
import com.selberen.bestcrypt.ottobus.message.ChangeThumbnailMessage;
import com.selberen.bestcrypt.ottobus.message.ChangeThumbnailMultipleMessage;
import com.selberen.bestcrypt.ottobus.message.CheckPathFileMessage;
import com.selberen.bestcrypt.ottobus.message.CloseStorageMessage;
import com.selberen.bestcrypt.ottobus.message.CreateDirectoryMessage;
import com.selberen.bestcrypt.ottobus.message.CreateFileMessage;
import com.selberen.bestcrypt.ottobus.message.DeleteEmptyFoldersMessage;
import com.selberen.bestcrypt.ottobus.message.FilesDeleteMessage;
import com.selberen.bestcrypt.ottobus.message.FilesDeletedCheckMessage;
import com.selberen.bestcrypt.ottobus.message.ManualInputCdMessage;
import com.selberen.bestcrypt.ottobus.message.RenameFileMessage;
import com.selberen.bestcrypt.ottobus.message.SaveAttributesMultipleMessage;
import com.selberen.bestcrypt.provider.BookmarkProvider;
import com.selberen.bestcrypt.service.copy.CopyHelper;
import com.selberen.bestcrypt.service.copy.CopyService;
import com.selberen.bestcrypt.share.GetUsableSpaceMessage;
import com.selberen.bestcrypt.share.Shares;
import com.selberen.bestcrypt.storagetask.StorageStatus;
import com.selberen.bestcrypt.texteditor.PermissionEditorActivity;
import com.selberen.bestcrypt.thumbnail.ThumbnailLoader;
import com.selberen.bestcrypt.util.FileIconOverlay;
import com.selberen.bestcrypt.util.FileUtils;
import com.selberen.bestcrypt.util.Logger;
import com.selberen.bestcrypt.util.MediaScannerUtils;
import com.selberen.bestcrypt.util.Utils;
import com.selberen.bestcrypt.view.AnimatedFileListContainer;
import com.selberen.bestcrypt.view.PickBar;
import com.selberen.bestcrypt.view.pathbar.PathBar;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * getPathFile, setPathFile, getAdapter, restartLoader and the choice-mode helpers used below are
 * not declared here, so they come from FileListFragment or its ancestors.
 */
public class SimpleFileListFragment extends FileListFragment {

    public static final String FRAGMENT_TAG_SIMPLE = "content_fragment";

    /**
     * onActivityResult reloads the list only for this code, and both editor launches in
     * onCreateFileTask use it; the other two codes are not checked anywhere in this class.
     */
    public static final int REQUEST_CODE_VIEWER = 3;
    public static final int REQUEST_CODE_VIEWER_HOME = 6;
    public static final int REQUEST_CODE_VIEWER_HTTP = 7;
    
    /**
     * Host activity, set in onAttach and set to null in onDetach; most methods dereference it
     * without a null check, so they expect the fragment to be attached.
     */
    private FileManagerActivity fma;

    /**
     * Action bar of the host, used only to clear the subtitle when the view is created.
     */
    private ActionBar ab;
    /**
     * List container that animates folder changes: openDir prepares the animation direction and
     * onLoadingChanged plays it once loading finishes.
     */
    private AnimatedFileListContainer mZoomView;
    /**
     * Assigned only when the host is in pick mode, so pick() and the pick bar listener are reached
     * only in that mode.
     */
    private PickBar mPickBar;

    /**
     * Result of Utils.getNavigationDirection for the last folder change; onLoadingChanged treats 1
     * as forward, -1 as backward and any other value as no animation.
     */
    private int mNavigationDirection = 0;

    //File to scroll to once the list data is applied
    private IFile fileToScroll;

    /**
     * Store information about a list's scroll position.
     */
    private static HashMap<IFile, ScrollPosition> sScrollPositions = new HashMap<>();


    /**
     * Handles the broadcasts registered in onResume. Most branches compare the folder or volume
     * named in the intent with getPathFile, so they react only to events that touch the folder on
     * screen. Several branches remove the matching sticky broadcast once handled, so a later
     * registration does not receive the same event again.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive( final Context context, final Intent intent ) {
            final String action = intent.getAction();
            switch ( action ) {
                case "android.hardware.usb.action.USB_DEVICE_DETACHED":
                    //if current folder is on media that is being unmounted
                    if ( getPathFile() != null ) {
                        final String usbPath = OptionsFragment.getUsbFlashPath(fma);
                        if ( usbPath != null && getPathFile().getAbsolutePath().startsWith( usbPath ) ) {
                            openInformingPathBar( new FileHolder(PrimaryStorage.getPrimaryStorageRoot(), fma) );
                        }
                    }
                    break;
                case "com.selberen.bestcrypt.action.SYNC_PAUSED_LOCAL":
                {
                    // Sync paused on local storage: the file and its status are passed straight to
                    // the activity's busy dialog.
                    IFile fileHolder = intent.getParcelableExtra("com.selberen.bestcrypt.extra.DIALOG_FILE");
                    StorageStatus status = intent.getParcelableExtra("com.selberen.bestcrypt.extra.STORAGE_STATUS");
                    fma.showDialogLocalStorageBusy(fileHolder, status);
                    break;
                }
                case "com.selberen.bestcrypt.action.SYNC_PAUSED_CLOUD":
                {
                    // Same as the local case, but the activity shows its cloud-busy dialog.
                    IFile fileHolder = intent.getParcelableExtra("com.selberen.bestcrypt.extra.DIALOG_FILE");
                    StorageStatus status = intent.getParcelableExtra("com.selberen.bestcrypt.extra.STORAGE_STATUS");
                    fma.showDialogCloudStorageBusy(fileHolder, status);
                    break;
                }
                case "com.selberen.bestcrypt.action.RESTORE_FOLDER":
                {
                    // The dialog text names the cloud file that Clouds pairs with the given
                    // mirror, not the mirror itself.
                    IFile mirror = intent.getParcelableExtra("com.selberen.bestcrypt.extra.DIALOG_FILE");
                    RestoreFolderDialog.show(fma, mirror, getString(R.string.file_sync_problem, Clouds.getFileToCopyMirrorOnCloud(mirror).getAbsolutePath()));
                    break;
                }
                case "com.selberen.bestcrypt.action.FILE_PROCESSED":
                {
                    // The processed file is added to the adapter only if the broadcast's folder is
                    // the folder on screen and the file's parent is that folder too, so work
                    // finished elsewhere never inserts rows into this list.
                    IFile currentDir = intent.getParcelableExtra("com.selberen.bestcrypt.extra.DIALOG_FOLDER");
                    //make sure that this intent deliver proper data to current fragment
                    if (currentDir != null && currentDir.equals(getPathFile())) {
                        IFile processedFile = intent.getParcelableExtra("com.selberen.bestcrypt.extra.DIALOG_FILE");
                        if (processedFile != null) {
                            IFile processedFileParent = processedFile.getParentFile();
                            if (processedFileParent != null && processedFileParent.equals(currentDir)) {
                                ((FileHolderListAdapter) getListAdapter()).add(processedFile);
                            }
                        }
                    }
                    break;
                }
                case "com.selberen.bestcrypt.action.REFRESH_FOLDER":
                    // While the activity has an add-to-synchronized operation pending, a local
                    // JavaFile folder is mapped to the cloud folder paired with it before
                    // comparing, and the pending flag is cleared, so only the first such broadcast
                    // is mapped.
                    if (intent.hasExtra("com.selberen.bestcrypt.extra.DIALOG_FOLDER")) {
                        IFile currentDir = intent.getParcelableExtra("com.selberen.bestcrypt.extra.DIALOG_FOLDER");
                        if (fma.isAddToSynchronizedPending) {
                            if (currentDir != null && currentDir instanceof JavaFile) {
                                currentDir = Clouds.getFolderToCopyMirrorOnCloud(currentDir);
                            }
                            fma.isAddToSynchronizedPending = false;
                        }
                        if (currentDir != null && getPathFile() != null && getPathFile().equals(currentDir)) {
                            refresh();
                        }
                    }
                    // The sticky REFRESH_FOLDER broadcast is removed whether or not it carried a
                    // folder or matched the current one.
                    fma.removeStickyBroadcast(new Intent("com.selberen.bestcrypt.action.REFRESH_FOLDER").setPackage(context.getPackageName()));
                    break;
                case "com.selberen.bestcrypt.action.SET_SYNC_ICON":
                    // Dropping the cached thumbnail first makes ChangeThumbnailTask compute a new
                    // icon; its result comes back through onChangeThumbnailTaskComplete.
                    if (intent.hasExtra("org.openintents.extra.FILE")) {
                        IFile file = intent.getParcelableExtra("org.openintents.extra.FILE");
                        final ThumbnailLoader cache = ((AppContext)fma.getApplicationContext()).getThumbnailLoader();
                        cache.removeThumbnail(file.getAbsolutePath());
                        new ChangeThumbnailTask(file, cache.getThumbnailEdge(), fma).execute();
                    }
                    break;
                case "com.selberen.bestcrypt.action.REMOVABLE_SD_INACCESSIBLE":
                    // A SAF folder on the SD card always counts as affected. A JavaFile or
                    // NativeFile folder counts when its URI path contains the separator plus the
                    // volume name; for a volume "X1" the path must contain "/X1". An affected
                    // folder is replaced by the primary storage root.
                    boolean isSdCardFolder = false;
                    if (getPathFile() instanceof SafFileSd) {
                        isSdCardFolder = true;
                    } else if (getPathFile() instanceof JavaFile || getPathFile() instanceof NativeFile) { // or in a storage on it
                        if (intent.hasExtra("VOLUME_NAME_SD")) {
                            String volumeSdNam = IFile.SEPARATOR + intent.getStringExtra("VOLUME_NAME_SD");
                            isSdCardFolder = getPathFile().getUri().getPath().contains(volumeSdNam);
                        }
                    }
                    if ( isSdCardFolder ) {
                        openInformingPathBar( new FileHolder(PrimaryStorage.getPrimaryStorageRoot(), fma) );
                    }
                    fma.removeStickyBroadcast(new Intent("com.selberen.bestcrypt.action.REMOVABLE_SD_INACCESSIBLE").setPackage(context.getPackageName()));
                    break;
                case "com.selberen.bestcrypt.action.USB_FLASH_INACCESSIBLE":
                    // Same test as the SD case, using SafFileUsb and the VOLUME_NAME_USB extra.
                    boolean isUsbFlashFolder = false;
                    if (getPathFile() instanceof SafFileUsb) {
                        isUsbFlashFolder = true;
                    } else if (getPathFile() instanceof JavaFile || getPathFile() instanceof NativeFile) { // or in a storage on it
                        if (intent.hasExtra("VOLUME_NAME_USB")) {
                            String volumeUsbName = IFile.SEPARATOR + intent.getStringExtra("VOLUME_NAME_USB");
                            isUsbFlashFolder = getPathFile().getUri().getPath().contains(volumeUsbName);
                        }
                    }
                    if ( isUsbFlashFolder ) {
                        openInformingPathBar( new FileHolder(PrimaryStorage.getPrimaryStorageRoot(), fma) );
                    }
                    fma.removeStickyBroadcast(new Intent("com.selberen.bestcrypt.action.USB_FLASH_INACCESSIBLE").setPackage(context.getPackageName()));
                    break;
                case "com.selberen.bestcrypt.action.SUCCESSFUL":
                    // Closes the activity's progress dialog and removes the sticky broadcast so it
                    // does not close a later dialog.
                    fma.closeOperationProgressDialog();
                    fma.removeStickyBroadcast(new Intent("com.selberen.bestcrypt.action.SUCCESSFUL").setPackage(context.getPackageName()));
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * If the host is not a FileManagerActivity, the cast fails silently and fma and ab stay null.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            fma = (FileManagerActivity) context;
            ab = fma.getActionBar();
        } catch ( final ClassCastException e ) {
        }
    }

    /**
     * Runs the same assignment only below API 23; from API 23 the Context overload above does it.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (Build.VERSION.SDK_INT < 23) {
            try {
                fma = (FileManagerActivity) activity;
                ab = fma.getActionBar();
            } catch (final ClassCastException e) {
            }
        }
    }
    
    /**
     * Clearing fma and ab here means code reached after detach sees null; several handlers check
     * isAdded for that reason.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        fma = null;
        ab = null;
    }

    /**
     * Adds nothing to the state; onViewCreated still uses whether savedInstanceState is null to
     * choose between first setup and re-announcing the folder to the path bar.
     */
    @Override
    public void onSaveInstanceState( final Bundle outState ) {
        super.onSaveInstanceState( outState );
    }

    @Override
    public View onCreateView( final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState ) {
        return inflater.inflate( R.layout.file_list_simple, null );
    }

    /**
     * Sets up the list, menus and pick bar, picks a start folder, tells the path bar about it,
     * then handles a file passed in the arguments and an optional auto-open of storages. The path
     * file must be set before the path bar and the argument file are handled, since both read it.
     */
    @Override
    public void onViewCreated( final View view, final Bundle savedInstanceState ) {
        super.onViewCreated( view, savedInstanceState );

        clearSubTitle();
        setActionsEnabled( true );
        setMenuEnabled( true );
        // While the contextual action mode is active the path bar is disabled, so the user cannot
        // change folder with items checked; isAdded guards against fma being null after detach.
        setListChoiceListener(new CustomMultiChoiceModeListener(this){
            @Override
            public void onDestroyActionMode(android.view.ActionMode mode) {
                if (SimpleFileListFragment.this.isAdded()) {
                    if (fma.getPathBar() != null)
                        fma.getPathBar().setEnabled(true);
                }
                super.onDestroyActionMode(mode);
            }

            @Override
            public boolean onCreateActionMode(android.view.ActionMode mode, Menu menu) {
                if (SimpleFileListFragment.this.isAdded()) {
                    if (fma.getPathBar() != null)
                        fma.getPathBar().setEnabled(false);
                }
                return super.onCreateActionMode(mode, menu);
            }
        });
        mZoomView = (AnimatedFileListContainer) view.findViewById( R.id.zoom_view );

        // In pick mode the pick bar shows the button text from the arguments and the initial file
        // name, and a pick request starts PickFileTask for the current folder.
        if (fma.isPickAction()) {
            fma.removeBottomSpace();
            mPickBar = (PickBar) view.findViewById( R.id.pick_bar );
            mPickBar.setButtonText( getArguments().getString( "org.openintents.extra.BUTTON_TEXT" ));
            mPickBar.setText( getFilename() );
            mPickBar.setOnPickRequestedListener( new PickBar.OnPickRequestedListener(){
                @Override
                public void pickRequested( final String path ) {
                    // A name made only of spaces trims to length 0 and is refused with a toast
                    // instead of being picked.
                    if ( path.trim().length() == 0 ) {
                        Toast.makeText( getActivity(), R.string.choose_filename, Toast.LENGTH_SHORT ).show();
                        return;
                    }
                    new PickFileTask( getPathFile(), path, getArguments()).execute();
                }
            } );
        } else {
            // Outside pick mode the bottom bar is always removed; the bottom space goes too in
            // landscape, and in portrait only when the resources mark a tablet that is not in
            // landscape.
            fma.removeBottomBar();
            if (fma.getScreenOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
                fma.removeBottomSpace();
            } else {
                boolean isTablet = getResources().getBoolean(R.bool.isTablet);
                boolean isLandscape = getResources().getBoolean(R.bool.isLandscape);
                if (isTablet && !isLandscape) {
                    fma.removeBottomSpace();
                }
            }
        }
        // With no folder given in the arguments the list starts at the primary storage root.
        IFile initialDir = getPathFile();
        if (initialDir == null) {
            initialDir = PrimaryStorage.getPrimaryStorageRoot();
            setPathFile(initialDir);
        }
        // On first creation the folder becomes the path bar's initial directory; on re-creation
        // the existing folder is only re-announced, and only when write permission to external
        // storage is granted.
        if (savedInstanceState == null) {
            fma.getPathBar().setInitialDirectory(initialDir);
        } else {
            if (fma.isWriteExternalStoragePermissionAssigned())
                fma.getPathBar().onDirectoryExists(initialDir, ((AppContext) fma.getApplicationContext()).getThumbnailLoader(), true);
        }

        initMenuActions();
        setToggleListener();

        ((ViewFlipper)view.findViewById(R.id.flipper)).setInAnimation(null);
        ((ViewFlipper)view.findViewById(R.id.flipper)).setOutAnimation(null);

        // A file passed in the arguments is handled by kind: an already open storage opens at its
        // root through the path bar, a closed storage goes through the open checks, and any other
        // file goes to the internal viewer.
        IFile dialogFile = getArguments().getParcelable("org.openintents.extra.DIALOG_FILE");
        if(dialogFile != null) {
            FileHolder fh = new FileHolder(dialogFile, getActivity());
            if (Storages.isStorageFileHolder(fh)) {
                if (Storages.isFileOpenStorage(fh.getFile().getUri())) {
                    fh.setFile(Storages.getRootStorageFile(dialogFile.getUri()));
                    openInformingPathBar(fh);
                } else {
                    checkAndOpenStorageFile(fh);
                }
            } else {
                FileUtils.sendToInternalViewer(fh, getActivity());
            }
        }

        // Auto-open runs only on first creation, only when the argument flag is set and the saved
        // URI set is non-empty; the task's result comes back as an AutoOpenResult message.
        if (savedInstanceState == null
                && getArguments().getBoolean("org.openintents.extra.EXTRA_AUTO_OPEN_STORAGE")) {
            Set<Uri> uris = OptionsFragment.getAutoOpenStorageUris(getActivity());
            if (uris != null && !uris.isEmpty()) {
                new AutoOpenStoragesTask(new AutoOpenResult(uris), fma.getContentResolver()).execute();
            }
        }
    }

    /**
     * Handles one storage of the auto-open list per message and then starts the task again with
     * the same result object after clean(), so the URIs are worked through one task after another
     * until isEmpty reports true. A restricted storage shows the result's own error message; an
     * open one is navigated to; a closed one gets the open-storage dialog.
     */
    @Subscribe
    public void onAutoOpenStoragesTaskResult(AutoOpenResult autoOpenResult) {
        IFile storageFile = autoOpenResult.getStorageFile();
        if (storageFile != null && isAdded()) {
            String restrictions = getOpenStorageRestrictions(storageFile);
            if (restrictions != null) {
                Toast.makeText(fma, autoOpenResult.getErrorMessage(), Toast.LENGTH_LONG).show();
            } else {
                if (Storages.isFileOpenStorage(storageFile.getUri())) {
                    openInformingPathBar(new FileHolder(autoOpenResult.getStorageFile(), fma));
                } else {
                    fma.showDialogOpenStorage(autoOpenResult.getStorageFile());
                }
            }
        }
        if (!autoOpenResult.isEmpty()) {
            autoOpenResult.clean();
            new AutoOpenStoragesTask(autoOpenResult, fma.getContentResolver()).execute();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The choice listener set in onViewCreated is removed here so it does not outlive the
        // view.
        removeListChoiceListener();
    }

    /**
     * Runs a context action on several checked entries and returns true when the item id was
     * handled, false so the caller can handle other ids. The first checked entry stands for the
     * whole selection in the network, write and blocked checks, so the checked list must not be
     * empty.
     */
    @Override
    protected boolean handleMultipleSelectionAction(android.view.ActionMode mode, MenuItem item, List<IFile> files) {
        ArrayList<IFile> checkedFileList = getCheckedFiles(files);
        IFile checkedFile = checkedFileList.get(0);

        // When the first entry is on a cloud or share that is connected but the device has no
        // network, the action is refused, the mode ends and the clipboard is cleared.
        if (isFileInsideOfDisconnectedRemote(checkedFile)) {
            Toast.makeText(getActivity(), R.string.internet_not_available, Toast.LENGTH_LONG).show();
            mode.finish();
            getCopyHelper().clear();
            return true;
        }
        // Entries that are NativeFile items inside a cloud folder that is not of samba nature
        // cannot be modified; move and delete refuse them with storage_on_cloud_modify.
        boolean cloudFlag = false;
        Uri uri = getPathFile().getUri();
        if (checkedFile instanceof NativeFile && Clouds.hasCloudNature(uri) && !Clouds.hasCloudSambaNature(uri)) {
            cloudFlag = true;
        }
        boolean containsOpenStorage = Storages.isStorageOpenInsideOfEntries(getCheckedItems());
        boolean isClipped = isClipped(checkedFileList);
        int itemId = item.getItemId();
        if (itemId == R.id.menu_unsynchronize) {
            if (containsOpenStorage) {
                showServiceDialogOneButton(getString(R.string.entry_is_open_storage_unsync));
            } else {
                unsynchronizeStorageFiles(checkedFileList);
            }
            mode.finish();
            return true;
        }
        // The optional info dialog appears only when the preference allows it, an open storage is
        // among the entries and the activity is neither finishing nor destroyed; the attribute
        // change runs either way.
        if (itemId == R.id.menu_set_readonly) {
            if (OptionsFragment.getShowReadOnlyStorageAttributeDialog(fma)) {
                if (Storages.isStorageOpenInsideOfEntries(files)) {
                    if (!fma.isFinishing() && !fma.isDestroyed()) {
                        ReadOnlyStorageAttributeDialog dialog = new ReadOnlyStorageAttributeDialog();
                        dialog.show(getFragmentManager(), dialog.getClass().getName());
                    }
                }
            }
            Map<String, Boolean> readList = Utils.getReadOnlyAttributeMap(true, fma);
            Iterator<IFile> iterator = checkedFileList.iterator();
            // Keeps only files whose attribute would change: already read-only files, folders and
            // attribute files are dropped, so for [a writable, b read-only, folder c] only a is
            // saved.
            while(iterator.hasNext()) {
                IFile file = iterator.next();
                if (file.isReadOnly() || file.isDirectory() || Utils.isAttribute(file)) {
                    iterator.remove();
                }
            }
            new SaveAttributesMultipleTask(checkedFileList, readList, OptionsFragment.getDisplayHiddenFiles(fma)).execute();
            mode.finish();
            return true;
        }
        if (itemId == R.id.menu_remove_readonly) {
            if (OptionsFragment.getShowReadOnlyStorageAttributeDialog(fma)) {
                if (Storages.isStorageOpenInsideOfEntries(files)) {
                    if (!fma.isFinishing() && !fma.isDestroyed()) {
                        ReadOnlyStorageAttributeDialog dialog = new ReadOnlyStorageAttributeDialog();
                        dialog.show(getFragmentManager(), dialog.getClass().getName());
                    }
                }
            }
            Map<String, Boolean> writeList = Utils.getReadOnlyAttributeMap(false, fma);
            // The reverse filter: writable files, folders and attribute files are dropped, so only
            // read-only files are made writable.
            Iterator<IFile> removeIterator = checkedFileList.iterator();
            while(removeIterator.hasNext()) {
                IFile file = removeIterator.next();
                if (!file.isReadOnly() || file.isDirectory() || Utils.isAttribute(file)) {
                    removeIterator.remove();
                }
            }
            new SaveAttributesMultipleTask(checkedFileList, writeList, OptionsFragment.getDisplayHiddenFiles(fma)).execute();
            mode.finish();
            return true;
        }
        // Synchronizing is refused when any entry is an open storage; otherwise the activity syncs
        // the whole list.
        if (itemId == R.id.menu_synchronize) {
            if (containsOpenStorage) {
                showServiceDialogOneButton(getString(R.string.entry_is_open_storage_sync));
            } else {
                fma.synchronizeStorageFiles(checkedFileList, false);
            }
            mode.finish();
            return true;
        }
        if (itemId == R.id.menu_share) {
            mode.finish();
            Utils.sendMultipleFiles(checkedFileList, getCheckedFilesMimeType(files), getActivity());
            return true;
        }
        // An entry that is itself an open storage is closed alone; a folder has every open storage
        // inside it closed; other files are skipped.
        if (itemId == R.id.menu_unmount_multiple) {
            mode.finish();
            for ( IFile file : files ) {
                if (file.isFile() && file.getUri() != null && Storages.isFileOpenStorage(file.getUri())) {
                    unmountSingleStorage(file);
                } else if (file.isDirectory()) {
                    unmountStoragesInsideOfFolder(file);
                }
            }
            // After closing, a toast tells the user when the current folder's share is not
            // connected.
            if (fma.onStorageCloseOnDisconnectedShare(getPathFile()))
                Toast.makeText(fma, R.string.share_not_connected, Toast.LENGTH_LONG).show();
            getActivity().invalidateOptionsMenu();
            return true;
        }
        // The mode ends before any check. Entries already on the clipboard, the folder attribute
        // file, open storages and cloud-side storage entries are refused; a non-writable first
        // entry inside a storage gets a message; otherwise every entry of files is wrapped and cut
        // to the clipboard.
        if (itemId == R.id.menu_move) {
            mode.finish();
            if (isClipped) {
                showServiceDialogOneButton(getString(R.string.entries_are_in_clipboard));
            } else {
                // Utils.getFolderAttribute of the first entry's parent folder is compared with the
                // selection, and moving is refused if that file was checked.
                if (checkedFileList.contains(Utils.getFolderAttribute(checkedFileList.get(0).getParentFile(), false))) {
                    mode.finish();
                    showServiceDialogOneButton(getString(R.string.attribute_file_contains));
                } else if (containsOpenStorage) {
                    showServiceDialogOneButton(getString(R.string.entries_have_open_storage_move));
                } else if (cloudFlag) {
                    showServiceDialogOneButton(getString(R.string.storage_on_cloud_modify));
                } else if (!checkedFile.canWrite() && (Storages.isFileOpenStorage(getPathFile().getUri()) || Storages.isInsideOfStorage(checkedFile.getUri()))) {
                    checkStorageForWritability(getPathFile(), R.string.entries_on_write_protected_storage_move);
                    showServiceDialogOneButton(getString(R.string.read_only_partition_delete));
                } else {
                    List<FileHolder> fileHolders = new ArrayList<>(checkedFileList.size());
                    for (IFile fileItem : files) {
                        fileHolders.add(new FileHolder(fileItem, getActivity()));
                    }
                    getCopyHelper().cut(fileHolders);
                    getActivity().invalidateOptionsMenu();
                }
            }
            return true;
        }
        // Checks run in this order and the first match wins: clipboard, folder attribute file,
        // open storage, blocked by CopyService, cloud-side storage, then writability. From
        // Lollipop a non-writable first entry outside a storage still reaches the delete dialog,
        // while before Lollipop it is refused; inside a storage it is refused on every version.
        if (itemId == R.id.menu_delete) {
            if (isClipped) {
                mode.finish();
                showServiceDialogOneButton(getString(R.string.entries_are_in_clipboard));
            } else {
                if (checkedFileList.contains(Utils.getFolderAttribute(checkedFileList.get(0).getParentFile(), false))) {
                    mode.finish();
                    showServiceDialogOneButton(getString(R.string.attribute_file_contains));
                } else if (containsOpenStorage) {
                    mode.finish();
                    showServiceDialogOneButton(getString(R.string.entries_have_open_storage_delete));
                } else if (CopyService.isItemBlocked(checkedFile)) {
                    mode.finish();
                    showServiceDialogOneButton(getString(R.string.entries_are_blocked));
                }
                else if (cloudFlag) {
                    mode.finish();
                    showServiceDialogOneButton(getString(R.string.storage_on_cloud_modify));
                }
                else if (!checkedFile.canWrite() && SecondaryCards.isLollipopAndHigher()) {
                    if (Storages.isFileOpenStorage(getPathFile().getUri()) || Storages.isInsideOfStorage(checkedFile.getUri())) {
                        mode.finish();
                        checkStorageForWritability(getPathFile(), R.string.entries_on_write_protected_storage_delete);
                        showServiceDialogOneButton(getString(R.string.read_only_partition_delete));
                    } else {
                        mode.finish();
                        fma.showDeleteDialog(new DeleteDialog(), DeleteDialog.class.getName(), new DeleteResult(checkedFileList));
                    }
                } else if (!checkedFile.canWrite() ) {
                    mode.finish();
                    showServiceDialogOneButton(getString(R.string.read_only_partition_delete));
                } else {
                    mode.finish();
                    fma.showDeleteDialog(new DeleteDialog(), DeleteDialog.class.getName(), new DeleteResult(checkedFileList));
                }
            }
            return true;
        }
        // Copy is refused when an open storage is among the entries; otherwise all entries go to
        // the clipboard and the menu is rebuilt so Paste appears.
        if (itemId == R.id.menu_copy) {
            mode.finish();
            if (containsOpenStorage) {
                showServiceDialogOneButton(getString(R.string.entries_have_open_storage_copy));
            } else {
                List<FileHolder> fileHolders = new ArrayList<>(checkedFileList.size());
                for (IFile fileItem : files) {
                    fileHolders.add(new FileHolder(fileItem, getActivity()));
                }
                getCopyHelper().copy(fileHolders);
                getActivity().invalidateOptionsMenu();
            }
            return true;
        }
        return false;
    }

    /**
     * Runs a context action on one checked entry and returns true when handled. A null entry shows
     * a toast and returns false without ending the mode.
     */
    @Override
    protected boolean handleSingleSelectionAction(android.view.ActionMode mode, MenuItem item, IFile checkedFile) {
        if (checkedFile == null) {
            Toast.makeText(getActivity(), R.string.checked_file_inaccessible, Toast.LENGTH_LONG).show();
            return false;
        }
        CopyHelper copyHelper = getCopyHelper();
        FileHolder fh = new FileHolder(checkedFile, getActivity());
        if (isFileInsideOfDisconnectedRemote(checkedFile)) {
            Toast.makeText(getActivity(), R.string.internet_not_available, Toast.LENGTH_LONG).show();
            mode.finish();
            copyHelper.clear();
            return true;
        }
        boolean cloudFlag = false;
        Uri uri = getPathFile().getUri();
        if (checkedFile instanceof NativeFile && Clouds.hasCloudNature(uri) && !Clouds.hasCloudSambaNature(uri)) {
            cloudFlag = true;
        }
        // True when the checked entry is itself a storage that is currently open; most modifying
        // actions refuse it.
        final boolean fileContainer = Storages.isFileOpenStorage(checkedFile.getUri());
        boolean storageInsideOfFolder = false;
        // Only folders are searched for open storages inside them; for files this stays false.
        if (checkedFile.isDirectory()) {
            storageInsideOfFolder = Storages.isStorageOpenInsideOfFolder(checkedFile);
        }
        // The entry counts as clipped when the clipboard holds an equal file.
        boolean isClipped = isClipped(Arrays.asList(checkedFile));
        int itemId = item.getItemId();
        if (itemId == R.id.menu_details) {
            mode.finish();
            fma.showDetailDialog(fh);
            return true;
        }
        if (itemId == R.id.menu_create_shortcut) {
            mode.finish();
            Utils.createShortcut(fh, getActivity());
            return true;
        }
        if (itemId == R.id.menu_copy) {
            mode.finish();
            if (fileContainer) {
                showServiceDialogOneButton(getString(R.string.entry_is_open_storage_copy));
            } else {
                copyHelper.copy(fh);
                getActivity().invalidateOptionsMenu();
            }
            return true;
        }
        // Changing the password is refused for an open storage and for any cloud file; otherwise
        // the activity shows the password dialog.
        if (itemId == R.id.menu_change_password) {
            mode.finish();
            if (fileContainer) {
                showServiceDialogOneButton(getString(R.string.entry_is_open_storage_change_password));
            } else if (checkedFile instanceof ICloudFile) {
                showServiceDialogOneButton(getString(R.string.entry_in_storage_on_cloud_change_password));
            } else {
                fma.showDialog(new ChangePasswordDialog(), ChangePasswordDialog.class.getName(), checkedFile);
                getActivity().invalidateOptionsMenu();
            }
            return true;
        }
        // Inside a storage on Lollipop and later a non-writable entry is refused; before Lollipop,
        // or outside a storage, a non-writable entry still reaches the cut step.
        if (itemId == R.id.menu_move) {
            mode.finish();
            if (isClipped) {
                showServiceDialogOneButton(getString(R.string.entries_are_in_clipboard));
            } else {
                if (Utils.isAttribute(checkedFile)) {
                    mode.finish();
                    showServiceDialogOneButton(getString(R.string.attribute_file_contains));
                } else if (fileContainer) {
                    showServiceDialogOneButton(getString(R.string.entry_is_open_storage_move));
                } else if (cloudFlag) {
                    showServiceDialogOneButton(getString(R.string.storage_on_cloud_modify));
                } else if (!checkedFile.canWrite() && SecondaryCards.isLollipopAndHigher()
                        && (Storages.isFileOpenStorage(getPathFile().getUri()) || Storages.isInsideOfStorage(checkedFile.getUri()))) {
                    checkStorageForWritability(getPathFile(), R.string.entry_on_write_protected_storage_move);
                    showServiceDialogOneButton(getString(R.string.read_only_partition_delete));
                } else {
                    copyHelper.cut(fh);
                    getActivity().invalidateOptionsMenu();
                }
            }
            return true;
        }
        // Same order as the multi-selection delete, with one more check: a folder that contains an
        // open storage cannot be deleted. Here the storage test uses the current folder's URI, not
        // the entry's.
        if (itemId == R.id.menu_delete) {
            if (isClipped) {
                mode.finish();
                showServiceDialogOneButton(getString(R.string.entries_are_in_clipboard));
            } else {
                if (Utils.isAttribute(checkedFile)) {
                    mode.finish();
                    showServiceDialogOneButton(getString(R.string.attribute_file_contains));
                } else if ( fileContainer ) {
                    mode.finish();
                    showServiceDialogOneButton(getString(R.string.entry_is_open_storage_delete));
                } else if (CopyService.isItemBlocked(checkedFile)) {
                    mode.finish();
                    showServiceDialogOneButton(getString(R.string.entry_is_blocked));
                } else if (storageInsideOfFolder) {
                    mode.finish();
                    showServiceDialogOneButton(getString(R.string.open_storage_in_entry_delete));
                } else if (cloudFlag) {
                    mode.finish();
                    showServiceDialogOneButton(getString(R.string.storage_on_cloud_modify));
                } else if (!checkedFile.canWrite() && SecondaryCards.isLollipopAndHigher()) {
                    if (Storages.isFileOpenStorage(getPathFile().getUri()) || Storages.isInsideOfStorage(getPathFile().getUri())) {
                        mode.finish();
                        checkStorageForWritability(getPathFile(), R.string.entry_on_write_protected_storage_delete);
                        showServiceDialogOneButton(getString(R.string.read_only_partition_delete));
                    } else {
                        mode.finish();
                        ArrayList<IFile> select = new ArrayList<>(1);
                        select.add(checkedFile);
                        fma.showDeleteDialog(new DeleteDialog(), DeleteDialog.class.getName(), new DeleteResult(select));
                    }
                } else if (!checkedFile.canWrite()) {
                    mode.finish();
                    showServiceDialogOneButton(getString(R.string.read_only_partition_delete));
                } else {
                    mode.finish();
                    ArrayList<IFile> select = new ArrayList<>(1);
                    select.add(checkedFile);
                    fma.showDeleteDialog(new DeleteDialog(), DeleteDialog.class.getName(), new DeleteResult(select));
                }
            }
            return true;
        }
        // Rename follows the delete checks, but an open storage is checked before the attribute
        // file, and the final refusal uses the rename message.
        if (itemId == R.id.menu_rename) {
            if ( fileContainer ) {
                mode.finish();
                showServiceDialogOneButton(getString(R.string.entry_is_open_storage_rename));
            } else if (Utils.isAttribute(checkedFile)) {
                mode.finish();
                showServiceDialogOneButton(getString(R.string.attribute_file_contains));
            } else if (CopyService.isItemBlocked(checkedFile) ) {
                mode.finish();
                showServiceDialogOneButton(getString(R.string.entry_is_blocked));
            } else if (storageInsideOfFolder) {
                mode.finish();
                showServiceDialogOneButton(getString(R.string.open_storage_in_entry_rename));
            } else if (cloudFlag) {
                mode.finish();
                showServiceDialogOneButton(getString(R.string.storage_on_cloud_modify));
            } else if (!checkedFile.canWrite() && SecondaryCards.isLollipopAndHigher()) {
                if (Storages.isFileOpenStorage(getPathFile().getUri()) || Storages.isInsideOfStorage(getPathFile().getUri())) {
                    mode.finish();
                    checkStorageForWritability(getPathFile(), R.string.entry_on_write_protected_storage_rename);
                    showServiceDialogOneButton(getString(R.string.read_only_partition_rename));
                } else {
                    mode.finish();
                    fma.showDialog(new RenameDialog(), RenameDialog.class.getName(), checkedFile);
                }
            } else if (!checkedFile.canWrite()) {
                mode.finish();
                showServiceDialogOneButton(getString(R.string.read_only_partition_rename));
            } else {
                mode.finish();
                fma.showDialog(new RenameDialog(), RenameDialog.class.getName(), checkedFile);
            }
            return true;
        }
        // Opening a storage goes through the restriction checks in checkAndOpenStorageFile before
        // anything is mounted.
        if (itemId == R.id.menu_mount) {
            checkAndOpenStorageFile(fh);
            mode.finish();
            return true;
        }
        if (itemId == R.id.menu_share) {
            mode.finish();
            Utils.sendFile(fh, getActivity());
            return true;
        }
        // Syncing needs more free space on the primary storage root than the file's length; equal
        // values count as not enough, so a 500 MB file with exactly 500 MB free shows the toast.
        if (itemId == R.id.menu_synchronize) {
            if (fileContainer) {
                showServiceDialogOneButton(getString(R.string.entry_is_open_storage_sync));
            } else {
                long size = checkedFile.length();
                long storageSpace = PrimaryStorage.getPrimaryStorageRoot().getUsableSpace();
                if (storageSpace <= size) {
                    Toast.makeText(getActivity(), R.string.sync_space_not_enough, Toast.LENGTH_LONG).show();
                } else {
                    fma.synchronizeStorageFile(fh);
                }
            }
            mode.finish();
            return true;
        }
        // Attribute files are never unsynchronized; other entries have their SD mirror removed by
        // unsynchronizeStorageFile.
        if (itemId == R.id.menu_unsynchronize) {
            if (fileContainer) {
                showServiceDialogOneButton(getString(R.string.entry_is_open_storage_unsync));
            } else {
                if (!Utils.isAttribute(checkedFile)) {
                    unsynchronizeStorageFile(checkedFile);
                }
            }
            mode.finish();
            return true;
        }
        // Same as the multi-selection read-only action, but the info dialog depends on this one
        // entry being an open storage and no filtering is done.
        if (itemId == R.id.menu_set_readonly) {
            if (OptionsFragment.getShowReadOnlyStorageAttributeDialog(fma)) {
                if (Storages.isFileOpenStorage(checkedFile.getUri())) {
                    if (!fma.isFinishing() && !fma.isDestroyed()) {
                        ReadOnlyStorageAttributeDialog dialog = new ReadOnlyStorageAttributeDialog();
                        dialog.show(getFragmentManager(), dialog.getClass().getName());
                    }
                }
            }
            Map<String, Boolean> readList = Utils.getReadOnlyAttributeMap(true, fma);
            ArrayList<IFile> files = new ArrayList<>(1);
            files.add(checkedFile);
            new SaveAttributesMultipleTask(files, readList, OptionsFragment.getDisplayHiddenFiles(fma)).execute();
            mode.finish();
            return true;
        }
        if (itemId == R.id.menu_remove_readonly) {
            if (OptionsFragment.getShowReadOnlyStorageAttributeDialog(fma)) {
                if (Storages.isFileOpenStorage(checkedFile.getUri())) {
                    if (!fma.isFinishing() && !fma.isDestroyed()) {
                        ReadOnlyStorageAttributeDialog dialog = new ReadOnlyStorageAttributeDialog();
                        dialog.show(getFragmentManager(), dialog.getClass().getName());
                    }
                }
            }
            Map<String, Boolean> writeList = Utils.getReadOnlyAttributeMap(false, fma);
            ArrayList<IFile> removes = new ArrayList<>(1);
            removes.add(checkedFile);
            new SaveAttributesMultipleTask(removes, writeList, OptionsFragment.getDisplayHiddenFiles(fma)).execute();
            mode.finish();
            return true;
        }
        if (itemId == R.id.menu_file_association) {
            mode.finish();
            fma.showAssociationChoiceDialog(fh, null, true);
            return true;
        }
        // Closes every open storage inside the checked folder.
        if (itemId == R.id.menu_unmount_multiple) {
            mode.finish();
            unmountStoragesInsideOfFolder(checkedFile);
            if (fma.onStorageCloseOnDisconnectedShare(checkedFile))
                Toast.makeText(fma, R.string.share_not_connected, Toast.LENGTH_LONG).show();
            getActivity().invalidateOptionsMenu();
            return true;
        }
        // Needs a file with a URI; otherwise a toast reports the unmount problem. The menu is
        // rebuilt in both cases.
        if (itemId == R.id.menu_unmount) {
            mode.finish();
            if (fh.getFile() != null && fh.getFile().getUri() != null) {
                unmountSingleStorage(fh.getFile());
                if (fma.onStorageCloseOnDisconnectedShare(fh.getFile())) {
                    Toast.makeText(fma, R.string.share_not_connected, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(getActivity(), R.string.problem_on_unmount, Toast.LENGTH_LONG).show();
            }
            getActivity().invalidateOptionsMenu();
            return true;
        }
        if (itemId == R.id.menu_bookmark) {
            mode.finish();
            addBookmark(checkedFile);
            return true;
        }
        return false;
    }

    /**
     * True in two cases: a cloud file inside its cloud while that cloud reports connected but the
     * device has no network, or a share file on a share that reports connected while there is no
     * network. Everything else, including a cloud that reports disconnected, returns false.
     */
    private boolean isFileInsideOfDisconnectedRemote(IFile checkedFile) {
        Clouds cloud = null;
        if (checkedFile instanceof ICloudFile)
            cloud = ((ICloudFile) checkedFile).getCloud();
        if (cloud != null && cloud.isInside(checkedFile.getUri())) {
            if (cloud.getInstance().isConnected() && !Connectivity.isConnectionPresent(getActivity()))
                return true;
        } else if (checkedFile instanceof ShareFile) {
            if (Shares.hasShareNature(checkedFile.getUri()) && Shares.getInstance().isConnected(checkedFile.getUri()))
                if (!Connectivity.isConnectionPresent(getActivity()))
                    return true;
        }
        return false;
    }

    /**
     * False whenever the clipboard cannot paste; otherwise true as soon as one clipped file is
     * contained in fileList, so the check depends on IFile equality.
     */
    private boolean isClipped(List<IFile> fileList) {
        boolean isClipped = false;
        CopyHelper copyHelper = getCopyHelper();
        if (copyHelper.canPaste() ) {
            List<FileHolder> clipped = copyHelper.getCopiedFileList();
            for (FileHolder fh : clipped) {
                IFile mf = fh.getFile();
                if (fileList.contains(mf)) {
                    isClipped = true;
                    break;
                }
            }
        }
        return isClipped;
    }

    /**
     * Nothing happens when the file belongs to no known storage. A storage with no open files is
     * closed at once; otherwise the user sees the files still open in it first.
     */
    private void unmountSingleStorage(final IFile file) {
        final IStorage storage = Storages.getStorageToWhomFileBelongs(file);
        if (storage != null) {
            Set<NativeFile> openFiles = storage.getOpenFiles();
            if (openFiles.isEmpty()) {
                fma.closeStoragesForcibly(false, storage);
            } else {
                fma.showOpenFilesDialog(new OpenFilesInStorageDialog(), OpenFilesInStorageDialog.class.getName(), storage);
            }
        }
    }

    /**
     * Collects every open storage inside the folder into an array for the activity; an empty set
     * gives an empty array.
     */
    private void unmountStoragesInsideOfFolder(final IFile file) {
        final Set<IStorage> containerFiles = Storages.getOpenStoragesInsideOfFolder(file);
        IStorage[] storages = new IStorage[containerFiles.size()];
        storages = containerFiles.toArray(storages);
        fma.closeOpenStorages(storages);
    }

    public void setFileToScroll(IFile fileToScroll) {
        this.fileToScroll = fileToScroll;
    }

    /**
     * Collects the files open in all storages on the cloud. With none open the storages are closed
     * forcibly; with exactly one, the dialog lists only the storage holding it, or the close is
     * forced if no storage is found; with two or more, the dialog lists every open storage on the
     * cloud. A cloud with no open storages is logged out directly.
     */
    private void cloudLogout(Clouds client) {
        Set<IStorage> storages = Storages.getOpenStoragesOnCloud(client);
        if (!storages.isEmpty()) {
            Set<IFile> unionFiles = new HashSet<>();
            for (IStorage storage : storages) {
                Set<NativeFile> files = storage.getOpenFiles();
                unionFiles.addAll(files);
            }
            int unionNumber = unionFiles.size();
            if (unionNumber > 0) {
                if (unionNumber == 1) {
                    IFile file = unionFiles.iterator().next();
                    IStorage storage = Storages.getStorageToWhomFileBelongs(file);
                    if (storage != null) {
                        fma.showOpenFilesDialog(new OpenFilesOnCloudDialog(), OpenFilesOnCloudDialog.class.getName(), storage);
                    } else {
                        fma.closeStoragesOnCloudForcibly(true, client);
                    }
                } else {
                    IStorage[] storageArray = new IStorage[storages.size()];
                    storageArray = storages.toArray( storageArray);
                    fma.showOpenFilesDialog(new OpenFilesOnCloudDialog(), OpenFilesOnCloudDialog.class.getName(), storageArray);
                }
            } else {
                fma.closeStoragesOnCloudForcibly(true, client);
            }
        } else {
            fma.logoutFromCloud(client);
        }
    }

    /**
     * Same decision as cloudLogout, keyed by the share URI and using the share dialogs and close
     * calls.
     */
    private void shareLogout(Uri uri) {
        Set<IStorage> storages = Storages.getOpenStoragesOnShare(uri);
        if (!storages.isEmpty()) {
            Set<IFile> unionFiles = new HashSet<>();
            for (IStorage storage : storages) {
                Set<NativeFile> files = storage.getOpenFiles();
                unionFiles.addAll(files);
            }
            int unionNumber = unionFiles.size();
            if (unionNumber > 0) {
                if (unionNumber == 1) {
                    IFile file = unionFiles.iterator().next();
                    IStorage storage = Storages.getStorageToWhomFileBelongs(file);
                    if (storage != null) {
                        fma.showOpenFilesDialog(new OpenFilesOnShareDialog(), OpenFilesOnShareDialog.class.getName(), storage);
                    } else {
                        fma.closeStoragesOnShareForcibly(true, uri);
                    }
                } else {
                    IStorage[] storageArray = new IStorage[storages.size()];
                    storageArray = storages.toArray( storageArray);
                    fma.showOpenFilesDialog(new OpenFilesOnShareDialog(), OpenFilesOnShareDialog.class.getName(), storageArray);
                }
            } else {
                fma.closeStoragesOnShareForcibly(true, uri);
            }
        } else {
            fma.logoutFromShare(uri);
        }
    }

    /**
     * Duplicates are refused with a toast. After a successful save the activity's bookmarks are
     * renewed and shown only when the activity implements BookmarkContract; a failed save shows a
     * toast only while the fragment is added.
     */
    private void addBookmark(final IFile file) {
        boolean exists = BookmarkProvider.exists(file, fma.getContentResolver());
        if (exists) {
            Toast.makeText(fma, "This bookmark already exists!", Toast.LENGTH_LONG).show();
        } else {
            boolean result = BookmarkProvider.saveBookmark(file, fma.getContentResolver());
            if (result) {
                Activity activity = getActivity();
                if (activity != null
                        && (activity instanceof BookmarkListFragment.BookmarkContract)) {
                    fma.renewBookmarks();
                    fma.showBookmarks();
                }
            } else if (isAdded()) {
                Toast.makeText(fma, "Error saving bookmark!", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * On the first pre-draw the listener removes itself, moves the browse root up by the path
     * bar's height and then animates it back to 0 while the path bar shrinks its X scale from 1.25
     * to 1 and fades from 0.2 to 1. All three run together with the platform's long duration and
     * decelerate, after the short duration as delay.
     */
    private void initPathBarAnimation( View root ) {
        root.getViewTreeObserver().addOnPreDrawListener( new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                final View browseRoot = root.findViewById( R.id.browse_root );
                getView().getViewTreeObserver().removeOnPreDrawListener( this );
                browseRoot.setTranslationY( -fma.getPathBar().getHeight() );

                fma.getPathBar().setPivotX( fma.getPathBar().getWidth() / 2 );
                fma.getPathBar().setPivotY( fma.getPathBar().getHeight() / 2 );

                final AnimatorSet animatorSet = new AnimatorSet();
                final ObjectAnimator panelMoveAnimation = ObjectAnimator.ofFloat( browseRoot, "translationY",
                        browseRoot.getTranslationY(), 0 );
                final ObjectAnimator pathbarShrinkAnimation = ObjectAnimator.ofFloat( fma.getPathBar(), "scaleX",
                        1.25f, 1.0f );
                final ObjectAnimator pathbarFadeAnimation = ObjectAnimator.ofFloat( fma.getPathBar(), "alpha",
                        0.2f, 1.0f );
                animatorSet.setDuration( getResources().getInteger( android.R.integer.config_longAnimTime ) );
                animatorSet.setInterpolator( new DecelerateInterpolator() );
                animatorSet.setStartDelay( getResources().getInteger( android.R.integer.config_shortAnimTime ) );
                animatorSet.playTogether( panelMoveAnimation, pathbarShrinkAnimation, pathbarFadeAnimation );
                animatorSet.start();
                return true;
            }
        } );
    }

    /**
     * Returns the string resource explaining why the file cannot be acted on, or -1 when nothing
     * blocks it. The first matching condition wins: reserved folders, then cloud without network,
     * then share state, then the remaining checks. A share entry that is connected with network
     * present returns -1 without reaching the later checks.
     */
    private int getActionImpossibleMessageResId(IFile file, Clouds cloud, boolean type) {
        if (file.equals(PrimaryStorage.getDefaultWorkingDir()) || file.equals(PrimaryStorage.getDefaultSyncDir())) {
            return R.string.view_impossible_folder;
        } else if (cloud != null && cloud.isInside(file.getUri()) && !Connectivity.isConnectionPresent( fma)) {
            return R.string.internet_not_available;
        } else if (cloud != null && cloud.isCloud(file.getUri()) && !Connectivity.isConnectionPresent( fma) && cloud.isSyncFolderEmpty()) {
            return R.string.internet_not_available;
        } else {
            String share = Shares.getInstance().getShareTitle(file.getUri());
            if (share != null) {
                if ( Shares.getInstance().isOnDisconnectedService( share ) ||
                        !Shares.getInstance().getService(share).isConnectionAlive()) {
                    return R.string.share_not_connected;
                } else if (!Connectivity.isConnectionPresent( fma)) {
                    return R.string.internet_not_available;
                }
            } else if (!fma.isPickAction() && type && !file.isDirectory() && !Storages.isFileOpenStorage(file.getUri())) {
                return R.string.application_not_available;
            } else if ( file.isDirectory() && !file.canRead() ) {
                return R.string.folder_not_mounted;
            } else if ( CopyService.isItemBlocked( file )) {
                return R.string.operation_running;
            } else if ( Storages.isStorageFile( file ) ) {
                if (Storages.isInsideOfStorage(file.getUri())) {
                    return R.string.storage_in_storage_open;
                } else if (CopyService.isSyncPending(file)) {
                    return R.string.storage_under_sync;
                }
            }
        }
        return -1;
    }

    /**
     * Acts on a tapped entry: shows the blocking message if any, otherwise decides between the
     * mirror dialog, reconnecting a cloud, dropping a disconnected share's storages, or navigating
     * through the path bar.
     */
    @Override
    public void chooseAction(IFile file) {
        Clouds cloud = null;
        if (file instanceof ICloudFile)
            cloud = ((ICloudFile) file).getCloud();
        boolean type = ((AppContext)fma.getApplicationContext()).getMimeTypes().isGenericMimeType(file);
        int impossibleMessage = getActionImpossibleMessageResId(file, cloud, type);
        if (impossibleMessage >= 0) {
            Toast.makeText(fma, impossibleMessage, Toast.LENGTH_LONG).show();
            return;
        }
        // A cloud root while offline with local mirrors present offers the mirrors instead of
        // opening; an empty sync folder was already refused by getActionImpossibleMessageResId.
        if (cloud != null && cloud.isCloud(file.getUri()) && !Connectivity.isConnectionPresent( fma) && !cloud.isSyncFolderEmpty()) {
            //show message to view mirrors or logout from cloud
            fma.showDialogLocalMirrors(getString(R.string.title_show_mirrors), getString(R.string.message_show_mirrors), cloud);
        } else {
            if (cloud != null && cloud.isRootOfDisconnectedService(file)) {
                Clouds.startCloudActivityForResult(getActivity(), cloud);
            } else if (fma.onStorageCloseOnDisconnectedShare(file)) {
                Storages.removeFromOpenStoragesOnShare(Shares.getInstance().getRoot(file.getUri()));
                Toast.makeText(fma, R.string.share_not_connected, Toast.LENGTH_LONG).show();
            } else {
                // Only non-NativeFile entries are redirected: a cloud root first adds its closed
                // storages from the sync folder and then uses the cloud's root, and an open
                // storage file is replaced by the storage's root folder.
                if (!(file instanceof NativeFile)) {
                    //if user selected cloud than we want to add all connected storage to list of storages
                    if (cloud != null && cloud.isCloud(file.getUri())) {
                        Storages.syncClosedStoragesFromCloudSyncFolder(cloud, getActivity());
                        file = cloud.getInstance().getRoot();
                    } else if (Storages.isFileOpenStorage(file.getUri())) {
                        file = Storages.getRootStorageFile(file.getUri());
                    }
                }
                fma.getPathBar().cd(file, false);
            }
        }

    }

    /**
     * Returns the message for the first restriction that prevents opening the storage, checked in
     * order sync pending, incomplete storage, storage inside a storage, and open-storage limit, or
     * null when it may be opened.
     */
    private String getOpenStorageRestrictions(IFile checkedFile) {
        if (Storages.isStorageFile(checkedFile) && CopyService.isSyncPending(checkedFile)) {
            return getString(R.string.storage_under_sync);
        } else if (Storages.isIncompleteStorage(checkedFile)) {
            return getString(R.string.storage_zero_length);
        } else if (Storages.isInsideOfStorage(checkedFile.getUri())) {
            return getString(R.string.storage_in_storage_open);
        } else if (Storages.isMaxOpenStoragesNumberAchieved()) {
            return getString(R.string.mounted_too_much, 4);
        }
        return null;
    }

    /**
     * A storage that is already open is shown as a folder; a closed one is passed to the activity,
     * which checks sync state before opening.
     */
    public void checkAndOpenStorageFile(FileHolder fh) {
        IFile checkedFile = fh.getFile();
        String restrictions = getOpenStorageRestrictions(checkedFile);
        if (restrictions != null) {
            Toast.makeText(getActivity(), restrictions, Toast.LENGTH_LONG).show();
            return;
        }
        if (Storages.isFileOpenStorage(checkedFile.getUri())) {
            openDir(fh);
        } else {
            fma.checkSyncBeforeOpenStorage(checkedFile);
        }
    }

    /**
     * Same checks for a Storage object, with one exception: an incomplete synchronized storage
     * opens the size-exceed dialog for its SD mirror instead of showing the toast.
     */
    public void checkAndOpenStorageFile(IStorage storage) {
        IFile checkedFile = storage.getStorageFile();
        String restrictions = getOpenStorageRestrictions(checkedFile);
        if (restrictions != null) {
            if (getString(R.string.storage_zero_length).equals(restrictions) && Storages.isSynchronized(storage.getStorageFile())) {
                checkedFile = JavaFile.getFileForMirrorOnSDCard(storage.getStorageFile());
                fma.showSizeExceedDialog(checkedFile);
            } else {
                Toast.makeText(getActivity(), restrictions, Toast.LENGTH_LONG).show();
            }
            return;
        }
        if (Storages.isFileOpenStorage(checkedFile.getUri())) {
            openDir(checkedFile);
        } else {
            fma.checkSyncBeforeOpenStorage(storage);
        }
    }

    /**
     * Opens with animation and without a scroll target.
     */
    public void openInformingPathBar( final FileHolder fh ) {
        openInformingPathBar(fh, false);
    }

    /**
     * The scroll target is stored first so that openDir saves the position under it and
     * onDataApplied scrolls to it.
     */
    public void openInformingPathBar( final FileHolder fh, IFile fileToScroll ) {
        this.fileToScroll = fileToScroll;
        openInformingPathBar(fh, false);
    }

    /**
     * Folders refused by PrimaryStorage.isFolderAcceptable show a toast. With no path bar the
     * entry is opened directly through OpenFileTask; otherwise the path bar performs the change.
     */
    private void openInformingPathBar( final FileHolder fh, boolean forceNoAnim) {
        if (PrimaryStorage.isFolderAcceptable(fh.getFile(), AppContext.getContext())) {
            if (fma.getPathBar() == null) {
                openAsync(fh);
            } else {
                fma.getPathBar().cd(fh.getFile(), forceNoAnim);
            }
        } else {
            Toast.makeText(getActivity(), R.string.view_impossible_folder, Toast.LENGTH_LONG).show();
        }
    }

    private void openAsync( final FileHolder fh ) {
        new OpenFileTask(fh).execute();
    }

    /**
     * Checks existence and storage type on a background thread, then builds the Storage and calls
     * open on the main thread. A missing file leads to no action and no message.
     */
    private class OpenFileTask extends AsyncTask<Void, Void, Boolean> {
        private FileHolder fh;
        private IFile file;
        private boolean isStorageByExtension;
        private IStorage storage;

        OpenFileTask(FileHolder fh){
            this.fh = fh;
            file = fh.getFile();
        }
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean isFileExists = file.exists();
            // Only files that are not NativeFile are checked by name for being a storage.
            if (isFileExists)
                isStorageByExtension = !(file instanceof NativeFile) && Storages.isStorageFile(file);
            return isFileExists;
        }

        @Override
        protected void onPostExecute(Boolean exists) {
            if (exists) {
                if (isStorageByExtension) {
                    storage = new Storage(file, fma);
                }
                open(fh, storage);
            }
        }
    }

    /**
     * Opens an entry by kind: folders through openDir, plain files through a viewer or the pick
     * bar, storage files through the storage checks or the pick dialog, and anything that is
     * neither file nor folder gets a toast.
     */
    public void open( final FileHolder fh, IStorage storage ) {
        final IFile file = fh.getFile();

        if ( file.isDirectory() ) {
            boolean dirChanged = openDir( fh );
            // The path bar is told whether the folder changed; onChangeDirectoryTaskComplete reads
            // that flag to decide whether to hide the keyboard.
            fma.getPathBar().setDirectoryChanged(dirChanged);
        } else if ( file.isFile()) {
            // A file counts as plain when no Storage object was built for it and it is not an open
            // storage.
            if (storage == null && !Storages.isFileOpenStorage(file.getUri())) {
                if ("application/vnd.android.package-archive".equals(fh.getMimeType())) {
                    // Up to API 23 an APK on a cloud must be downloaded first, and an APK on SAF
                    // is mapped to a real path before it can be installed.
                    if (Build.VERSION.SDK_INT <= 23) {
                        if (Clouds.hasCloudNature(file.getUri())) {
                            Toast.makeText(getActivity(), R.string.download_apk, Toast.LENGTH_LONG).show();
                        } else if (file instanceof SafFile) {
                            String path = null;
                            DocumentFile doc = ((SafFile) file).getMetaData();
                            if (doc != null && doc.exists()) {
                                //"/document/primary:"
                                Uri uri = doc.getUri();
                                final String[] DOCUMENT_PATH = {"/document"};
                                // Splitting the document URI's path on "/document" and turning
                                // colons into slashes builds a path under /storage;
                                // "/document/primary:Download/a.apk" becomes
                                // "/storage/primary/Download/a.apk". If that path does not exist
                                // the user is asked to copy the APK.
                                String[] separatedList = uri.getPath().split(DOCUMENT_PATH[0]);
                                if (separatedList.length > 1) {
                                    String separator = separatedList[1];
                                    separator = separator.replace(":", "/");
                                    path = "/storage" + separator;
                                }
                            }
                            File pathFile = null;
                            if (path != null) {
                                pathFile = new File(path);
                            }
                            if (pathFile == null || !pathFile.exists()) {
                                Toast.makeText(getActivity(), R.string.copy_apk, Toast.LENGTH_LONG).show();
                            } else {
                                IFile apkFile = new JavaFile(pathFile);
                                FileHolder apkHolder = new FileHolder(apkFile, fh.getMimeType(), getActivity());
                                openFile(apkHolder);
                            }
                        } else {
                            openFile(fh);
                        }
                    } else {
                        openFile(fh);
                    }
                } else {
                    // In pick mode a plain file only fills the pick bar's name field instead of
                    // opening.
                    if (fma.isPickAction()) {
                        pick( file );
                    } else {
                        openFile(fh);
                    }
                }
            } else {
                // A storage file in pick mode opens the pick dialog; otherwise it goes through the
                // storage checks, preferring the Storage object when one was built.
                if (fma.isPickAction()) {
                    fma.showPickFileDialog(new PickFileDialog(), PickFileDialog.class.getName(), storage);
                } else {
                    if ( storage != null ) {
                        checkAndOpenStorageFile(storage);
                    } else {
                        checkAndOpenStorageFile(fh);
                    }
                }
            }
        } else {
            Toast.makeText( getActivity(), R.string.input_not_exists, Toast.LENGTH_LONG ).show();
        }
    }

    /**
     * Launches a file and afterwards records the first visible list item as scroll target, so the
     * next reload of this folder returns to where the user was.
     */
    public void openFile( final FileHolder fh ) {
        final IFile file = fh.getFile();
        // A local APK is sent to the installer. From API 24 the URI passes through
        // FileUtils.checkSanitySchemeFile and read and write grants are added; an APK with a null
        // URI is not launched.
        if (file instanceof JavaFile && "application/vnd.android.package-archive".equals(fh.getMimeType())) {
            Intent intentInstall = new Intent(Intent.ACTION_VIEW);
            final Uri uri = file.getUri();
            if (uri != null) {
                if (Build.VERSION.SDK_INT >= 24) {
                    intentInstall.setDataAndType(FileUtils.checkSanitySchemeFile(uri), "application/vnd.android.package-archive");
                    intentInstall.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } else {
                    intentInstall.setDataAndType(uri, "application/vnd.android.package-archive");
                }

                startActivity(intentInstall);
            }
        } else if (((file instanceof NativeFile) || (file instanceof ICloudFile)) && !"application/vnd.android.package-archive".equals(fh.getMimeType())) {
            openFileHelper(fh, getActivity());
        } else {
            FileUtils.sendToExternalViewers(fh, getActivity());
        }
        IFile ifile = (IFile) getListView().getItemAtPosition(getListView().getFirstVisiblePosition());
        fileToScroll = ifile;
    }

    /**
     * Refuses when the open-storage limit is reached, shows an already open storage as a folder,
     * and otherwise asks the activity to open it.
     */
    private void openFileFromSyncFolder(FileHolder fh) {
        if (Storages.isMaxOpenStoragesNumberAchieved()) {
            Toast.makeText(getActivity(),
                    getString(R.string.mounted_too_much, 4),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (Storages.isFileOpenStorage(fh.getFile().getUri())) {
            openDir(fh);
        } else {
            fma.showDialogOpenStorage(fh.getFile());
        }
    }

    /**
     * The internal viewer is used when the saved mode is INTERNAL or the options say this file
     * should use it, with files of the moov-checked extensions going through the activity's check
     * first. Otherwise a saved mode is used directly, and with no saved mode the user chooses an
     * application.
     */
    public void openFileHelper(FileHolder fh, Activity activity) {
        OptionsFragment.PlayerTypes mode = OptionsFragment.getViewMode(fh, activity);
        if (OptionsFragment.PlayerTypes.INTERNAL.equals(mode) || OptionsFragment.shouldOpenByInternalViewer(fh, activity)) {
            if (OptionsFragment.isMoovExtension(fh.getExtension())) {
                fma.checkMoov(fh, OptionsFragment.PlayerTypes.INTERNAL);
            } else
                FileUtils.openFile(fh, OptionsFragment.PlayerTypes.INTERNAL, activity, false);
        } else {
            if (mode != null) {
                FileUtils.openFile(fh, mode, activity, false);
            } else {
                fma.showAssociationChoiceDialog(fh, null, true);
            }
        }
    }

    /**
     * Shows a folder. It always returns true, whether or not a reload happened.
     */
    public boolean openDir(FileHolder fh) {
        IFile file = fh.getFile();
        // Reloads when a scroll target is pending or the folder differs from the current one;
        // reopening the same folder without a target only updates the storage's path buttons.
        if(this.fileToScroll != null || !file.equals(getPathFile())) {
            // Remember the postion of the old list. Later on, we
            // will scroll the new list to this position
            try {
                // The old list's position is saved under the scroll target if set, otherwise under
                // the current folder, as first visible index plus the first child's top offset,
                // for example 12 and -30 when row 12 is partly scrolled off.
                if (getAdapter().getCount() > 0) {
                    IFile oldPathFile = this.fileToScroll != null ? this.fileToScroll : getPathFile();
                    ListView list = getListView();
                    if (oldPathFile != null && list != null
                            && list.getChildCount() > 0) {
                        sScrollPositions.put(oldPathFile,
                                new ScrollPosition(list.getFirstVisiblePosition(), list.getChildAt(0).getTop()));
                    }
                }
                // A failure while saving the position or preparing animations is only logged, so
                // the folder change still happens.
                mNavigationDirection = Utils.getNavigationDirection(getPathFile(), file);
                mZoomView.setupAnimations(mNavigationDirection);
            } catch (final Exception e) {
                e.printStackTrace();
            }
            setPathFile(file);
            getActivity().invalidateOptionsMenu();
            refresh();
        }
        // Inside a storage, the storage receives the path bar's current button list.
        if (file instanceof NativeFile) {
            IStorage storage = ((NativeFile) file).getStorage();
            if (storage!= null)
                storage.setButtonFilesList(fma.getPathBar().getPathButtonLayout().getButtonsFilesList());
        }

        return true;
    }

    /**
     * Reloading is skipped with a toast when the current folder is on a disconnected cloud or
     * share, and the loader restarts only while the fragment is added.
     */
    @Override
    public void refresh() {
        IFile currentDirectory = getPathFile();
        if (Clouds.isFileOnDisconnectedCloud(currentDirectory, fma) || Shares.isFileOnDisconnectedShare(currentDirectory, fma)) {
            Toast.makeText(getActivity(), R.string.disconnected_network_resource, Toast.LENGTH_LONG).show();
            return;
        }
        if (isAdded())
            restartLoader();
    }

    /**
     * Same steps as openDir(FileHolder) for a bare file; a change to one should be mirrored in the
     * other.
     */
    public boolean openDir(IFile file) {
        if(this.fileToScroll != null || !file.equals(getPathFile())) {
            // Remember the postion of the old list. Later on, we
            // will scroll the new list to this position
            try {
                if (getAdapter().getCount() > 0) {
                    IFile oldPathFile = this.fileToScroll != null ? this.fileToScroll : getPathFile();
                    ListView list = getListView();
                    if (oldPathFile != null && list != null
                            && list.getChildCount() > 0) {
                        sScrollPositions.put(oldPathFile,
                                new ScrollPosition(list.getFirstVisiblePosition(), list.getChildAt(0).getTop()));
                    }
                }
                mNavigationDirection = Utils.getNavigationDirection(getPathFile(), file);
                mZoomView.setupAnimations(mNavigationDirection);
            } catch (final Exception e) {
                e.printStackTrace();
            }
            setPathFile(file);
            getActivity().invalidateOptionsMenu();
            refresh();
        }
        if (file instanceof NativeFile) {
            IStorage storage = ((NativeFile) file).getStorage();
            if (storage!= null)
                storage.setButtonFilesList(fma.getPathBar().getPathButtonLayout().getButtonsFilesList());
        }
        return true;
    }

    /**
     * Runs once the loaded list is in the adapter: records the folder's kind in the options,
     * scrolls to a pending target and clears it, then applies the scroll position the base class
     * reports, if any.
     */
    @Override
    public void onDataApplied() {
        if (!isAdded()) return;
        OptionsFragment.saveLastFolderNature(getPathFile(), getActivity());
        // If there is a file to scroll to, scroll to it
        if (this.fileToScroll != null) {
            scrollTo(this.fileToScroll);
            this.fileToScroll = null;
        }
        final ScrollPosition position = getScrollPosition();
        if (position != null) {
            Utils.scrollToPosition(getListView(), position, true);
        }
    }

    /**
     * Returns the entries of the current folder whose name is a clipped file's name plus "." and
     * the protection suffix, or null when there are none. With clipped file a.txt, an entry named
     * a.txt.<suffix> is returned. Clipped folders are ignored.
     */
    private ArrayList<IFile> getIncompletelyDownloadedFiles(CopyHelper copyHelper) {
        final String suffix = getString(R.string.protection_suffix_copy);
        Set<String> clippedFilesNames = new HashSet<>();
        List<FileHolder> clippedFileHolders = copyHelper.getCopiedFileList();
        for (FileHolder holder: clippedFileHolders) {
            IFile file = holder.getFile();
            if (file.isFile()) {
                String clippedFileName = file.getName() + "." + suffix;
                clippedFilesNames.add(clippedFileName);
            }
        }
        if (getAdapter().getCount() > 0) {
            ArrayList<IFile> incomplete = new ArrayList<>();
            for (int i = 0; i < getAdapter().getCount(); i++) {
                IFile ifile = getAdapter().getItem(i);
                if (ifile != null) {
                    if (ifile.isFile() && clippedFilesNames.contains(ifile.getName())) {
                        incomplete.add(ifile);
                    }
                }
            }
            return incomplete.isEmpty() ? null : incomplete;
        }
        return null;
    }

    /**
     * Ignored when the fragment is not added; the host must be an IdleActivity.
     */
    private void showServiceDialogOneButton(String text) {
        if (isAdded())
            ((IdleActivity)getActivity()).showServiceDialogOneButton(text);
    }

    @Override
    public void onActivityResult( final int requestCode, final int resultCode, final Intent data ) {
        if ( requestCode == REQUEST_CODE_VIEWER ) {
            refresh();
        }
        super.onActivityResult( requestCode, resultCode, data );
    }

    /**
     * The clipboard lives in the application object, so every fragment and activity using
     * AppContext sees the same entries.
     */
    private CopyHelper getCopyHelper() {
        AppContext appContext = (AppContext)getActivity().getApplication();
        return appContext.getCopyHelper();
    }


    /**
     * Deleting .nomedia in the shown folder lets the media scanner include it again; a failed
     * delete only shows an error. The list reloads in both cases.
     */
    private void includeInMediaScan() {
        // Remove the .nomedia file from this directory.
        final IFile file = FileFactory.getFile(fma.getPathBar().getCurrentDirectory(), ".nomedia");
        if(file.delete()) {
            MediaScannerUtils.informFolderAdded(getActivity().getApplicationContext(), file.getParentFile());
            Toast toast = Toast.makeText(getActivity(), R.string.media_library_added, Toast.LENGTH_LONG);
            toast.show();
        } else {
            // e.g. no delete permissions
            Toast toast = Toast.makeText(getActivity(), R.string.error_generic, Toast.LENGTH_LONG);
            toast.show();
        }
        refresh();
    }

    /**
     * createNewFile returns the created file or null, and null is treated as failure; the scanner
     * is told the folder was removed from the library.
     */
    private void excludeFromMediaScan() {
        // Create a .nomedia file in this directory
        final IFile file = FileFactory.getFile(fma.getPathBar().getCurrentDirectory(), ".nomedia").createNewFile();
        if(file != null) {
            MediaScannerUtils.informFolderDeleted(getActivity().getApplicationContext(), file.getParentFile());
            Toast toast = Toast.makeText(getActivity(), R.string.media_library_removed, Toast.LENGTH_LONG);
            toast.show();
        } else {
            // e.g. no write permissions
            Toast toast = Toast.makeText(getActivity(), R.string.error_media_scan, Toast.LENGTH_LONG);
            toast.show();
        }
        refresh();
    }

    /**
     * Goes back to the folder the path bar was initialised with.
     */
    public void browseToHome() {
        fma.getPathBar().cd( fma.getPathBar().getInitialDirectory() );
    }

    /**
     * Returns the path bar's answer, which tells the caller whether the back press was consumed.
     */
    public boolean pressBack() {
        return fma.getPathBar().pressBack( getPathFile() );
    }

    public void performStorageParentButtonClick() {
        fma.getPathBar().performStorageParentButtonClick();
    }

    public IFile getStorageParentButtonFile() {
        return fma.getPathBar().getStorageParentButtonFile();
    }

    /**
     * Adjusts the single-selection menu to the checked entry. The position check skips every
     * adjustment when the checked position is outside the adapter.
     */
    @Override
    protected void inflateSingleChoiceMenu(MenuInflater inflater, Menu menu) {
        inflater.inflate( R.menu.cab_files_single, menu );
        final LoaderListAdapter adapter = getAdapter();
        final int position = getCheckedItemPosition();
        if ( position < adapter.getCount() ) {

            final IFile file = adapter.getItem(position);

            Clouds cloud = null;
            boolean isCloud = file instanceof ICloudFile;
            if (isCloud)
                cloud = ((ICloudFile) file).getCloud();

            // Inside a cloud, an entry whose SD mirror belongs to the sync folder shows only
            // Unsynchronize, others only Synchronize; outside a cloud both are hidden.
            if (cloud != null && cloud.isInside(file.getUri())) {
                if (Storages.isStorageFromSyncFolder(JavaFile.getFileForMirrorOnSDCard(file.getUri()))) {
                    menu.findItem(R.id.menu_synchronize).setVisible(false);
                    menu.findItem(R.id.menu_unsynchronize).setVisible(true);
                } else {
                    menu.findItem(R.id.menu_synchronize).setVisible(true);
                    menu.findItem(R.id.menu_unsynchronize).setVisible(false);
                }
            } else {
                menu.findItem(R.id.menu_synchronize).setVisible(false);
                menu.findItem(R.id.menu_unsynchronize).setVisible(false);
            }
            // Read-only items appear only for local, SAF, cloud and storage entries, and never for
            // attribute files; the visible one is whichever would change the current state.
            if (file instanceof JavaFile || file instanceof SafFile || isCloud || file instanceof NativeFile) {
                if (Utils.isAttribute(file)) {
                    menu.findItem(R.id.menu_set_readonly).setVisible(false);
                    menu.findItem(R.id.menu_remove_readonly).setVisible(false);
                } else {
                    if (file.isReadOnly()) {
                        menu.findItem(R.id.menu_set_readonly).setVisible(false);
                        menu.findItem(R.id.menu_remove_readonly).setVisible(true);
                    } else {
                        menu.findItem(R.id.menu_set_readonly).setVisible(true);
                        menu.findItem(R.id.menu_remove_readonly).setVisible(false);
                    }
                }
            } else {
                menu.findItem(R.id.menu_set_readonly).setVisible(false);
                menu.findItem(R.id.menu_remove_readonly).setVisible(false);
            }
            // A file or open storage shows Unmount when it is an open storage and Mount otherwise;
            // a folder shows Unmount multiple only when an open storage is inside it.
            if (file.isFile() || Storages.isFileOpenStorage(file.getUri())) {
                menu.findItem(R.id.menu_unmount_multiple).setVisible(false);
                menu.findItem(R.id.menu_unmount).setVisible(Storages.isFileOpenStorage(file.getUri()));
                menu.findItem(R.id.menu_mount).setVisible(!Storages.isFileOpenStorage(file.getUri()));
            } else if (file.isDirectory()) {
                menu.findItem(R.id.menu_unmount).setVisible(false);
                menu.findItem(R.id.menu_mount).setVisible(false);
                menu.findItem(R.id.menu_unmount_multiple).setVisible(Storages.isStorageOpenInsideOfFolder(file));
            }
            if (!file.isFile() && !file.isDirectory()) {
                menu.findItem(R.id.menu_unmount).setVisible(false);
                menu.findItem(R.id.menu_mount).setVisible(false);
            }
            // File association is offered only for files inside a storage.
            menu.findItem(R.id.menu_file_association).setVisible(file.isFile() && Storages.isInsideOfStorage(file.getUri()));

            boolean isStorageFile = Storages.isStorageFile(file);
            // The ternary binds last, so the item is visible only for storage files that are
            // neither cloud nor share files; any other entry hides it.
            menu.findItem(R.id.menu_create_shortcut).setVisible(!isStorageFile || isCloud || file instanceof ShareFile ? false : true);
            menu.findItem(R.id.menu_change_password).setVisible(isStorageFile);

            // Folders cannot be shared, so the item is removed rather than hidden.
            if (file.isDirectory()) {
                menu.removeItem(R.id.menu_share);
            }
        }
    }

    /**
     * Adjusts the multi-selection menu; with nothing checked no menu is inflated.
     */
    @Override
    protected void inflateMultipleChoiceMenu(MenuInflater inflater, Menu menu) {
        final ArrayList<IFile> checkedFiles = getCheckedItems();
        if ( checkedFiles.isEmpty() ) return;
        inflater.inflate( R.menu.cab_files_multi, menu );
        boolean containsStorage = Storages.isStorageOpenInsideOfEntries(checkedFiles);
        menu.findItem(R.id.menu_unmount_multiple).setVisible(containsStorage);
        // Despite its name, this ends true only when every checked entry is a file; one folder
        // makes it false and removes Share.
        boolean containsNotFiles = true;
        for (IFile file : checkedFiles) {
            containsNotFiles = containsNotFiles & file.isFile();
        }
        if (!containsNotFiles) {
            menu.removeItem(R.id.menu_share);
        }
        // The first checked entry decides whether cloud and read-only rules apply to the whole
        // selection.
        IFile file = checkedFiles.iterator().next();
        Clouds cloud = null;
        boolean isCloud = file instanceof ICloudFile;
        if (isCloud)
            cloud = ((ICloudFile) file).getCloud();
        if (cloud != null && cloud.isInside(file.getUri())) {
            // Folders and attribute files are ignored when deciding sync items; with only those
            // checked, both items are hidden.
            ArrayList<IFile> foldersRemoved = removeFolders(checkedFiles);
            if (!foldersRemoved.isEmpty()) {
                boolean containsSync = false;
                boolean containsNoSync = true;
                // containsSync becomes true if any file is synced, containsNoSync stays true only
                // if all are. All synced shows only Unsynchronize, a mix shows both, none shows
                // only Synchronize; the loop stops once a mix is found.
                for (IFile sync : foldersRemoved) {
                    boolean fileContainerBySync = Storages.isStorageFromSyncFolder(JavaFile.getFileForMirrorOnSDCard(sync.getUri()));
                    containsSync = containsSync | fileContainerBySync;
                    containsNoSync = containsNoSync & fileContainerBySync;
                    if (containsSync && !containsNoSync)
                        break;
                }
                if (containsNoSync){
                    menu.findItem(R.id.menu_synchronize).setVisible(false);
                    menu.findItem(R.id.menu_unsynchronize).setVisible(true);
                } else if (containsSync) {
                    menu.findItem(R.id.menu_synchronize).setVisible(true);
                    menu.findItem(R.id.menu_unsynchronize).setVisible(true);
                } else {
                    menu.findItem(R.id.menu_synchronize).setVisible(true);
                    menu.findItem(R.id.menu_unsynchronize).setVisible(false);
                }
            } else {
                menu.findItem(R.id.menu_synchronize).setVisible(false);
                menu.findItem(R.id.menu_unsynchronize).setVisible(false);
            }
        } else {
            menu.findItem(R.id.menu_synchronize).setVisible(false);
            menu.findItem(R.id.menu_unsynchronize).setVisible(false);
        }
        if (file instanceof JavaFile || file instanceof SafFile || isCloud || file instanceof NativeFile ) {
            ArrayList<IFile> foldersRemoved = removeFolders(checkedFiles);
            if (!foldersRemoved.isEmpty()) {
                // All read-only shows only Remove read-only, all writable shows only Set
                // read-only, and a mix shows both.
                ReadOnly readOnly = Utils.getReadOnlyInsideOfEntries(foldersRemoved);
                if (readOnly.isAllFilesReadOnly()) {
                    menu.findItem(R.id.menu_set_readonly).setVisible(false);
                    menu.findItem(R.id.menu_remove_readonly).setVisible(true);
                } else if (readOnly.isAllFilesNotReadOnly()) {
                    menu.findItem(R.id.menu_set_readonly).setVisible(true);
                    menu.findItem(R.id.menu_remove_readonly).setVisible(false);
                } else {
                    menu.findItem(R.id.menu_set_readonly).setVisible(true);
                    menu.findItem(R.id.menu_remove_readonly).setVisible(true);
                }
            } else {
                menu.findItem(R.id.menu_set_readonly).setVisible(false);
                menu.findItem(R.id.menu_remove_readonly).setVisible(false);
            }
        } else {
            menu.findItem(R.id.menu_set_readonly).setVisible(false);
            menu.findItem(R.id.menu_remove_readonly).setVisible(false);
        }
    }

    /**
     * Works on a copy, so the caller's list keeps its folders and attribute files.
     */
    private ArrayList<IFile> removeFolders(ArrayList<IFile> files) {
        ArrayList<IFile> filesRemoved = new ArrayList<>(files);
        Iterator<IFile> iterator = filesRemoved.iterator();
        while(iterator.hasNext()) {
            IFile file = iterator.next();
            if (file.isDirectory() || Utils.isAttribute(file)) {
                iterator.remove();
            }
        }
        return filesRemoved;
    }

    /**
     * When loading starts, the position saved for the current folder is applied at once, without
     * the flag used in onDataApplied.
     */
    @Override
    protected void onLoadingChanging(boolean isLoaded) {
        if (!isLoaded) {
            if (sScrollPositions.containsKey(getPathFile()))
                useFolderScroll(sScrollPositions.get(getPathFile() ));
        }
    }

    private void useFolderScroll(ScrollPosition position) {
        if (!isAdded())
            return;
        Utils.scrollToPosition(getListView(), position, false);
    }

    /**
     * Finds the target by linear search with IFile equality and scrolls it to the top row; when it
     * is not in the adapter nothing happens.
     */
    private void scrollTo(IFile fileHolder) {
        ScrollPosition position = null;
        LoaderListAdapter adapter = getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            IFile file = adapter.getItem(i);
            if (file != null) {
                if (file.equals(fileHolder)) {
                    position = new ScrollPosition(i, 0);
                    break;
                }
            }
        }
        if (position != null) {
            addScrolledThumbnails();
            useFolderScroll(position);
        }
    }

    /**
     * After loading ends, direction 1 plays the forward animation, -1 the backward one, and any
     * other value clears animations.
     */
    @Override
    protected void onLoadingChanged(boolean isLoaded) {
        if ( isLoaded && mZoomView != null ) {
            if ( mNavigationDirection == 1 ) {
                mZoomView.animateFwd();
            } else if ( mNavigationDirection == -1) {
                mZoomView.animateBwd();
            } else {
                mZoomView.clearAnimations();
            }
        }
    }

    // Put the picked file's name into the pick bar
    public void pick( IFile file ) {
        // Only the name goes into the pick bar; the folder comes from getPathFile when the pick is
        // confirmed.
        mPickBar.setText( file.getName() );
    }

    private void clearSubTitle() {
        if ( ab != null ) {
            ab.setSubtitle( null );
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.options_filelist_simple, menu);
    }

    /**
     * Sets menu visibility from the current folder's kind and the clipboard. It reads getPathFile
     * without a null check after the media-scan part, so it expects a folder to be set.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        boolean containsStorage = Storages.areStoragesOpen();
        // Media-scan items are hidden for clouds, when the preference is off or with no folder;
        // otherwise exactly one shows, chosen by whether .nomedia is present.
        if (getPathFile() == null || Clouds.hasCloudNature(getPathFile().getUri()) || !OptionsFragment.getMediaScanFromPreference(getActivity())) {
            // disable the media scanner menu items
            final MenuItem mediaAdd = menu.findItem(R.id.menu_media_scan_include);
            if (mediaAdd != null) {
                mediaAdd.setVisible(false);
            }
            final MenuItem mediaRemove = menu.findItem(R.id.menu_media_scan_exclude);
            if (mediaRemove != null) {
                mediaRemove.setVisible(false);
            }
        } else {
            final MenuItem mediaAdd = menu.findItem(R.id.menu_media_scan_include);
            if (mediaAdd != null) {
                mediaAdd.setVisible(getNoMedia());
            }
            final MenuItem mediaRemove = menu.findItem(R.id.menu_media_scan_exclude);
            if (mediaRemove != null) {
                mediaRemove.setVisible(!getNoMedia());
            }
        }

        // show search
        final MenuItem search = menu.findItem(R.id.menu_search);
        if ( search != null ) {
            search.setVisible(true);
        }

        //hide storage menu items
        Uri currentUri = getPathFile().getUri();
        // Storages cannot be created inside a storage, the working folder, the sync folder or a
        // content folder; files and folders may be created inside the sync folder only within a
        // storage.
        boolean isWorking = FileUtils.isFileInsideOfFolder(getPathFile(), PrimaryStorage.getDefaultWorkingDir());
        boolean isSynchronized = FileUtils.isFileInsideOfFolder(getPathFile(), PrimaryStorage.getDefaultSyncDir());
        boolean isInside = Storages.isInsideOfStorage(currentUri) || Storages.isFileOpenStorage(currentUri);
        // A content folder is recognised by the nature_parameter query value of the folder's URI.
        boolean isContentFile = currentUri.getQueryParameter("nature_parameter").equals("com.selberen.bestcrypt.nature.CONTENT_FILE");
        final MenuItem storage = menu.findItem(R.id.menu_create_storage);
        if (storage != null) {
            storage.setVisible(!(isInside || isWorking || isSynchronized || isContentFile));
        }

        final MenuItem file = menu.findItem(R.id.menu_create_file);
        if (file != null) {
            file.setVisible(!isWorking && (!isSynchronized || isInside) && !isContentFile);
        }

        final MenuItem dir = menu.findItem(R.id.menu_create_folder);
        if (dir != null) {
            dir.setVisible(!isWorking && (!isSynchronized || isInside) && !isContentFile);
        }

        final MenuItem unmount = menu.findItem(R.id.menu_unmount);
        if (unmount != null) {
            unmount.setVisible(isInside);
        }

        final MenuItem paste = menu.findItem(R.id.menu_paste);
        if (paste != null) {
            paste.setEnabled(!isWorking && (!isSynchronized || isInside) && !isContentFile);
        }

        final MenuItem unmountAll = menu.findItem(R.id.menu_unmount_all);
        if (unmountAll != null) {
            unmountAll.setVisible(containsStorage);
        }

        final MenuItem unmountCloud = menu.findItem(R.id.menu_cloud_clear);
        if (unmountCloud != null) {
            unmountCloud.setVisible(Clouds.hasCloudNature(getPathFile().getUri()));
        }

        final MenuItem unmountShare = menu.findItem(R.id.menu_share_clear);
        if (unmountShare != null) {
            unmountShare.setVisible(Shares.hasShareNature(getPathFile().getUri()));
        }

        // Hide the "Paste" menu item when copy buffer is empty
        final CopyHelper copyHelper = getCopyHelper();
        final MenuItem pasteItem = menu.findItem(R.id.menu_paste);
        if ( pasteItem != null ) {
            if ( copyHelper.canPaste() ) {
                // The Paste title uses the copy or move plural for the clipboard count, and the
                // icon level is set to the same count, so 3 copied items give the copy plural for
                // 3 and level 3.
                int resource = copyHelper.getOperationType() == CopyHelper.Operation.COPY ? R.plurals.menu_copy_items_to : R.plurals.menu_move_items_to;
                pasteItem.setTitle(getResources().getQuantityString(resource, copyHelper.getItemCount(), copyHelper.getItemCount()));
                pasteItem.getIcon().setLevel(copyHelper.getItemCount());
                pasteItem.setVisible(true);
                menu.findItem(R.id.menu_clear_clipboard).setVisible(true);
            } else {
                pasteItem.setVisible(false);
                menu.findItem(R.id.menu_clear_clipboard).setVisible(false);
            }
        }
    }

    /**
     * Handles the fragment's options items and returns false for any other id so the activity can
     * handle it.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.menu_clear_clipboard) {
            getCopyHelper().clear();
            getActivity().invalidateOptionsMenu();
        } else if (itemId == R.id.menu_cloud_clear) {
            Clouds client = Clouds.getCloudByUri(getPathFile().getUri());
            cloudLogout(client);
        } else if (itemId == R.id.menu_share_clear) {
            shareLogout(getPathFile().getUri());
        } else if (itemId == R.id.menu_unmount) {
            // The item is disabled at once, so repeated taps do not start more unmounts before the
            // menu is rebuilt.
            item.setEnabled(false);
            if (getPathFile() != null && getPathFile().getUri() != null) {
                unmountSingleStorage(getPathFile());
                if (fma.onStorageCloseOnDisconnectedShare(getPathFile())) {
                    Toast.makeText(fma, R.string.share_not_connected, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(getActivity(), R.string.problem_on_unmount, Toast.LENGTH_LONG).show();
            }
        } else if (itemId == R.id.menu_create_folder) {
            // Cloud-side storage folders are refused; a non-writable folder on Lollipop and later
            // is reported only when it is inside a storage, so outside a storage this branch shows
            // nothing.
            Uri uri = getPathFile().getUri();
            if ((getPathFile() instanceof NativeFile) && Clouds.hasCloudNature(uri) && !Clouds.hasCloudSambaNature(uri)) {
                showServiceDialogOneButton(getString(R.string.storage_on_cloud_modify));
            } else if (!getPathFile().canWrite() && SecondaryCards.isLollipopAndHigher()) {
                if (Storages.isFileOpenStorage(getPathFile().getUri()) || Storages.isInsideOfStorage(getPathFile().getUri())) {
                    checkStorageForWritability(getPathFile(), R.string.entry_on_write_protected_storage_create);
                    if (!getPathFile().canWrite()) {
                        showServiceDialogOneButton(getString(R.string.read_only_partition_write));
                    }
                }
            } else if (!getPathFile().canWrite() ) {
                showServiceDialogOneButton(getString(R.string.read_only_partition_write));
            } else {
                fma.showDialog(new CreateDirectoryDialog(), CreateDirectoryDialog.class.getName(), getPathFile());
            }
        } else if (itemId == R.id.menu_create_file) {
            // Same checks as creating a folder, with the file dialog at the end.
            Uri uri = getPathFile().getUri();
            if ((getPathFile() instanceof NativeFile) && Clouds.hasCloudNature(uri) && !Clouds.hasCloudSambaNature(uri)) {
                showServiceDialogOneButton(getString(R.string.storage_on_cloud_modify));
            } else if (!getPathFile().canWrite() && SecondaryCards.isLollipopAndHigher()) {
                if (Storages.isFileOpenStorage(getPathFile().getUri()) || Storages.isInsideOfStorage(getPathFile().getUri())) {
                    if (!getPathFile().canWrite()) {
                        showServiceDialogOneButton(getString(R.string.read_only_partition_write));
                    }
                }
            } else if (!getPathFile().canWrite() ) {
                showServiceDialogOneButton(getString(R.string.read_only_partition_write));
            } else {
                fma.showDialog(new CreateFileDialog(), CreateFileDialog.class.getName(), getPathFile());
            }
        } else if (itemId == R.id.menu_create_storage) {
            Uri uri = getPathFile().getUri();

            // Checks run in order: the open-storage limit, then storage inside a storage, then the
            // folder's kind.
            if (Storages.isMaxOpenStoragesNumberAchieved()) {
                showServiceDialogOneButton(getString(R.string.mounted_too_much, 4));
            } else if (Storages.isInsideOfStorage(uri) || Storages.isFileOpenStorage(uri)) {
                showServiceDialogOneButton(getString(R.string.storage_in_storage_create));
            } else if (getPathFile() instanceof ICloudFile) {
                // A cloud folder needs a connection; without Wi-Fi, when sync is restricted to
                // Wi-Fi, the dialog for creating on a synchronized cloud is shown instead.
                if (Connectivity.isConnected(fma)) {
                    IFile mf = getPathFile();
                    boolean wifi = Connectivity.isConnectedWifi(fma);
                    //storage creation on a cloud may be restricted to Wi-Fi
                    if (wifi || !OptionsFragment.isSyncRestrictedByWiFi(fma)) {
                        fma.showCreateStorageDialog(mf);
                    } else {
                        if (OptionsFragment.isSyncRestrictedByWiFi(fma)) {
                            fma.showDialog(new CreateStorageOnCloudSynchronizedDialog(),
                                    CreateStorageOnCloudSynchronizedDialog.class.getName(), mf);
                        }
                    }
                } else {
                    Toast.makeText(getActivity(), R.string.internet_not_available, Toast.LENGTH_LONG).show();
                }
            } else if (getPathFile() instanceof SafFileSd) {
                IFile mf = getPathFile();
                // The Utils device check returns a Boolean; only an explicit true refuses
                // creation, while null or false goes on to the dialog.
                Boolean isSufferSamsung = Utils.isSufferedToSamsungEncryptionBug(fma);
                if (isSufferSamsung != null && isSufferSamsung) {
                    Toast.makeText(getActivity(), R.string.samsung_encryption_bug_suffered_create,
                            Toast.LENGTH_LONG).show();
                } else {
                    fma.showCreateStorageDialog(mf);
                }
            } else if (!getPathFile().canWrite() && SecondaryCards.isLollipopAndHigher()) {
                if (Storages.isFileOpenStorage(getPathFile().getUri()) || Storages.isInsideOfStorage(getPathFile().getUri())) {
                    showServiceDialogOneButton(getString(R.string.storage_in_storage_create));
                }
            } else if (!getPathFile().canWrite()) {
                showServiceDialogOneButton(getString(R.string.read_only_partition_write));
            } else {
                fma.showCreateStorageDialog(getPathFile());
            }
        } else if (itemId == R.id.menu_paste) {
            // Initiate paste operation
            CopyHelper copyHelper = getCopyHelper();
            // Paste requires clipboard content, a target outside the clipped folders, a writable
            // target and no incompletely downloaded copies in the target; those copies are handed
            // to the activity's dialog instead of pasting.
            if (copyHelper.canPaste()) {
                if (!copyHelper.isRecursive(getPathFile())) {
                    if (!getPathFile().canWrite()) {
                        Uri uri = getPathFile().getUri();
                        if ((getPathFile() instanceof NativeFile) && Clouds.hasCloudNature(uri) && !Clouds.hasCloudSambaNature(uri)) {
                            showServiceDialogOneButton(getString(R.string.storage_on_cloud_modify));
                        } else {
                            showServiceDialogOneButton(getString(R.string.read_only_partition_write));
                        }
                    } else {
                        ArrayList<IFile> incomplete = getIncompletelyDownloadedFiles(copyHelper);
                        if (incomplete == null) {
                            try {
                                // A RuntimeException from paste is reported as a selection that is
                                // too large.
                                copyHelper.paste(getActivity().getApplicationContext(), getPathFile());
                            } catch (RuntimeException e) {
                                e.printStackTrace();
                                Utils.showToast(fma, R.string.selection_huge);
                            }

                            getActivity().invalidateOptionsMenu();
                        } else {
                            fma.showIncompleteDownloadDialog(incomplete, new ArrayList<IFile>(), getPathFile());
                        }
                    }
                } else {
                    Toast.makeText(getActivity(), R.string.recursive_paste, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(getActivity(), R.string.nothing_to_paste, Toast.LENGTH_LONG).show();
            }
        } else if (itemId == R.id.menu_media_scan_include) {
            includeInMediaScan();
        } else if (itemId == R.id.menu_media_scan_exclude) {
            excludeFromMediaScan();
        } else if (itemId == R.id.menu_bookmark) {
            addBookmark( getPathFile() );
        } else if (itemId == R.id.menu_refresh) {
            refresh();
        } else {
            return false;
        }
        return true;
    }

    /**
     * Deletes the file's SD mirror; only a successful delete drops the cached thumbnail, redraws
     * the icon when the file is in the shown folder and removes the sync information.
     */
    public void unsynchronizeStorageFile(IFile file) {
        IFile storage = JavaFile.getFileForMirrorOnSDCard(file);
        if (storage != null && storage.exists()) {
            if (storage.delete()) {
                final ThumbnailLoader cache = ((AppContext)fma.getApplicationContext()).getThumbnailLoader();
                cache.removeThumbnail(file.getAbsolutePath());
                IFile parent = file.getParentFile();
                if (getPathFile().equals(parent)) {
                    new ChangeThumbnailTask(file, cache.getThumbnailEdge(), fma).execute();
                }
                CopyService.removeSynchronizationInfo(storage);
            }
        }
    }

    /**
     * Batch form of unsynchronizeStorageFile; icons are redrawn once for the files whose mirror
     * was deleted. The parent is taken from the first file, so the list must not be empty.
     */
    public void unsynchronizeStorageFiles(List<IFile> files) {
        final ThumbnailLoader cache = ((AppContext)fma.getApplicationContext()).getThumbnailLoader();
        List<IFile> serviceFiles = new ArrayList<>();
        for (IFile file : files) {
            IFile storage = JavaFile.getFileForMirrorOnSDCard(file);
            if (storage != null && storage.exists()) {
                if (storage.delete()) {
                    cache.removeThumbnail(file.getAbsolutePath());
                    CopyService.removeSynchronizationInfo(storage);
                    serviceFiles.add(file);
                }
            }
        }
        IFile parent = files.iterator().next().getParentFile();
        if (getPathFile().equals(parent)) {
            new ChangeThumbnailMultipleTask(serviceFiles, cache.getThumbnailEdge(), fma).execute();
        }
    }

    /**
     * Registers the broadcast receiver and the Otto bus; onPause undoes both, so receiver and bus
     * handlers run only while resumed.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Listen to Intents from UI and service
        final IntentFilter filter = new IntentFilter();
        filter.addAction( "com.selberen.bestcrypt.action.SUCCESSFUL" );
        filter.addAction( "com.selberen.bestcrypt.action.SYNC_PAUSED_LOCAL");
        filter.addAction( "com.selberen.bestcrypt.action.SYNC_PAUSED_CLOUD");
        filter.addAction( "com.selberen.bestcrypt.action.RESTORE_FOLDER");
        filter.addAction( "com.selberen.bestcrypt.action.USB_FLASH_INACCESSIBLE");
        filter.addAction( "com.selberen.bestcrypt.action.REMOVABLE_SD_INACCESSIBLE");
        filter.addAction( "android.hardware.usb.action.USB_DEVICE_DETACHED");
        filter.addAction( "com.selberen.bestcrypt.action.FILE_PROCESSED");
        filter.addAction( "com.selberen.bestcrypt.action.SET_SYNC_ICON");
        filter.addAction( "com.selberen.bestcrypt.action.REFRESH_FOLDER" );

        // From API 33 the app actions go through LocalBroadcastManager, and only the system USB
        // detach is registered with the activity, marked exported; below 33 all actions go to the
        // activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, filter);
            // The system's USB detach reaches a registration with the context only.
            fma.registerReceiver(receiver, new IntentFilter("android.hardware.usb.action.USB_DEVICE_DETACHED"),
                    Context.RECEIVER_EXPORTED);
        } else {
            fma.registerReceiver( receiver, filter );
        }
        OttoBus.INSTANCE.register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The activity registration exists on every API level, so it is unregistered in both
        // cases, while the local manager is unregistered only where it was used.
        OttoBus.INSTANCE.unregister(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
        }
        fma.unregisterReceiver(receiver);
    }

    /**
     * A null directory means failure, with a separate message when it already existed; a new
     * directory in the shown folder reloads the list.
     */
    @Subscribe
    public void onCreateDirectoryTaskResult(CreateDirectoryMessage message) {
        IFile created = message.getCreatedDir();
        boolean isAlreadyExist = message.isDirectoryAlreadyExist();
        if (created == null) {
            Toast.makeText(fma, isAlreadyExist ? R.string.overwrite_dir_impossible : R.string.create_dir_failure, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(fma, R.string.create_dir_success, Toast.LENGTH_LONG).show();
            if (getPathFile().equals(created.getParentFile())) {
                refresh();
            }
        }
    }

    /**
     * Reports success or failure, reloads if the parent is shown, then opens the new file: text
     * types in the app's editor, other local files through the platform only when a template was
     * used and some activity can handle the content URI.
     */
    @Subscribe
    public void onCreateFileTask(CreateFileMessage message) {
        IFile created = message.getCreatedFile();
        IFile parent = message.getParent();
        boolean hasTemplate = message.hasTemplate();
        Toast.makeText(fma, created == null
                ? R.string.create_file_failure : R.string.create_file_success, Toast.LENGTH_LONG).show();
        if (getPathFile().equals(parent)) {
            refresh();
        }
        if (created != null) {
            final String mimeType = Utils.getMimeType(fma, created);
            if (OptionsFragment.isTextSupportedByAndroid(mimeType)) {
                final Intent intent = new Intent(fma, PermissionEditorActivity.class);
                intent.putExtra("org.openintents.extra.FILE", created);
                FileFactory.putMetadata(created);
                this.startActivityForResult(intent, REQUEST_CODE_VIEWER);
            } else if (created instanceof JavaFile) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The local path is wrapped in the app's content URI, and the metadata is stored
                // under that URI so a reader of the URI can be answered.
                Uri uri = Utils.buildUri("content", "com.selberen.bestcrypt.filemanager", created.getUri().getPath(),
                        "com.selberen.bestcrypt.nature.JAVA_FILE");
                intent.setDataAndType(uri, mimeType);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                FileFactory.putMetadata(uri, created);

                List<ResolveInfo> activities = fma.getPackageManager().queryIntentActivities(intent, PackageManager.GET_ACTIVITIES);
                if (hasTemplate && activities.size() > 0) {
                    startActivityForResult(intent, REQUEST_CODE_VIEWER);
                }
            }
        }
    }

    /**
     * isUploaded has three states: true drops thumbnails and either reloads, when a refresh is
     * needed and the first file's folder is shown, or redraws icons; false reports the save
     * failed; null reports failed sync when the first file is a cloud file. The file list must not
     * be empty.
     */
    @Subscribe
    public void onSaveAttributeMultipleTaskComplete(SaveAttributesMultipleMessage message) {
        Boolean isUploaded = message.isUploaded();
        List<IFile> isSynchronized = message.getFiles();
        if (isUploaded != null) {
            if (isUploaded) {
                final ThumbnailLoader cache = ((AppContext)fma.getApplicationContext()).getThumbnailLoader();
                for (IFile file: isSynchronized) {
                    boolean isRemoved = cache.removeThumbnail(file.getAbsolutePath());
                    System.out.println("YYYYYYYYY isRemoved " + isRemoved);
                }
                if (message.isRefreshNeeded()) {
                    IFile fileHolder = isSynchronized.iterator().next();
                    IFile mf = fileHolder.getParentFile();
                    if (getPathFile().equals(mf)) {
                        refresh();
                        return;
                    }
                }
                new ChangeThumbnailMultipleTask(isSynchronized, cache.getThumbnailEdge(), fma).execute();
            } else {
                Toast.makeText(fma, R.string.attribute_file_not_saved, Toast.LENGTH_LONG).show();
            }
        } else {
            IFile fileHolder = isSynchronized.iterator().next();
            if (fileHolder instanceof ICloudFile) {
                Toast.makeText(fma, R.string.attribute_file_not_saved_sync, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Updates only rows currently visible. Each row's icon tag holds its adapter position, so the
     * row whose item equals the file gets the new bitmap, which is also put in the hard cache.
     */
    @Subscribe
    public void onChangeThumbnailTaskComplete(ChangeThumbnailMessage message) {
        IFile file = message.getFile();
        Bitmap bitmap = message.getBitmap();
        if (bitmap != null) {
            LoaderListAdapter adapter = getAdapter();
            ListView list = getListView();
            for (int i = 0; i < list.getChildCount(); i++) {
                final View view = list.getChildAt(i);
                ViewHolder viewHolder = (ViewHolder) view.getTag();
                int position = (int) viewHolder.icon.getTag();
                IFile item = adapter.getItem(position);
                if (item != null) {
                    boolean equals = item.equals(file);
                    if (equals) {
                        viewHolder.icon.setImageBitmap(bitmap);
                        final ThumbnailLoader cache = ((AppContext) fma.getApplicationContext()).getThumbnailLoader();
                        cache.addPreviewToHardBitmapCache(file.getAbsolutePath(), bitmap);
                    }
                }
            }
        }
    }

    /**
     * Same row matching as the single-thumbnail handler, repeated for each overlay that carries a
     * bitmap.
     */
    @Subscribe
    public void onChangeThumbnailMultipleTaskComplete(ChangeThumbnailMultipleMessage message) {
        List<FileIconOverlay> tasks = message.getFileIconOverlays();
        final ThumbnailLoader cache = ((AppContext)fma.getApplicationContext()).getThumbnailLoader();
        for (FileIconOverlay entry : tasks) {
            IFile file = entry.getFile();
            Bitmap bitmap = entry.getBitmap();
            if (bitmap != null) {
                ListView list = getListView();
                for (int i = 0; i < list.getChildCount(); i++) {
                    final View view = list.getChildAt(i);
                    ViewHolder viewHolder = (ViewHolder) view.getTag();
                    int position = (int) viewHolder.icon.getTag();
                    IFile item = getAdapter().getItem(position);
                    if (item != null) {
                        boolean equals = item.equals(file);
                        if (equals) {
                            System.out.println("ZZZZZZZZZZ ");
                            viewHolder.icon.setImageBitmap(bitmap);
                            cache.addPreviewToHardBitmapCache(file.getAbsolutePath(), bitmap);
                        }
                    }
                }
            }
        }
    }

    /**
     * When the shown folder no longer exists, the list returns to the primary storage root;
     * results for other folders are ignored.
     */
    @Subscribe
    public void onCheckPathFileTaskComplete(CheckPathFileMessage message) {
        if (!message.isPathFileExist()) {
            IFile pathFile = message.getPathFile();
            if(pathFile.equals(getPathFile())) {
                final FileHolder fh = new FileHolder(PrimaryStorage.getPrimaryStorageRoot());
                openInformingPathBar( fh );
            }
        }
    }

    /**
     * After a storage close, a result above 0 means success; anything else only shows which
     * storage was not closed. On success the list may leave the storage: to the root when the
     * close came with leaving the cloud or share, to the storage's parent folder when the shown
     * folder is inside the closed storage, or only reloads when the parent folder is shown and
     * this was the last task.
     */
    @Subscribe
    public void onCloseStorageTaskResult(CloseStorageMessage message) {
        int result = message.getResult();
        boolean isStorageFromSynchronizeFolder = message.isStorageFromSyncFolder();
        IFile storageFile = message.getStorageFile();
        IFile storageParentFolder = message.getStorageParentFolder();
        fma.invalidateOptionsMenu();
        if (result > 0) {
            // A storage from the sync folder is synced again after closing.
            if (isStorageFromSynchronizeFolder) {
                fma.syncStorage(storageFile, true);
            }
            ThumbnailLoader loader = ((AppContext)fma.getApplicationContext()).getThumbnailLoader();
            loader.setPreviewLoadingCancelled(false);
            // Leaving a cloud or share logs out only when no storages remain open on it.
            if (message.isLeaveCloudOrShare()) {
                if (storageFile instanceof ShareFile && Storages.getOpenStoragesOnShare(storageFile.getUri()).isEmpty()) {
                    fma.logoutFromShare(storageFile.getUri());
                } else if (storageFile instanceof ICloudFile) {
                    Clouds client = Clouds.getCloudByUri(storageFile.getUri());
                    if (Storages.getOpenStoragesOnCloud(client).isEmpty()) {
                        fma.logoutFromCloud(client);
                    }
                }
            }
            fma.setOpenStoragesCounter(Storages.getOpenStoragesNumber());
            fma.renewBookmarks();
            //if close storage from context menu
            if (message.isLeaveCloudOrShare()) {
                final FileHolder fh = new FileHolder(PrimaryStorage.getPrimaryStorageRoot(), fma);
                openInformingPathBar ( fh );
                return;
            } else if (fma.backToOrphaned()) {
                return;
            }
            IFile file = getPathFile();
            // A folder that Storages reports as hidden is replaced by the primary storage root.
            if (file != null && Storages.isPathHidden(file)) {
                FileHolder fileHolder = new FileHolder(PrimaryStorage.getPrimaryStorageRoot(), fma);
                openInformingPathBar(fileHolder);
                return;
            }
            if (file != null) {
                // On a share, no network or a dead service sends the list to the primary storage
                // root before any storage check.
                String share = Shares.getInstance().getShareTitle(file.getUri());
                if (share != null) {
                    if (!Connectivity.isConnectionPresent(fma)) {
                        Toast.makeText(fma, R.string.internet_not_available, Toast.LENGTH_LONG).show();
                        fma.getPathBar().cd(PrimaryStorage.getPrimaryStorageRoot(), false);
                        return;
                    } else if ( Shares.getInstance().isOnDisconnectedService( share )
                            || !Shares.getInstance().getService(share).isConnectionAlive()) {
                        Toast.makeText(fma, R.string.share_not_connected, Toast.LENGTH_LONG).show();
                        fma.getPathBar().cd(PrimaryStorage.getPrimaryStorageRoot(), false);
                        return;
                    } else if (Storages.isStorageOrInsideOfStoragePath(storageFile, file.getUri())
                            && !Clouds.isFileOnDisconnectedCloud(file, fma)
                            && !Shares.isFileOnDisconnectedShare(file, fma)) {
                        FileHolder fileHolder = new FileHolder(storageParentFolder, fma);
                        openInformingPathBar(fileHolder);
                        return;
                    } else if (file.equals(storageParentFolder) && message.isLastTask()) {
                        refresh();
                    }
                } else {
                    if (Storages.isStorageOrInsideOfStoragePath(storageFile, file.getUri())
                            && !Clouds.isFileOnDisconnectedCloud(file, fma)
                            && !Shares.isFileOnDisconnectedShare(file, fma)) {
                        FileHolder fileHolder = new FileHolder(storageParentFolder, fma);
                        openInformingPathBar(fileHolder);
                        return;
                    } else if (file.equals(storageParentFolder) && message.isLastTask()) {
                        refresh();
                    }
                }
            }
        } else {
            Toast.makeText(fma, getString(R.string.storages_not_closed, storageFile.getName()), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reloads when the cleaned folder is shown, then checks the delete result in the background;
     * its answer comes back as FilesDeletedCheckMessage.
     */
    @Subscribe
    public void onDeleteEmptyFoldersComplete(DeleteEmptyFoldersMessage message) {
        IFile parent = message.getParentFolder();
        if (getPathFile().equals(parent)) {
            refresh();
        }
        new FilesDeletedCheckTask(message.getResult()).execute();
    }

    @Subscribe
    public void onFilesDeletedCheckTaskComplete(FilesDeletedCheckMessage message) {
        if (!message.isSuccessful()) {
            Toast.makeText(fma, R.string.delete_failure, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reloads if the source folder is shown. Incompletely downloaded files after a failed delete
     * go to the activity's dialog; otherwise the clipboard is pasted into the target folder, so a
     * deletion started from paste continues with the paste.
     */
    @Subscribe
    public void onDeleteFilesTaskComplete(FilesDeleteMessage message) {
        boolean isSuccessful = message.isSuccessful();
        ArrayList<IFile> filesIncomplete = message.getFilesIncomplete();
        ArrayList<IFile> allFilesToDelete = message.getFilesToDelete();
        IFile parent = message.getSourceFolder();
        IFile folderToPaste = message.getFolderToPaste();
        if (getPathFile().equals(parent)) {
            refresh();
        }
        if (!isSuccessful && filesIncomplete.size() > 0) {
            fma.showIncompleteDownloadDialog(filesIncomplete, allFilesToDelete, folderToPaste);
            return;
        }
        CopyHelper copyHelper = ((AppContext)fma.getApplicationContext()).getCopyHelper();
        try {
            copyHelper.paste(fma, folderToPaste);
        } catch (RuntimeException e) {
            e.printStackTrace();
            Utils.showToast(fma, R.string.selection_huge);
        }
        fma.invalidateOptionsMenu();
    }

    /**
     * A successful rename reloads the shown parent folder and tells the media scanner the old item
     * was removed and the new one added.
     */
    @Subscribe
    public void onRenameFileTaskResult(RenameFileMessage message) {
        IFile from = message.getFrom();
        IFile dest = message.getDest();
        boolean isRenamed = message.isFileRenamed();
        if (isRenamed) {
            IFile parent = from.getParentFile();
            if (getPathFile().equals(parent)) {
                refresh();
            }
            MediaScannerUtils.informItemDeleted(fma, from);
            MediaScannerUtils.informItemAdded(fma, dest);
        }
        Toast.makeText(fma, isRenamed ? R.string.rename_success : R.string.rename_failure, Toast.LENGTH_SHORT).
                show();
    }

    /**
     * Finishes a directory change: updates the path bar if the folder exists, builds a Storage for
     * storage files, drops queued thumbnail work and opens the entry. Keyboard and input mode are
     * reset only when the path bar reports the folder changed.
     */
    @Subscribe
    public void onChangeDirectoryTaskComplete(ChangeDirectoryMessage message) {
        IFile newCurrentDir = message.getNewCurrentDir();
        boolean isNewDirectoryExist = message.isNewDirectoryExist();
        boolean isStorageByExtension = message.isStorageByExtension();
        boolean isFileOnDisconnectedRemote = message.isFileOnDisconnectedRemote();
        boolean isForceNoAnim = message.isForceNoAnim();

        PathBar pathBar = fma.getPathBar();
        ThumbnailLoader thumbnailLoader = ((AppContext) fma.getApplicationContext()).getThumbnailLoader();
        if (isNewDirectoryExist && pathBar != null)
            pathBar.onDirectoryExists(newCurrentDir, thumbnailLoader, isForceNoAnim);
        thumbnailLoader.setPreviewLoadingCancelled(false);
        IStorage storage = isStorageByExtension ? new Storage(newCurrentDir, fma) : null;
        System.out.println("file instanceof NativeFile " + (newCurrentDir instanceof NativeFile) + "  time " + System.currentTimeMillis());
        if (isFileOnDisconnectedRemote)
            Toast.makeText(fma, R.string.disconnected_network_resource, Toast.LENGTH_SHORT).show();
        thumbnailLoader.clearUnexecutedTasks();
        open(new FileHolder(newCurrentDir, fma), storage);

        if (pathBar == null || !pathBar.isDirectoryChanged()) {
            Logger.log(Log.WARN, "DIR_PathBar", "Input path does not exist or is not a folder!");
            return;
        }
        InputMethodManager imm = (InputMethodManager) fma.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(pathBar.getWindowToken(), 0);

        if (pathBar.getMode() == PathBar.Mode.MANUAL_INPUT)
            pathBar.switchToStandardInput();
    }

    /**
     * A typed path is refused for a disconnected cloud root, a disconnected share, and the sync
     * and working folders or anything inside them; a null path means it does not exist.
     */
    @Subscribe
    public void onManualInputCdTaskComplete(ManualInputCdMessage message) {
        IFile file = message.getPathFile();
        PathBar pathBar = fma.getPathBar();
        if (file != null) {
            Clouds cloud = null;
            if (file instanceof ICloudFile)
                cloud = ((ICloudFile) file).getCloud();
            if (cloud != null && cloud.isRootOfDisconnectedService(file)) {
                Utils.showToast(fma, R.string.share_inaccessible);
            } else if (file instanceof ShareFile && Shares.getInstance().isOnDisconnectedService(file.getUri())) {
                Utils.showToast(fma, R.string.view_impossible_folder);
            } else if (file.equals(PrimaryStorage.getDefaultSyncDir()) || FileUtils.isFileInsideOfFolder(file, PrimaryStorage.getDefaultSyncDir())) {
                Utils.showToast(fma, R.string.view_impossible_folder);
            } else if (file.equals(PrimaryStorage.getDefaultWorkingDir()) || FileUtils.isFileInsideOfFolder(file, PrimaryStorage.getDefaultWorkingDir())) {
                Utils.showToast(fma, R.string.view_impossible_folder);
            } else if (pathBar != null) {
                pathBar.cd(file, false);
            }
        } else {
            Utils.showToast(fma, R.string.input_not_exists);
        }
    }

    /**
     * An empty map leaves the adapter untouched; otherwise free-space values are set and the list
     * is redrawn.
     */
    @Subscribe
    public void onGetUsableSpaceTaskComplete(GetUsableSpaceMessage message) {
        Map<Uri, Long> map = message.getUsableSpaceMap();
        if (!map.isEmpty()) {
            FileHolderListAdapter adapter = (FileHolderListAdapter) getListView().getAdapter();
            adapter.setUsableSpaceMap(map);
            adapter.notifyDataSetChanged();
        }
    }

    private void checkStorageForWritability(IFile parent, int messageId) {
        // Currently does nothing.
    }
}
