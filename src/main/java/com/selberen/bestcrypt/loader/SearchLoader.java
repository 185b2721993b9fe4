/*
 * Produces a file list in one of three modes chosen by the title resource id: open storages, the
 * user's storages sorted by the saved sort options, or a search under a root. The first
 * constructor leaves the id at 0, which no resource id equals, so it always searches; the second
 * sets only the id.
 */
package com.selberen.bestcrypt.loader;

import com.selberen.bestcrypt.R;
import com.selberen.bestcrypt.activity.BaseActivity;
import com.selberen.bestcrypt.comparator.file.FileComparators;
import com.selberen.bestcrypt.file.IFile;
import com.selberen.bestcrypt.file.local.PrimaryStorage;
import com.selberen.bestcrypt.filter.SimpleFilter;
import com.selberen.bestcrypt.fragment.OptionsFragment;
import com.selberen.bestcrypt.util.FileUtils;
import com.selberen.bestcrypt.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SearchLoader extends ListLoader<IFile> {
    private IFile mRoot;
    private String mQuery;
    private int mTitleResId;

    public SearchLoader(BaseActivity context, IFile root, String query) {
        super(context);
        mRoot = root;
        mQuery = query;
    }

    public SearchLoader(BaseActivity context, int titleId) {
        super(context);
        mTitleResId = titleId;
    }

    @Override
    public List<IFile> loadInBackground() {
        if (mTitleResId == R.string.group_open_storages) {
            return Utils.searchInOpenStorages();
        } else if (mTitleResId == R.string.group_my_storages) {
            List<IFile> storages = Utils.findExistingStorages(getContext());
            int sortBy = OptionsFragment.getSortBy(getContext());
            boolean isAscending = OptionsFragment.getAscending(getContext());
            Collections.sort(storages, FileComparators.getForFile(sortBy, isAscending));
            return storages;
        } else {
            // With the title-id constructor and an id matching neither group, mRoot is null and an
            // empty list is returned.
            if (mRoot != null) {
                // Roots inside the default sync folder use the attribute-reading search, which is
                // not given the query.
                if (FileUtils.isFileInsideOfFolder(mRoot, PrimaryStorage.getDefaultSyncDir())) {
                    return Utils.searchInWithAttributes(mRoot, true, 100);
                } else {
                    // A null query passes no filter and true as the third argument.
                    return Utils.searchIn(mRoot, mQuery == null ? null : new SimpleFilter(mQuery), mQuery == null, true, 100);
                }
            } else {
                return new ArrayList<IFile>();
            }
        }
    }
}
