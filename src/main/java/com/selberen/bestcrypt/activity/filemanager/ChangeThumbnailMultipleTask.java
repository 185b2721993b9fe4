/*
 * Builds thumbnail bitmaps for a batch of files on a background thread and posts them together on
 * the event bus. For each file it either decodes an image preview or converts the file's icon
 * drawable, then applies an overlay at the given edge size. The context is held weakly; if it has
 * been collected by the time the task runs, an empty list is posted.
 */
package com.selberen.bestcrypt.activity.filemanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.selberen.bestcrypt.file.FileHolder;
import com.selberen.bestcrypt.file.IFile;
import com.selberen.bestcrypt.imageviewer.BitmapHelper;
import com.selberen.bestcrypt.ottobus.OttoBus;
import com.selberen.bestcrypt.ottobus.message.ChangeThumbnailMultipleMessage;
import com.selberen.bestcrypt.util.FileIconOverlay;
import com.selberen.bestcrypt.util.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ChangeThumbnailMultipleTask extends AsyncTask<Void, Void, List<FileIconOverlay>> {
    private List<IFile> files;
    private int thumbnailEdge;
    private WeakReference<Context> weakContext;

    public ChangeThumbnailMultipleTask(List<IFile> files, int thumbnailEdge, Context c) {
        this.files = files;
        this.thumbnailEdge = thumbnailEdge;
        weakContext = new WeakReference<>(c);
    }

    @Override
    protected List<FileIconOverlay> doInBackground(Void... voids) {
        Context context = weakContext.get();
        // Sized to the input count, but the list can end up shorter because files that fail are
        // dropped, so positions don't line up with the input list.
        List<FileIconOverlay> result = new ArrayList<>(files.size());
        if(context != null) {
            Bitmap bitmap;
            Bitmap thumb;

            for(IFile icf: files) {
                if(FileHolder.shouldLoadIcon(icf, context)) {
                    bitmap = BitmapHelper.processImage(icf, thumbnailEdge, context.getContentResolver(), true);
                } else {
                    bitmap = Utils.drawableToBitmap(new FileHolder(icf, context).getIcon());
                }
                icf.getAttributesMap();
                // The overlay is only attempted when a bitmap exists; a null overlay also drops
                // the file from the result.
                if(bitmap != null && (thumb = Utils.setOverlay(icf, bitmap, context, thumbnailEdge)) != null) {
                    result.add(new FileIconOverlay(icf, thumb));
                }
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(List<FileIconOverlay> iconOverlays) {
        OttoBus.INSTANCE.post(new ChangeThumbnailMultipleMessage(iconOverlays));
    }
}
