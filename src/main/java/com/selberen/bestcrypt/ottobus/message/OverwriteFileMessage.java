/*
 * Bundles a parent IFile, a CharSequence text and a success flag, all set by the constructor and
 * read back through getters.
 */
package com.selberen.bestcrypt.ottobus.message;

import com.selberen.bestcrypt.file.IFile;

public class OverwriteFileMessage {
	private boolean isSuccessful;
	private IFile parent;
	private CharSequence text;
	
	public OverwriteFileMessage(IFile parent, CharSequence text, boolean isSuccessful) {
		this.isSuccessful = isSuccessful;
		this.parent = parent;
		this.text = text;
	}
	
	/**
	 * Returns the isSuccessful flag passed as the constructor's third argument.
	 */
	public boolean isDeleteSuccessful() {
		return isSuccessful;
	}
	
	public IFile getParent() {
		return parent;
	}
	
	public CharSequence getText() {
		return text;
	}
}
