/*
 * Checks off the main thread whether a media file's moov atom sits at the start, then posts the
 * answer on the Otto bus. doInBackground may first swap the holder for a restored local copy of a
 * missing cloud or shared file. onPostExecute then sends that holder, with the player type and the
 * answer, in a CheckMoovMessage.
 */
package com.selberen.bestcrypt.mediaplayer;

import android.content.Context;
import android.os.AsyncTask;

import com.selberen.bestcrypt.file.FileHolder;
import com.selberen.bestcrypt.file.ICloudFile;
import com.selberen.bestcrypt.file.share.ShareFile;
import com.selberen.bestcrypt.fragment.OptionsFragment;
import com.selberen.bestcrypt.ottobus.OttoBus;
import com.selberen.bestcrypt.ottobus.message.CheckMoovMessage;
import com.selberen.bestcrypt.util.Utils;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class CheckMoovTask extends AsyncTask<Void, Void, Boolean> {
    /**
     * Held weakly so a pending task does not keep the Context alive; if it has been collected, the
     * check answers false.
     */
    private WeakReference<Context> weakContext;
    /**
     * Reassigned in doInBackground when a restored copy is used, so the posted message carries the
     * file that was actually checked.
     */
    private FileHolder fileHolder;
    private OptionsFragment.PlayerTypes viewMode;

    public CheckMoovTask (FileHolder fileHolder, OptionsFragment.PlayerTypes viewMode, Context context) {
        this.fileHolder = fileHolder;
        weakContext = new WeakReference<>(context);
        this.viewMode = viewMode;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        if (fileHolder != null) {
            Context context = weakContext.get();
            if (context != null) {
                // A missing cloud or shared file is replaced by its restored counterpart; any
                // other missing file falls through and yields false.
                if (!fileHolder.getFile().exists() && fileHolder.getFile() instanceof ICloudFile) {
                    fileHolder = new FileHolder(((ICloudFile) fileHolder.getFile()).getFileRestored(), context);
                } else if (!fileHolder.getFile().exists() && fileHolder.getFile() instanceof ShareFile) {
                    fileHolder = new FileHolder(((ShareFile) fileHolder.getFile()).getFileRestored(), context);
                }
                if (fileHolder.getFile().exists() && fileHolder.getFile().isFile()) {
                    try {
                        // An IOException here is logged and the task answers false, the same as a
                        // file that is absent or is a directory.
                        return Utils.isMoovAtomAtTheBeginning(fileHolder.getFile(), context.getContentResolver());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean moovAtTheBeginning) {
        // Nothing is posted when no holder was given, so listeners hear nothing rather than a
        // false result.
        if (fileHolder != null) {
            OttoBus.INSTANCE.post(new CheckMoovMessage(fileHolder, viewMode, moovAtTheBeginning));
        }
    }
}
