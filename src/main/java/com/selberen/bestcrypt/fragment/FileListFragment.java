/*
 * Shows one directory's contents in a list, loaded by a FileLoader that reads its sort and
 * visibility settings from OptionsFragment each time it is created. The directory comes from the
 * fragment arguments on a fresh start, or from saved state after recreation. Before any load, a
 * path that names a file is swapped for its parent, and a SAF path must have granted access.
 * initLoader and restartLoader start a load only when none is running; otherwise they queue a
 * pending restart, which the base class replays when the running load finishes. After a successful
 * load, archive storages found in the list get a background usable-space check, and relevant
 * preference changes call the subclass's refresh().
 */
package com.selberen.bestcrypt.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.selberen.bestcrypt.AppContext;
import com.selberen.bestcrypt.R;
import com.selberen.bestcrypt.adapter.FileHolderListAdapter;
import com.selberen.bestcrypt.adapter.ViewHolder;
import com.selberen.bestcrypt.crypt.Storages;
import com.selberen.bestcrypt.file.FileHolder;
import com.selberen.bestcrypt.file.IFile;
import com.selberen.bestcrypt.file.container.NativeFile;
import com.selberen.bestcrypt.file.removable.SafFile;
import com.selberen.bestcrypt.file.removable.SafFileSd;
import com.selberen.bestcrypt.file.removable.SafFileUsb;
import com.selberen.bestcrypt.file.removable.SecondaryCards;
import com.selberen.bestcrypt.loader.FileLoader;
import com.selberen.bestcrypt.misc.ScrollPosition;
import com.selberen.bestcrypt.share.GetUsableSpaceTask;
import com.selberen.bestcrypt.share.Shares;
import com.selberen.bestcrypt.thumbnail.ThumbnailLoader;

import java.util.ArrayList;
import java.util.List;

public abstract class FileListFragment
        extends MultiChoiceLoaderListFragment {

    /**
     * Bundle key for the displayed directory. STATE_POS and STATE_TOP hold the scroll position.
     */
    private static final String INSTANCE_STATE_PATH = "path";

    private static final String STATE_POS = "pos";
    private static final String STATE_TOP = "top";
    private static final int LOADER_ID = 2;
    private IFile mPathFile;
    private String mFilename;
    /**
     * Stays null on a fresh start. It is only set when the view is recreated from saved state.
     */
    private ScrollPosition scrollPosition;
    /**
     * No-media flag reported by the last successful FileLoader run.
     */
    private boolean isNoMedia;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The subclass sets the multi-choice listener on the list, so it is detached here together
        // with the view.
        removeListChoiceListener();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelable(INSTANCE_STATE_PATH, mPathFile);
        // The scroll position is saved as the first visible row plus that row's pixel offset.
        // STATE_TOP is written only when rows exist; otherwise it reads back as 0 through
        // Bundle.getInt.
        outState.putInt(STATE_POS, getListView().getFirstVisiblePosition());
        if (getListView().getChildCount() > 0) {
            outState.putInt(STATE_TOP, getListView().getChildAt(0).getTop());
        }
    }

    protected ScrollPosition getScrollPosition() {
        return scrollPosition;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The listener is kept in a field because SharedPreferences holds registered listeners
        // only weakly.
        PreferenceManager.getDefaultSharedPreferences(getActivity())
                .registerOnSharedPreferenceChangeListener(preferenceListener);

        getListView().requestFocus();
        getListView().requestFocusFromTouch();

        setListAdapter(new FileHolderListAdapter());

        if (savedInstanceState != null) {
            int pos = savedInstanceState.getInt(STATE_POS);
            int top = savedInstanceState.getInt(STATE_TOP);

            scrollPosition = new ScrollPosition(pos, top);
        }
        // Only the path is read back on restore. mFilename comes only from the arguments.
        if (savedInstanceState == null) {
            mPathFile = (IFile) getArguments().getParcelable("org.openintents.extra.DIR_PATH");
            mFilename = getArguments().getString("org.openintents.extra.FILENAME");
        } else {
            mPathFile = (IFile) savedInstanceState.getParcelable(INSTANCE_STATE_PATH);
        }
        setPathFile(mPathFile);
        // The current path is set before the loader starts, because the loader and
        // isCheckAndFixPassed both read mPathFile.
        initLoader();
    }

    /**
     * Requests thumbnails for the rows on screen. Each row's list position is stored as the tag of
     * its icon view. The thumbnail loader is picked once, from whether the first visible item is a
     * NativeFile, and then used for every visible row. Rows whose stored position is at or past
     * the adapter count are skipped.
     */
    protected void addScrolledThumbnails() {
        ListView listView = getListView();
        if (listView.getChildCount() > 0) {
            ViewHolder holder = (ViewHolder) listView.getChildAt(0).getTag();
            int pos = (Integer) holder.icon.getTag();
            if (pos >= getAdapter().getCount()) {
                return;
            }

            IFile file = getAdapter().getItem(pos);
            ThumbnailLoader loader = ((AppContext) getActivity().getApplicationContext()).getThumbnailLoader(file instanceof NativeFile);
            for (int i = 0; i < listView.getChildCount(); i++) {
                View view = listView.getChildAt(i);

                holder = (ViewHolder) view.getTag();
                pos = (Integer) holder.icon.getTag();

                if (pos < getAdapter().getCount()) {
                    FileHolder fileHolder = new FileHolder(getAdapter().getItem(pos), getActivity());
                    if (fileHolder.shouldLoadIcon(AppContext.getContext()))
                        loader.loadImage(fileHolder, holder);
                }
            }
        }
    }

    public final IFile getPathFile() {
        return mPathFile;
    }

    public final void setPathFile(IFile pathFile) {
        mPathFile = pathFile;
        // Each path change resets the empty-list message to the empty-folder text.
        setEmptyText(R.string.empty_folder);
    }

    /**
     * Fails only when there is no path. If the path is not a directory and has a parent, the
     * path's name goes into mFilename and the parent becomes the path. A path without a parent is
     * left as it is.
     */
    private boolean isCheckAndFixPassed() {
        IFile pathFile = mPathFile;
        if (pathFile == null) {
            return false;
        } else {
            if (!pathFile.isDirectory()) {
                IFile parentFile = pathFile.getParentFile();

                if (parentFile != null) {
                    mFilename = pathFile.getName();
                    setPathFile(parentFile);
                }
            }
        }
        return true;
    }

    public String getFilename() {
        return mFilename;
    }

    /**
     * Sends a local broadcast, limited to this app's package, that asks list screens to reload
     * dirPath.
     */
    public static void refresh(Context context, IFile dirPath) {
        Intent intent = new Intent("org.openintents.action.REFRESH_LIST").setPackage(context.getPackageName());
        intent.putExtra("org.openintents.extra.DIR_PATH", dirPath);

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public abstract void refresh();

    // File list loader callbacks start
    @Override
    protected Loader<List<IFile>> getLoader() {

        int sortBy = OptionsFragment.getSortBy(getActivity());
        boolean sortAscending = OptionsFragment.getAscending(getActivity());
        boolean showHidden = OptionsFragment.getDisplayHiddenFiles(getActivity());
        // A fresh loader is built on every create, so a restart picks up the current sort, order
        // and hidden-file settings.
        boolean isDirectoryOnly = getArguments().getBoolean("org.openintents.extra.DIRECTORIES_ONLY");

        return new FileLoader(getActivity(), mPathFile, isDirectoryOnly, showHidden, sortAscending, sortBy);
    }

    @Override
    public void onLoadFinished(Loader<List<IFile>> loader, List<IFile> data) {
        if (data != null) {
            super.onLoadFinished(loader, data);
            // The base call has already hidden the waiting view. This call also runs the
            // onLoadingChanging and onLoadingChanged hooks.
            showLoading(false);
            isNoMedia = ((FileLoader)loader).getNoMedia();

            onDataApplied();

            final List<IFile> files = new ArrayList<>();

            // An item is collected only when all three hold: its URI is shareable, its extension
            // is an archive extension, and its URI is an open storage.
            for (int i = 0; i < getListAdapter().getCount(); i++) {
                IFile file = (IFile) getListAdapter().getItem(i);
                if (Shares.hasShareNature(file.getUri()) &&
                    Storages.isArchiveByExtension(file) && 
                    Storages.isFileOpenStorage(file.getUri())) {
                    files.add(file);
                }
            }

            // No task is started when no item qualifies.
            if (!files.isEmpty()) {
                new GetUsableSpaceTask(files).execute();
            }
        } else {
            // as after a load that succeeded, else no later load of the list would start
            setLoaderRunning(false);
            showLoading(false);
            // The loader is destroyed so that the next initLoader builds a new one instead of
            // reusing the failed loader.
            getLoaderManager().destroyLoader(loader.getId());
            Toast.makeText(getActivity(), R.string.error_loading_filt_list, Toast.LENGTH_LONG).show();
        }
    }

    @Override

    public void restartLoader() {
        // restartLoader throws away any existing loader with this id. initLoader below would reuse
        // it. Both are guarded the same way: while a load runs, the request only increments the
        // pending counter.
        if (!isLoaderRunning()) {
            if (isCheckAndFixPassed()) {

                if (isPathAccessible()) {
                    // The running flag is set before the LoaderManager call. Any request made
                    // before onLoadFinished therefore gets queued.
                    setLoaderRunning(true);
                    showLoading(true);
                    getLoaderManager().restartLoader(LOADER_ID, null, this);
                }
            }
        } else {
            incrementPendingRestartCounter();
        }
    }

    public void initLoader() {
        if (!isLoaderRunning()) {
            if (isCheckAndFixPassed()) {

                if (isPathAccessible()) {
                    setLoaderRunning(true);
                    showLoading(true);
                    getLoaderManager().initLoader(LOADER_ID, null, this);
                }
            }
        } else {
            incrementPendingRestartCounter();
        }
    }

    protected void onDataApplied() {
    }

    protected void onDataReady() {
    }

    /**
     * Used only for SD-card SAF directories. It lists children in batches on the serial executor.
     */
    private void lazyLoad() {
        IFile file = getPathFile();
        if (file instanceof SafFileSd) {
            new LazyLoadTask(file, getAdapter()).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        }
    }

    /**
     * True for any path that is not a SafFile. A SafFile passes only when it is an SD-card file
     * with removable-SD access, or a USB file with USB flash access.
     */
    private boolean isPathAccessible() {
        return !(mPathFile instanceof SafFile) ||
                (mPathFile instanceof SafFileSd && SecondaryCards.hasRemovableSdAccess() ||
                        (mPathFile instanceof SafFileUsb && SecondaryCards.hasUsbFlashAccess()));
    }

    public boolean getNoMedia() {
        return isNoMedia;
    }

    private PreferenceListener preferenceListener = new PreferenceListener();

    private class PreferenceListener implements SharedPreferences.OnSharedPreferenceChangeListener {

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Changes that arrive after the fragment has left its activity are ignored.
            if (getActivity() != null) {
                if (OptionsFragment.isRefreshNecessary(key))
                    refresh();
            }
        }

    }
}
