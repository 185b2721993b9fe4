/*
 * Saves edited text to a cloud file: the file is first copied to local storage, the text is
 * written into the copy, and the copy is uploaded. The outcome, with both files and the
 * closeOnSave flag, is posted on the Otto bus from the main thread.
 */
package com.selberen.bestcrypt.texteditor;

import android.content.ContentResolver;
import android.os.AsyncTask;

import com.selberen.bestcrypt.AppContext;
import com.selberen.bestcrypt.file.ICloudFile;
import com.selberen.bestcrypt.file.IFile;
import com.selberen.bestcrypt.ottobus.OttoBus;
import com.selberen.bestcrypt.ottobus.message.UploadFileMessage;
import com.selberen.bestcrypt.util.FileUtils;

import java.io.FileNotFoundException;
import java.io.OutputStream;

public class UploadFileTask extends AsyncTask<Void, Void, Boolean> {

    private IFile file;
    /**
     * Local copy made in doInBackground and posted with the result so the receiver can reach it.
     */
    private IFile fileCopied;
    private String content;
    private boolean closeOnSave;

    public UploadFileTask(IFile file, String content, boolean closeOnSave) {
        this.file = file;
        this.content = content;
        this.closeOnSave = closeOnSave;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // For a file that is not an ICloudFile, nothing is done and null is posted as the result.
        Boolean result = null;
        if (file instanceof ICloudFile) {
            // If the copy fails, nothing is uploaded.
            fileCopied = FileUtils.copyToSDCard(file);
            if (fileCopied == null) return Boolean.FALSE;
            ContentResolver cr = AppContext.getContext().getContentResolver();
            OutputStream copiedFile = null;
            if (fileCopied != null) {
                try {
                    copiedFile = fileCopied.getOutputStream(cr);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    return Boolean.FALSE;
                }
                FileUtils.writeStringToFile(content, copiedFile);
            }
            // The upload reads the copy that already holds the new content, so the write must
            // finish before this call.
            result = ((ICloudFile) file).upload(fileCopied, cr);
        }

        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        OttoBus.INSTANCE.post(new UploadFileMessage(file, fileCopied, result, closeOnSave));
    }
}
