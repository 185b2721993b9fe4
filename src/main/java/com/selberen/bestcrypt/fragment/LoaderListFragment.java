/*
 * Base list fragment that runs one file-list loader at a time through LoaderManager. It shows the
 * result in a LoaderListAdapter and flips between list and waiting views. isLoaderRunning and
 * pendingRestartCounter are shared with subclasses: while a load runs, new requests only raise the
 * counter, and each finished load consumes one of them by calling restartLoader. Subclasses supply
 * the loader, the restart and refresh logic, and the action for a tapped item.
 */
package com.selberen.bestcrypt.fragment;

import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.Loader;
import android.os.Bundle;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;
import android.widget.TextView;

import com.selberen.bestcrypt.R;
import com.selberen.bestcrypt.adapter.LoaderListAdapter;
import com.selberen.bestcrypt.file.IFile;
import com.selberen.bestcrypt.view.WaitingViewFlipper;

import java.util.List;

public abstract class LoaderListFragment
        extends ListFragment
        implements LoaderManager.LoaderCallbacks<List<IFile>> {

    protected abstract void chooseAction(IFile item);

    private TextView emptyText;
    private TextView waitingText;

    /**
     * Counts load requests made while a load was running.
     */
    private int pendingRestartCounter;

    protected abstract void restartLoader();

    protected abstract void refresh();

    private boolean isLoaderRunning;

    protected abstract Loader<List<IFile>> getLoader();

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        emptyText = (TextView) view.findViewById(R.id.empty_text);
        waitingText = (TextView) view.findViewById(R.id.waiting_text);
        // The three views are looked up here, so setLoading and the text setters depend on
        // onViewCreated having run.
        mFlipper = (WaitingViewFlipper)view.findViewById(R.id.flipper);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // ignore clicks that follow the previous one within the double-tap timeout
        long currentTime = System.currentTimeMillis();
        // The last-click time is updated even for ignored clicks. A quick run of taps is therefore
        // skipped until the gap between two taps reaches the timeout.
        long delta = currentTime-mLastClickTime;
        System.out.println("Delta time " + delta);
        if (delta>=ViewConfiguration.getDoubleTapTimeout()) {
            IFile item = getAdapter().getItem(position);
            if (item != null) {
                chooseAction(item);
            }
        }
        mLastClickTime = currentTime;
    }

    // Loader callbacks start
    @Override
    public Loader<List<IFile>> onCreateLoader(int id, Bundle args) {
        return getLoader();
    }

    @Override
    public void onLoadFinished(Loader<List<IFile>> loader, List<IFile> data) {
        getAdapter().setData(data);
        setLoading(false);
        // The running flag is cleared before the pending check, so the restartLoader call below
        // can actually start a load.
        isLoaderRunning = false;

        // Each loader is destroyed after delivering its data, so initLoader always creates a new
        // loader instead of returning cached results.
        getLoaderManager().destroyLoader(loader.getId());

        // Only one queued request is replayed per finished load. Several requests made during one
        // load are therefore replayed one after another. Nothing is replayed once the fragment is
        // detached.
        if (pendingRestartCounter > 0 && isAdded()) {
            pendingRestartCounter--;
            restartLoader();
        }
    }

    @Override
    public void onLoaderReset(Loader<List<IFile>> loader) {
        getAdapter().clearData();
    }

    public LoaderListAdapter getAdapter() {
        return (LoaderListAdapter) this.getListAdapter();
    }

    protected boolean isLoaderRunning() {
        return isLoaderRunning;
    }

    protected void incrementPendingRestartCounter() {
        pendingRestartCounter++;
        System.out.println("Successive loader call - initLoader! ");
    }

    protected void setLoaderRunning(boolean isLoaderRunning) {
        this.isLoaderRunning = isLoaderRunning;
    }

    private WaitingViewFlipper mFlipper;
    private long mLastClickTime;

    public void setLoading(boolean isLoading) {
        if (isLoading)
            mFlipper.setDisplayedChildDelayed(1); // delay before showing waiting
        else
            mFlipper.setDisplayedChild(0);
    }

    /**
     * The hooks run on each side of the view switch, so subclasses can react both before and after
     * the waiting view changes.
     */
    public void showLoading(boolean show) {
        onLoadingChanging(show);
        setLoading(show);
        onLoadingChanged(show);
    }

    protected void onLoadingChanged(boolean shown) {
    }

    protected void onLoadingChanging(boolean shown) {
    }

    /**
     * This setter and setEmptyText do nothing if called before onViewCreated has found the text
     * views.
     */
    public void setWaitingText(int resId) {
        if (waitingText != null) {
            waitingText.setText(resId);
        }
    }

    public void setEmptyText(int resId) {
        if (emptyText != null)
            emptyText.setText(resId);
    }
}
