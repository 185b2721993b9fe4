/*
 * Extends IFile with cloud operations: an id, uploads with optional progress reporting and
 * cancellation, copying to another cloud file, and the Clouds value behind the root check
 * FileFactory makes through Clouds.isCloudRoot.
 */
package com.selberen.bestcrypt.file;

import android.content.ContentResolver;
import android.net.Uri;

import com.selberen.bestcrypt.cloud.Clouds;

public interface ICloudFile extends IFile {


	public String getId();


	public boolean isFromSameCloud(ICloudFile cloudFile);


	public boolean upload(IFile source, ContentResolver resolver);


	public boolean upload(IFile source, IProgressListener listener, ContentResolver resolver);


	public boolean copy(ICloudFile destination);


	public Clouds getCloud();


	public String getDownloadUrl();


	public String getPathInCloud();


	public void cancelUpload();


	public void setUri(Uri uri);


	public void setCanonicalPath(String path);


	public IFile getFileRestored();


	public IFile[] existsInLowerCase();


	public void restoreBooked(String externalValue, boolean isBooked);


	public boolean isDeleted();
	
}
