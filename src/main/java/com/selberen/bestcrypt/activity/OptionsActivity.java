/*
 * Hosts the settings fragment and keeps track of the storage-access grants for a removable SD card
 * and a USB flash drive. When a document-tree pick returns under request code 97 or 98,
 * onActivityResult takes a persistable read/write grant, stores the tree's display name and a
 * derived path in the default shared preferences, and broadcasts a "permitted" action. The static
 * clear methods remove those keys and broadcast an "inaccessible" action that carries the old
 * name. The upper-folder lookups later match the stored name against the persisted URI grants to
 * rebuild a DocumentFile. Otto bus events arrive only between onResume and onPause.
 */
package com.selberen.bestcrypt.activity;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.provider.DocumentFile;
import android.view.MenuItem;
import android.widget.Toast;

import com.selberen.bestcrypt.R;
import com.selberen.bestcrypt.dialog.CheckMoov;
import com.selberen.bestcrypt.dialog.settings.AssociationDialog;
import com.selberen.bestcrypt.dialog.settings.ExplanationDialog;
import com.selberen.bestcrypt.file.FileHolder;
import com.selberen.bestcrypt.file.removable.SecondaryCards;
import com.selberen.bestcrypt.fragment.OptionsFragment;
import com.selberen.bestcrypt.mediaplayer.CheckMoovTask;
import com.selberen.bestcrypt.misc.Themer;
import com.selberen.bestcrypt.ottobus.OttoBus;
import com.selberen.bestcrypt.ottobus.message.CheckMoovMessage;
import com.selberen.bestcrypt.ottobus.message.CopyToSDCardMessage;
import com.selberen.bestcrypt.util.FileUtils;
import com.selberen.bestcrypt.util.Utils;
import com.squareup.otto.Subscribe;

public class OptionsActivity extends BaseActivity
    implements CheckMoov
{
    /**
     * onActivityResult tells the two pickers apart by these codes and ignores results that come
     * back under any other code.
     */
    public static final int REQUEST_CODE_SD_ACCESS = 97;
    public static final int REQUEST_CODE_USB_ACCESS = 98;
    /**
     * These are shared-preference keys, and the two *_NAME_* keys are also used as extra keys on
     * the inaccessible broadcasts. The name and path for each device are always written together
     * and removed together.
     */
    public static final String VOLUME_NAME_SD = "VOLUME_NAME_SD";
    public static final String VOLUME_PATH_SD = "VOLUME_PATH_SD";    
    public static final String VOLUME_NAME_USB = "VOLUME_NAME_USB";
    public static final String VOLUME_PATH_USB = "VOLUME_PATH_USB";    
    /**
     * Each of these actions is sent with setPackage set to this app, so only this package's
     * receivers get it.
     */
    public static final String ACTION_REMOVABLE_SD_INACCESSIBLE = "com.selberen.bestcrypt.action.REMOVABLE_SD_INACCESSIBLE";
    public static final String ACTION_REMOVABLE_SD_PERMITTED = "com.selberen.bestcrypt.action.REMOVABLE_SD_PERMITTED";
    public static final String ACTION_USB_FLASH_INACCESSIBLE = "com.selberen.bestcrypt.action.USB_FLASH_INACCESSIBLE";
    public static final String ACTION_USB_FLASH_PERMITTED = "com.selberen.bestcrypt.action.USB_FLASH_PERMITTED";
    
    @Override    
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        
        getActionBar().setLogo( R.drawable.ic_launcher_bestcrypt );
        getActionBar().setDisplayHomeAsUpEnabled( true );
        
        // After recreation, for example on rotation, the fragment is found again by its tag, so a
        // second copy is not added on top of android.R.id.content.
        OptionsFragment optionsFragment = (OptionsFragment)getFragmentManager().findFragmentByTag( "options_fragment" );
        if ( optionsFragment == null )
        {
            optionsFragment = new OptionsFragment();
            getFragmentManager().beginTransaction().add( android.R.id.content, optionsFragment, "options_fragment" ).commit();
        }
    }

    @Override
    protected void onActivityResult( int reqCode, int resultCode, Intent data )
    {
        if ( reqCode == REQUEST_CODE_SD_ACCESS )
        {
            // The pick is handled only on Lollipop and higher, with RESULT_OK and a non-null tree
            // URI. A cancelled pick leaves the stored preferences as they were.
            if ( SecondaryCards.isLollipopAndHigher() && resultCode == Activity.RESULT_OK && data != null
                    && data.getData() != null )
            {
                try
                {
                    // lifetime of permission tied to lifetime of granting app. Permission persist
                    // after reboot, but is revoked on un-installation
                    int takeFlags = data.getFlags() & ( Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION );
                    
                    // SecurityException on taking perm
                    getContentResolver().takePersistableUriPermission( data.getData(), takeFlags );

                    // The volume name saved here is the display name of the picked tree.
                    DocumentFile docFile = DocumentFile.fromTreeUri( this, data.getData() );
                    String volumePath = Utils.convertToPath( data.getData(), this );
                    // The stored path is volumePath + "/" + name. For example, "/storage" with the
                    // name "1234-5678" is stored as "/storage/1234-5678".
                    saveRemovableSdVolumeName( docFile.getName(), volumePath, this );
                    // This runs only after the name and path have been committed.
                    Utils.createProbeFileOnSdCard( this );
                    
                    // On API 33 and higher the notice goes through LocalBroadcastManager, which
                    // delivers only inside this process. Older versions send a normal broadcast
                    // limited to this package.
                    if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU )
                        LocalBroadcastManager.getInstance( this ).sendBroadcast( new Intent( ACTION_REMOVABLE_SD_PERMITTED ).setPackage( getPackageName() ) );
                    else
                        sendBroadcast( new Intent( ACTION_REMOVABLE_SD_PERMITTED ).setPackage( getPackageName() ) );
                }
                catch ( SecurityException e )
                {
                    // If taking the grant throws, nothing is saved and no broadcast is sent. The
                    // exception text is shown to the user instead.
                    e.printStackTrace();
                    Toast.makeText( this, e.getMessage(), Toast.LENGTH_SHORT ).show();
                }
            }
        }
        else if ( reqCode == REQUEST_CODE_USB_ACCESS )
        {
            // This branch is the same as the SD branch except that the USB keys are used and no
            // probe file is created.
            if ( SecondaryCards.isLollipopAndHigher() && resultCode == Activity.RESULT_OK && data != null && data.getData() != null )
            {
                try
                {
                    int takeFlags = data.getFlags() & ( Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION );
                    
                    getContentResolver().takePersistableUriPermission( data.getData(), takeFlags );
                    DocumentFile docFile = DocumentFile.fromTreeUri( this, data.getData() );
                    String volumePath = Utils.convertToPath( data.getData(), this );
                    saveUsbFlashVolumeName( docFile.getName(), volumePath, this );
                    
                    if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU )
                        LocalBroadcastManager.getInstance( this ).sendBroadcast( new Intent( ACTION_USB_FLASH_PERMITTED ).setPackage( getPackageName() ) );
                    else
                        sendBroadcast( new Intent( ACTION_USB_FLASH_PERMITTED ).setPackage( getPackageName() ) );
                }
                catch ( SecurityException e )
                {
                    e.printStackTrace();
                    Toast.makeText( this, e.getMessage(), Toast.LENGTH_SHORT ).show();
                }
            }
        }
    }
    
    public static void saveRemovableSdVolumeName( String volumeName, String volumePath, Context ctx )
    {
        // commit() writes synchronously, so any caller that reads right after this sees the new
        // name and path.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( ctx );
        pref.edit().putString( VOLUME_NAME_SD, volumeName ).putString( VOLUME_PATH_SD, volumePath + "/" + volumeName ).commit();
    }
    
    public static void clearRemovableSdVolumeName( Context ctx )
    {
        // The grant is revoked before the preference keys are removed.
        SecondaryCards.revokeRemovableSdPermission( ctx );
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( ctx );
        pref.edit().remove( VOLUME_NAME_SD ).remove( VOLUME_PATH_SD ).commit();
    }
    
    public static void clearRemovableSd( Context ctx )
    {
        // The name is read before clearing, so the inaccessible broadcast can still carry it. It
        // is null if no SD card was ever saved.
        String volumeName = getRemovableSdVolumeName( ctx );
        
        // Below Lollipop there are no tree grants, and the path stored by OptionsFragment is
        // cleared instead.
        if ( SecondaryCards.isLollipopAndHigher() )
            OptionsActivity.clearRemovableSdVolumeName( ctx );
        else
            OptionsFragment.clearRemovableSdPath( ctx );
        
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU )
            LocalBroadcastManager.getInstance( ctx ).sendBroadcast( new Intent( ACTION_REMOVABLE_SD_INACCESSIBLE ).setPackage( ctx.getPackageName() ).putExtra( VOLUME_NAME_SD, volumeName ) );
        else
            ctx.sendStickyBroadcast( new Intent( ACTION_REMOVABLE_SD_INACCESSIBLE ).setPackage( ctx.getPackageName() ).putExtra( VOLUME_NAME_SD, volumeName ) );
    }
    
   /**
    * Scans every persisted URI grant and returns the tree that matches the stored SD name, or null
    * when no name is stored or nothing matches. When the tree's display name is null, it instead
    * checks whether the URI string contains the stored name. The loop never breaks, so if several
    * grants match, the last one wins.
    */
   public static DocumentFile getRemovableSdUpperFolder( Context ctx )   
    {
        DocumentFile sdcard = null;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( ctx );
        String sdVolumeName = pref.getString( OptionsActivity.VOLUME_NAME_SD, null );
        
        if ( sdVolumeName != null )
        {
            Uri uri = null;
            String uriStr = null;
            String name = null;
            
            for ( UriPermission p : ctx.getContentResolver().getPersistedUriPermissions() )
            {
                DocumentFile docFile = DocumentFile.fromTreeUri( ctx, p.getUri() );
                name = docFile.getName();
                
                if ( name == null )    // no name available, match the volume name against the URI instead
                {
                    uri = p.getUri();
                    uriStr = uri.toString();
                    
                    if ( uriStr.contains( sdVolumeName ) )
                        sdcard = docFile;
                }
                else if ( sdVolumeName.equals( name ) )
                {
                    sdcard = docFile;
                }
            }
        }
        
        return sdcard;
    }
   
   /**
    * Returns null until saveRemovableSdVolumeName has run, and again after it is cleared.
    */
   public static String getRemovableSdVolumeName( Context ctx )
   {
       return PreferenceManager.getDefaultSharedPreferences( ctx ).getString( VOLUME_NAME_SD, null );
   }
   
   public static String getRemovableSdVolumePath( Context ctx )
   {
       return PreferenceManager.getDefaultSharedPreferences( ctx ).getString( VOLUME_PATH_SD, null );
   }
   
   /**
    * The stored value already ends with the volume name because of the concatenation in
    * saveUsbFlashVolumeName. It is null when nothing is saved.
    */
   public static String getUsbFlashVolumePath( Context ctx )
   {
       return PreferenceManager.getDefaultSharedPreferences( ctx ).getString( VOLUME_PATH_USB, null );
   }
    
    public static void saveUsbFlashVolumeName( String volumeName, String volumePath, Context ctx )
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( ctx );
        // Same layout as the SD version: the path is the converted URI path, then "/", then the
        // display name.
        pref.edit().putString( VOLUME_NAME_USB, volumeName ).putString( VOLUME_PATH_USB, volumePath + "/" + volumeName ).commit();
    }
    
    public static void clearUsbFlashVolumeName( Context ctx )
    {
        // As with the SD card, the grant is revoked before the keys are removed.
        SecondaryCards.revokeUsbFlashPermission( ctx );
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( ctx );
        pref.edit().remove( VOLUME_NAME_USB ).remove( VOLUME_PATH_USB ).commit();
    }
    
    public static String getUsbFlashVolumeName( Context ctx )
    {
        return PreferenceManager.getDefaultSharedPreferences( ctx ).getString( VOLUME_NAME_USB, null );
    }
    
    public static void clearUsbFlash( Context ctx )
    {
        // The name is captured before clearing, so the broadcast extra still holds it.
        String volumeName = getUsbFlashVolumeName( ctx );
        
        if ( SecondaryCards.isLollipopAndHigher() )
            OptionsActivity.clearUsbFlashVolumeName( ctx );
        else
            OptionsFragment.clearUsbFlashPath( ctx );
        
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU )
            LocalBroadcastManager.getInstance( ctx ).sendBroadcast( new Intent( ACTION_USB_FLASH_INACCESSIBLE ).setPackage( ctx.getPackageName() ).putExtra( VOLUME_NAME_USB, volumeName ) );
        else
            ctx.sendStickyBroadcast( new Intent( ACTION_USB_FLASH_INACCESSIBLE ).setPackage( ctx.getPackageName() ).putExtra( VOLUME_NAME_USB, volumeName ) );
    }
    
    /**
     * Uses the same matching as getRemovableSdUpperFolder, but with the USB name: an exact
     * display-name match, or a substring match on the URI when no name is available. The last
     * match wins, and the result is null if there is none.
     */
    public static DocumentFile getUsbFlashUpperFolder( Context ctx )
    {
        DocumentFile flash = null;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( ctx );
        String usbVolumeName = pref.getString( OptionsActivity.VOLUME_NAME_USB, null );
        
        if ( usbVolumeName != null )
        {
            Uri uri = null;
            String uriStr = null;
            String name = null;
            
            for ( UriPermission p : ctx.getContentResolver().getPersistedUriPermissions() )
            {
                DocumentFile docFile = DocumentFile.fromTreeUri( ctx, p.getUri() );
                name = docFile.getName();
            
                if ( name == null )    // no name available, match the volume name against the URI instead
                {
                    uri = p.getUri();
                    uriStr = uri.toString();
                    
                    if ( uriStr.contains( usbVolumeName ) )
                        flash = docFile;
                }
                else if ( usbVolumeName.equals( name ) )
                {
                    flash = docFile;
                } 
            }
        }
        
        return flash;
    }
    
    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        switch ( item.getItemId() )
        {
            case android.R.id.home:
            {
                // The Up button returns to the home screen through Utils and consumes the event.
                // Every other item goes to super.
                Utils.showHome( this );
                return true;
            }
        }
        return super.onOptionsItemSelected( item );
    }

    @Override
    public Themer.Flavor getThemeFlavor()
    {
        return Themer.Flavor.OPAQUE;
    }
    
    @Override
    public boolean isLight()
    {
        // The stored theme index is used as an ordinal into Themer.Theme. Only BEST_CRYPT and
        // GRAY_SCALE count as light.
        Themer.Theme theme = Themer.Theme.values()[OptionsFragment.getThemeIndex( this )];
        return theme.equals( Themer.Theme.BEST_CRYPT ) || theme.equals( Themer.Theme.GRAY_SCALE );
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();
        try 
        {    
            // Otto throws IllegalArgumentException when unregistering an object that is not
            // registered. Here that case is only logged.
            OttoBus.INSTANCE.unregister( this );
        }
        catch ( IllegalArgumentException e )
        {
            e.printStackTrace();
        }
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        
        // Registering here and unregistering in onPause limits bus deliveries to the time the
        // activity is in the foreground.
        OttoBus.INSTANCE.register( this );
    }
    
    @Subscribe
    public void onCopyToSDCardTaskResult( CopyToSDCardMessage message )
    {
        FileUtils.onCopyToSDCardTaskResult( message, this );
    }
    
    public void showExplanationDialog( int explanationId )
    {
        // No dialog is shown once the activity is finishing or destroyed.
        if ( !isFinishing() && !isDestroyed() )
        {
            DialogFragment dlg = new ExplanationDialog();
            Bundle args = new Bundle();
            // The explanation text is resolved from the resource id here and passed to the dialog
            // under this extra key.
            args.putString( "org.openintents.extra.DIALOG_EXPLANATION", getString( explanationId ) );
            dlg.setArguments( args );
            
            dlg.show( getFragmentManager(), dlg.getClass().getName() );
        }
    }
    
    public void showAssociationDialog()
    {
        if ( !isFinishing() && !isDestroyed() )
        {
            DialogFragment associationDialog = new AssociationDialog();
            associationDialog.show( getFragmentManager(), AssociationDialog.class.getName() );
        }
    }
    
    @Override
    public void checkMoov( FileHolder holder, OptionsFragment.PlayerTypes playerType )
    {
        // Starts an asynchronous CheckMoovTask for the file and player type.
        new CheckMoovTask( holder, playerType, this ).execute();
    }
    
    @Subscribe
    public void onCheckMoovTask( CheckMoovMessage message )
    {
        // If the moov atom comes first, the video goes to the internal viewer, and a toast appears
        // only if that handoff reports failure. Otherwise the user is offered other apps and is
        // told that playback here is impossible.
        if ( message.isMoovAtomAtTheBeginning() )
        {
            if ( !FileUtils.sendToInternalViewer( message.getVideoFileHolder(), this ) )
                Toast.makeText( this, R.string.playback_impossible, Toast.LENGTH_LONG ).show();
        }
        else
        {
            showAssociationChoiceDialog( message.getVideoFileHolder(), null, false );
            Toast.makeText( this, R.string.playback_impossible, Toast.LENGTH_LONG ).show();
        }
    }
}
