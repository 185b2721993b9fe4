/*
 * Drives the list's contextual action mode for a MultiChoiceLoaderListFragment. The fragment
 * supplies the menus and action handlers, and this listener chooses single- or multi-selection
 * handling by the number of checked rows. Each change in checked rows updates the title and
 * invalidates the mode. That makes the framework call onPrepareActionMode again, which rebuilds
 * the menu for the new count.
 */
package com.selberen.bestcrypt.fragment;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AbsListView;
import android.widget.ListView;

import com.selberen.bestcrypt.R;
import com.selberen.bestcrypt.file.IFile;

import java.util.List;

public class CustomMultiChoiceModeListener implements AbsListView.MultiChoiceModeListener
{

    private MultiChoiceLoaderListFragment listFragment;
	
	public CustomMultiChoiceModeListener(MultiChoiceLoaderListFragment listFragment)
	{
		super();
		this.listFragment = listFragment;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu)
	{
		// The menu is rebuilt from scratch on each invalidate. If the fragment is detached, the
		// menu stays empty and false reports that it was not updated.
		menu.clear();
		if (!listFragment.isAdded()) 
		{
			return false;
		}
		ListView listView = listFragment.getListView();
		int checkedCount = listView.getCheckedItemCount();
		// With no rows checked the menu stays empty.
		if(checkedCount == 0)
		{
			
		}
		else if(checkedCount == 1)
		{
			listFragment.inflateSingleChoiceMenu(mode.getMenuInflater(), menu);
		}
		else
		{
			listFragment.inflateMultipleChoiceMenu(mode.getMenuInflater(), menu);
			
			@SuppressWarnings("unchecked")
			List<IFile> selectedFiles = (List<IFile>) listFragment.getCheckedItems();
			
			//Sharing запрещен для папок
			boolean eligibleForShare = true;
			// Share is kept only if every selected item is a file. With two files and one folder
			// the flag turns false and the share item is removed.
			for (IFile file : selectedFiles)
			{
				eligibleForShare &= file.isFile();
			}
			
			if (!eligibleForShare)
			{
				menu.removeItem(R.id.menu_share);
			}
		}
		return true;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode)
	{
		// Clears the fragment's reference so it no longer treats the mode as active.
		listFragment.setActionMode(null);
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu)
	{
		// The fragment keeps the mode until onDestroyActionMode clears it, and the title is set at
		// once for the first checked row.
		listFragment.setActionMode(mode);
		setSelectedItemsIndicator(mode);
		return true;
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item)
	{
		if(item.getItemId() == R.id.menu_select_all)
		{
			ListView lv = listFragment.getListView();
			for (int i = 0; i < lv.getCount(); ++i)
			{
				// Each check fires onItemCheckedStateChanged, which refreshes the title and menu.
				lv.setItemChecked(i, true);
			}
			return true;
		}

		int checkedItemCount = listFragment.getListView().getCheckedItemCount();
		// With nothing checked there is no target, so the click is not handled.
		if(checkedItemCount == 0)
		{
			return false;
		}
		if(checkedItemCount == 1)
		{
			// Exactly one checked row goes to the single-selection handler, and two or more go to
			// the multi-selection handler below.
			return listFragment.handleSingleSelectionAction(mode, item, listFragment.getCheckedItem());
		}
		return listFragment.handleMultipleSelectionAction(mode, item, (List<IFile>) listFragment.getCheckedItems());
	}

	@Override
	public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked)
	{
		setSelectedItemsIndicator(mode);
	}
	
	private void setSelectedItemsIndicator(ActionMode mode)
	{
		if (!listFragment.isAdded())
		{
			return;
		}
		ListView listView = listFragment.getListView();
		int checkedCount = listView.getCheckedItemCount();
		if(checkedCount == 0)
		{
			return;
		}
		// The fragment may disallow the contextual mode for this count. In that case the mode is
		// closed instead of updated.
		if (listFragment.isContextualModeDisabled(checkedCount))
		{
			mode.finish();
			return;
		}
		mode.setTitle(listFragment.getString(R.string.selected, checkedCount));
		// invalidate makes the framework call onPrepareActionMode, so the menu matches the new
		// count.
		mode.invalidate();
	}

}
