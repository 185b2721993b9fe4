/*
 * Hosts the search results fragment, adding it only once and reusing it when new search intents
 * arrive. Each new intent replaces the stored one, so getIntent returns the latest request.
 * showInFolder leaves search by opening the file manager at a result's parent folder.
 */
package com.selberen.bestcrypt.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.selberen.bestcrypt.activity.filemanager.FileManagerActivity;
import com.selberen.bestcrypt.file.IFile;
import com.selberen.bestcrypt.fragment.OptionsFragment;
import com.selberen.bestcrypt.fragment.SearchListFragment;
import com.selberen.bestcrypt.misc.Themer;
import com.selberen.bestcrypt.util.Utils;

public class SearchableActivity extends BaseActivity
{
    @Override
    protected void onNewIntent( Intent intent )
    {
        // setIntent makes getIntent return this new search instead of the one that first created
        // the activity.
        setIntent( intent );
        handleRequest();
    }
    
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        
        View topView = getWindow().getDecorView().findViewById( android.R.id.content );
        // Makes the content root focusable, including in touch mode.
        topView.setFocusable( true );
        topView.setFocusableInTouchMode( true );
        
        getActionBar().setDisplayHomeAsUpEnabled( true );
        handleRequest();
    }
    
    private void handleRequest()
    {
        // The fragment is looked up by its tag, so repeated requests or recreation reuse the
        // existing fragment instead of stacking new ones.
        SearchListFragment searchListFragment = (SearchListFragment)getFragmentManager().findFragmentByTag( "search_fragment" );
        if ( searchListFragment == null )
        {
            searchListFragment = new SearchListFragment();
            getFragmentManager().beginTransaction().add( android.R.id.content, searchListFragment, "search_fragment" ).commit();
        }
    }
    
    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        switch ( item.getItemId() )
        {
            case android.R.id.home:
            {
                // There is no return here, so after going home the event still passes to super.
                Utils.showHome( this );
            }
        }
        return super.onOptionsItemSelected( item );
    }
    
    public void showInFolder( IFile file )
    {
        Intent intent = new Intent( this, FileManagerActivity.class );
        // The file manager opens on the result's parent folder, and the search activity then
        // closes.
        intent.setData( file.getParentFile().getUri() );
        startActivity( intent );
        finish();
    }
    
    @Override
    public Themer.Flavor getThemeFlavor()
    {
        return Themer.Flavor.TRANSLUCENT_NAV;
    }
    
    @Override
    public boolean isLight()
    {
        // Same theme check as the other activities: only BEST_CRYPT and GRAY_SCALE are light.
        Themer.Theme theme = Themer.Theme.values()[OptionsFragment.getThemeIndex( this )];
        return theme.equals( Themer.Theme.BEST_CRYPT ) || theme.equals( Themer.Theme.GRAY_SCALE );
    }
}
