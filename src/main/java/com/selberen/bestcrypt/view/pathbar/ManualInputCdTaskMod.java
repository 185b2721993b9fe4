/*
 * Does the same typed-path resolution as the manual cd task and posts the existing file or null as
 * a ManualInputCdMessage, but takes no path bar and clears no flag first.
 */
package com.selberen.bestcrypt.view.pathbar;

import android.os.AsyncTask;

import com.selberen.bestcrypt.file.ICloudFile;
import com.selberen.bestcrypt.file.IFile;
import com.selberen.bestcrypt.file.container.NativeFile;
import com.selberen.bestcrypt.file.share.ShareFile;
import com.selberen.bestcrypt.ottobus.OttoBus;
import com.selberen.bestcrypt.ottobus.message.ManualInputCdMessage;

public class ManualInputCdTaskMod extends AsyncTask<Void, Void, IFile> {
	
	private IFile pathFile;
	

	public ManualInputCdTaskMod(IFile pathFile) {
		this.pathFile = pathFile;
	}

	@Override
	protected IFile doInBackground(Void... params) {
		
		// A native or plain file is kept only if it exists; a cloud or share file is swapped for
		// its restored file, which the null check and final exists() test then filter.
		if(pathFile instanceof NativeFile) {
			pathFile = pathFile.exists() ? pathFile : null;
                }
		else if(pathFile instanceof ICloudFile) {
			pathFile = ((ICloudFile)pathFile).getFileRestored();
		}
		else if(pathFile instanceof ShareFile)
    			pathFile = ((ShareFile)pathFile).getFileRestored();
		else {
			pathFile = pathFile.exists() ? pathFile : null;
                }
		if(pathFile == null) {
			return null;
                }
		else {
			return pathFile.exists() ? pathFile : null;
                }
	}
	

	@Override
	protected void onPostExecute(IFile pathFile) {
		// Runs on the UI thread and posts null as well when resolution failed.
		OttoBus.INSTANCE.post(new ManualInputCdMessage(pathFile));
	}

}
