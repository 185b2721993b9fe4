/*
 * Creates a new encrypted storage of a given size and password as a StorageTask. One constructor
 * creates the backing file and builds the Storage; a cloud file not yet created gets a local
 * SD-card mirror. The other constructor takes an existing Storage. doInBackground writes the
 * storage. The dialog methods show a fixed title, the file path and a parsed position.
 */
package com.selberen.bestcrypt.storagetask;

import android.content.Context;

import com.selberen.bestcrypt.R;
import com.selberen.bestcrypt.activity.filemanager.FileManagerActivity;
import com.selberen.bestcrypt.cloud.Clouds;
import com.selberen.bestcrypt.crypt.IStorage;
import com.selberen.bestcrypt.crypt.Storage;
import com.selberen.bestcrypt.file.ICloudFile;
import com.selberen.bestcrypt.file.IFile;
import com.selberen.bestcrypt.file.local.JavaFile;

public class CreateStorageTask extends StorageTask implements IStorageTask {
	private final String password;
	private final long storageSize;

	public CreateStorageTask(IFile storageFile, String password, long storageSize, Context context) {
		super(context);
		this.password = password;
		this.storageFile = storageFile;
		this.storageSize = storageSize;
		final Clouds cloud = storageFile instanceof ICloudFile
			? ((ICloudFile)storageFile).getCloud()
			: null;

		// For a cloud file, the storage is built on the local mirror and linked to the cloud file.
		// Parent folders are made only when the mirror does not exist yet.
		if (cloud != null && cloud.isInside(storageFile.getUri())) { // Cloud file, still is not created.
			final IFile file = JavaFile.getFileForMirrorOnSDCard(storageFile);
			final IFile parent = file.getParentFile();
			if (!file.exists()) {
				parent.mkdirs();
			}

			final IFile created = file.createNewFile();
			// If creation returns null, storage stays null and doInBackground returns -200.
			if (created != null) {
				storage = new Storage(created, storageFile, context);
			}
		} else {
			final IFile created = storageFile.createNewFile();
			if (created != null) {
				storage = new Storage(created, context);
			}
		}
	}

	public CreateStorageTask(Storage storage, String password, long storageSize, Context context) {
		super(context);
		this.password = password;
		this.storageSize = storageSize;
		storageFile =  storage.getStorageFile();
		this.storage = storage;
	}

	@Override
	protected Integer doInBackground(Void... params) {
		if (isCancelled()) {
			return IStorage.IS_CANCELLED;
		}

		if (null != storage) {
			// For a mirror-backed storage, the target file is also created before the storage is
			// written.
			if (storage.isMirror()) {
				storageFile.createNewFile();
			}
			return storage.createNewStorage(password, storageSize);
		} else {
			return -200;
		}
	}

	@Override
	public void onCancelDialogButtonClick(FileManagerActivity activity) {
		super.onCancelDialogButtonClick(activity);
		// Cancelling deletes the storage file after the base handling.
		storageFile.delete();
	}

	@Override
	public String getDialogTitle(FileManagerActivity activity, String... values) {
		return activity.getString(R.string.storage_create);
	}

	@Override
	public String getDialogMessage(FileManagerActivity activity, String... values) {
		return storageFile.getVisiblePath();
	}

	@Override
	public int getDialogPosition(String... values) {
		if(values == null || values.length !=3) {
			return 0;
		}

		String mPosition = values[2];
		if(mPosition != null) {
			return Integer.parseInt(mPosition);
		}

		return 0;
	}

}
