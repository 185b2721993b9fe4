/*
 * Wraps one NavigationGroups value for the drawer adapter and takes its title and icon from the
 * enum. getChildItems reads the enum's list on each call, and childItems holds the same list
 * object taken at construction, so changes such as fillShareList show through both.
 */
package com.selberen.bestcrypt.adapter.navdrawer;

import java.util.List;

public class NavDrawerItemGroup {

	private NavigationGroups groupItem;
	private List<NavDrawerItemChild> childItems;

	public NavDrawerItemGroup(NavigationGroups groupItem) {
		super();
		this.groupItem = groupItem;
		this.childItems = groupItem.getChildrenList();
	}

	public String getTitle() {
		return groupItem.getDescription();
	}

	public int getIcon() {
		return groupItem.getLeftPanelDrawableResId();
	}

	public NavigationGroups getType() {
		return groupItem;
	}

	public List<NavDrawerItemChild> getChildItems() {
		return groupItem.getChildrenList();
	}

	public NavDrawerItemChild getChild(int positon) {
		return childItems.get(positon);
	}

	/**
	 * Changes the list owned by the enum constant, so the change is visible to every wrapper of
	 * that group and survives removeGroup followed by addGroup.
	 */
	public void addChild(NavDrawerItemChild child) {
		childItems.add(child);
	}

	public NavDrawerItemChild removeChild(int location) {
		return childItems.remove(location);
	}
}
