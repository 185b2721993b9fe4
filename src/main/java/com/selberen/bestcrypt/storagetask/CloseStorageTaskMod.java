/*
 * Runs a storage close as a standalone AsyncTask that holds the wake lock and feeds live progress
 * to a dialog. onPreExecute takes the wake lock and starts an AlgoScannerMod. Its AlgoHandler
 * turns messages into publishProgress calls. onProgressUpdate caches the latest message, title and
 * position and forwards them to a weakly held IProgressTracker. doInBackground waits for this
 * storage's thumbnails, then closes and unmounts it, or only unmounts when the file is on a
 * disconnected share. onPostExecute records the result, notifies the tracker, releases the wake
 * lock and posts a CloseStorageMessage.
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
import com.selberen.bestcrypt.crypt.Storages;
import com.selberen.bestcrypt.file.IFile;
import com.selberen.bestcrypt.misc.Connectivity;
import com.selberen.bestcrypt.ottobus.OttoBus;
import com.selberen.bestcrypt.ottobus.message.CloseStorageMessage;
import com.selberen.bestcrypt.share.Shares;
import com.selberen.bestcrypt.thumbnail.ThumbnailLoader;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.Executor;

public class CloseStorageTaskMod extends AsyncTask<Void, String, Integer> implements IStorageTask {

	private PowerManager.WakeLock wakeLock;

	/**
	 * Position values that switch the dialog's cancel button on or off; see
	 * shouldCancelButtonBeEnabled.
	 */
	private static final int CANCEL_ENABLE = 200;
	private static final int CANCEL_DISABLE = -200;

	private final IFile storageParentFolder;

	private final boolean isLastTask;
	private final String closeStorage;
	private final boolean isStorageFromSyncFolder;
	private final boolean leaveCloudOrShare;
	/**
	 * Sampled once at construction, so the share check in doInBackground uses the connectivity
	 * state from that moment.
	 */
	private final boolean isConnectionPresent;

	private final ThumbnailLoader thumbnailLoader;

	/**
	 * Held weakly, so the task does not keep the tracker reachable. The three cached fields below
	 * let setProgressTracker replay the last update.
	 */
	private WeakReference<IProgressTracker>    mProgressTrackerWeak;
	private String  mProgressMessage;
	private String  mProgressCaption;
	private int     mProgressPosition;



	protected static final int MESSAGE = 0;
	protected static final int TITLE = 1;
	protected static final int VALUE = 2;
	protected IFile storageFile;
	protected IStorage storage;

	public CloseStorageTaskMod(Context context, IStorage storage, boolean isLastTask, boolean leaveCloudOrShare) {
		wakeLock = ((AppContext)context.getApplicationContext()).getWakeLock();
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
		isConnectionPresent = Connectivity.isConnectionPresent(context);
	}

	@Override
	public IStorage getStorage() {
		return storage;
	}

	@Override
	public Boolean shouldCancelButtonBeEnabled(String[] values) {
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
	protected void onPreExecute() {
		if (!wakeLock.isHeld()){
			wakeLock.acquire();
		}
		if (null != storage) {
			// The handler is created here, on the thread running onPreExecute, so its
			// handleMessage runs on that thread's looper.
			new AlgoScannerMod(new AlgoHandler(this)).start();
		}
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
		try {
			if (storage.close()) {
				storage.unmount();
				return 100;
			}
			// When close fails but the storage file is on a share that is unreachable, the storage
			// is still unmounted and reported as closed. An exception from either path yields
			// -200.
			if (Shares.isOnDisconnectedShare(storageFile, isConnectionPresent)) {
				storage.unmount();
				return 100;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -200;
	}

	@Override
	protected void onCancelled(Integer mResult) {
		mProgressTrackerWeak = null;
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
	protected void onPostExecute(Integer mResult) {
		storage.setCurrentProgressValue("Successfully completed");
		// A non-null mResult marks the task finished, so a tracker attached later gets onComplete
		// straight away.
		this.mResult = mResult;

		IProgressTracker mTracker = mProgressTrackerWeak.get();
		if(mTracker != null) {
			mTracker.onComplete();
		}

		mProgressTrackerWeak = null;

		// Release the Wake Lock
		if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();

		OttoBus.INSTANCE.post(new CloseStorageMessage(mResult,
													  storageFile,
													  storageParentFolder,
													  isLastTask,
													  isStorageFromSyncFolder,
													  leaveCloudOrShare));
	}

	private Integer mResult;

	@Override
	public void setProgressTracker(IProgressTracker tracker) {
		mProgressTrackerWeak = new WeakReference<>(tracker);
		if( tracker != null ) {
			// Replays the last cached progress. Before any update this sends a null message and
			// title with position 0.
			tracker.onProgress(mProgressMessage, mProgressCaption, String.valueOf(mProgressPosition));
			if( mResult != null ) {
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
		// Sets the storage's progress value to 'stop'. AlgoHandler drops any message whose first
		// entry is 'stop'.
		if (storage != null)
			storage.setCurrentProgressValue("stop");
	}

	public void closeStorage() {
		try {
			if(storage != null) {
				// Closes the storage's channel directly, outside the task's own flow. An
				// IOException is logged and ignored.
				storage.getChannel().close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	protected IFile lastStoragePath;


	@Override
	public void onCancelDialogButtonClick(final FileManagerActivity activity) {
		// The loading view is hidden only when backToOrphaned returns false.
		if (!activity.backToOrphaned()) {
			activity.showLoading(false, -1);
		}
	}

	@Override
	public String getDialogTitle(FileManagerActivity activity, String... values) {
		if(values == null || values.length !=3) {
			return "";
		}

		// A 'Password accepted' title becomes the localized close-storage title; other titles pass
		// through.
		if("Password accepted".equals(values[TITLE])) {
			return closeStorage;
		}

		return values[TITLE];
	}

	@Override
	public String getDialogMessage(FileManagerActivity activity, String... values) {
		String mMessage = "";
		if(values != null && values.length == 3) {
			if (values[MESSAGE] != null) {
				mMessage = values[MESSAGE];
			}
		}
		// Example: message 'Closing' yields 'Closing', a newline, then the file name. A blank
		// message or 'Successfully completed' yields only the name.
		return ((!mMessage.trim().isEmpty() && !mMessage.equals("Successfully completed")) ? mMessage + "\n" : "") +
			   ( (storageFile != null ) ? storageFile.getName() : "" );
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
		private CloseStorageTaskMod storageTask;

		public AlgoHandler(CloseStorageTaskMod storageTask) {
			this.storageTask = storageTask;
		}

		@Override
		public void handleMessage(Message msg) {

			// Only what == 0 messages carrying exactly three strings are forwarded.
			// publishProgress then delivers them to onProgressUpdate.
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
