/*
 * Loads the previously found storages that still exist from the bookmark database off the main
 * thread, sorted by the given key and direction, and hands them to an OrphanedListFragment's
 * adapter.
 */
package com.selberen.bestcrypt.fragment;

import android.os.AsyncTask;

import com.selberen.bestcrypt.file.IFile;
import com.selberen.bestcrypt.provider.BookmarkProvider;

import java.lang.ref.WeakReference;
import java.util.List;

public class ShowStoragesFromDbTask extends AsyncTask<Void, Void, List<IFile>>{
    private int sortBy;
    private boolean ascending;
    
    /**
     * Weak so a task still running does not keep a closed fragment in memory.
     */
    private WeakReference<OrphanedListFragment> fragmentWeak;
    
    public ShowStoragesFromDbTask(boolean ascending, int sort, OrphanedListFragment fragment) {
        this.ascending = ascending;
        this.sortBy = sort;
        this.fragmentWeak = new WeakReference<OrphanedListFragment>(fragment);
    }

    @Override
    protected List<IFile> doInBackground(Void... params) {
        return BookmarkProvider.getDbStorage().getPreviouslyFoundExistingStoragesFromDb(sortBy, ascending);
    }
    
    @Override
    protected void onPostExecute(List<IFile> result) {
        OrphanedListFragment fragment = fragmentWeak.get();
        // The result is dropped if the fragment was collected, is no longer added, or has switched
        // away from the my-storages view while the query ran.
        if(fragment!=null && fragment.isAdded() && fragment.isMyStorages()){
            fragment.getAdapter().setData(result);
            fragment.setLoading(false);
        }
    }
}
