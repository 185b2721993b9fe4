/*
 * Closes an open storage in the background and reports the outcome on the event bus. The
 * constructor does the main-thread setup. It flags preview loading as cancelled, runs
 * Storages.beforeCloseStorage, clears the storage's progress value, and keeps the file, parent
 * folder and sync flag in fields. doInBackground waits for this storage's thumbnails, then closes
 * and unmounts it. onPostExecute clears the storage reference and posts a CloseStorageMessage. The
 * dialog methods read a three-entry array of message, title and position.
 */
package com.selberen.bestcrypt.storagetask;

import android.content.Context;

import com.selberen.bestcrypt.AppContext;
import com.selberen.bestcrypt.R;
import com.selberen.bestcrypt.activity.filemanager.FileManagerActivity;
import com.selberen.bestcrypt.crypt.IStorage;
import com.selberen.bestcrypt.crypt.Storages;
import com.selberen.bestcrypt.file.IFile;
import com.selberen.bestcrypt.ottobus.OttoBus;
import com.selberen.bestcrypt.ottobus.message.CloseStorageMessage;
import com.selberen.bestcrypt.thumbnail.ThumbnailLoader;

public class CloseStorageTask extends StorageTask {

	private final IFile storageParentFolder;
	private final boolean isLastTask;
	private final String closeStorage;
	private final boolean isStorageFromSyncFolder;
	private final boolean leaveCloudOrShare;
	private final ThumbnailLoader thumbnailLoader;

	public CloseStorageTask(Context context, IStorage storage, boolean isLastTask, boolean leaveCloudOrShare) {
		super(context);
		closeStorage = context.getString(R.string.dialog_title_close_storage);
		isStorageFromSyncFolder = storage.isFromSyncFolder();
		storageFile = storage.getStorageFile();
		this.storage = storage;
		storageParentFolder = storage.getStorageParentFolder();
		this.isLastTask = isLastTask;
		this.leaveCloudOrShare = leaveCloudOrShare;
		thumbnailLoader = ((AppContext)context.getApplicationContext()).getThumbnailLoader();
		thumbnailLoader.setPreviewLoadingCancelled(true);
		Storages.beforeCloseStorage(storage, context);
		storage.setCurrentProgressValue(null);
	}

	@Override
	protected Integer doInBackground(Void... params) {
		int i = 0;
		// wait up to ten seconds for running thumbnails of this storage to stop
		while(!thumbnailLoader.getRunningThumbnails(storage).isEmpty() && i < 10) {
			try {
				Thread.sleep(1000L);
				i++;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		// Unmount runs only after a successful close. Result 100 means closed; -200 means close
		// returned false and unmount was skipped.
		if (storage.close()) {
			storage.unmount();
			return 100;
		}
		return -200;
	}

	@Override
	protected void onPostExecute(Integer mResult) {
		storage.setCurrentProgressValue("Successfully completed");
		// The message below is built only from fields captured in the constructor, because the
		// storage reference is cleared here.
		storage = null;
		super.onPostExecute(mResult);

		OttoBus.INSTANCE.post(new CloseStorageMessage(mResult,
		                                              storageFile,
		                                              storageParentFolder,
		                                              isLastTask,
		                                              isStorageFromSyncFolder,
		                                              leaveCloudOrShare));
	}

	@Override
	public String getDialogTitle(FileManagerActivity activity, String... values) {
		if(values == null || values.length !=3) {
			return "";
		}

		// A 'Password accepted' title is replaced by the localized close-storage title; any other
		// title is shown as given.
		if("Password accepted".equals(values[1])) {
			return closeStorage;
		}

		return values[1];
	}

	@Override
	public String getDialogMessage(FileManagerActivity activity, String... values) {
		String mMessage = "";
		if(values != null && values.length == 3) {
			if (values[0] != null) {
				mMessage = values[0];
			}
		}
		// Example: message 'Reading' gives 'Reading', a newline, then the file name. A blank
		// message or 'Successfully completed' gives just the name.
		return ((!mMessage.trim().isEmpty() && !mMessage.equals("Successfully completed")) ? mMessage + "\n" : "") +
			   ( (storageFile != null ) ? storageFile.getName() : "" );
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
