/*
 * Holds an IFile, a copied IFile, an uploaded state and a closeOnSave flag, all set by the
 * constructor with no setters.
 */
package com.selberen.bestcrypt.ottobus.message;

import com.selberen.bestcrypt.file.IFile;

public class UploadFileMessage {
	private IFile file;
	private IFile fileCopied;
	/**
	 * This is a boxed Boolean, so it can carry null as a third state, and unboxing null throws
	 * NullPointerException.
	 */
	private Boolean isUploaded;
	private boolean closeOnSave;
	
	public UploadFileMessage(IFile file, IFile fileCopied, Boolean isUploaded, boolean closeOnSave) {
        this.file = file;
        this.fileCopied = fileCopied;
        this.isUploaded = isUploaded;
        this.closeOnSave = closeOnSave;
	}
	
	public IFile getFile() {
        return file;
    }

    public IFile getFileCopied() {
		return fileCopied;
	}
    
    public Boolean isUploaded() {
        return isUploaded;
    }
    
    public boolean isCloseOnSave() {
        return closeOnSave;
    }
}
