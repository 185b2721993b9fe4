/*
 * Writes edited text to a NativeFile in the background and posts an UploadFileMessage with the
 * outcome. No local copy is involved, so that message field is null, and closeOnSave is only
 * passed through to the receiver.
 */
package com.selberen.bestcrypt.texteditor;

import android.content.ContentResolver;
import android.os.AsyncTask;

import com.selberen.bestcrypt.AppContext;
import com.selberen.bestcrypt.file.container.NativeFile;
import com.selberen.bestcrypt.ottobus.OttoBus;
import com.selberen.bestcrypt.ottobus.message.UploadFileMessage;
import com.selberen.bestcrypt.util.FileUtils;

import java.io.OutputStream;

public class UploadFileToRemoteNativeTask extends AsyncTask<Void, Void, Boolean> {

	private final NativeFile destinationFile;
	private final String content;
	private final boolean closeOnSave;

	public UploadFileToRemoteNativeTask(NativeFile destinationFile, String content, boolean closeOnSave) {
		this.destinationFile = destinationFile;
		this.content = content;
		this.closeOnSave = closeOnSave;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			ContentResolver cr = AppContext.getContext().getContentResolver();
			OutputStream destinationOutputStream = destinationFile.getOutputStream(cr);
			// The handle is checked after getOutputStream. A negative handle means the file did
			// not open for writing, and the throw routes to the catch so false is posted.
			if (destinationFile.getHandle() < 0) {
				throw new Exception ("File was not open on write!");
			}
			return FileUtils.writeStringToFile(content, destinationOutputStream);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Any exception, including a failed open, ends here with false.
		return false;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		OttoBus.INSTANCE.post(new UploadFileMessage(destinationFile, null, result, closeOnSave));
	}

}
