package com.selberen.bestcrypt.util;

import android.graphics.Bitmap;

import com.selberen.bestcrypt.file.IFile;

/**
 * A file together with its icon after the read-only or sync marks were drawn over it.
 */
public class FileIconOverlay {
    private final IFile file;
    private final Bitmap bitmap;

    public FileIconOverlay(IFile file, Bitmap bitmap) {
        this.file = file;
        this.bitmap = bitmap;
    }

    public IFile getFile() {
        return file;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
