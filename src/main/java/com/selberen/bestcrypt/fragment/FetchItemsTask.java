/*
 * Builds a list of items on a background thread and appends it to the given LoaderListAdapter on
 * the main thread. The background step returns a new list presized to the number of document
 * files. onPostExecute then adds whatever that list holds to the adapter.
 */
package com.selberen.bestcrypt.fragment;

import android.os.AsyncTask;
import android.support.v4.provider.DocumentFile;

import com.selberen.bestcrypt.adapter.LoaderListAdapter;
import com.selberen.bestcrypt.file.IFile;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FetchItemsTask extends AsyncTask<Void, Void, List<IFile>>
{

    private IFile parentFile;
    private DocumentFile[] documentFiles;
    private Map<String, Map<String, Boolean>> folderAttributeMap;
    private LoaderListAdapter adapter;
    
    public FetchItemsTask(IFile parentFile, DocumentFile[] documentFiles,
            Map<String, Map<String, Boolean>> folderAttributeMap, LoaderListAdapter adapter)
    {
        super();
        this.parentFile = parentFile;
        this.documentFiles = documentFiles;
        this.folderAttributeMap = folderAttributeMap;
        this.adapter = adapter;
    }

    @Override
    protected List<IFile> doInBackground(Void... params)
    {
        // documentFiles must be non-null here, since its length sets the list's initial capacity.
        return new ArrayList<IFile>(documentFiles.length);
    }

    @Override
    protected void onPostExecute(List<IFile> result)
    {
        // Runs on the main thread, where the adapter can be changed.
        adapter.addAll(result);
    }

}
