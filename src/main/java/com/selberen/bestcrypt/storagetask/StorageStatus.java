/*
 * Parcelable snapshot of whether a storage is marked busy and by whom. The three-argument
 * constructor splits the busier identifier into a device part and an app part. The identity checks
 * compare these parts with Storage.getBusyIdentifier and with the device model truncated to 28
 * characters, which decides whether the inappropriately-closed-storage dialog shows its short or
 * its full message.
 */
package com.selberen.bestcrypt.storagetask;

import android.content.Context;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import com.selberen.bestcrypt.R;
import com.selberen.bestcrypt.crypt.Storage;
import com.selberen.bestcrypt.file.IFile;

public class StorageStatus implements Parcelable {
	public static final int NOT_BUSY = 0;
	public static final int ERROR = -1;

	private int handle;
	private int busy;
	private String busier;
	private String busierDevice;
	private String busierApp;

	public StorageStatus (int handle) {
		this.handle = handle;
	}
	
	public StorageStatus (int handle, int busy) {
		this.handle = handle;
		this.busy = busy;
	}

	public StorageStatus (int handle, int busy, String busier) {
		this.handle = handle;
		this.busy = busy;
		this.busier = busier;
		// Example: "DEV:App" followed by a NUL gives device "DEV" and app "App"; with no NUL the
		// app part is cut at index 28, so the string must then be at least 28 characters long.
		int sepPos = busier.indexOf(":");
		if (sepPos > 0) {
			busierDevice = busier.substring(0, sepPos);
			int endPos = busier.indexOf(0);
			if (endPos > 0) {
				busierApp = busier.substring(sepPos+1, endPos);
			} else {
				busierApp = busier.substring(sepPos+1, 28);
			}
			if (busierApp.trim().isEmpty()) {
				busierApp = "unrecognized";
			}
		} else {
			// A colon at index 0, or no colon at all, keeps the whole string as the device name.
			busierDevice = (busier.isEmpty())? "unrecognized" : busier;
			busierApp = "unrecognized";
		}
	}

	public boolean isBusy() {
		// Only positive values count as busy; ERROR (-1) and NOT_BUSY (0) do not.
		return busy > 0;
	}
	
	public String getBusier() {
		return busier;
	}

	public String getBusierDevice() {
		return busierDevice;
	}
	
	public String getBusierApp() {
		return busierApp;
	}
	
	public boolean isCurrentDeviceBusier() {
		return getDeviceId().startsWith(busierDevice);
	}
	
	public boolean isCurrentDeviceAndAppBusier() {
		return Storage.getBusyIdentifier().equals(busier);
	}
	
	public boolean isError() {
		return busy == ERROR;
	}
	
	/* Parcelable implementation */
    public int describeContents() { 
        return 0; 
    }

    /**
     * The field order here must match the private Parcel constructor, which reads the fields back
     * in the same sequence.
     */
    public void writeToParcel(Parcel out, int flags) {
    	out.writeInt(handle);
    	out.writeInt(busy);
    	out.writeString(busier);
    	out.writeString(busierDevice);
    	out.writeString(busierApp);
    }

    private StorageStatus(final Parcel in) {
    	handle = in.readInt();
    	busy = in.readInt();
    	busier = in.readString();
    	busierDevice = in.readString();
    	busierApp = in.readString();
    }

    public static final Parcelable.Creator<StorageStatus> CREATOR = new Parcelable.Creator<StorageStatus>() {
    	public StorageStatus createFromParcel(Parcel in) {
    		return new StorageStatus(in);
    	}

    	public StorageStatus[] newArray(int size) {
    		return new StorageStatus[size];
    	}
    };

	private static String getDeviceId() {
		return (Build.MODEL.length() > 28)? Build.MODEL.substring(0, 28) : Build.MODEL;
	}

	public String getDialogMessage(final Context context, final IFile storageFile, final String containerType) {
		// When this app instance or this device marked the storage busy, only the short message is
		// returned.
		if (shouldHideInappropriatelyClosedStorageDialog()) {
			return context.getString(R.string.inappropriately_closed_storage_short);
		}
		if (busierApp.trim().isEmpty()) {
			busierApp = "unrecognized";
		}
		return context.getString(R.string.inappropriately_closed_storage, containerType, storageFile.getName(),
				busierDevice, busierApp, busierApp);
	}

	public boolean shouldHideInappropriatelyClosedStorageDialog() {
		return Storage.getBusyIdentifier().equals(getBusier()) || isCurrentDeviceBusier();
	}
}
