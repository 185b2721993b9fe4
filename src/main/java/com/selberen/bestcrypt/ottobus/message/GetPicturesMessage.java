/*
 * Event carrying a list of files and one picture file from that context; the list is stored as
 * passed.
 */
package com.selberen.bestcrypt.ottobus.message;

import com.selberen.bestcrypt.file.IFile;

import java.util.ArrayList;

public class GetPicturesMessage {

    private ArrayList<IFile> files;
    private IFile pictureFile;

    public GetPicturesMessage(ArrayList<IFile> files, IFile pictureFile) {
        this.files = files;
        this.pictureFile = pictureFile;
    }

    public ArrayList<IFile> getFiles() {
        return files;
    }

    public IFile getPictureFile() {
        return pictureFile;
    }

}
