/*
 * Shows a loader-backed list of storages or cloud entries inside FileManagerActivity, with the
 * mode picked by a title resource id: My Storages, Open Storages or a cloud type. onViewCreated
 * reads the root and title id from the arguments or saved state, sets up the path bar, adapter,
 * menus and scroll position, and then starts the loader. getLoader searches by title id or by
 * root, and onLoadFinished either hands results to the superclass or, for My Storages, stores them
 * in the bookmark database and reloads the list from there. Contextual copy, move and delete go
 * through the app-wide CopyHelper or a DeleteDialog, and refuse open storages. While resumed, the
 * fragment listens on OttoBus for close, delete and rename results.
 */
package com.selberen.bestcrypt.fragment;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Loader;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.selberen.bestcrypt.AppContext;
import com.selberen.bestcrypt.R;
import com.selberen.bestcrypt.activity.BaseActivity;
import com.selberen.bestcrypt.activity.IdleActivity;
import com.selberen.bestcrypt.activity.filemanager.FileManagerActivity;
import com.selberen.bestcrypt.adapter.LoaderListAdapter;
import com.selberen.bestcrypt.adapter.OrphanedListAdapter;
import com.selberen.bestcrypt.adapter.navdrawer.NavigationGroups;
import com.selberen.bestcrypt.cloud.Clouds;
import com.selberen.bestcrypt.crypt.Storages;
import com.selberen.bestcrypt.dialog.DeleteDialog;
import com.selberen.bestcrypt.dialog.DeleteResult;
import com.selberen.bestcrypt.file.FileHolder;
import com.selberen.bestcrypt.file.IFile;
import com.selberen.bestcrypt.file.local.JavaFile;
import com.selberen.bestcrypt.file.removable.SafFile;
import com.selberen.bestcrypt.file.removable.SafFileSd;
import com.selberen.bestcrypt.file.removable.SafFileUsb;
import com.selberen.bestcrypt.loader.SearchLoader;
import com.selberen.bestcrypt.misc.ScrollPosition;
import com.selberen.bestcrypt.misc.Themer;
import com.selberen.bestcrypt.ottobus.OttoBus;
import com.selberen.bestcrypt.ottobus.message.CloseStorageMessage;
import com.selberen.bestcrypt.ottobus.message.DeleteEmptyFoldersMessage;
import com.selberen.bestcrypt.ottobus.message.FilesDeletedCheckMessage;
import com.selberen.bestcrypt.ottobus.message.RenameFileMessage;
import com.selberen.bestcrypt.provider.BookmarkProvider;
import com.selberen.bestcrypt.service.copy.CopyHelper;
import com.selberen.bestcrypt.service.copy.CopyService;
import com.selberen.bestcrypt.util.MediaScannerUtils;
import com.selberen.bestcrypt.util.Utils;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * List fragment for: My Storages, Open Storages and Cloud types.
 */
public class OrphanedListFragment extends MultiChoiceLoaderListFragment
{
    public static final String FRAGMENT_TAG_ORPHANED = "orphaned_fragment";

    /**
     * Argument key for the title resource id; that id alone selects the mode, and isMyStorages and
     * isOpenStorages compare against it.
     */
    public static final String EXTRA_TITLE_RES_ID = "EXTRA_TITLE_RES_ID";
    /**
     * Bundle keys for the state kept across recreation: root, title id and list scroll position.
     */
    private static final String ROOT = "ROOT";
    private static final String TITLE_RES_ID = "TITLE_RES_ID";
    private static final String IS_MENU_ACTION_ENABLED = "IS_MENU_ACTION_ENABLED";
    private static final String IS_CONTEXTUAL_ACTION_ENABLED = "IS_CONTEXTUAL_ACTION_ENABLED";
    private static final String STATE_POS = "pos";
    private static final String STATE_TOP = "top";
    /**
     * Both initLoader and restartLoader use this one id, so a restart replaces the same loader
     * rather than adding another.
     */
    private static final int LOADER_ID = 1;

    /**
     * Folder to search; when it is null and the title id is positive, getLoader searches by title
     * id instead.
     */
    private IFile mRoot;
    /**
     * Stays -1 until onViewCreated; reading a missing argument with getInt gives 0, which matches
     * none of the mode checks.
     */
    private int mTitleResId = -1;
    private ActionBar ab;
    /**
     * Set only when the host is a FileManagerActivity and cleared on detach; most methods below
     * dereference it without a check, so they need that host while attached.
     */
    private FileManagerActivity fma;

    @Override
    @SuppressWarnings("deprecation")
    public void onAttach(Context context)
    {
        super.onAttach(context);
        try
        {
            // A host of another type throws ClassCastException here, which is swallowed, leaving
            // fma and ab null.
            fma = (FileManagerActivity) context;
            ab = fma.getActionBar();
        }
        catch (ClassCastException e)
        {
        }
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // From M on, the Context overload has already done the cast before this runs, so the cast
        // is repeated only on older platforms, where the framework has no onAttach(Context).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            try
            {
                fma = (FileManagerActivity) activity;
                ab = fma.getActionBar();
            }
            catch (ClassCastException e)
            {
            }
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Drops the activity references so the detached fragment does not keep the old host.
        fma = null;
        ab = null;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putParcelable(ROOT, mRoot);
        savedInstanceState.putInt(TITLE_RES_ID, mTitleResId);

        // The position and pixel offset of the first visible row are saved together; the offset is
        // written only when a row is laid out, and otherwise restore reads 0.
        savedInstanceState.putInt(STATE_POS, getListView().getFirstVisiblePosition());
        if (getListView().getChildCount() > 0)
        {
            savedInstanceState.putInt(STATE_TOP, getListView().getChildAt(0).getTop());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.file_list_orphaned, null);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        view.setBackgroundResource(Themer.getThemedResourceId(getActivity(),
                R.attr.windowContentBackground));
        // On first creation the arguments supply root and title; after recreation the saved state
        // replaces them.
        if (savedInstanceState == null)
        {
            mRoot = getArguments().getParcelable("org.openintents.extra.DIR_PATH");
            mTitleResId = getArguments().getInt(EXTRA_TITLE_RES_ID);
        }
        else
        {
            mRoot = savedInstanceState.getParcelable(ROOT);
            mTitleResId = savedInstanceState.getInt(TITLE_RES_ID);
        }
        IFile fakeRoot;
        // Cloud type ids share the sync group's fake folder as the path bar's root; any other mode
        // gets a fake path built from the separator followed by the localized title.
        if (Clouds.getCloudTypeResIdSet().contains(mTitleResId))
        {
            fakeRoot = NavigationGroups.getFakeFolder(NavigationGroups.GROUP_SYNC);
        }
        else
        {
            fakeRoot = new JavaFile(new File(IFile.SEPARATOR + fma.getString(mTitleResId)));
        }
        fma.getPathBar().setFakeInitialDirectory(fakeRoot);
        setActionsEnabled(true);
        setMenuEnabled(true);

        setListAdapter(new OrphanedListAdapter());

        setListChoiceListener(new CustomMultiChoiceModeListener(this));
        initMenuActions(); // in superclass

        setToggleListener(); // in superclass

        // Runs only on first creation when the host is picking a file.
        if (savedInstanceState == null && fma.isPickAction())
        {
            fma.removeBottomSpace();
        }

        setEmptyMessage(mTitleResId);
        setSubTitle(mTitleResId);

        // For My Storages, storages cached in the database are shown at once, while the loader
        // searches for current ones.
        if (isMyStorages())
        {
            showPreviouslyFoundExistingStoragesAsync();
        }
        // Bottom space is removed in landscape and on tablets in portrait, so phones in portrait
        // are the only case that keeps it.
        if (fma.getScreenOrientation() == Configuration.ORIENTATION_LANDSCAPE)
        {
            fma.removeBottomSpace();
        }
        else
        {
            boolean isLandscape = getResources().getBoolean(R.bool.isLandscape);
            boolean isTablet = getResources().getBoolean(R.bool.isTablet);
            if (isTablet && !isLandscape)
            {
                fma.removeBottomSpace();
            }
        }
        // Restores the scroll position saved by onSaveInstanceState.
        if (savedInstanceState != null)
        {
            int position = savedInstanceState.getInt(STATE_POS);
            int top = savedInstanceState.getInt(STATE_TOP);
            ScrollPosition scrollPosition = new ScrollPosition(position, top);
            Utils.scrollToPosition(getListView(), scrollPosition, true);
        }

        // The loading indicator stays until the loader delivers a result.
        showLoading(true);
        initLoader();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // The choice listener is removed together with the view it was attached to.
        removeListChoiceListener();
    }

    @Override
    public void refresh()
    {
        restartLoader();
        if (!isLoaderRunning())
        {
            showLoading(true);
        }
    }

    public void initLoader()
    {
        // While a load is running, a second request does not start another one; the superclass
        // pending-restart counter records it instead.
        if (!isLoaderRunning())
        {
            setLoaderRunning(true);

            getLoaderManager().initLoader(LOADER_ID, null, this);
        }
        else
        {
            incrementPendingRestartCounter();
        }
    }

    @Override
    public void restartLoader()
    {
        if (!isLoaderRunning())
        {
            setLoaderRunning(true);

            getLoaderManager().restartLoader(LOADER_ID, null, this);
        }
        else
        {
            incrementPendingRestartCounter();
        }
    }

    private void showPreviouslyFoundExistingStorages()
    {
        int sortBy = OptionsFragment.getSortBy(getActivity());
        boolean isAscending = OptionsFragment.getAscending(getActivity());
        List<IFile> files = BookmarkProvider.getDbStorage().getPreviouslyFoundExistingStoragesFromDb(sortBy, isAscending);
        getAdapter().setData(files);
    }

    private void showPreviouslyFoundExistingStoragesAsync()
    {
        int sortBy = OptionsFragment.getSortBy(getActivity());
        boolean isAscending = OptionsFragment.getAscending(getActivity());
        new ShowStoragesFromDbTask(isAscending, sortBy, this).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    private void setSubTitle(int typeResId)
    {
        String subTitle = null;
        if (Clouds.getCloudTypeResIdSet().contains(typeResId))
        {
            subTitle = getString(R.string.sync_files, getString(mTitleResId));
        }
        else if (typeResId > 0)
        {
            subTitle = getString(typeResId);
        }
        if (ab != null && subTitle != null)
        {
            ab.setSubtitle(subTitle);
        }
    }

    private void setEmptyMessage(int titleResId)
    {
        int textId = -1;
        // setting empty message
        if (titleResId == R.string.group_open_storages)
        {
            textId = R.string.empty_open_storages;
        }
        else if (isMyStorages())
        {
            textId = R.string.empty_my_storages;
        }
        if (textId > 0)
        {
            setEmptyText(textId);
        }
    }

    @Override
    protected void chooseAction(IFile file)
    {
        if (file instanceof SafFile)
        {
            if (file instanceof SafFileSd)
            {
                SafFileSd safFileSd = (SafFileSd) file;
                if (safFileSd.getMetaData() == null)
                {
                    file = SafFileSd.restoreFromPath(file.getAbsolutePath());
                }
            }
            else if (file instanceof SafFileUsb)
            {
                SafFileUsb safFileUsb = (SafFileUsb) file;
                if (safFileUsb.getMetaData() == null)
                {
                    file = SafFileUsb.restoreFromPath(file.getAbsolutePath());
                }
            }
        }
        if (file != null && file.exists())
        {
            fma.onItemClickedOrphaned(new FileHolder(file, getActivity()), mTitleResId);
        }
        else
        {
            if (isMyStorages())
            {
                Toast.makeText(getActivity(), R.string.storage_not_exists, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected boolean handleSingleSelectionAction(ActionMode mode, MenuItem item, IFile file)
    {
        if (file == null)
        {
            Toast.makeText(getActivity(), R.string.checked_file_inaccessible, Toast.LENGTH_LONG).show();
            return false;
        }
        boolean finish = true;
        // The shared CopyHelper is cleared first, so a new copy or cut does not merge with an
        // earlier pending one.
        CopyHelper copyHelper = getEmptyCopyHelper();

        final FileHolder fileHolder = new FileHolder(file, getActivity());
        //check whether we're selecting an open storage
        boolean isOpenStorage = Storages.isFileOpenStorage(file.getUri());

        int itemId = item.getItemId();
        {
            if (itemId == R.id.menu_copy) {
                finish = true;
                mode.finish();
                if (isOpenStorage)
                {
                    showServiceDialogOneButton(getString(R.string.entry_is_open_storage_copy));
                }
                else
                {
                    copyHelper.copy(fileHolder);
                }
            } else if (itemId == R.id.menu_move) {
                finish = true;
                mode.finish();
                if (isOpenStorage)
                {
                    showServiceDialogOneButton(getString(R.string.entry_is_open_storage_move));
                }
                else
                {
                    copyHelper.cut(fileHolder);
                }
            } else if (itemId == R.id.menu_delete) {
                finish = true;
                mode.finish(); /* Action picked, so close the CAB */
                if (isOpenStorage)
                {
                    showServiceDialogOneButton(getString(R.string.entry_is_open_storage_delete));
                }
                else if (CopyService.isItemBlocked(file))
                {
                    showServiceDialogOneButton(getString(R.string.entry_is_blocked));
                }
                else
                {
                    // My Storages deletes straight away and drops the row from the adapter without
                    // a confirmation; other modes hand a one-item list to DeleteDialog.
                    if (isMyStorages())
                    {
                        if (file.delete())
                        {
                            ((LoaderListAdapter) getListAdapter()).remove(file);
                        }
                        else
                        {
                            showServiceDialogOneButton(getString(R.string.operation_impossible));
                        }
                    }
                    else
                    {
                        ArrayList<IFile> files = new ArrayList<IFile>(1);
                        files.add(file);
                        fma.showDeleteDialog(new DeleteDialog(), DeleteDialog.class.getName(), new DeleteResult(files));
                    }
                }
            } else if (itemId == R.id.menu_show_in_folder) {
                finish = true;
                mode.finish();
                fma.showInFolderOrphaned(file);
            } else {
                // Unhandled ids return false.
                finish = false;
            }
        }
        return finish;
    }

    @Override
    protected boolean handleMultipleSelectionAction(ActionMode mode, MenuItem item, List<IFile> checkedFiles)
    {
        boolean finish = true;
        CopyHelper copyHelper = getEmptyCopyHelper();
        ArrayList<IFile> files = getCheckedFiles(checkedFiles);
        IFile file = files.get(0);

        boolean atLeastOneStorageOpen = Storages.isStorageOpenInsideOfEntries(getCheckedItems());

        int itemId = item.getItemId();
        {
            if (itemId == R.id.menu_delete) {
                finish = true;
                mode.finish(); /* Action picked, so close the CAB */
                if (atLeastOneStorageOpen)
                {
                    showServiceDialogOneButton(getString(R.string.entries_have_open_storage_delete));
                }
                else if (CopyService.isItemBlocked(file))
                {
                    showServiceDialogOneButton(getString(R.string.entries_are_blocked));
                }
                else
                {
                    fma.showDeleteDialog(new DeleteDialog(), DeleteDialog.class.getName(), new DeleteResult(files));
                }
            } else if (itemId == R.id.menu_move) {
                finish = true;
                mode.finish();
                if (atLeastOneStorageOpen)
                {
                    showServiceDialogOneButton(getString(R.string.entries_have_open_storage_move));
                }
                else
                {
                    List<FileHolder> fileHolders = new ArrayList<FileHolder>(files.size());
                    for (IFile f : checkedFiles)
                    {
                        FileHolder fileHolder = new FileHolder(f, getActivity());
                        fileHolders.add(fileHolder);
                    }
                    copyHelper.cut(fileHolders);
                }
            } else if (itemId == R.id.menu_copy) {
                finish = true;
                mode.finish();
                if (atLeastOneStorageOpen)
                {
                    showServiceDialogOneButton(getString(R.string.entries_have_open_storage_copy));
                }
                else
                {
                    List<FileHolder> fileHolders = new ArrayList<FileHolder>(files.size());
                    for (IFile f : checkedFiles)
                    {
                        FileHolder fileHolder = new FileHolder(f, getActivity());
                        fileHolders.add(fileHolder);
                    }
                    copyHelper.copy(fileHolders);
                }
            } else {
                finish = false;
            }
        }
        return finish;
    }

    @Override
    protected void inflateSingleChoiceMenu(MenuInflater menuInflater, Menu menu)
    {
        menuInflater.inflate(R.menu.cab_orphaned_single, menu);

        boolean showAll = !isOpenStorages();
        for (int i = 0; i < menu.size(); i++)
        {
            MenuItem item = menu.getItem(i);
            item.setVisible(showAll);
        }
        boolean showShowInFolder = isMyStorages() || isOpenStorages();
        MenuItem showInFolderItem = menu.findItem(R.id.menu_show_in_folder);
        showInFolderItem.setVisible(showShowInFolder);
    }

    @Override
    protected void inflateMultipleChoiceMenu(MenuInflater menuInflater, Menu menu)
    {
        if (isOpenStorages())
        {
            return;
        }
        menuInflater.inflate(R.menu.cab_orphaned_multi, menu);
    }

    // in: CAB single/multi-choice
    private CopyHelper getCopyHelper()
    {
        return ((AppContext) getActivity().getApplication()).getCopyHelper();
    }

    private CopyHelper getEmptyCopyHelper()
    {
        CopyHelper copyHelper = getCopyHelper();
        if (copyHelper.canPaste())
        {
            copyHelper.clear();
        }
        return copyHelper;
    }

    /**
     * Requires the host to be an IdleActivity; any other host throws ClassCastException.
     */
    private void showServiceDialogOneButton(String text)
    {
        ((IdleActivity) getActivity()).showServiceDialogOneButton(text);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        // The storage menu is added only for the two storage groups.
        if (isMyStorages() || isOpenStorages())
        {
            inflater.inflate(R.menu.orphaned_filelist, menu);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        for (int i = 0; i < menu.size(); i++)
        {
            MenuItem item = menu.getItem(i);
            final int id = item.getItemId();
            if (id == R.id.menu_create_storage || id == R.id.menu_unmount_all)
            {
                continue;
            }
            item.setVisible(false);
        }
        MenuItem item = menu.findItem(R.id.menu_create_storage);
        if (item != null)
        {
            item.setVisible(isMyStorages());
        }
        item = menu.findItem(R.id.menu_unmount_all);
        if (item != null)
        {
            item.setVisible(isOpenStorages() && Storages.areStoragesOpen());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        {
            if (itemId == R.id.menu_create_storage) {
                // Creating is refused with a limit message once Storages reports the maximum
                // number of open storages.
                if (Storages.isMaxOpenStoragesNumberAchieved())
                {
                    showServiceDialogOneButton(getString(R.string.mounted_too_much, 4));
                }
                else
                {
                    fma.onCreateStorageOrphaned(mTitleResId);
                }
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Returns a new SearchLoader that is ready to execute.
     *
     * @return A new SearchLoader that is ready to execute.
     */
    @Override
    protected Loader<List<IFile>> getLoader()
    {
        // A title-only request, with no root and a positive id, runs a search by type; otherwise
        // the search runs under mRoot.
        if (mRoot == null && mTitleResId > 0)
        {
            return new SearchLoader((BaseActivity) getActivity(), mTitleResId);
        }
        return new SearchLoader((BaseActivity) getActivity(), mRoot, null);
    }

    @Override
    public void onLoadFinished(Loader<List<IFile>> loader, List<IFile> data)
    {
        // For My Storages the results are not shown directly: they update the database, and the
        // asynchronous database read fills the adapter, keeping the list in the stored sort order.
        if (isMyStorages())
        {
            BookmarkProvider.getDbStorage().updateExistingStorages(data);
            invalidateActionMode();
            showPreviouslyFoundExistingStoragesAsync();
        }
        else
        {
            super.onLoadFinished(loader, data);
        }
    }

    public boolean isMyStorages()
    {
        return mTitleResId == R.string.group_my_storages;
    }

    public boolean isOpenStorages()
    {
        return mTitleResId == R.string.group_open_storages;
    }

    public int getTitleResId()
    {
        return mTitleResId;
    }

    @Override
    protected boolean isContextualModeDisabled(int checkedCount)
    {
        // Example: checking two entries in Open Storages disables the contextual mode, while one
        // entry keeps it enabled.
        return checkedCount > 1 && isOpenStorages();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The fragment is subscribed only between onResume and onPause, so results posted while it
        // is paused are not delivered to it.
        OttoBus.INSTANCE.register(this);
    }

    @Override
    public void onPause()
    {
        OttoBus.INSTANCE.unregister(this);
        super.onPause();
    }

    //region Handling CloseStorageTask result

    @Subscribe
    public void onCloseStorageTaskResult(CloseStorageMessage message)
    {
        int result = message.getResult();
        boolean isStorageFromSyncFolder = message.isStorageFromSyncFolder();
        boolean isLastTask = message.isLastTask();
        IFile storageFile = message.getStorageFile();

        if (result > 0)
        {
            fma.setOpenStoragesCounter(Storages.getOpenStoragesNumber());
            fma.renewBookmarks();
            if (isLastTask && mTitleResId == R.string.group_open_storages)
            {
                refresh();
            }

            if (isStorageFromSyncFolder)
            {
                fma.syncStorage(storageFile, true);
            }
            AppContext appContext = (AppContext) fma.getApplicationContext();
            appContext.getThumbnailLoader().setPreviewLoadingCancelled(false);
        }
        else
        {
            Toast.makeText(fma, getString(R.string.storages_not_closed, storageFile.getName()),
                    Toast.LENGTH_LONG).show();
        }
        fma.invalidateOptionsMenu();
    }

    @Subscribe
    public void onDeleteEmptyFoldersComplete(DeleteEmptyFoldersMessage message)
    {
        refresh();
        // The check's outcome returns as a FilesDeletedCheckMessage, handled below.
        new FilesDeletedCheckTask(message.getResult()).execute();
    }

    @Subscribe
    public void onFilesDeletedCheckTaskComplete(FilesDeletedCheckMessage message)
    {
        if (!message.isSuccessful())
        {
            Toast.makeText(fma, R.string.delete_failure, Toast.LENGTH_SHORT).show();
        }
    }

    @Subscribe
    public void onRenameFileTaskResult(RenameFileMessage message)
    {
        IFile src = message.getFrom();
        IFile dest = message.getDest();
        boolean success = message.isFileRenamed();

        int toastMessageId;
        if (success)
        {
            toastMessageId = R.string.rename_success;

            if (isOpenStorages())
            {
                refresh();
            }

            // Update Android's media library information
            MediaScannerUtils.informItemDeleted(fma, src);
            MediaScannerUtils.informItemAdded(fma, dest);
        }
        else
        {
            toastMessageId = R.string.rename_failure;
        }
        Toast.makeText(fma, toastMessageId, Toast.LENGTH_SHORT).show();
    }
    //endregion
}
