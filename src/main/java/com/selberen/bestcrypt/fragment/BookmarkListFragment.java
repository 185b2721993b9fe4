/*
 * A list fragment that shows bookmarks loaded by BookmarkLoader, with a contextual action mode for
 * deleting bookmarks or opening a bookmark's containing folder. The host activity is expected to
 * implement BookmarkContract, which receives taps and folder-open requests. Loading starts in
 * onViewCreated and is guarded by a running flag from the base class, so overlapping requests are
 * counted instead of started twice. Deletions call refresh to reload the list.
 */
package com.selberen.bestcrypt.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Loader;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.selberen.bestcrypt.R;
import com.selberen.bestcrypt.adapter.BookmarkListAdapter;
import com.selberen.bestcrypt.file.IFile;
import com.selberen.bestcrypt.file.local.PrimaryStorage;
import com.selberen.bestcrypt.loader.BookmarkLoader;
import com.selberen.bestcrypt.misc.Themer;
import com.selberen.bestcrypt.provider.BookmarkProvider;

import java.util.List;

/**
 * Список закладок. Закладки можно открывать, а через контекстное меню
 * 	удалять или открывать их родительскую папку.
 */
public class BookmarkListFragment extends MultiChoiceLoaderListFragment 
{	
	/**
	 * Контракт для реализации в активности
	 *
	 */
	public interface BookmarkContract
	{
		/**
		 * isFolderEntered tells whether the URI names a directory. isFileOpenCall is true when the
		 * request comes from the open-parent action and false for a plain tap.
		 */
		public void onBookmarkSelected(Uri uri, boolean isFolderEntered, boolean isFileOpenCall);
		public void closeBookmarks();
		public void showBookmarks();
        public void renewBookmarks();
	}
	
	/**
	 * Идентификатор загрузчика.
	 */
	private static final int LOADER_ID = 0;
	
	/**
	 * Контракт для реализации в активности.
	 */
	private BookmarkContract bookmarkContract;
	
	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		try
		{
			// If the host does not implement the contract, the cast fails and the field keeps its
			// previous value, which is null after onDetach.
			bookmarkContract=(BookmarkContract)context;
		}
		catch (ClassCastException e)
		{
			// Do nothing
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// Before API level M the framework calls only this overload, so the contract is taken
		// here. From M on, onAttach(Context) has already set it.
		if (Build.VERSION.SDK_INT<Build.VERSION_CODES.M)
		{
			try
			{
				bookmarkContract=(BookmarkContract)activity;
			}
			catch (ClassCastException e)
			{
				// Do nothing
			}
		}
	}
	
	@Override
	public void onDetach()
	{
		super.onDetach();
		// Dropped so the fragment holds no reference to a detached host.
		bookmarkContract=null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		View rootView=inflater.inflate(R.layout.file_list_bookmark, null);
		return rootView;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		setEmptyText(R.string.bookmark_empty);
		((ImageView)view.findViewById(R.id.empty_img)).setImageResource(R.drawable.ic_state_bookmarks);
		view.setBackgroundResource(Themer.getThemedResourceId(getActivity(), R.attr.colorSidePaneBackground));

		BookmarkListAdapter adapter = new BookmarkListAdapter();
		setListAdapter(adapter);
		
		setMenuEnabled(false);
		setActionsEnabled(true);
		setListChoiceListener(new CustomMultiChoiceModeListener(this));
		
		//Меню действий для контекстного меню
		initMenuActions();
		setToggleListener();
		
		//Если savedInstanceState==null
		// инициализация загрузчика
		if (savedInstanceState==null) 
		{
			// On a fresh creation the loader is attached, and initLoader reuses an existing loader
			// with this ID if there is one. After recreation the else branch restarts it so the
			// data loads again.
			initLoader();
		}
		else
		{
			restartLoader();
		}
	}
	
	public void initLoader()
	{
		// While a load is in progress, the request is recorded with incrementPendingRestartCounter
		// instead of starting a second load.
		if(!isLoaderRunning())
		{
			setLoaderRunning(true);
			getLoaderManager().initLoader(LOADER_ID, null, this);
		}
		else
		{
			incrementPendingRestartCounter();
		}
	}
	
	@Override
	public void restartLoader()
	{
		// Uses the same guard as initLoader, but restartLoader discards any existing loader with
		// this ID and starts a new load.
		if(!isLoaderRunning())
		{
			setLoaderRunning(true);
			getLoaderManager().restartLoader(LOADER_ID, null, this);
		}
		else
		{
			incrementPendingRestartCounter();
		}
	}
	
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// Detaches the multi-choice listener that onViewCreated installed, once the view is gone.
		removeListChoiceListener();
	}
	
	@Override
	protected void chooseAction(IFile file)
	{
		// A plain tap forwards the bookmark URI with isFileOpenCall false. bookmarkContract must
		// be non-null at this point.
		bookmarkContract.onBookmarkSelected(file.getUri(), file.isDirectory(), false);
	}

	@Override
	public void refresh()
	{
		// Unlike restartLoader, this ignores the running flag and restarts directly. isAdded keeps
		// the loader manager from being used while the fragment is not attached.
		if (isAdded())
		{
			getLoaderManager().restartLoader(LOADER_ID, null, this);
		}	
	}

	
	/*
	 * -------------Loader реализация
	 */
	@Override
	protected Loader<List<IFile>> getLoader()
	{
		return new BookmarkLoader(getActivity());
	}	

	
	/*
	 * Contextual ActionMode actions
	 */

	@Override
	protected void inflateSingleChoiceMenu(MenuInflater inflater, Menu menu)
	{
		inflater.inflate(R.menu.cab_bookmarks_single, menu);
	}
	
	@Override
	protected void inflateMultipleChoiceMenu(MenuInflater inflater, Menu menu)
	{
		inflater.inflate(R.menu.cab_bookmarks_multi, menu);
	}
	
	@Override
	protected boolean handleSingleSelectionAction(ActionMode mode, MenuItem menuItem, IFile file)
	{
		boolean eventConsumed=true;
		// A null checked item shows a toast and reports the event as not consumed.
		if (file==null)
		{
			Toast.makeText(getActivity(), R.string.checked_file_inaccessible, Toast.LENGTH_LONG).show();
			eventConsumed=false;
		}
		else
		{
			int itemId = menuItem.getItemId();
			{
			
			// Действие: Удалить закладку
			if (itemId == R.id.menu_delete)
			{
				// The bookmark is removed through the provider, the action mode is closed, and the
				// list reloads.
				BookmarkProvider.deleteBookmark(file, getActivity().getContentResolver());
				mode.finish();
				refresh();
			}
	
			// Действие: Открыть папку контейнера
			else if (itemId == R.id.menu_open_parent)
			{
				SparseBooleanArray checkedPositions=getListView().getCheckedItemPositions();
				int checkedPosition=0;
				// Finds the first checked position and falls back to 0 if none is found. With only
				// row 4 checked, the loop stops at i = 4.
				for(int i=0;i<getListView().getCount();++i) 
				{
					if(checkedPositions.get(i)) 
					{
						checkedPosition = i;
						break;
					}
				}
				IFile bookmarkAsFile = (IFile)getAdapter().getItem(checkedPosition);
				if(bookmarkAsFile != null)
				{
				    Uri myUri=bookmarkAsFile.getUri();
	                IFile containerFolder=bookmarkAsFile.getParentFile();
	                // The folder is opened only when the bookmark has a parent and
	                // PrimaryStorage.isFolderAcceptable allows it. Otherwise a toast says the
	                // folder cannot be viewed.
	                if(containerFolder!=null&&PrimaryStorage.isFolderAcceptable(containerFolder, getActivity()))
	                {
	                    bookmarkContract.onBookmarkSelected(myUri, bookmarkAsFile.isDirectory(), true);
	                }
	                else
	                {
	                    Toast.makeText(getActivity(), R.string.view_impossible_folder, Toast.LENGTH_LONG).show();
	                }
				}
				// The action mode closes whether or not the folder could be opened.
				mode.finish();
			}
			
			else
				eventConsumed=false;
			}
		}
	
		return eventConsumed;
	}
	
	@Override
	protected boolean handleMultipleSelectionAction(ActionMode mode, MenuItem menuItem, List<IFile> selected)
	{
		boolean eventConsumed=true;
		
		int itemId = menuItem.getItemId();
		{			
		// Действие: Удалить выбранные закладки
		if (itemId == R.id.menu_delete)
		{
			long[] checkedIds=getListView().getCheckedItemIds();
			for(long id : checkedIds)
			{
				// Each checked ID is cast to int and used as an adapter position. This relies on
				// the adapter's item IDs matching positions.
				IFile file = (IFile)getAdapter().getItem((int)id);
				if(file != null)
				{
					BookmarkProvider.deleteBookmark(file, getActivity().getContentResolver());
				}
			}
			mode.finish();
			refresh();
		}

		else
			eventConsumed=false;
		}
		return eventConsumed;
	}
}
