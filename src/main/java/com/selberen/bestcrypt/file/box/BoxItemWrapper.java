/*
 * Makes a Box SDK item passable through an Android Parcel by writing six fields in a fixed order
 * and rebuilding a BoxFolder or BoxFile from them. writeToParcel and the private Parcel
 * constructor must keep the same order: id, type, name, size, modification time in milliseconds,
 * then item status. Only these six fields survive the round trip.
 */
package com.selberen.bestcrypt.file.box;

import android.os.Parcel;
import android.os.Parcelable;

import com.box.androidsdk.content.models.BoxFolder;
import com.box.androidsdk.content.models.BoxItem;

import java.util.Date;
import java.util.LinkedHashMap;

public class BoxItemWrapper implements Parcelable {
	private BoxItem item;
	
	public BoxItemWrapper(BoxItem item) {
		this.item = item;
	}
	
	/**
	 * @return the item
	 */
	public BoxItem getItem() {
		return item;
	}
	
	/**
	 * Rebuilds the item's field map under the Box field names, reading values in exactly the order
	 * writeToParcel wrote them.
	 */
	private BoxItemWrapper(Parcel parcelIn) {
		LinkedHashMap<String, Object> boxItemMap = new LinkedHashMap<String, Object>();
		boxItemMap.put("id", parcelIn.readString());
		String type = parcelIn.readString();
		boxItemMap.put("type", type);
		boxItemMap.put("name", parcelIn.readString());
		boxItemMap.put("size", parcelIn.readLong());
		boxItemMap.put("modified_at", new Date(parcelIn.readLong()));
		boxItemMap.put("item_status", parcelIn.readString());
		
		if (BoxFolder.TYPE.equals(type)) {
			item = new BoxFolder(boxItemMap);
		} else if (com.box.androidsdk.content.models.BoxFile.TYPE.equals(type)) {
			item = new com.box.androidsdk.content.models.BoxFile(boxItemMap);
		} else {
			// A type that is neither folder nor file leaves item null, which getItem then returns.
			item = null;
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcelOut, int flags) {
		parcelOut.writeString(item.getId());
		String type = item.getType(); 
		parcelOut.writeString(type);
		parcelOut.writeString(item.getName());
		// Size is written only for files with a known size, so folders and unknown sizes come back
		// as 0.
		parcelOut.writeLong(com.box.androidsdk.content.models.BoxFile.TYPE.equals(type) && item.getSize() != null ? item.getSize() : 0);
		Date modTime = item.getModifiedAt();
		// A missing modification time is written as 0, which reads back as a Date at the Unix
		// epoch rather than null.
		parcelOut.writeLong(modTime != null ? modTime.getTime() : 0);
		parcelOut.writeString(item.getItemStatus());
	}
	
	public static final Parcelable.Creator<BoxItemWrapper> CREATOR = new Parcelable.Creator<BoxItemWrapper>() {
		@Override
		public BoxItemWrapper createFromParcel(Parcel parcelIn) {
			return new BoxItemWrapper(parcelIn);
		}

		@Override
		public BoxItemWrapper[] newArray(int size) {
			return new BoxItemWrapper[size];
		}
	};
}
