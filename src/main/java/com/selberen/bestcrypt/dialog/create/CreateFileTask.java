/*
 * Creates a new file on a background thread and, when the app's assets hold a template for its
 * MIME type, fills the file from that template. The asset is first copied to a temporary file in
 * the primary storage working directory. That copy is then uploaded for cloud files or copied
 * locally for others, and the temporary file is deleted. The result, its parent and whether a
 * template name was found are posted on the event bus.
 */
package com.selberen.bestcrypt.dialog.create;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;

import com.selberen.bestcrypt.AppContext;
import com.selberen.bestcrypt.R;
import com.selberen.bestcrypt.file.ICloudFile;
import com.selberen.bestcrypt.file.IFile;
import com.selberen.bestcrypt.file.local.JavaFile;
import com.selberen.bestcrypt.file.local.PrimaryStorage;
import com.selberen.bestcrypt.ottobus.OttoBus;
import com.selberen.bestcrypt.ottobus.message.CreateFileMessage;
import com.selberen.bestcrypt.util.FileUtils;
import com.selberen.bestcrypt.util.Utils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public class CreateFileTask extends AsyncTask<Void, Void, IFile> {

    private IFile tbcreated;
    /**
     * Asset name chosen for the file's MIME type, or null when FileUtils finds none; it also sets
     * the flag posted in onPostExecute.
     */
    private String templateName;
    private IFile parent;

    public CreateFileTask(IFile file) {
        this.tbcreated = file;
    }

    @Override
    protected IFile doInBackground(Void... params) {

        Context ctx = AppContext.getContext();
        AssetManager am = ctx.getAssets();
        ContentResolver cr = ctx.getContentResolver();
        String mimeType = Utils.getMimeType(ctx, tbcreated);
        String template = ctx.getString(R.string.asset_template);
        templateName = FileUtils.getTemplateFile(mimeType, am, template, ctx);
        // Saved here because onPostExecute posts it with the result.
        parent = tbcreated.getParentFile();
        IFile newTemplate = tbcreated.createNewFile();
        IFile pstorage = PrimaryStorage.getDefaultWorkingDir();
        // Without a created file or a working directory the template step is skipped, and the
        // result may be null.
        if(newTemplate == null || pstorage == null) {
            return newTemplate;
        }
        try {
            if (templateName != null) {
                //Operation of copying the default template
                IFile tFile = new JavaFile(new File(pstorage.getAbsolutePath() + "/" + templateName));
                OutputStream o = tFile.getOutputStream(cr);
                FileUtils.copyFromAssets(am, template + "/" + templateName, o);


                if (newTemplate instanceof ICloudFile) {
                	((ICloudFile)newTemplate).upload(tFile, cr);
                } else {
                    FileUtils.copyFrom(tFile, newTemplate, cr);
                }
                tFile.delete();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return newTemplate;
    }

    @Override
    protected void onPostExecute(IFile created) {
        // The flag is templateName != null, so it is true even when the template copy was skipped
        // or failed.
        OttoBus.INSTANCE.post(new CreateFileMessage(created, parent, templateName != null));
    }
}
