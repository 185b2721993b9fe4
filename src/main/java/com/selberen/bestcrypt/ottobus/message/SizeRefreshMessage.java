/*
 * Wraps a single long size value, fixed at construction.
 */
package com.selberen.bestcrypt.ottobus.message;

public class SizeRefreshMessage {
	private long size;

	public SizeRefreshMessage(long size) {
		this.size = size;
	}
	
	public long getSize() {
		return size;
	}
}
