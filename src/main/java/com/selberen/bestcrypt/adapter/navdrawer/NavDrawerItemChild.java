/*
 * Holds one child row of a navigation drawer group: a title, an icon resource and the group that
 * owns it. Children built from resource arrays take the title and icon at the same index from the
 * group's name and icon arrays, while children built from a plain title, such as share entries,
 * keep icon and position at 0.
 */
package com.selberen.bestcrypt.adapter.navdrawer;

import android.content.Context;
import android.content.res.TypedArray;

public class NavDrawerItemChild {

	private String title;
	private int icon;
	private NavigationGroups groupItem;
	private int positionChild;

	public NavDrawerItemChild(NavigationGroups groupItem, String title) {
		super();
		this.title = title;
		
		this.groupItem = groupItem;
	}

	/**
	 * positionChild must be a valid index into the names array or the lookup throws; an icon entry
	 * without a resource gives -1. The TypedArray is recycled once the id is read.
	 */
	public NavDrawerItemChild(NavigationGroups groupItem, int positionChild, Context ctxt) {
		String[] array = ctxt.getResources().getStringArray(groupItem.getChildrenNamesArrayResId());
		this.title = array[positionChild];
		TypedArray icArray = ctxt.getResources().obtainTypedArray(groupItem.getChildrenIconsArrayResId());
		this.icon = icArray.getResourceId(positionChild, -1);
		this.groupItem = groupItem;
		this.positionChild = positionChild;
		icArray.recycle();
	}
	
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getIcon() {
		return icon;
	}

	public void setIcon(int icon) {
		this.icon = icon;
	}

	public int getPositionChild() {
		return positionChild;
	}

	public NavigationGroups getGroupItem() {
		return groupItem;
	}

}
