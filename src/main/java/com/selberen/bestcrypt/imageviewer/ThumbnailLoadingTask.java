/*
 * Base for a deferred image load. It holds the file and the target size, decodes into bitmap
 * through BitmapHelper, and leaves the use of the result to subclasses via useImage.
 */
package com.selberen.bestcrypt.imageviewer;

import android.content.ContentResolver;
import android.graphics.Bitmap;

import com.selberen.bestcrypt.file.IFile;

/**
 * Lazy image load
 */
public abstract class ThumbnailLoadingTask {
    protected IFile file;

    protected int imageSize;
    
    protected Bitmap bitmap;

    protected ThumbnailLoadingTask() {
    }

    public ThumbnailLoadingTask(IFile file, int imageSize) {
        this.file = file;

        this.imageSize = imageSize;
    }


    /**
     * A load is worth starting only while the file still exists.
     */
    public boolean isFeasible() {
        if (!file.exists()) {
            return false;
        }

        return true;
    }

    public boolean processImage(ContentResolver resolver) {
        // Stores the decoded bitmap, or null on failure, and returns whether decoding produced
        // one.
        bitmap = BitmapHelper.processImage(file, imageSize, resolver, false);
		
		return bitmap != null;
    }
    
    public abstract void useImage() throws InterruptedException;

    public IFile getFile() {
        return file;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
    
    public int getImageSize() {
		return imageSize;
	}
}
