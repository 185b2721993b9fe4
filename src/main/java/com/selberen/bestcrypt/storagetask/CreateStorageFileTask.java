/*
 * Creates the storage file off the main thread. The password and size are not used here; they
 * travel with the created file in a StorageFileMessage posted on the main thread.
 */
package com.selberen.bestcrypt.storagetask;

import android.os.AsyncTask;

import com.selberen.bestcrypt.file.IFile;
import com.selberen.bestcrypt.ottobus.OttoBus;
import com.selberen.bestcrypt.ottobus.message.StorageFileMessage;

/**
 * Asynchronously creates the storage file and posts the result.
 */
public class CreateStorageFileTask extends AsyncTask<Void, Void, IFile> {
	private final IFile storageFile;

	private final String password;
	private final long storageSize;

	public CreateStorageFileTask(IFile storageFile, String password, long storageSize) {
		this.password = password;
		this.storageFile = storageFile;
		this.storageSize = storageSize;
	}

	@Override
	protected IFile doInBackground(Void... params) {
		// Whatever createNewFile returns is posted as is.
		return storageFile.createNewFile();
	}

	@Override
	protected void onPostExecute(IFile result) {
		OttoBus.INSTANCE.post(new StorageFileMessage(result, password, storageSize));
	}
}
