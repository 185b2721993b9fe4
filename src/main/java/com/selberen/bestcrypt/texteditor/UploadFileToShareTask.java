/*
 * Writes edited text to an IFile's output stream in the background and posts the write result on
 * the Otto bus with the file and closeOnSave; the copied-file slot of the message is null.
 */
package com.selberen.bestcrypt.texteditor;

import android.content.ContentResolver;
import android.os.AsyncTask;

import com.selberen.bestcrypt.AppContext;
import com.selberen.bestcrypt.file.IFile;
import com.selberen.bestcrypt.ottobus.OttoBus;
import com.selberen.bestcrypt.ottobus.message.UploadFileMessage;
import com.selberen.bestcrypt.util.FileUtils;

import java.io.OutputStream;

public class UploadFileToShareTask extends AsyncTask<Void, Void, Boolean> {

    private final IFile destinationFile;
    private final String content;
    private final boolean closeOnSave;

    public UploadFileToShareTask(IFile destinationFile, String content, boolean closeOnSave) {
        this.destinationFile = destinationFile;
        this.content = content;
        this.closeOnSave = closeOnSave;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            ContentResolver cr = AppContext.getContext().getContentResolver();
            OutputStream destinationOutputStream = destinationFile.getOutputStream(cr);
			// The write result is returned directly, and any exception from opening or writing
			// falls through to return false.
			return FileUtils.writeStringToFile(content, destinationOutputStream);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Posted on the main thread after doInBackground; closeOnSave is carried unchanged for the
        // receiver to act on.
        OttoBus.INSTANCE.post(new UploadFileMessage(destinationFile, null, result, closeOnSave));
    }
}
