/*
 * Resolves a requested directory change off the UI thread and posts the outcome on the event bus.
 * The constructor swaps a target on a disconnected cloud or share for the primary storage root and
 * stops preview loading. The background step swaps a missing cloud or share file for its restored
 * file and sets the directory and storage flags. The UI-thread step posts them in a
 * ChangeDirectoryMessage.
 */
package com.selberen.bestcrypt.view.pathbar;

import android.content.Context;
import android.os.AsyncTask;

import com.selberen.bestcrypt.AppContext;
import com.selberen.bestcrypt.cloud.Clouds;
import com.selberen.bestcrypt.crypt.Storages;
import com.selberen.bestcrypt.file.ICloudFile;
import com.selberen.bestcrypt.file.IFile;
import com.selberen.bestcrypt.file.container.NativeFile;
import com.selberen.bestcrypt.file.local.PrimaryStorage;
import com.selberen.bestcrypt.file.share.ShareFile;
import com.selberen.bestcrypt.ottobus.OttoBus;
import com.selberen.bestcrypt.ottobus.message.ChangeDirectoryMessage;
import com.selberen.bestcrypt.share.Shares;

public class ChangeDirectoryTask extends AsyncTask<Void, Void, Boolean> {

	private IFile newDir;
	private boolean isFileOnDisconnectedRemote;
	private boolean isStorageByExtension;
        private boolean forceNoAnim;

	public ChangeDirectoryTask(IFile newFile, boolean _forceNoAnim, PathBar pathBar) {
		Context context = pathBar.getContext();
           // Checked before newDir is set, so a target on a disconnected remote is never probed in
           // the background; the flag still goes into the message so receivers know the root was
           // substituted.
           boolean isFileOnDisconnectedRemote = Clouds.isFileOnDisconnectedCloud(newFile, context) ||
                 Shares.isFileOnDisconnectedShare(newFile, context);
        this.isFileOnDisconnectedRemote = isFileOnDisconnectedRemote;
		this.newDir = isFileOnDisconnectedRemote ? PrimaryStorage.getPrimaryStorageRoot() : newFile;
                this.forceNoAnim = _forceNoAnim;
        //stop loading previews
         ((AppContext)context.getApplicationContext()).getThumbnailLoader().setPreviewLoadingCancelled(true);
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		// Restoration is tried only when exists() is false and only for cloud or share files; the
		// null check below covers a null restored file.
		boolean isDirectory = newDir.exists();
		if(!isDirectory)
			if(newDir instanceof ICloudFile) 
				newDir = ((ICloudFile)newDir).getFileRestored();
			else if(newDir instanceof ShareFile)
				newDir = ((ShareFile)newDir).getFileRestored();
		
		// The result is true when the target, or the restored file found in its place, exists and
		// is a directory.
		isDirectory = newDir != null && (isDirectory || newDir.exists()) && newDir.isDirectory();
		//is the target recognized as a storage file (not a native container file)?
		isStorageByExtension = !(newDir instanceof NativeFile) && Storages.isStorageFile(newDir);
		
		return isDirectory;
	}

	@Override
	protected void onPostExecute(Boolean isDirectory) {
		// Nothing is posted when restoration left newDir null, so listeners get no message for
		// that change.
		if(newDir != null)
			OttoBus.INSTANCE.post(new ChangeDirectoryMessage(newDir, isDirectory, isStorageByExtension, isFileOnDisconnectedRemote,forceNoAnim));
	}
}
