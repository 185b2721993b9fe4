/*
 * Checks off the main thread whether a path file is reachable and readable, then posts a
 * CheckPathFileMessage with the answer and the file. For a cloud URI it first requires a network
 * connection and a connected cloud instance. In every case the file must also exist and be
 * readable.
 */
package com.selberen.bestcrypt.fragment;

import android.os.AsyncTask;

import com.selberen.bestcrypt.AppContext;
import com.selberen.bestcrypt.cloud.Clouds;
import com.selberen.bestcrypt.file.IFile;
import com.selberen.bestcrypt.misc.Connectivity;
import com.selberen.bestcrypt.ottobus.OttoBus;
import com.selberen.bestcrypt.ottobus.message.CheckPathFileMessage;

public class CheckPathFileTask extends AsyncTask<Void, Void, Boolean>
{

    private IFile pathFile;

    public CheckPathFileTask(IFile pathFile)
    {
        super();
        this.pathFile = pathFile;
    }

    @Override
    protected Boolean doInBackground(Void... params)
    {
        boolean result = true;
        
        if (Clouds.hasCloudNature(pathFile.getUri()))
        {
            Clouds cloud = Clouds.getCloudByUri(pathFile.getUri());
            if (!Connectivity.isConnectionPresent(AppContext.getContext()) || !cloud.getInstance().isConnected())
            {
                result = false;
            }
        }
        
       // The && short-circuits, so when the cloud check has already failed, exists() and canRead()
       // are not called.
       result = result && pathFile.exists() && pathFile.canRead();
       
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        // onPostExecute runs on the main thread, so subscribers receive the message there.
        OttoBus.INSTANCE.post(new CheckPathFileMessage(result, pathFile));
    }

}
