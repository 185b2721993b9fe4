/*
 * Groups a storage IFile, a password string and a long storage size. The file reference is final;
 * the other two fields simply have no setters.
 */
package com.selberen.bestcrypt.ottobus.message;

import com.selberen.bestcrypt.file.IFile;

public class StorageFileMessage {
	private final IFile storageFile;
	private String password;
	private long storageSize;
	
	public StorageFileMessage(final IFile storageFile, String password, long storageSize) {
		this.storageFile = storageFile;
		this.password = password;
		this.storageSize = storageSize;
	}
	
	public IFile getStorageFile() {
		return storageFile;
	}
	
	public long getStorageSize() {
		return storageSize;
	}
	
	public String getPassword() {
		return password;
	}
}
