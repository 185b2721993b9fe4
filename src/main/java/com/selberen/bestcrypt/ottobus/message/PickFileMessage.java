/*
 * Pairs a picked IFile with an Android Bundle of arguments. Both references are stored as given
 * and returned by the two getters.
 */
package com.selberen.bestcrypt.ottobus.message;

import android.os.Bundle;

import com.selberen.bestcrypt.file.IFile;

public class PickFileMessage {
	private IFile pickFile;
	private Bundle args;

	public PickFileMessage(IFile pickFile, Bundle args) {
		this.args = args;
		this.pickFile = pickFile;
	}

	public Bundle getArgs() {
		return args;
	}
	
	public IFile getPickFile() {
		return pickFile;
	}

}
