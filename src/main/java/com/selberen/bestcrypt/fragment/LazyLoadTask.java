/*
 * Lists an SD-card SAF directory in the background, then hands the children to FetchItemsTask in
 * batches of at most delta entries, each batch with the folder attribute map that was read
 * alongside.
 */
package com.selberen.bestcrypt.fragment;

import android.os.AsyncTask;
import android.support.v4.provider.DocumentFile;

import com.selberen.bestcrypt.adapter.LoaderListAdapter;
import com.selberen.bestcrypt.file.IFile;
import com.selberen.bestcrypt.file.removable.SafFileSd;
import com.selberen.bestcrypt.util.Utils;

import java.util.Arrays;
import java.util.Map;

public class LazyLoadTask extends AsyncTask<Void, Void, DocumentFile[]> {
    /**
     * Batch size. For example, 25 children become the batches 0–9, 10–19 and 20–24.
     */
    private static final int delta = 10;

    private IFile pathFile;
    private LoaderListAdapter adapter;
    /**
     * Written in doInBackground and read in onPostExecute. AsyncTask orders the two, so the map is
     * filled before any batch is sent out.
     */
    private Map<String, Map<String, Boolean>> folderAttributeMap;

    public LazyLoadTask(IFile pathFile, LoaderListAdapter adapter) {
        this.pathFile = pathFile;
        this.adapter = adapter;
    }

    @Override
    protected DocumentFile[] doInBackground(Void... params) {

        folderAttributeMap = Utils.getAttributeMap(pathFile);

        // pathFile must be a SafFileSd, or this cast fails.
        DocumentFile documentFile = ((SafFileSd) pathFile).getMetaData();

        return documentFile.listFiles();
    }

    @Override
    protected void onPostExecute(DocumentFile[] result) {

        for (int startPos = 0; startPos < result.length; startPos += delta) {
            DocumentFile[] newArray =
                    Arrays.copyOfRange(result, startPos, Math.min(startPos + delta, result.length));

            // Each batch gets its own task, started with plain execute.
            new FetchItemsTask(pathFile, newArray, folderAttributeMap, adapter).execute();

        }

    }
}
