/*
 * Caches the last list a loader produced, redelivers it when loading restarts, and empties lists
 * that are replaced, cancelled or left after a reset. Subclasses supply only loadInBackground.
 */
package com.selberen.bestcrypt.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public abstract class ListLoader<T> extends AsyncTaskLoader<List<T>> {
    private List<T> items = new ArrayList<>();

    public ListLoader(Context context) {
        super(context);
    }

    @Override
    public void deliverResult(List<T> items) {
        // After reset the new result is discarded and the cached list cleared; lists are emptied
        // in place, so any consumer still holding one sees it empty.
        if (isReset()){
            releaseResources(this.items);
            return;
        }

        List<T> oldItems = this.items;
        this.items = items;

        if (isStarted()) {
            super.deliverResult(items);
        }

        // the cached list may be redelivered; don't clear what was just delivered
        if (oldItems != items) {
            releaseResources(oldItems);
        }
    }

    @Override
    protected void onStartLoading() {
        // A non-empty cached list is delivered at once; a reload is forced only if content changed
        // or nothing is cached, so an empty result is reloaded on every start.
        if (this.items != null && !this.items.isEmpty()) {
            deliverResult(this.items);
        }

        if (takeContentChanged() || this.items == null || this.items.isEmpty()) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        super.onStopLoading();
        cancelLoad();
    }

    @Override
    public void onCanceled(List<T> items) {
        super.onCanceled(items);
        // Clears the cancelled result, not the cached list.
        releaseResources(items);
    }

    @Override
    protected void onReset() {

        super.onReset();
        // Stops any running load before clearing the cached list.
        onStopLoading();
        releaseResources(this.items);
    }

    private void releaseResources(List<T> items) {
        if (items != null && !items.isEmpty()) {
            items.clear();
        }
    }

    @Override
    public abstract List<T> loadInBackground();
}
