/*
 * Base AsyncTask for storage operations; a subclass sets storage, storageFile and lastStoragePath
 * and implements doInBackground and the dialog text. On the main thread, onPreExecute takes the
 * application's wake lock and starts an AlgoScanner whose AlgoHandler republishes progress
 * triples. onProgressUpdate records the latest triple and forwards it to a weakly held
 * IProgressTracker. onPostExecute stores the result, completes the tracker, posts a StorageMessage
 * on OttoBus, closes the channel after a failure and releases the lock, which onCancelled also
 * releases.
 */
package com.selberen.bestcrypt.storagetask;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;

import com.selberen.bestcrypt.AppContext;
import com.selberen.bestcrypt.activity.filemanager.FileManagerActivity;
import com.selberen.bestcrypt.crypt.IStorage;
import com.selberen.bestcrypt.file.IFile;
import com.selberen.bestcrypt.file.share.ShareFile;
import com.selberen.bestcrypt.ottobus.OttoBus;
import com.selberen.bestcrypt.ottobus.message.StorageMessage;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.Executor;

@SuppressLint("StaticFieldLeak")
public abstract class StorageTask extends AsyncTask<Void, String, Integer> implements IStorageTask{

	protected static final int	MESSAGE = 0;
	protected static final int	TITLE = 1;
	protected static final int	VALUE = 2;

	/**
	 * Cancel-button codes read from the VALUE slot of a progress triple.
	 */
	private static final int CANCEL_ENABLE = 200;
	private static final int CANCEL_DISABLE = -200;

	protected IFile				storageFile;
	protected IStorage			storage;
	protected IFile				lastStoragePath;
	private PowerManager.WakeLock  wakeLock				= null;

	private int mProgressPosition;
	private String mProgressMessage;
	private String mProgressCaption;
	private Integer mResult;
	private WeakReference<IProgressTracker> mProgressTrackerWeak;

	public StorageTask(final Context context) {
		wakeLock =((AppContext)context.getApplicationContext()).getWakeLock();
	}

	public IStorage getStorage() {
		return storage;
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
	protected void onPreExecute(){
		// Acquired here and released at the end of onPostExecute or in onCancelled; the lock is shared through
		// AppContext.
		if (!wakeLock.isHeld())
			wakeLock. acquire();
		if (storage != null) {
			AlgoScanner algoScanner = new AlgoScanner(new StorageTask.AlgoHandler(this));
			algoScanner.start();
		}
	}

	@Override
	protected void onCancelled (Integer result) {
		// Dropping the tracker keeps later progress from reaching it; onPostExecute is not called
		// after cancellation, so the lock is released here.
		mProgressTrackerWeak = null;
		if (wakeLock != null && wakeLock.isHeld())
			wakeLock.release();
	}

	@Override
	protected void onProgressUpdate(String... values) {
		mProgressMessage = values[MESSAGE];
		mProgressCaption = values[TITLE];
		// Position, message and caption are kept so that setProgressTracker can replay them to a
		// tracker attached later.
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

		if (storage != null) {
			// Success posts the last opened folder, falling back to the storage root; failure
			// posts a StorageMessage with null fields.
			if (mResult >= 0) {
				storage.setCurrentProgressValue("Successfully completed");
				/* If opened success */
				final IFile storagePath = (lastStoragePath == null)? storage.getRootNativeFile() : lastStoragePath;
				OttoBus.INSTANCE.post(new StorageMessage (storagePath, storage));
			} else {
				OttoBus.INSTANCE.post(new StorageMessage (null, null));
				// After a failure the channel is closed, unless the storage file is a ShareFile.
				if (!(storageFile instanceof ShareFile)) {
					try {
						/* Close channel */
						storage.getChannel().close();
					} catch(IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

		if (wakeLock != null && wakeLock.isHeld())
			wakeLock. release();
	}

	public void setProgressTracker(final IProgressTracker progressTracker){
		this.mProgressTrackerWeak = new WeakReference<>(progressTracker);
		// Passing null only clears the tracker; a non-null tracker receives the latest progress,
		// and also onComplete if a result is recorded.
		if (progressTracker != null){
			progressTracker.onProgress(mProgressMessage, mProgressCaption, String.valueOf(mProgressPosition));
			if (mResult != null) {
				progressTracker.onComplete();
			}
		}
	}

	public void executeOnExecutor (Executor exec) {
		super.executeOnExecutor(exec, new Void[]{});
	}

	/**
	 * Forwards scanner messages with what == 0 and exactly three strings to publishProgress,
	 * skipping any triple whose message is "stop".
	 */
	public static class AlgoHandler extends Handler {
		private StorageTask storageTask;

		public AlgoHandler(final StorageTask task) {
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

		public IStorage getStorage() {
			return storageTask.getStorage();
		}
	}

	/**
	 * Sets the storage's progress value to the "stop" marker that AlgoHandler refuses to
	 * republish.
	 */
	public void setStoppingFlag() {
		if (storage != null)
			storage.setCurrentProgressValue("stop");
	}

	public void closeStorage() {
		try {
			if (storage != null) {
				storage.getChannel().close();
			}
		} catch(IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCancelDialogButtonClick(final FileManagerActivity activity) {
		if(!activity.backToOrphaned()){
			activity.showLoading(false, -1);
		}
	}

	public abstract String getDialogTitle(FileManagerActivity activity, String... values);

	public abstract String getDialogMessage(FileManagerActivity activity, String... values);

	public abstract int getDialogPosition(String... values);

	@Override
	public boolean isDecryptedHeaderStorageOpening() {
		return false;
	}

}
