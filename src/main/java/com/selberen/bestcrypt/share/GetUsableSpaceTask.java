/*
 * Reads the usable space of a list of files off the main thread and posts the results, keyed by
 * each file's URI, on OttoBus as a GetUsableSpaceMessage once done.
 */
package com.selberen.bestcrypt.share;

import android.net.Uri;
import android.os.AsyncTask;

import com.selberen.bestcrypt.file.IFile;
import com.selberen.bestcrypt.ottobus.OttoBus;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GetUsableSpaceTask extends AsyncTask<Void, Void, Map<Uri, Long>> {

    private final List<IFile> files;

    public GetUsableSpaceTask(List<IFile> files) {
        this.files = files;
    }

    @Override
    protected Map<Uri, Long> doInBackground(Void... voids) {
        final Map<Uri, Long> usableSpaceMap = new HashMap<>();
        // Files with equal URIs share one key, so the last one read wins.
        for (IFile file : files) usableSpaceMap.put(file.getUri(), file.getUsableSpace());
        return usableSpaceMap;
    }

    @Override
    protected void onPostExecute(Map<Uri, Long> usableSpaceMap) {
        OttoBus.INSTANCE.post(new GetUsableSpaceMessage(usableSpaceMap));
    }
}
