/*
 * Opens an encrypted storage with a password as a StorageTask, which supplies the wake lock, the
 * progress relay and the result broadcast. When the storage file has a cloud mirror, the
 * constructor swaps in a Storage built on the mirror and the original file, so the open runs
 * against the mirror. The dialog methods show the published title and message only while the
 * cancel button is disabled, and otherwise show fixed encrypted-header strings.
 */
package com.selberen.bestcrypt.storagetask;

import android.content.Context;

import com.selberen.bestcrypt.R;
import com.selberen.bestcrypt.activity.filemanager.FileManagerActivity;
import com.selberen.bestcrypt.crypt.IStorage;
import com.selberen.bestcrypt.crypt.Storage;
import com.selberen.bestcrypt.crypt.Storages;
import com.selberen.bestcrypt.file.IFile;
import com.selberen.bestcrypt.provider.BookmarkProvider;

public class OpenStorageTask extends StorageTask implements IStorageTask {

	private final String password;

	public OpenStorageTask(final IStorage storage, final String password, final Context context) {
		super(context);
		this.password = password;
		this.storageFile = storage.getStorageFile();
		final IFile mirrorFile = Storages.getCloudStorageMirror(storageFile);
		this.storage = (mirrorFile != null)? new Storage(mirrorFile, storageFile, context ) : storage;
	}

	@Override
	protected Integer doInBackground(Void... params) {
		// -100 marks a task cancelled before the open began; onPostExecute treats any negative
		// status as a failure.
		int status = (isCancelled())? -100 : storage.open(password);
		lastStoragePath = BookmarkProvider.getLastOpenStorageFolder(storage);
		return status;
	}

    @Override
    public void onCancelDialogButtonClick(final FileManagerActivity activity) {
        super.onCancelDialogButtonClick(activity);
        activity.showDialogOpenStorage(storageFile);
    }

	@Override
	public String getDialogTitle(final FileManagerActivity activity, final String... values) {
		Boolean shouldCancelButtonBeEnabled = shouldCancelButtonBeEnabled(values);
		if (shouldCancelButtonBeEnabled != null && shouldCancelButtonBeEnabled == false) {
			return values[TITLE];
		} else {
			return activity.getString(R.string.storage_open_encrypted_header);
		}
	}

	@Override
	public String getDialogMessage(final FileManagerActivity activity, final String... values) {
		Boolean shouldCancelButtonBeEnabled = shouldCancelButtonBeEnabled(values);
		if (shouldCancelButtonBeEnabled != null && shouldCancelButtonBeEnabled == false) {
			return values[MESSAGE];
		} else {
			return activity.getString(R.string.storage_open_encrypted_message);
		}
	}

	@Override
	public int getDialogPosition(final String... values) {
		// Scales the storage's counter to a percentage against 51984; for example, a counter of
		// 25992 gives 2599200 / 51984 = 50.
		return storage.getAlgoCounter()*100/51984;
	}

	@Override
	public boolean isDecryptedHeaderStorageOpening() {
		return !storage.isHeaderEncrypted();
	}

}
