/*
 * Carries a single IFile path, set in the constructor and read back through its only getter.
 */
package com.selberen.bestcrypt.ottobus.message;

import com.selberen.bestcrypt.file.IFile;

public class ManualInputCdMessage {
	private IFile pathFile;
	
	public ManualInputCdMessage(IFile pathFile) {
		this.pathFile = pathFile;
	}

	public IFile getPathFile() {
		return pathFile;
	}
}
