/*
 * Event pairing a file with a Bitmap so that a receiver can update that file's shown image. Both
 * references are stored as given, without null checks.
 */
package com.selberen.bestcrypt.ottobus.message;

import android.graphics.Bitmap;

import com.selberen.bestcrypt.file.IFile;

public class ChangeThumbnailMessage {

    private IFile file;
    private Bitmap bitmap;

    public ChangeThumbnailMessage(IFile file, Bitmap bitmap) {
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
