/*
 * Single-file counterpart of the batch thumbnail task: in the background it picks an image preview
 * or the file's icon, applies an overlay sized to thumbnailEdge, and on the UI thread posts the
 * file with the bitmap. The bitmap posted is null when the context is gone, no bitmap was produced
 * or the overlay failed, so subscribers must handle null.
 */
package com.selberen.bestcrypt.activity.filemanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.selberen.bestcrypt.file.FileHolder;
import com.selberen.bestcrypt.file.IFile;
import com.selberen.bestcrypt.imageviewer.BitmapHelper;
import com.selberen.bestcrypt.ottobus.OttoBus;
import com.selberen.bestcrypt.ottobus.message.ChangeThumbnailMessage;
import com.selberen.bestcrypt.util.Utils;

import java.lang.ref.WeakReference;

public class ChangeThumbnailTask extends AsyncTask<Void, Void, Bitmap> {
    private IFile file;
    private int thumbnailEdge;
    private WeakReference<Context> weakContext;

    public ChangeThumbnailTask(IFile file, int thumbnailEdge, Context c) {
        this.file = file;
        this.thumbnailEdge = thumbnailEdge;
        weakContext = new WeakReference<>(c);
    }

    @Override
    protected Bitmap doInBackground(Void... voids) {
        Context context = weakContext.get();
        if(context == null)
        	return null;
        Bitmap bitmap;
        // The decoded preview is used when FileHolder.shouldLoadIcon says so; otherwise the file's
        // icon drawable is converted.
        if(FileHolder.shouldLoadIcon(file, context)) {
            bitmap = BitmapHelper.processImage(file, thumbnailEdge, context.getContentResolver(), true);
        } else {
            bitmap = Utils.drawableToBitmap(new FileHolder(file, context).getIcon());
        }
        file.getAttributesMap();
        if(bitmap == null)
        	return null;
        return Utils.setOverlay(file, bitmap, context, thumbnailEdge);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        OttoBus.INSTANCE.post(new ChangeThumbnailMessage(file, bitmap));
    }
}
