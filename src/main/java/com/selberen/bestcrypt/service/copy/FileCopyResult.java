/*
 * Running tally of files and bytes a copy has handled, adjusted by increment, decrement and
 * incrementSkipped. Only filesProcessed and bytesLoaded are written to a Parcel and read back from
 * it, so after crossing one the skip count and the progress marker start at zero.
 */
package com.selberen.bestcrypt.service.copy;

import android.os.Parcel;
import android.os.Parcelable;

public class FileCopyResult implements Parcelable {
	public int filesProcessed;
	public int filesSkipped=0;
	public long bytesLoaded;
	public long bytesWhenProgressChanged;
	
	public FileCopyResult(int filesProcessed, long bytesLoaded) {
		this.filesProcessed = filesProcessed;
		this.bytesLoaded = bytesLoaded;
	}
	
	public FileCopyResult(Parcel input) {
		filesProcessed = input.readInt();
		bytesLoaded = input.readLong();
	}
	
	public static FileCopyResult getInitialResult() {
		return new FileCopyResult(0, 0);
	}
	
	/**
	 * Adds to both counters in one step; decrement is its inverse, with no floor at zero.
	 */
	public void increment(int filesAdditional, long bytestAdditional) {
		filesProcessed += filesAdditional;
		bytesLoaded += bytestAdditional;
	}
	
	public void incrementSkipped() {
		filesSkipped++;
	}
	
	public void decrement(int filesAdditional, long bytestAdditional) {
		filesProcessed -= filesAdditional;
		bytesLoaded -= bytestAdditional;
	}	
	
	public void setBytesWhenProgressChanged(long bytesWhenProgressChanged) {
		this.bytesWhenProgressChanged = bytesWhenProgressChanged;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(filesProcessed);
		out.writeLong(bytesLoaded);
	}

	public static final Parcelable.Creator<FileCopyResult> CREATOR = new Parcelable.Creator<FileCopyResult>() {
		@Override
	    public FileCopyResult createFromParcel(Parcel in) {
	     return new FileCopyResult(in);
	    }

		@Override
	    public FileCopyResult[] newArray(int size) {
	    	return new FileCopyResult[size];
	    }
	};
}
