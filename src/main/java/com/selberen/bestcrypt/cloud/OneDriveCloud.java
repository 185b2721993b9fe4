/*
 * Adapts OneDrive to the ICloud contract as a lazily created singleton holding an IOneDriveClient.
 * Files are OneDriveFile objects. Commands run through requestToOneDrive, which reports failures
 * as a message in the caller's array, and getByteRange fetches one window of an item's content
 * using a Range header. Unlike the other two clouds, logout asks the SDK's authenticator to sign
 * out and clears the client only in that call's success callback. Until then isConnected stays
 * true, and it stays true if sign-out fails.
 */
package com.selberen.bestcrypt.cloud;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.NetworkOnMainThreadException;

import com.selberen.bestcrypt.AppContext;
import com.selberen.bestcrypt.R;
import com.selberen.bestcrypt.activity.cloud.onedrive.OneDriveActivity;
import com.selberen.bestcrypt.channel.CloudChannel;
import com.selberen.bestcrypt.channel.SeekableByteChannel;
import com.selberen.bestcrypt.file.ICloudFile;
import com.selberen.bestcrypt.file.IFile;
import com.selberen.bestcrypt.file.onedrive.OneDriveCommand;
import com.selberen.bestcrypt.file.onedrive.OneDriveFile;
import com.selberen.bestcrypt.thumbnail.ThumbnailLoader;
import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.extensions.IOneDriveClient;
import com.onedrive.sdk.options.HeaderOption;
import com.onedrive.sdk.options.Option;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class OneDriveCloud implements ICloud {

    public static final String CLOUD_URI = "https://api.onedrive.com";
    public static final int CLOUD_TYPE_RES_ID = R.string.cloud_one_drive;
    public static final String CLOUD_TYPE = AppContext.getContext().getString(CLOUD_TYPE_RES_ID);
    private static final int REQUEST_CODE_SERVICE = 103;
    private static final int REQUEST_CODE_SYNC = 303;
    
    private static volatile OneDriveCloud instance = null;
    private IOneDriveClient service;
    
    private OneDriveCloud() {
        
    }
    
    /**
     * Synchronized so concurrent first calls cannot create two instances.
     */
    public static synchronized OneDriveCloud getInstance() {
        if (instance == null) {
            instance = new OneDriveCloud();
        }
        return instance;
    }
    
    @Override
    public void removeService() {
        service = null;
    }
    
    @Override
    public boolean isConnected() {
        return service != null;
    }

    @Override
    public boolean isChannelOpen() {
        return service != null;
    }
    
    @Override
    public ICloudFile getRoot() {
        return new OneDriveFile();
    }
    
    @Override
    public ICloudFile getFileInsideOfCloud( Uri uri, Boolean isLMMemRestored ) {
        return new OneDriveFile( uri, isLMMemRestored );
    }
    
    /**
     * The narrower ICloudFile return type is allowed because it is a subtype of IFile.
     */
    @Override
    public ICloudFile getFileInsideOfCloud( IFile parent, String cloudUri, Boolean isLMMemRestored ) {
        return new OneDriveFile( parent, cloudUri, isLMMemRestored );
    }

    @Override
    public ICloudFile getFileInsideOfCloud( IFile parent, Uri uri, Boolean isLMMemRestored ) {
        // Only the last path segment of the URI names the child.
        return new OneDriveFile( parent, uri.getLastPathSegment(), isLMMemRestored );
    }
    
    @Override
    public String getCloudType() {
        return CLOUD_TYPE;
    }

    @Override
    public int getCloudTypeResId() {
        return CLOUD_TYPE_RES_ID;
    }

    public IOneDriveClient getService() {
        return service;
    }
    
    @Override
    public void logout( Context context ) {
        ThumbnailLoader thumbnailLoader = ((AppContext)context.getApplicationContext()).getThumbnailLoader();
        thumbnailLoader.setPreviewLoadingCancelled( true, Clouds.ONE_DRIVE );
        
        // The local copy is checked and used so a concurrent removeService cannot null the client
        // between the check and the call.
        IOneDriveClient service = this.service;
        if( service != null ) {
            // The client is cleared only on success; a failure leaves it installed, and the empty
            // handler reports nothing.
            service.getAuthenticator().logout( new ICallback<Void>() {
                @Override
                public void success( Void result ) {
                    // The qualifier is needed because the local variable service shadows the field
                    // here.
                    OneDriveCloud.this.service = null;
                }
    
                @Override
                public void failure( ClientException ex ) {
                    
                }
            });
        }
        // Cancellation is switched off right after sign-out starts, without waiting for the
        // callback.
        thumbnailLoader.setPreviewLoadingCancelled( false );
    }

    @Override
    public Intent getCloudActivityIntent( Context context ) {
        return new Intent( context, OneDriveActivity.class );
    }
    
    public void setService( IOneDriveClient service ) {
        this.service = service;
    }
    
    public SeekableByteChannel getChannel( OneDriveFile odFile ) {
        return new CloudChannel( odFile );
    }
    
    @Override
    public void clearCredentials( Context context ) {
        OneDriveActivity.clearKeys( context );
    }
    
    @Override
    public boolean isCredentialsPresent( Context context ) {
        SharedPreferences prefs = AppContext.getAccountPreferences( context );
        String key = prefs.getString( OneDriveActivity.ACCESS_KEY_NAME, null );
        String secret = prefs.getString( OneDriveActivity.ACCESS_SECRET_NAME, null );
        // True when either the key or the secret is stored.
        return key != null || secret != null;
    }
    
    /**
     * errorMsg needs at least one element; slot 0 is written only on failure. Any ClientException
     * from the SDK gets one generic message.
     */
    public void requestToOneDrive( OneDriveCommand command, String[] errorMsg ) {
        IOneDriveClient service = this.service;
        if( service != null ) {
            try {
                command.execute( service );
            } catch( ClientException ex ) {
                errorMsg[0] = "Unknown Retrofit error.  Try again.";
                ex.printStackTrace();
            } catch( NetworkOnMainThreadException ex ) {
                errorMsg[0] = "Networking On Main Thread!!!";
                ex.printStackTrace();
            } catch( Exception ex ) {
                errorMsg[0] = "Unknown error.  Try again.";
                ex.printStackTrace();
            }
        } else {
            errorMsg[0] = "OneDrive is inaccessible!";
        }
    }
    
    @Override
    public byte[] getByteRange( ICloudFile file, long position, int bufferSize ) {
        IOneDriveClient service = this.service;
        // Requires both a client and a non-empty item id; otherwise null is returned without any
        // request.
        if( service != null && file.getId() != null && file.getId().length() > 0 ) {
            // The range is inclusive: position 0 with bufferSize 4096 gives bytes=0-4095.
            List<Option> options = Arrays.asList( new Option[]{ new HeaderOption( "Range", "bytes=" + position + "-" + ( position + bufferSize - 1 )) } );
            
            // get() returns the content stream synchronously; a ClientException from it is
            // unchecked and is not caught here.
            InputStream stream = service.getDrive().getItems( file.getId() ).getContent().buildRequest( options ).get();
            
            try {
                // The whole range is read into memory; a read error is logged and leads to return
                // null.
                return IOUtils.toByteArray( stream );
            } catch ( IOException e ) {
                e.printStackTrace();
            } finally {
                // closeQuietly closes the stream without throwing, whether or not reading
                // succeeded.
                IOUtils.closeQuietly( stream );
            }
        }
        
        return null;
    }

    @Override
    public String getNature() {
        return "com.selberen.bestcrypt.nature.cloud.ONE_DRIVE_FILE";
    }

    @Override
    public int getRequestCodeService() {
        return REQUEST_CODE_SERVICE;
    }
    
    @Override
    public int getRequestCodeSync() {
        return REQUEST_CODE_SYNC;
    }

    @Override
    public void closeFile( String id ) {
    }

    @Override
    public int writeBuffer( ICloudFile file, long writePos, ByteBuffer buffer ) {
        return -1;
    }

}
