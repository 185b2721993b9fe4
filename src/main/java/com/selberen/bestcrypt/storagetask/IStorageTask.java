/*
 * Contract the file manager uses to drive a storage-opening background task: start it on an
 * executor, attach a progress tracker, request a stop, and build the progress dialog's title,
 * message, position and cancel-button state from each published progress triple.
 */
package com.selberen.bestcrypt.storagetask;

import com.selberen.bestcrypt.activity.filemanager.FileManagerActivity;
import com.selberen.bestcrypt.crypt.IStorage;

import java.util.concurrent.Executor;

public interface IStorageTask {

	Boolean shouldCancelButtonBeEnabled (String[] progressValues);
	IStorage getStorage();
	boolean isCancelled();
	void setStoppingFlag();
	void setProgressTracker(final IProgressTracker progressTracker);
	void executeOnExecutor(Executor executor);
	void onCancelDialogButtonClick(final FileManagerActivity activity);
	String getDialogTitle(final FileManagerActivity activity, final String... values);
	CharSequence getDialogMessage(final FileManagerActivity activity, final String... values);
	int getDialogPosition(String... values);
	boolean isDecryptedHeaderStorageOpening();
}
