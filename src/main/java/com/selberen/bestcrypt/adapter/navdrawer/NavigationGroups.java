/*
 * Defines the drawer groups in display order, each with a title string, a path-button drawable, a
 * left-panel drawable and, for three groups, resource arrays for child rows. Titles and children
 * are read through AppContext when the enum is first initialized, so that context must be
 * available before any constant is used. Each constant keeps one children list that all adapters
 * share; the shares group fills it from Shares instead of resource arrays and can be refilled
 * later. The static helpers turn four groups into pseudo folders under the path separator.
 */
package com.selberen.bestcrypt.adapter.navdrawer;

import android.content.Context;

import com.selberen.bestcrypt.AppContext;
import com.selberen.bestcrypt.R;
import com.selberen.bestcrypt.file.IFile;
import com.selberen.bestcrypt.file.local.JavaFile;
import com.selberen.bestcrypt.share.Shares;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public enum NavigationGroups {

	GROUP_EXISTING_STORAGES(R.string.group_my_storages, R.drawable.ic_navbar_storages, R.drawable.ic_action_my_storages),
	GROUP_OPEN_STORAGES(R.string.group_open_storages, R.drawable.ic_action_storage_open, R.drawable.ic_action_storage_open),
	GROUP_WORKING_FOLDER(R.string.group_working_folder, R.drawable.ic_action_folder_working, R.drawable.ic_action_folder_working),

	GROUP_PHONE(R.string.group_internal_memory, R.drawable.ic_navbar_sdcard, R.drawable.ic_action_phone),
	GROUP_SD_CARD(R.string.group_removable_sd, R.drawable.ic_navbar_ext_sdcard, R.drawable.ic_action_sd),
	GROUP_USB_FLASH(R.string.group_usb_flash, R.drawable.ic_action_usb, R.drawable.ic_action_usb),

	GROUP_CLOUDS(R.string.group_clouds, R.drawable.ic_navbar_clouds, R.drawable.ic_action_cloud,
			R.array.nav_drawer_items_clouds, R.array.nav_drawer_icons_clouds),

	GROUP_SHARES(R.string.group_shares, R.drawable.ic_navbar_clouds, R.drawable.ic_action_share, 
			R.array.nav_drawer_items_shares, R.array.nav_drawer_icons_shares),

	GROUP_SYNC(R.string.group_sync, R.drawable.ic_action_cloud, R.drawable.ic_navbar_clouds),
	
	/**
	 * These two groups pass -1 in place of a path-button drawable.
	 */
	GROUP_MANUAL(R.string.group_manual, -1, R.drawable.ic_action_help),
	GROUP_TUTORIAL(R.string.group_tutorial, -1, R.drawable.ic_action_tutorial, 
			R.array.nav_drawer_items_tutorial, R.array.nav_drawer_icons_tutorial);

	private int pathButtonDrawableResId;
	private int leftPanelDrawableResId;

	/**
	 * Both array ids stay 0 for groups built with the three-argument constructor; setChildrenList
	 * runs only from the five-argument one, so those groups keep an empty children list.
	 */
	private int childrenIconsArrayResId;
	private int childrenNamesArrayResId;
	
	private final String groupDescription;

	/**
	 * Filled while the enum is constructed and kept for the life of the process; getChildrenList
	 * hands out this same list, not a copy.
	 */
	private final List<NavDrawerItemChild> childrenList = new ArrayList<NavDrawerItemChild>();

	private NavigationGroups(int descriptionResId, int pathButtonDrawableResId, int leftPanelDrawableResId) {
		this.groupDescription = AppContext.getContext().getString(descriptionResId);
		this.pathButtonDrawableResId = pathButtonDrawableResId;
		this.leftPanelDrawableResId = leftPanelDrawableResId;
	}

	private NavigationGroups(int descriptionResId, int pathButtonDrawableResId, int leftPanelDrawableResId,
			int childrenNamesArrayResId, int childrenIconsArrayResId) {
		this(descriptionResId, pathButtonDrawableResId, leftPanelDrawableResId);

		this.childrenIconsArrayResId = childrenIconsArrayResId;
		this.childrenNamesArrayResId = childrenNamesArrayResId;
		
		setChildrenList();
	}

	/**
	 * Builds one JavaFile per group from getFakeFolderEnums, each at the path separator followed
	 * by the group's title.
	 */
	public static Set<IFile> getFakeFolders() {
		Set<IFile> result = new HashSet<IFile>();

		for (NavigationGroups navGroup : getFakeFolderEnums()) {
			result.add(getFakeFolder(navGroup));
		}
		return result;
	}

	public static IFile getFakeFolder(NavigationGroups navGroup) {
		return new JavaFile(new File(IFile.SEPARATOR + navGroup.getDescription()));
	}

	private static EnumSet<NavigationGroups> getFakeFolderEnums() {
		return EnumSet.of(GROUP_EXISTING_STORAGES, GROUP_OPEN_STORAGES, GROUP_WORKING_FOLDER, GROUP_SYNC);
	}

	public String getDescription() {
		return groupDescription;
	}

	public int getPathButtonDrawableResId() {
		return pathButtonDrawableResId;
	}

	public int getLeftPanelDrawableResId() {
		return leftPanelDrawableResId;
	}

	public int getChildrenIconsArrayResId() {
		return childrenIconsArrayResId;
	}
	
	public int getChildrenNamesArrayResId() {
		return childrenNamesArrayResId;
	}
	
	public List<NavDrawerItemChild> getChildrenList() {
		return childrenList;
	}
	
	/**
	 * The shares group is recognized by its names array id and filled from Shares instead of the
	 * resource array. Every other group gets one child per entry in its names array, with child i
	 * pairing name i with icon i.
	 */
	private void setChildrenList() {
		Context ctxt = AppContext.getContext();
		if (childrenNamesArrayResId == R.array.nav_drawer_items_shares) {
			fillShareList(ctxt);
			return;
		}
		String[] array = ctxt.getResources().getStringArray(childrenNamesArrayResId);
		for(int i = 0; i < array.length; i++) {
			childrenList.add(new NavDrawerItemChild(this, i, ctxt));
		}
	}

	/**
	 * Clears and refills the list in place so that existing holders see the change. The first
	 * child is always the manage-shares entry, followed by one child per non-null key of the share
	 * map in the map's iteration order.
	 */
	public void fillShareList(final Context ctxt) {
		childrenList.clear();
		
		final String manageShares = ctxt.getString(R.string.manage_shares);
		childrenList.add(new NavDrawerItemChild(this, manageShares));
		
		for(String shareName : Shares.getShareMap(ctxt).keySet()) {
			if(shareName != null)
			childrenList.add(new NavDrawerItemChild(this, shareName));
		}
	}
}
