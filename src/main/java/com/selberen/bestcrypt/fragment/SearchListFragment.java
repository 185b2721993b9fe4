/*
 * Lists files matching a search query under a chosen root folder and sends picked results to the
 * file manager screen. In onCreate, handleIntent reads the activity's intent. A search intent sets
 * mQuery and mRoot and starts the loader, whose getLoader builds a SearchLoader from those two
 * fields. A view intent opens the chosen suggestion and closes this screen at once. Tapping a
 * result records metadata for storage, cloud and share files before opening it, and the contextual
 * menu offers "show in folder" for a single checked item.
 */
package com.selberen.bestcrypt.fragment;

import android.app.SearchManager;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.selberen.bestcrypt.AppContext;
import com.selberen.bestcrypt.R;
import com.selberen.bestcrypt.activity.SearchableActivity;
import com.selberen.bestcrypt.activity.filemanager.FileManagerActivity;
import com.selberen.bestcrypt.adapter.SearchListAdapter;
import com.selberen.bestcrypt.cloud.Clouds;
import com.selberen.bestcrypt.crypt.Storages;
import com.selberen.bestcrypt.file.FileFactory;
import com.selberen.bestcrypt.file.ICloudFile;
import com.selberen.bestcrypt.file.IFile;
import com.selberen.bestcrypt.file.removable.SecondaryCards;
import com.selberen.bestcrypt.file.share.ShareFile;
import com.selberen.bestcrypt.loader.SearchLoader;
import com.selberen.bestcrypt.misc.Themer;
import com.selberen.bestcrypt.share.Shares;
import com.selberen.bestcrypt.util.UriComponents;

import java.util.List;

/**
 * Fragment that shows a list of files, and responds to appropriate search
 * intents.
 */
public class SearchListFragment extends MultiChoiceLoaderListFragment 
{
    /**
     * Search text from the intent's query extra, also shown as the action bar title.
     */
    private String mQuery;
    /**
     * Folder the search runs under. It comes from the search app data or, when there is none, from
     * the serialized URI kept in account preferences; browse also joins suggestion names to it.
     */
    private IFile mRoot;
    
    public static final String FRAGMENT_TAG_SEARCH ="search_fragment";
    
    /**
     * Single loader slot for the search; onViewCreated checks this id to tell whether a search has
     * already been started.
     */
    private static final int LOADER_ID = 3;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Runs before the view exists, so the fields are set and the loader is started before the
        // adapter is attached.
        handleIntent();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
        return inflater.inflate(R.layout.file_list_search, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) 
    {
        super.onViewCreated(view, savedInstanceState);
        
        view.setBackgroundResource(Themer.getThemedResourceId(getActivity(), R.attr.windowContentBackground));
        
        setListAdapter(new SearchListAdapter());
        setEmptyText(R.string.search_empty);
        // handleIntent has already called initLoader when a root was found, so the list shows as
        // loading from the start; when no search was started, no loader exists under this id and
        // the list is not marked loading.
        setLoading(getLoaderManager().getLoader(LOADER_ID) != null);
        setListChoiceListener(new CustomMultiChoiceModeListener(this));
    }

    @Override
    protected boolean handleSingleSelectionAction(ActionMode actionMode, MenuItem item, IFile checkedFile) 
    {
        // A null file means the checked entry could not be resolved; the toast tells the user, and
        // returning false leaves the action unhandled.
        if (checkedFile == null){
            Toast.makeText(getActivity(), R.string.checked_file_inaccessible  , Toast.LENGTH_LONG).show();
            return false;
        }
        if(item.getItemId()== R.id.menu_show_in_folder){
            // The action mode is closed before the folder is shown; the cast requires the host
            // activity to be a SearchableActivity.
            actionMode.finish();
            ((SearchableActivity) getActivity()).showInFolder(checkedFile);
            return true;
        }
        
        return false;
    }

    @Override
    protected boolean handleMultipleSelectionAction(ActionMode mode, MenuItem item, List<IFile> checkedFiles) 
    {
        return false;
    }

    @Override
    protected void inflateSingleChoiceMenu(MenuInflater inflater, Menu menu) 
    {
        inflater.inflate(R.menu.cab_search_single, menu );
    }

    @Override
    protected void inflateMultipleChoiceMenu(MenuInflater inflater, Menu menu) 
    {
    	
    }

    @Override
    protected boolean isContextualModeDisabled(int position) 
    {
        // Only positions 0 and 1 may start contextual mode; for example, position 2 returns true
        // and disables it.
        if(position > 1){
            return true;
        }

        return false;
    }
    
    private void handleIntent() 
    {
        Intent intent = getActivity().getIntent();
        
        // Read once here because both the search and the view branch may take the root from it.
        Bundle appData = intent.getBundleExtra(SearchManager.APP_DATA);
        
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) 
        {
            mQuery = intent.getStringExtra(SearchManager.QUERY);
            getActivity().getActionBar().setTitle(mQuery);
            
            // App data carries the root as a parcelable IFile, so the subtitle and loader start
            // without any lookup.
            if(appData!=null){
                mRoot = (IFile) appData.getParcelable("org.openintents.extra.SEARCH_INIT_PATH");
                getActivity().getActionBar().setSubtitle(mRoot.getVisiblePath());
                getLoaderManager().initLoader(LOADER_ID, null, this);
                getActivity().setProgressBarIndeterminateVisibility(true);
            }
            else{
                // Without app data the root is read from preferences, but only below Lollipop; on
                // newer systems this branch does nothing and no loader starts.
                if(!SecondaryCards.isLollipopAndHigher()){
                    SharedPreferences prefs = AppContext.getAccountPreferences(getActivity());

                    String rootUriString = prefs.getString("com.selberen.bestcrypt.extra.SEARCH_URI_SERIALIZED", null);
                    if(rootUriString!=null){
                        Uri uri = UriComponents.getUriFromSerialized(rootUriString);
                        IFile rootFile = FileFactory.getMetadata(uri);
                        // A stored URI that no longer resolves to a file is handled like a missing
                        // one: the user is told and the activity closes.
                        if(rootFile!=null){
                            mRoot = rootFile;
                            getActivity().getActionBar().setSubtitle(mRoot.getVisiblePath());
                            getLoaderManager().initLoader(LOADER_ID, null, this);
                            getActivity().setProgressBarIndeterminateVisibility(true);
                        }
                        else{
                            Toast.makeText(getActivity(), R.string.voice_search_broken, Toast.LENGTH_LONG).show();
                            getActivity().finish();
                        }
                    }
                    else{
                        Toast.makeText(getActivity(), R.string.voice_search_broken, Toast.LENGTH_LONG).show();
                        getActivity().finish();
                    }
                }
            }
            return;
        }

        if (Intent.ACTION_VIEW.equals(intent.getAction()))
        {
            if(appData!=null){
                mRoot = (IFile) appData.getParcelable("org.openintents.extra.SEARCH_INIT_PATH");
            }
            // A view intent comes from picking a suggestion, so it is opened in the file manager
            // and this search screen is closed right after.
            browse(intent.getData());

            
            getActivity().finish();
            return;
        }

        // None of the above means we don't understand what we're doing
        getActivity().setTitle(R.string.query_error);
        // Loading state is only cleared when a view exists to show it.
        if (getView() != null) {
            setLoading(false);
        }
    }
    
    private void rememberRemoteFile(IFile checkedFile)
    {
        Clouds cloud = null;
        if(checkedFile instanceof ICloudFile){
            cloud = ((ICloudFile) checkedFile).getCloud();
        }

        // Files inside a cloud or inside a storage known to Storages, and share files inside a
        // known share, are put into FileFactory, the same store whose getMetadata handleIntent
        // uses for stored URIs; other files are not recorded. For non-cloud files cloud stays
        // null, so only the storage test applies.
        if((cloud!=null && cloud.isInside(checkedFile.getUri())) ||
                Storages.isInsideOfStorage(checkedFile.getUri())){
            FileFactory.putMetadata(checkedFile);
        }
        else if(checkedFile instanceof ShareFile && 
                Shares.getInstance().isInside(checkedFile.getUri())){
            FileFactory.putMetadata(checkedFile);
        }
    }
    
    @Override
    protected void chooseAction(IFile file) 
    {
        // Metadata is recorded before the intent is sent, so it is in place by the time the file
        // manager receives the URI.
        rememberRemoteFile(file);

        Intent intent = new Intent(getActivity(), FileManagerActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses a running FileManagerActivity and removes activities
        // above it, instead of stacking a new copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.setData(file.getUri());
        
        startActivity(intent);
    }

    /**
     * Browse to the given {@link Uri}
     */
    private void browse(Uri data) 
    {
        // The URI's last segment is taken as the file name and joined to mRoot to rebuild the file
        // for recording, while the activity still receives the original URI.
        String fileName = data.getLastPathSegment();
        IFile absoluteFile = FileFactory.getFile(mRoot, fileName);
        rememberRemoteFile(absoluteFile);

        Intent intent = new Intent(getActivity(), FileManagerActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.setData(data);
        
        startActivity(intent);
    }

    @Override
    protected void refresh() 
    {
        
    }

    @Override
    protected Loader<List<IFile>> getLoader() 
    {
        // Reads mRoot and mQuery as handleIntent left them; each initLoader call there comes after
        // both are set.
        SearchLoader loader = new SearchLoader((SearchableActivity) getActivity(), mRoot, mQuery);
        return loader;
    }

    @Override
    protected void restartLoader() 
    {
        
    }
    
}
