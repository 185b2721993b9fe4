/*
 * Checks off the UI thread whether the target file already exists. If it does not, a
 * CreateFileTask is started. If it does, a CheckFileExistsMessage carrying both file references
 * and the typed name is posted on the shared bus.
 */
package com.selberen.bestcrypt.dialog.create;

import android.os.AsyncTask;

import com.selberen.bestcrypt.file.IFile;
import com.selberen.bestcrypt.ottobus.OttoBus;
import com.selberen.bestcrypt.ottobus.message.CheckFileExistsMessage;

public class CheckFileExistsTask extends AsyncTask<Void, Void, IFile[]> {
  private CharSequence fileName;
  private IFile fileToCreate;

  public CheckFileExistsTask(CharSequence fileName, IFile fileToCreate) {
    this.fileName = fileName;
    this.fileToCreate = fileToCreate;
  }

  @Override
  protected IFile[] doInBackground(Void... params) {
    if (fileToCreate.exists()) {
      return new IFile[]{fileToCreate};
    }
    return null;
  }

  @Override
  protected void onPostExecute(IFile[] result) {
    // A null result means the file was absent, so creation goes ahead with no message posted.
    if (result == null) {
      new CreateFileTask(fileToCreate).execute();
    } else if (result.length == 1) {
      OttoBus.INSTANCE.post(new CheckFileExistsMessage(fileToCreate, result[0], fileName));
    }
  }
}
