/*
 * Adds multi-select support to the loader list. setListChoiceListener turns on the list's modal
 * multi-choice mode, with the subclass's listener. Helpers turn the checked item ids back into
 * IFile items and work out a shared MIME type. Flags set by subclasses decide whether contextual
 * actions and the options menu are enabled. The current ActionMode is stored through setActionMode
 * so that it can later be invalidated or finished.
 */
package com.selberen.bestcrypt.fragment;

import android.os.Bundle;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;

import com.selberen.bestcrypt.AppContext;
import com.selberen.bestcrypt.adapter.LoaderListAdapter;
import com.selberen.bestcrypt.adapter.OnItemToggleListener;
import com.selberen.bestcrypt.file.IFile;
import com.selberen.bestcrypt.mimetype.MimeTypes;

import java.util.ArrayList;
import java.util.List;

public abstract class MultiChoiceLoaderListFragment
        extends LoaderListFragment {

    private AbsListView.MultiChoiceModeListener mMultiChoiceModeListener;

    private boolean mContextualActionsEnabled = true;

    private boolean mMenuActionsEnabled = true;

    private ActionMode mActionMode;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Each scroll callback clears the adapter's scrolling flag. The counters declared in the
        // listener are not read.
        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {

            private int previousTotal = 0;
            private boolean loading = true;
            private int threshold = 10;

            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                LoaderListAdapter adapter = getAdapter();
                if (adapter != null) {
                    adapter.setScrolling(false);
                }
            }
        });
    }

    private OnItemToggleListener mOnItemToggleListener = new OnItemToggleListener() {

        @Override
        public void onItemToggle(int position) {
            // Tapping a row's toggle flips that row's checked state directly, without going
            // through the item click.
            boolean isChecked = getListView().isItemChecked(position);
            getListView().setItemChecked(position, !isChecked);
        }
    };

    protected abstract void inflateSingleChoiceMenu(MenuInflater inflater, Menu menu);

    protected abstract void inflateMultipleChoiceMenu(MenuInflater inflater, Menu menu);

    protected abstract boolean handleSingleSelectionAction(ActionMode mode, MenuItem item, IFile selectedFile);

    protected abstract boolean handleMultipleSelectionAction(ActionMode mode, MenuItem item, List<IFile> selectedFiles);

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        try {
            // A NullPointerException raised here is printed, and menu creation goes on.
            invalidateActionMode();
        }
        catch (NullPointerException exception) {
            exception.printStackTrace();
        }
    }

    public void invalidateActionMode() {
        if (mActionMode != null) {
            mActionMode.invalidate();
        }
    }

    public void closeActionMode() {
        if (mActionMode != null) {
            mActionMode.finish();
        }
    }

    protected int getCheckedItemPosition() {
        // Treats the first checked item id as a list position, which requires adapter ids to equal
        // positions. At least one item must be checked.
        return (int) getListView().getCheckedItemIds()[0];
    }

    protected ArrayList<IFile> getCheckedItems() {
        ArrayList<IFile> files = new ArrayList<IFile>();

        if (getListView().getCount() > 0) {
            for (long id : getListView().getCheckedItemIds()) {
                // Ids at or past the adapter count are skipped, so the result only holds items
                // that are still present.
                if (id < getAdapter().getCount())
                    files.add(getAdapter().getItem((int) id));
            }
        }

        return files;
    }

    protected IFile getCheckedItem() {
        int position = getCheckedItemPosition();
        IFile item = null;
        // Returns null when the checked position is past the adapter's items.
        if (position < getAdapter().getItems().size()) {
            item = getAdapter().getItem(position);
        }

        return item;
    }

    protected void initMenuActions() {
        if (mMenuActionsEnabled) {
            setHasOptionsMenu(true);
        }
    }

    protected void setToggleListener() {
        getAdapter().setOnItemToggleListener(mOnItemToggleListener);
    }

    /**
     * Hook that subclasses can override. By default, contextual mode is allowed at every position.
     */
    protected boolean isContextualModeDisabled(int position) {
        return false;
    }

    protected ArrayList<IFile> getCheckedFiles(List<IFile> files) {
        // Returns a new list holding the same files in the same order.
        ArrayList<IFile> checkedFiles = new ArrayList<IFile>();
        for (IFile file : files) {
            checkedFiles.add(file);
        }
        return checkedFiles;
    }

    protected String getCheckedFilesMimeType(List<IFile> files) {
        MimeTypes mimeTypes = ((AppContext) getActivity().getApplicationContext()).getMimeTypes();
        // Needs at least one file. The first file's type is the reference: for example, two .jpg
        // names that map to the same type return it, and adding a file of another type returns
        // null.
        String mimeType = mimeTypes.getMimeType(files.get(0).getName());
        boolean matches = true;
        for (IFile file : files) {
            matches &= mimeType.equals(mimeTypes.getMimeType(file.getName()));
        }

        return matches ? mimeType : null;
    }

    protected void setListChoiceListener(AbsListView.MultiChoiceModeListener multiChoiceModeListener) {
        // Has no effect if setActionsEnabled(false) was called first. MULTIPLE_MODAL lets a long
        // press on a row start the action mode.
        if (mContextualActionsEnabled) {
            mMultiChoiceModeListener = multiChoiceModeListener;
            getListView().setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
            getListView().setMultiChoiceModeListener(multiChoiceModeListener);
        }
    }

    protected void removeListChoiceListener() {
        mMultiChoiceModeListener = null;
        getListView().setMultiChoiceModeListener(null);
    }

    protected void setActionMode(ActionMode actionMode) {
        mActionMode = actionMode;
    }

    public ActionMode getActionMode() {
        return mActionMode;
    }

    protected void setActionsEnabled(boolean enabled) {
        mContextualActionsEnabled = enabled;
    }

    protected void setMenuEnabled(boolean enabled) {
        mMenuActionsEnabled = enabled;
    }

}
