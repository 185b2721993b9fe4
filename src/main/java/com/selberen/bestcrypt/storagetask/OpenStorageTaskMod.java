/*
 * Opens an encrypted storage with a password as a standalone AsyncTask that carries its own copy
 * of the wake-lock, progress and result handling found in StorageTask. onPreExecute takes the
 * shared wake lock and starts an AlgoScannerMod whose AlgoHandler feeds progress triples back
 * through publishProgress. doInBackground runs the open, and onPostExecute notifies the tracker,
 * posts a StorageMessage on OttoBus and releases the lock. Here a failed open closes the storage
 * channel on the worker thread, and a null storage yields CANCEL_DISABLE.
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
import com.selberen.bestcrypt.crypt.IStorage;
import com.selberen.bestcrypt.crypt.Storage;
import com.selberen.bestcrypt.crypt.Storages;
import com.selberen.bestcrypt.file.IFile;
import com.selberen.bestcrypt.ottobus.OttoBus;
import com.selberen.bestcrypt.ottobus.message.StorageMessage;
import com.selberen.bestcrypt.provider.BookmarkProvider;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.Executor;

public class OpenStorageTaskMod extends AsyncTask<Void, String, Integer> implements IStorageTask {

	/**
	 * Indexes into each progress triple: message, title, and a value that is either a position or
	 * a cancel-button code.
	 */
	protected static final int	MESSAGE = 0;
	protected static final int	TITLE = 1;
	protected static final int	VALUE = 2;

	/**
	 * Cancel-button codes carried in the VALUE slot: 200 enables the button, -200 disables it, and
	 * any other number leaves it undecided.
	 */
	private static final int CANCEL_ENABLE = 200;
	private static final int CANCEL_DISABLE = -200;

	private final String 		password;
	protected IFile				storageFile;
	protected IStorage			storage;
	protected IFile				lastStoragePath;
	private PowerManager.WakeLock  wakeLock				= null;

	private int mProgressPosition;
	private String mProgressMessage;
	private String mProgressCaption;
	private Integer mResult;
	private WeakReference<IProgressTracker> mProgressTrackerWeak;

	public OpenStorageTaskMod(final IStorage storage, final String password, final Context context) {
		wakeLock =((AppContext)context.getApplicationContext()).getWakeLock();
		this.password = password;
		this.storageFile = storage.getStorageFile();
		final IFile mirrorFile = Storages.getCloudStorageMirror(storageFile);
		this.storage = (mirrorFile != null)? new Storage(mirrorFile, storageFile, context ) : storage;
	}

	@Override
	public IStorage getStorage() {
		return storage;
	}

	@Override
	public void setProgressTracker(final IProgressTracker progressTracker){
		this.mProgressTrackerWeak = new WeakReference<>(progressTracker);
		// A tracker attached late is immediately replayed the last recorded progress, and is also
		// told onComplete if mResult is already set.
		if (progressTracker != null){
			progressTracker.onProgress(mProgressMessage, mProgressCaption, String.valueOf(mProgressPosition));
			if (this.mResult != null) {
				progressTracker.onComplete();
			}
		}
	}
	
	@Override
	public void executeOnExecutor (Executor exec) {
		super.executeOnExecutor(exec, new Void[]{});
	}

	@Override
	protected void onPreExecute(){
		if (!wakeLock.isHeld())
			wakeLock. acquire();
		if (storage != null) {
			AlgoScannerMod algoScanner = new AlgoScannerMod(new AlgoHandler(this));
			algoScanner.start();
		}
	}

	@Override
	protected Integer doInBackground(Void... params) {
		
		Integer res;
		if (storage != null) {
			int status = (isCancelled())? -100 : storage.open(password);
			
			// A negative status is a failed or cancelled open, so the channel is closed here on
			// the worker thread, before the result reaches onPostExecute.
			if (status >= 0) {
				
				lastStoragePath = BookmarkProvider.getLastOpenStorageFolder(storage);
				res = status;
			}
			else {
				lastStoragePath = null;
				try {
					/* Close channel */
					storage.getChannel().close();
				}
				catch(IOException e) {
					e.printStackTrace();
				}
			
				res = status;
			}
		}
		else {
			// Without a storage the result is the disable code -200, which onPostExecute never
			// inspects because its storage branch is skipped.
			res = CANCEL_DISABLE;
		}
		return res;
	}

	@Override
	protected void onProgressUpdate(String... values) {
		mProgressMessage = values[MESSAGE];
		mProgressCaption = values[TITLE];
		// The VALUE slot must parse as an integer here, so the cancel codes 200 and -200 are also
		// stored as positions.
		mProgressPosition = Integer.parseInt(values[VALUE]);
        if (mProgressTrackerWeak != null) {
			IProgressTracker tracker = mProgressTrackerWeak.get();
			if (tracker != null) {
				tracker.onProgress(values);
			}
        }
	}

	@Override
	protected void onPostExecute(final Integer result) {
		mResult = result;
		final IProgressTracker tracker = mProgressTrackerWeak.get();
		if (tracker != null){
			tracker.onComplete();
		}
		mProgressTrackerWeak = null;
		
		// A non-negative result posts the last opened folder, or the storage root if none was
		// recorded; a failure posts a StorageMessage with both fields null.
		if (storage != null) {
			if (mResult >= 0) {
				storage.setCurrentProgressValue("Successfully completed");
				/* If opened success */		
				final IFile storagePath = (lastStoragePath == null)? storage.getRootNativeFile() : lastStoragePath;
				OttoBus.INSTANCE.post(new StorageMessage (storagePath, storage));
			} else {
				OttoBus.INSTANCE.post(new StorageMessage (null, null));
			}
		}

		// Released after the result is posted; when the task is cancelled, onPostExecute does not
		// run, so onCancelled releases the lock instead.
		if (wakeLock != null && wakeLock.isHeld())
			wakeLock. release();
	}

	@Override
	protected void onCancelled(Integer result) {
		if (wakeLock != null && wakeLock.isHeld())
			wakeLock. release();
	}

	/**
	 * Runs on the looper of the thread that created it (the main thread, via onPreExecute); it
	 * forwards only what == 0 messages carrying exactly three strings, and it drops triples whose
	 * message is "stop".
	 */
	public static class AlgoHandler extends Handler implements IAlgoHandler {
		private OpenStorageTaskMod storageTask;

		public AlgoHandler(final OpenStorageTaskMod task) {
			this.storageTask = task;
		}
		
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				String[] values = (String[]) msg.obj;
				
				if (values != null && values.length == 3) 
					if (!"stop".equals(values[MESSAGE]))
						storageTask.publishProgress(values);
			}
		}

		@Override
		public IStorage getStorage() {
			return storageTask.getStorage();
		}
	}

	@Override
	public void onCancelDialogButtonClick(final FileManagerActivity activity) {
		// This version hides the loading view itself and then reopens the open-storage dialog for
		// the same file.
		if(!activity.backToOrphaned()){
			activity.showLoading(false, -1);
		}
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
		return storage.getAlgoCounter()*100/51984;
	}

	@Override
	public boolean isDecryptedHeaderStorageOpening() {
		return !storage.isHeaderEncrypted();
	}

	@Override
	public Boolean shouldCancelButtonBeEnabled (String[] values) {
		String value = values[VALUE];
		if (value == null) return null; 

		Boolean b;
		try {
			int cancelButtonPolitics = Integer.parseInt(value);
			if (cancelButtonPolitics == CANCEL_ENABLE) {
				b = true;
			} else if (cancelButtonPolitics == CANCEL_DISABLE) {
				b = false;
			} else {
				b = null;
			}
		} catch (NumberFormatException nfEx) {
			nfEx.printStackTrace();
			b = null;
		}
		return b;
	}

	@Override
	public void setStoppingFlag() {
		if (storage != null)
			storage.setCurrentProgressValue("stop");
	}
}
