/*
 * Holds a from IFile, a dest IFile and a renamed flag, all fixed at construction. The constructor
 * takes them in the order from, dest, flag.
 */
package com.selberen.bestcrypt.ottobus.message;

import com.selberen.bestcrypt.file.IFile;

public class RenameFileMessage {
	private IFile dest;
	private boolean isFileRenamed;
	private IFile from;

	public RenameFileMessage(IFile from, IFile dest, boolean isFileRenamed) {
		this.from = from;
		this.dest = dest;
		this.isFileRenamed = isFileRenamed;
	}
	
	public IFile getDest() {
		return dest;
	}
	
	public IFile getFrom() {
		return from;
	}
	
	public boolean isFileRenamed() {
		return isFileRenamed;
	}
}
