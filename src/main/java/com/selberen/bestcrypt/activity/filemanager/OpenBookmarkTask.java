/*
 * Turns a bookmarked URI back into an existing file, or into that file's parent, in the background
 * and posts the result on the bus. Cloud and share files are swapped for their restored file
 * before the existence check.
 */
package com.selberen.bestcrypt.activity.filemanager;

import android.net.Uri;
import android.os.AsyncTask;

import com.selberen.bestcrypt.AppContext;
import com.selberen.bestcrypt.file.FileFactory;
import com.selberen.bestcrypt.file.ICloudFile;
import com.selberen.bestcrypt.file.IFile;
import com.selberen.bestcrypt.file.share.ShareFile;
import com.selberen.bestcrypt.ottobus.OttoBus;
import com.selberen.bestcrypt.ottobus.message.OpenBookmarkMessage;

public class OpenBookmarkTask extends AsyncTask<Void, Void, IFile> {
	private Uri bookedFileUri;
	private boolean isDirectory;
	private boolean needParent;

	public OpenBookmarkTask(Uri original, boolean isDirectory, boolean needParent) {
		bookedFileUri = original;
		this.isDirectory = isDirectory;
		this.needParent = needParent;
	}

	@Override
	protected IFile doInBackground(Void... params) {
		IFile result = null;
		IFile file = FileFactory.create(bookedFileUri, isDirectory, true,
			AppContext.getContext().getContentResolver());

		// The parent is taken before the cloud or share restore, so it is the parent that gets
		// restored.
		if (needParent) {
			file = file.getParentFile();
		}

		if (file instanceof ICloudFile) {
			file = ((ICloudFile) file).getFileRestored();
		} else if (file instanceof ShareFile) {
			file = ((ShareFile) file).getFileRestored();
		}

		// A null restored file, or one that no longer exists, is posted as a null file.
		if (file != null && file.exists()) {
			result = file;
		}

		return result;
	}

	@Override
	protected void onPostExecute(IFile iFile) {
		OttoBus.INSTANCE.post(new OpenBookmarkMessage(iFile));
	}
}
