/*
 * Holds one mutable interrupted flag, false until setInterrupted(true) is called.
 */
package com.selberen.bestcrypt.file;

public class Interruption {

	private boolean isInterrupted;


	public boolean isInterrupted() {
		return isInterrupted;
	}


	public void setInterrupted(boolean isInterrupted) {
		this.isInterrupted = isInterrupted;
	}
	
}
