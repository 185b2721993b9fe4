/*
 * Pairs an IFile with an int messageResId. Both are set once in the constructor and exposed
 * through getters.
 */
package com.selberen.bestcrypt.ottobus.message;

import com.selberen.bestcrypt.file.IFile;

public class ResolveIntentMessage {
	private IFile file;
	private int messageResId;

	public ResolveIntentMessage(IFile file, int messageResId) {
		this.file = file;
		this.messageResId = messageResId;
	}

	public IFile getFile() {
		return file;
	}

	public int getMessageResId() {
		return messageResId;
	}
}
