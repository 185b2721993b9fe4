/*
 * Feeds an expandable navigation drawer list whose top-level rows are NavigationGroups values kept
 * in an EnumMap, so rows follow the enum declaration order and removing or re-adding a group never
 * reorders the rest. The constructor creates every group, then drops the sync group and any
 * working-folder, SD card or USB flash group whose storage check fails, and reads the two storage
 * counts. Position lookups walk the map in order to turn list positions into enum keys. A receiver
 * created by registerReceiver updates the counts and adds or removes removable-media groups. The
 * overridden notifyDataSetChanged re-syncs the USB and SD groups with current access before
 * refreshing the list.
 */
package com.selberen.bestcrypt.adapter.navdrawer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selberen.bestcrypt.R;
import com.selberen.bestcrypt.crypt.Storages;
import com.selberen.bestcrypt.database.DbStorage;
import com.selberen.bestcrypt.file.local.PrimaryStorage;
import com.selberen.bestcrypt.file.removable.SecondaryCards;
import com.selberen.bestcrypt.provider.BookmarkProvider;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class NavDrawerExpandableListAdapter extends BaseExpandableListAdapter {

	/**
	 * Guards the add and remove calls elsewhere, so that a repeated mount broadcast, for example,
	 * does not rebuild a group that is already shown and invalidate the list.
	 */
	public boolean containsGroupItem(NavigationGroups navGroup) {
		return groupMap.containsKey(navGroup);
	}

	// the order of drawerItems defines the order of displaying them in the
	// left panel
	private Map<NavigationGroups, NavDrawerItemGroup> groupMap = new EnumMap<NavigationGroups, NavDrawerItemGroup>(
			NavigationGroups.class);

	// counter text colors indexed by the number of open storages
	private static final int[] COLOR_ARRAY = {
		Color.TRANSPARENT,
		Color.GREEN,
		Color.GREEN,
		Color.YELLOW,
		Color.RED
	};

	/**
	 * Every enum value is added first and unwanted groups are then removed; the invalidations that
	 * removeGroup fires here happen before any observer can be registered.
	 */
	public NavDrawerExpandableListAdapter() {
		int groupTotalMax = NavigationGroups.values().length;

		for (int i = 0; i < groupTotalMax; i++) {
			NavigationGroups enumItem = NavigationGroups.values()[i];
			groupMap.put(enumItem, new NavDrawerItemGroup(enumItem));
		}

		// The sync group is removed unconditionally, although addGroup could still bring it back.
		removeGroup(NavigationGroups.GROUP_SYNC);
		
		if(PrimaryStorage.isWorkingFolderEmpty()) {
			removeGroup(NavigationGroups.GROUP_WORKING_FOLDER);
		}

		// The SD card group stays if either check succeeds and is removed only when both report no
		// removable card.
		if(!SecondaryCards.isRemovableSdExist() && !SecondaryCards.isRemovableSdFound()) {
			removeGroup(NavigationGroups.GROUP_SD_CARD);
		}

		if(!SecondaryCards.hasUsbFlashAccess()) {
			removeGroup(NavigationGroups.GROUP_USB_FLASH);
		}

		// Initial counts; later values arrive through the setters or the broadcast receiver.
		DbStorage db = BookmarkProvider.getDbStorage();
		this.counter = db.getExistingContainersNumber();
		this.openCounter = Storages.getOpenStoragesNumber();
	}

	/**
	 * Counter views captured by the most recent getGroupView call for the open-storages and
	 * existing-storages rows; notifyDataSetChanged writes the current numbers into them once and
	 * then drops the references.
	 */
	private TextView counterOpenStoragesTv;

	private TextView counterStoragesTv;
	
	/**
	 * Returns null for a group without children instead of indexing an empty list; an out-of-range
	 * childPosition in a non-empty list still throws.
	 */
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		NavigationGroups navGroup = getGroupItem(groupPosition);
		NavDrawerItemGroup navDrawerItemGroup = groupMap.get(navGroup);
		List<NavDrawerItemChild> arrayChild = navDrawerItemGroup
				.getChildItems();
		if (arrayChild == null || arrayChild.isEmpty()) {
			return null;
		}
		return arrayChild.get(childPosition);
	}

	/**
	 * Every child and group id is 0, which is consistent with hasStableIds returning false.
	 */
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}

	/**
	 * Reuses convertView when one is given but rebinds the icon, title and tag on every call; the
	 * tag carries the NavDrawerItemChild for code that later reads the row view.
	 */
	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		NavigationGroups navGroup = getGroupItem(groupPosition);
		NavDrawerItemGroup navDrawerItemGroup = groupMap.get(navGroup);
		List<NavDrawerItemChild> arrayChild = navDrawerItemGroup.getChildItems();
		
		if (convertView == null) {
			Context ctxt = parent.getContext();
			LayoutInflater infalInflater = (LayoutInflater) ctxt.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = infalInflater.inflate(R.layout.drawer_list_item_child, null);
		}

		ImageView imgIcon = (ImageView) convertView.findViewById(R.id.icon);
		imgIcon.setImageResource(arrayChild.get(childPosition).getIcon());
		TextView txtTitle = (TextView) convertView.findViewById(R.id.title);
		txtTitle.setText(arrayChild.get(childPosition).getTitle());
		convertView.setTag(arrayChild.get(childPosition));

		return convertView;
	}

	/**
	 * getGroupItem returns null for a position past the end; the bounds check then skips the
	 * lookup and the method reports 0 children.
	 */
	@Override
	public int getChildrenCount(int groupPosition) {
		NavigationGroups navGroup = getGroupItem(groupPosition);

		if (groupPosition < getGroupCount()) {
			NavDrawerItemGroup navDrawerItemGroup = groupMap.get(navGroup);
			if (navDrawerItemGroup != null) {
				return navDrawerItemGroup.getChildItems().size();
			}
		}

		return 0;
	}

	/**
	 * Returns the NavDrawerItemGroup at this position, or null when the position is at or beyond
	 * the group count.
	 */
	@Override
	public Object getGroup(int groupPosition) {
		NavigationGroups navGroup = getGroupItem(groupPosition);

		if (groupPosition < getGroupCount()) {
			return groupMap.get(navGroup);
		}

		return null;
	}

	@Override
	public int getGroupCount() {
		return groupMap.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return 0;
	}

	@Override
	public void onGroupCollapsed(int groupPosition) {
		super.onGroupCollapsed(groupPosition);
	}

	@Override
	public void onGroupExpanded(int groupPosition) {
		super.onGroupExpanded(groupPosition);
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * Ignores the recycled convertView and inflates a new row on every call. The switch picks the
	 * layout and any per-type extras, and the shared block after it fills the icon, title and tag.
	 */
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		final Context ctxt = parent.getContext().getApplicationContext();
		LayoutInflater infalInflater = (LayoutInflater) ctxt
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		NavigationGroups navGroup = getGroupItem(groupPosition);
		switch (navGroup) {
			case GROUP_MANUAL:
				convertView = infalInflater.inflate(R.layout.drawer_list_item_group, null);
				break;
			
			// Expandable groups show an arrow that follows isExpanded: the collapse icon while
			// open and the expand icon while closed.
			case GROUP_TUTORIAL:
				convertView = infalInflater.inflate(R.layout.drawer_list_item_group_icon_iv, null);
				ImageView iconImgV = (ImageView) convertView.findViewById(R.id.arrow);
				iconImgV.setImageDrawable(ctxt.getResources().getDrawable(
						isExpanded ? R.drawable.ic_action_collapse : R.drawable.ic_action_expand));
				break;
	
			case GROUP_SHARES:
				convertView = infalInflater.inflate(R.layout.drawer_list_item_group_icon_iv, null);
				iconImgV = (ImageView) convertView.findViewById(R.id.arrow);
				iconImgV.setImageDrawable(ctxt.getResources().getDrawable(
						isExpanded ? R.drawable.ic_action_collapse : R.drawable.ic_action_expand));
				break;
	
			// The braces scope counterTv and counter so the existing-storages case can declare the
			// same names. For openCounter 3 the text is 3 in yellow, 7 lies past the array and is
			// shown in red, and 0 leaves the layout's own text.
			case GROUP_OPEN_STORAGES: {
				convertView = infalInflater.inflate(R.layout.drawer_list_item_group_tv, null);
				TextView counterTv = counterOpenStoragesTv = (TextView) convertView.findViewById(R.id.counter);
				int counter = openCounter;
				if (counter > 0) {
					counterTv.setText(String.valueOf(counter));
					counterTv.setTextColor(counter < COLOR_ARRAY.length ? COLOR_ARRAY[counter] : Color.RED);
				}
				break;
			}
	
			case GROUP_CLOUDS:
				convertView = infalInflater.inflate(
						R.layout.drawer_list_item_group_icon_iv, null);
				iconImgV = (ImageView) convertView.findViewById(R.id.arrow);
				iconImgV.setImageDrawable(ctxt.getResources().getDrawable(
						isExpanded ? R.drawable.ic_action_collapse : R.drawable.ic_action_expand));
				break;

			// Captures the view the same way as the open-storages case but sets no color; a count
			// of 0 leaves the counter text unset.
			case GROUP_EXISTING_STORAGES:
				convertView = infalInflater.inflate(R.layout.drawer_list_item_group_tv, null);
				TextView counterTv = counterStoragesTv = (TextView) convertView.findViewById(R.id.counter);
				int counter = this.counter;
				if (counter > 0)
					counterTv.setText(String.valueOf(counter));
				break;
				
			case GROUP_WORKING_FOLDER:
				convertView = infalInflater.inflate(R.layout.drawer_list_item_group, null);
				// highlight the working folder while no storage is open
				if(containsGroupItem(NavigationGroups.GROUP_WORKING_FOLDER) && !Storages.areStoragesOpen()) {
                        TextView warningTv = (TextView)convertView.findViewById(R.id.title);
                        warningTv.setTextColor(Color.RED);
				}
				break;
			case GROUP_PHONE:
			case GROUP_SD_CARD:
			case GROUP_USB_FLASH:
				convertView = infalInflater.inflate(R.layout.drawer_list_item_group, null);
				break;
			default:
				break;
		}
		// setText only replaces the text, so the red color applied above to the working-folder
		// title is kept.
		NavDrawerItemGroup navDrawerItemGroup = groupMap.get(navGroup);
		if (navDrawerItemGroup != null) {
			ImageView imgIcon = (ImageView) convertView.findViewById(R.id.icon);
			imgIcon.setImageResource(navDrawerItemGroup.getIcon());
			TextView txtTitle = (TextView) convertView.findViewById(R.id.title);
			txtTitle.setText(navDrawerItemGroup.getTitle());
		}
		convertView.setTag(navGroup);
		return convertView;
	}

	/**
	 * Values shown on the counter rows; each setter calls notifyDataSetChanged so that captured
	 * views and rows refresh.
	 */
	private int counter;
	
	private int openCounter;

	public void setStoragesCounter(int counter) {
		this.counter = counter;
		notifyDataSetChanged();
	}

	public int getStoragesCounter() {
		return counter;
	}
	
	public int getOpenStoragesCounter() {
		return openCounter;
	}
	
	public void setOpenStoragesCounter(int openCounter) {
		this.openCounter = openCounter;
		notifyDataSetChanged();
	}

	/**
	 * Invalidates only when the group was actually present, so removing an absent group does not
	 * notify observers.
	 */
	public void removeGroup(NavigationGroups navGroup) {

		NavDrawerItemGroup oldValue = groupMap.remove(navGroup);
		if (oldValue != null) {
			notifyDataSetInvalidated();
		}
	}

	/**
	 * Always creates a new NavDrawerItemGroup and invalidates, even when the group is already
	 * shown. The EnumMap puts it at its enum position, so a re-added GROUP_SD_CARD lands after
	 * GROUP_PHONE.
	 */
	public void addGroup(NavigationGroups navGroup) {
		groupMap.put(navGroup, new NavDrawerItemGroup(navGroup));
		notifyDataSetInvalidated();
	}

	/**
	 * Counts entries in enum order up to the key. With only GROUP_SYNC removed, GROUP_SD_CARD is
	 * at position 4 (existing 0, open 1, working folder 2, phone 3). Returns -1 when the group is
	 * not shown.
	 */
	public int getGroupPosition(NavigationGroups navGroup) {
		int position = 0;

		for (Map.Entry<NavigationGroups, NavDrawerItemGroup> entry : groupMap
				.entrySet()) {
			if (navGroup.equals(entry.getKey())) {
				return position;
			}
			position++;
		}
		return -1;
	}

	/**
	 * Inverse of getGroupPosition, using a linear walk; returns null when the position is at or
	 * past the group count.
	 */
	private NavigationGroups getGroupItem(int position) {
		int counterPosition = 0;

		for (Map.Entry<NavigationGroups, NavDrawerItemGroup> entry : groupMap
				.entrySet()) {
			if (counterPosition == position) {
				return (NavigationGroups) entry.getKey();
			}
			counterPosition++;
		}
		return null;
	}

	private BroadcastReceiver removableMediaReceiver;

	/**
	 * Creates a new receiver on each call and overwrites the field, so unregisterReceiver can
	 * remove only the latest one; pair each call with an unregister. From TIRAMISU on, the
	 * receiver is registered with LocalBroadcastManager and hears only local broadcasts; below
	 * that it is registered with the context.
	 */
	public BroadcastReceiver registerReceiver(Context ctxt) {

		// The filter starts with the USB-inaccessible action and gains seven more below, covering
		// all eight cases of the switch.
		final IntentFilter intentFilter = new IntentFilter(
				"com.selberen.bestcrypt.action.USB_FLASH_INACCESSIBLE");
		removableMediaReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(final Context ctxt, final Intent intent) {

				switch (intent.getAction()) {

				// Reloads the container count from the database; the overridden notify then writes
				// it into the captured counter view.
				case "com.selberen.bestcrypt.action.EXISTING_STORAGES_COUNTED":
					DbStorage db = BookmarkProvider.getDbStorage();
					counter = db.getExistingContainersNumber();						
					NavDrawerExpandableListAdapter.this.notifyDataSetChanged();
					break;
					
				case "com.selberen.bestcrypt.action.USB_FLASH_PERMITTED":
					Storages.findExistingStorages();
					NavDrawerExpandableListAdapter.this.notifyDataSetChanged();
					break;
										
				// From API level R on, the USB group is removed directly and the base-class notify
				// is used, which skips this class's re-sync; that re-sync could add the group back
				// while hasUsbFlashAccess still reports access. Below R, the override decides
				// whether the group is shown from the access check.
				case "com.selberen.bestcrypt.action.USB_FLASH_INACCESSIBLE":
					Storages.findExistingStorages();
					openCounter = Storages.getOpenStoragesNumber();
					if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
						if(containsGroupItem(NavigationGroups.GROUP_USB_FLASH)) {
							removeGroup(NavigationGroups.GROUP_USB_FLASH);
						}					
						NavDrawerExpandableListAdapter.super.notifyDataSetChanged();
					} else {
						NavDrawerExpandableListAdapter.this.notifyDataSetChanged();
					}
					
					break;
					
				// Adds the group only when it is missing, then uses the base notify so the
				// override's re-sync cannot remove it again while hasUsbFlashAccess reports no
				// access.
				case "com.selberen.bestcrypt.action.USB_FLASH_MOUNTED":
					if (!containsGroupItem(NavigationGroups.GROUP_USB_FLASH)) {
						addGroup(NavigationGroups.GROUP_USB_FLASH);
					}
					NavDrawerExpandableListAdapter.super.notifyDataSetChanged();
					break;

				// Mirrors the USB-inaccessible case for the SD card group.
				case "com.selberen.bestcrypt.action.REMOVABLE_SD_INACCESSIBLE":
					Storages.findExistingStorages();
					openCounter = Storages.getOpenStoragesNumber();
					if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                        if(containsGroupItem(NavigationGroups.GROUP_SD_CARD)) {
                            removeGroup(NavigationGroups.GROUP_SD_CARD);
                        }
                        
                        NavDrawerExpandableListAdapter.super.notifyDataSetChanged();
					} else {
						NavDrawerExpandableListAdapter.this.notifyDataSetChanged();
					}
					
					break;
				case "com.selberen.bestcrypt.action.REMOVABLE_SD_PERMITTED":
					Storages.findExistingStorages();
					NavDrawerExpandableListAdapter.this.notifyDataSetChanged();
					break;
				// Mirrors the USB-mounted case for the SD card group.
				case "com.selberen.bestcrypt.action.REMOVABLE_SD_MOUNTED":
					if (!containsGroupItem(NavigationGroups.GROUP_SD_CARD)) {
                        addGroup(NavigationGroups.GROUP_SD_CARD);
                    }
					NavDrawerExpandableListAdapter.super.notifyDataSetChanged();
					break;
				// Refills the children list held by the enum constant; NavDrawerItemGroup reads
				// that same list, so the refresh shows the new shares.
				case "com.selberen.bestcrypt.action.ACTION_SHARE_DELETED":
					NavigationGroups.GROUP_SHARES.fillShareList(ctxt);
					NavDrawerExpandableListAdapter.this.notifyDataSetChanged();
					break;
				}
			}
		};
		intentFilter
				.addAction("com.selberen.bestcrypt.action.EXISTING_STORAGES_COUNTED");
		intentFilter
				.addAction("com.selberen.bestcrypt.action.REMOVABLE_SD_INACCESSIBLE");
		intentFilter
				.addAction("com.selberen.bestcrypt.action.REMOVABLE_SD_PERMITTED");
		intentFilter
				.addAction("com.selberen.bestcrypt.action.USB_FLASH_PERMITTED");
		intentFilter
				.addAction("com.selberen.bestcrypt.action.REMOVABLE_SD_MOUNTED");
		intentFilter
				.addAction("com.selberen.bestcrypt.action.USB_FLASH_MOUNTED");
		intentFilter.addAction("com.selberen.bestcrypt.action.ACTION_SHARE_DELETED");
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			LocalBroadcastManager.getInstance(ctxt).registerReceiver(removableMediaReceiver, intentFilter);
		} else {
			ctxt.registerReceiver(removableMediaReceiver, intentFilter);
		}

		return removableMediaReceiver;
	}

	/**
	 * Writes the current counts into the captured counter views and clears them, so each captured
	 * view is updated at most once until getGroupView captures it again. It then adds or removes
	 * the USB group to match access, while the SD group is only ever added here. Adds and removes
	 * invalidate the data set before the final change notification.
	 */
	@Override
	public void notifyDataSetChanged() {
		if (counterOpenStoragesTv != null) {
			counterOpenStoragesTv.setText(String.valueOf(openCounter));
			counterOpenStoragesTv = null;
		}
		if (counterStoragesTv != null) {
			counterStoragesTv.setText(String.valueOf(counter));
			counterStoragesTv = null;
		}
		boolean hasUsbFlash = SecondaryCards.hasUsbFlashAccess();
		if (containsGroupItem(NavigationGroups.GROUP_USB_FLASH) && !hasUsbFlash) {
            removeGroup(NavigationGroups.GROUP_USB_FLASH);
        } else if (!containsGroupItem(NavigationGroups.GROUP_USB_FLASH) && hasUsbFlash) {
            addGroup(NavigationGroups.GROUP_USB_FLASH);
        }
		
		boolean hasExtSD = SecondaryCards.hasRemovableSdAccess();
		boolean isSDfound = SecondaryCards.isRemovableSdFound();
		// The SD group appears if either check succeeds, which matches the constructor's rule.
		if (!containsGroupItem(NavigationGroups.GROUP_SD_CARD) && (isSDfound || hasExtSD)) {
			 addGroup(NavigationGroups.GROUP_SD_CARD);
         } 		
		
		super.notifyDataSetChanged();
	}

	/**
	 * Does nothing if registerReceiver was never called. The version check must match the one used
	 * at registration so the receiver is removed from the same manager.
	 */
	public void unregisterReceiver(final Context ctxt) {
		if (removableMediaReceiver != null) {
		
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				LocalBroadcastManager.getInstance(ctxt).unregisterReceiver(removableMediaReceiver);
			} else {
				ctxt.unregisterReceiver(removableMediaReceiver);
			}
			
		}
	}
}
