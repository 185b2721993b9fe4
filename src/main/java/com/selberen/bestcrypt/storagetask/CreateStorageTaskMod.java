/*
 * Creates a new encrypted storage as a standalone AsyncTask that holds the wake lock and reports
 * live progress. The constructors build or accept the Storage the same way as CreateStorageTask.
 * onPreExecute starts an AlgoScannerMod whose AlgoHandler publishes progress; onProgressUpdate
 * caches it and forwards it to a weakly held IProgressTracker. doInBackground writes the storage
 * and closes its channel on failure. onPostExecute posts a StorageMessage and releases the wake
 * lock. A share-based creation is cancelled through cancel(true) and onCancelled, which starts
 * CancelCreatingStorageTaskMod; any other file is simply deleted.
 */
package com.selberen.bestcrypt.storagetask;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;

import com.selberen.bestcrypt.AppContext;
import com.selberen.bestcrypt.R;
import com.selberen.bestcrypt.activity.filemanager.FileManagerActivity;
import com.selberen.bestcrypt.cloud.Clouds;
import com.selberen.bestcrypt.crypt.IStorage;
import com.selberen.bestcrypt.crypt.Storage;
import com.selberen.bestcrypt.file.ICloudFile;
import com.selberen.bestcrypt.file.IFile;
import com.selberen.bestcrypt.file.local.JavaFile;
import com.selberen.bestcrypt.file.share.ShareFile;
import com.selberen.bestcrypt.ottobus.OttoBus;
import com.selberen.bestcrypt.ottobus.message.StorageMessage;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.Executor;

public class CreateStorageTaskMod extends AsyncTask<Void, String, Integer> implements IStorageTask {

	private PowerManager.WakeLock wakeLock;

	/**
	 * Position values that enable or disable the dialog's cancel button.
	 */
	private static final int CANCEL_ENABLE = 200;
	private static final int CANCEL_DISABLE = -200;

	private final String password;
	private final long storageSize;

	private WeakReference<IProgressTracker> mProgressTrackerWeak;
	private String  mProgressMessage;
	private String  mProgressCaption;
	private int     mProgressPosition;
	private Integer mResult;

	protected static final int MESSAGE = 0;
	protected static final int TITLE = 1;
	protected static final int VALUE = 2;
	protected IFile storageFile;
	protected IStorage storage;

	public CreateStorageTaskMod(IFile storageFile, String password, long storageSize, Context context) {
		wakeLock = ((AppContext)context.getApplicationContext()).getWakeLock();
		this.password = password;
		this.storageFile = storageFile;
		this.storageSize = storageSize;

		final Clouds cloud = storageFile instanceof ICloudFile
			? ((ICloudFile)storageFile).getCloud()
			: null;

		// A cloud file is first created as a local mirror on the SD card, and the Storage links
		// that mirror to the cloud file. Parent folders are made only if the mirror does not
		// exist.
		if (cloud != null && cloud.isInside(storageFile.getUri())) { // Cloud file, still is not created.
			final IFile file = JavaFile.getFileForMirrorOnSDCard(storageFile);
			final IFile parent = file.getParentFile();
			if (!file.exists()) {
				parent.mkdirs();
			}

			final IFile created = file.createNewFile();
			// A null result from createNewFile leaves storage null. doInBackground then returns
			// -200 and onPostExecute posts nothing.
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

	public CreateStorageTaskMod(Storage storage, String password, long storageSize, Context context) {
		wakeLock = ((AppContext)context.getApplicationContext()).getWakeLock();
		this.password = password;
		this.storageSize = storageSize;
		storageFile = storage.getStorageFile();
		this.storage = storage;
	}

	@Override
	protected void onPreExecute() {

		// Wake lock comes from the application context; it is acquired only if not already held
		// and released at the end of onPostExecute or in onCancelled.
		if (!wakeLock.isHeld()) {
			wakeLock.acquire();
		}

		if (null != storage) {
			new AlgoScannerMod(new AlgoHandler(this)).start();
		}

	}

	@Override
	protected Integer doInBackground(Void... params) {

		// This local shadows the field. The field is set only in onPostExecute, where it marks
		// completion for setProgressTracker.
		Integer mResult;
		if (isCancelled()) {
			return IStorage.IS_CANCELLED;
		}

		if (null != storage) {
			// For a mirror-backed storage, the target file itself is also created before writing.
			if (storage.isMirror()) {
				storageFile.createNewFile();
			}
			mResult = storage.createNewStorage(password, storageSize);

			// A negative result counts as failure, so the storage's channel is closed. Any
			// exception from closing is logged and ignored.
			if (mResult < 0) {
				closeStorageChannel();
			}
		} else {
			/*No storage yet */
			closeStorageChannel();
			mResult = -200;
		}

		return mResult;
	}

	@Override
	protected void onPostExecute(Integer mResult) {

		// save the result
		this.mResult = mResult;

		// call back to controller
		IProgressTracker mTracker = mProgressTrackerWeak.get();
		if(mTracker != null) {
			mTracker.onComplete();
		}

		mProgressTrackerWeak = null;

		// With no storage nothing is posted. A non-negative result posts the path to open; a
		// negative one posts a StorageMessage with both values null.
		if (null != storage) {
			if (this.mResult >= 0) {
				storage.setCurrentProgressValue("Successfully completed");
				IFile storagePath = lastStoragePath;
				if (null == storagePath) {
					// Falls back to the storage's root when lastStoragePath is unset.
					storagePath = storage.getRootNativeFile();
				}
				OttoBus.INSTANCE.post(new StorageMessage(storagePath, storage));
			} else {
				OttoBus.INSTANCE.post(new StorageMessage(null, null));
			}
		}

		// Release the Wake Lock
		if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
	}

	/**
	 * Close storage channel
	 */
	private void closeStorageChannel() {
		try {
			storage.getChannel().close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public IStorage getStorage() {
		return storage;
	}

	@Override
	public Boolean shouldCancelButtonBeEnabled(String[] values) {
		// Returns true for position 200 and false for -200. Returns null for a missing,
		// non-numeric or other value.
		String s = values[VALUE];
		if(s == null) {
			return null;
		}
		try {
			int i = Integer.parseInt(s);
			if(i == CANCEL_ENABLE) {
				return true;
			}
			else if(i == CANCEL_DISABLE) {
				return false;
			}
		}catch(NumberFormatException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onCancelled(Integer mResult) {
		mProgressTrackerWeak = null;
		// A cancelled AsyncTask gets onCancelled instead of onPostExecute, so the wake lock must
		// be released here too.
		if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
		// A share-based file is cleaned up by a separate task rather than deleted directly.
		if (storageFile instanceof ShareFile) {
			new CancelCreatingStorageTaskMod((ShareFile) storageFile).execute();
		}
	}

	@Override
	protected void onProgressUpdate(String... values) {
		mProgressMessage = values[MESSAGE];
		mProgressCaption = values[TITLE];
		// Throws NumberFormatException if the position entry is null or not an integer.
		mProgressPosition = Integer.parseInt(values[VALUE]);

		if( mProgressTrackerWeak != null ) {
			IProgressTracker mTracker = mProgressTrackerWeak.get();
			if( mTracker != null ) {
				mTracker.onProgress(values);
			}
		}
	}

	@Override
	public void setProgressTracker(IProgressTracker tracker) {
		mProgressTrackerWeak = new WeakReference<>(tracker);
		if( tracker != null) {
			// Replays the last cached progress and, if the task already finished, its completion,
			// so a tracker attached late catches up.
			tracker.onProgress(mProgressMessage, mProgressCaption, String.valueOf(mProgressPosition));
			if( mResult != null) {
				tracker.onComplete();
			}
		}
	}

	@Override
	public void executeOnExecutor(Executor executor) {
		super.executeOnExecutor(executor);
	}

	@Override
	public void setStoppingFlag() {
		if (storage != null)
			storage.setCurrentProgressValue("stop");
	}

	public void closeStorage() {
		try {
			if(storage != null) {
				storage.getChannel().close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	protected IFile lastStoragePath;

	@Override
	public void onCancelDialogButtonClick(FileManagerActivity activity) {
		if (!activity.backToOrphaned()) {
			activity.showLoading(false, -1);
		}
		if (storageFile instanceof ShareFile) {
			// cancel(true) interrupts the background work and routes cleanup through onCancelled;
			// other files are deleted at once.
			cancel(true);
		} else {
			storageFile.delete();
		}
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

		String mPosition = values[VALUE];
		if(mPosition != null) {
			// A non-numeric position throws NumberFormatException.
			return Integer.parseInt(mPosition);
		}

		return 0;
	}

	@Override
	public boolean isDecryptedHeaderStorageOpening() {
		return false;
	}

	public static class AlgoHandler extends Handler implements IAlgoHandler {
		private CreateStorageTaskMod storageTask;

		public AlgoHandler(CreateStorageTaskMod storageTask) {
			this.storageTask = storageTask;
		}

		@Override
		public void handleMessage(Message msg) {

			// Only what == 0 messages holding three strings, with a first entry other than 'stop',
			// reach publishProgress. publishProgress delivers them to onProgressUpdate on the main
			// thread.
			if (msg.what == 0) {
				String[] message = (String[]) msg.obj;
				if (null != message && message.length == 3) {
					if(!"stop".equals(message[0])) {
						storageTask.publishProgress(message);
					}
				}
			}

		}

		@Override
		public IStorage getStorage() {
			return storageTask.getStorage();
		}
	}

}
