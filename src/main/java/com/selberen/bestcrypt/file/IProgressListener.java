/*
 * Callback that takes a total and a done count; ICloudFile's upload accepts one.
 */
package com.selberen.bestcrypt.file;

public interface IProgressListener {
	
	public void onProgress(long total, long done);
	
}
