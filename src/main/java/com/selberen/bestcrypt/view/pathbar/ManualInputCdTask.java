/*
 * Turns a typed path into an existing file on a worker thread, then posts that file, or null when
 * nothing exists there, as a ManualInputCdMessage. Before the lookup, the path bar's
 * directory-changed flag is cleared on the UI thread.
 */
package com.selberen.bestcrypt.view.pathbar;

import android.os.AsyncTask;

import com.selberen.bestcrypt.AppContext;
import com.selberen.bestcrypt.file.ICloudFile;
import com.selberen.bestcrypt.file.IFile;
import com.selberen.bestcrypt.file.container.NativeFile;
import com.selberen.bestcrypt.file.share.ShareFile;
import com.selberen.bestcrypt.ottobus.OttoBus;
import com.selberen.bestcrypt.ottobus.message.ManualInputCdMessage;

public class ManualInputCdTask extends AsyncTask<Void, Void, IFile> {
	
	private IFile pathFile;
	private PathBar pathBar;
        private AppContext app;
    

	public ManualInputCdTask(IFile pathFile, PathBar pathBar) {
		this.pathFile = pathFile;
		this.pathBar = pathBar;
        app = (AppContext)pathBar.getContext().getApplicationContext();
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		this.pathBar.setDirectoryChanged(false);
	}

	@Override
	protected IFile doInBackground(Void... params) {
		
		// Native and other files are kept only if they exist; cloud and share files become their
		// restored file, and the final exists() test below also rejects a restored file that does
		// not exist.
		if(pathFile instanceof NativeFile)
			pathFile = pathFile.exists() ? pathFile : null;
		else if(pathFile instanceof ICloudFile)
			pathFile = ((ICloudFile)pathFile).getFileRestored();
		else if(pathFile instanceof ShareFile)
			pathFile = ((ShareFile)pathFile).getFileRestored();
		else
			pathFile = pathFile.exists() ? pathFile : null;
		
		if(pathFile == null)
			return null;
		else
			return pathFile.exists() ? pathFile : null;
	}
	

	@Override
	protected void onPostExecute(IFile pathFile) {
		// Also posted for null, which signals a failed lookup to receivers.
		OttoBus.INSTANCE.post(new ManualInputCdMessage(pathFile));
	}

}
