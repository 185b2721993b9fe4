/*
 * Background task that gets the share storage file's channel from Shares, creating and caching one
 * if none exists, closes it and then deletes the file. An IOException at either step is printed
 * and the task returns null.
 */
package com.selberen.bestcrypt.storagetask;

import android.os.AsyncTask;

import com.selberen.bestcrypt.channel.SeekableByteChannel;
import com.selberen.bestcrypt.file.share.ShareFile;
import com.selberen.bestcrypt.share.Shares;

import java.io.IOException;

public class CancelCreatingStorageTaskMod extends AsyncTask<Void,Void,Void> {

    private final ShareFile storageFile;

    public CancelCreatingStorageTaskMod(ShareFile storageFile){
        this.storageFile = storageFile;
    }

    protected Void doInBackground(Void... args){
      SeekableByteChannel channel = Shares.getInstance().getChannel(storageFile);
        try {
          channel.close();
          storageFile.delete();
        } catch(IOException e){
          e.printStackTrace();
        }
        return null;
    }

}
