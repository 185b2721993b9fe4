/*
 * Resolves the URI carried by an AutoOpenResult into a file off the main thread and keeps it only
 * if it exists. It then stores the outcome, which may be null, in that same result and posts it on
 * the app's event bus from the main thread.
 */
package com.selberen.bestcrypt.fragment;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.AsyncTask;

import com.selberen.bestcrypt.file.FileFactory;
import com.selberen.bestcrypt.file.IFile;
import com.selberen.bestcrypt.ottobus.OttoBus;
import com.selberen.bestcrypt.ottobus.message.AutoOpenResult;

import java.lang.ref.WeakReference;

public class AutoOpenStoragesTask extends AsyncTask<Void, Void, IFile>
{
    /**
     * Held weakly so the task does not keep the resolver alive. If it has been collected,
     * doInBackground returns null.
     */
    private WeakReference<ContentResolver> resolverWeak;
    private AutoOpenResult result;

    public AutoOpenStoragesTask(AutoOpenResult result, ContentResolver resolver)
    {
        super();
        resolverWeak = new WeakReference<ContentResolver>(resolver);
        this.result = result;
    }

    @Override
    protected IFile doInBackground(Void... params)
    {
        IFile file = null;

        Uri uri = result.getUri();
        ContentResolver res = resolverWeak.get();
        if (uri != null && res != null)
        {

            file = FileFactory.getFile(uri, res);
            // A file that does not exist is replaced by null, so subscribers see either an
            // existing file or nothing.
            if (file.exists())
            {
            }
            else
            {
                file = null;
            }
        }

        return file;
    }

    @Override
    protected void onPostExecute(IFile file)
    {
        result.setStorageFile(file);
        OttoBus.INSTANCE.post(result);
    }
}
