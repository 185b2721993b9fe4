/*
 * Writes edited text to a NativeFile on a background thread, treating a negative file handle after
 * opening as a failure. It then posts an UploadFileMessage with the file, the result and
 * closeOnSave, leaving the copied-file slot null.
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

public class UploadFileToShareNativeTask extends AsyncTask<Void, Void, Boolean> {

	private final NativeFile destinationFile;
	private final String content;
	private final boolean closeOnSave;

	public UploadFileToShareNativeTask(NativeFile destinationFile, String content, boolean closeOnSave) {
		this.destinationFile = destinationFile;
		this.content = content;
		this.closeOnSave = closeOnSave;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		// Starts as false so that any exception before or during the write leaves false as the
		// posted result.
		Boolean result = false;
		try {
			ContentResolver cr = AppContext.getContext().getContentResolver();
			OutputStream destinationOutputStream = destinationFile.getOutputStream(cr);
			// A negative handle after getOutputStream means the file did not open for writing;
			// throwing sends control to the catch, so result stays false.
			if (destinationFile.getHandle() < 0) {
				throw new Exception ("File was not open on write!");
			}
			result = FileUtils.writeStringToFile(content, destinationOutputStream);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		OttoBus.INSTANCE.post(new UploadFileMessage(destinationFile, null, result, closeOnSave));
	}

}
