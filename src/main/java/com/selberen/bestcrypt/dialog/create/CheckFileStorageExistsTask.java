/*
 * Runs up to three checks in the background before a storage file is made and returns a string
 * resource id naming the first problem found. The checks are an existing file, an existing SD card
 * mirror of a cloud file, and too little usable space in dir. Subclasses override onPostExecute to
 * consume the id.
 */
package com.selberen.bestcrypt.dialog.create;

import android.os.AsyncTask;

import com.selberen.bestcrypt.R;
import com.selberen.bestcrypt.cloud.Clouds;
import com.selberen.bestcrypt.file.ICloudFile;
import com.selberen.bestcrypt.file.IFile;
import com.selberen.bestcrypt.file.local.JavaFile;

public abstract class CheckFileStorageExistsTask extends AsyncTask<Void, Void, Integer> {
  private IFile dir;
  private long storageSize;
  private int messageResId;
  private IFile storageFileTemplate;

  public CheckFileStorageExistsTask(IFile dir, IFile storageFileTemplate, long storageSize) {
    this.dir = dir;
    this.storageSize = storageSize;
    this.storageFileTemplate = storageFileTemplate;
  }

  @Override
  protected Integer doInBackground(Void... params) {
    Clouds cloud = storageFileTemplate instanceof ICloudFile ? ((ICloudFile)storageFileTemplate).getCloud() : null;
    IFile mirrorFile = null;
    // Only a cloud file whose URI lies inside its own cloud gets a local mirror file to check as
    // well; for local files mirrorFile stays null.
    if (cloud != null && cloud.isInside(storageFileTemplate.getUri())) {
      mirrorFile = JavaFile.getFileForMirrorOnSDCard(storageFileTemplate.getUri());
    }

    // The order sets precedence: an existing file is reported even when its mirror also exists or
    // space is short.
    if (storageFileTemplate.exists()) {
      messageResId = R.string.storage_exists;
    } else if (mirrorFile != null && mirrorFile.exists()) {
      messageResId = R.string.storage_mirror_exists;
    } else if (dir.getUsableSpace() < storageSize) {
      messageResId = R.string.no_space_for_storage;
    }

    // messageResId keeps its default 0 when no branch matched, so 0 means none of the three
    // problems was found.
    return messageResId;
  }
}
