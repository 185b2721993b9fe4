/*
 * Adapts Dropbox to the app's ICloud contract as a lazily created, process-wide singleton. Cloud
 * files are built as DropboxFile objects. Content is read one byte window at a time through
 * getByteRange, and CloudChannel wraps a file so callers can seek over it. The client held in
 * service is the shared connection state: setService installs it, logout or removeService drop it,
 * and after that isConnected, isChannelOpen, getByteRange and requestToDropbox all treat the cloud
 * as unavailable. Commands run through requestToDropbox report failure by writing a message into
 * the caller's one-element array instead of throwing.
 */
package com.selberen.bestcrypt.cloud;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.NetworkOnMainThreadException;

import com.dropbox.core.DbxDownloader;
import com.dropbox.core.DbxException;
import com.dropbox.core.android.DropboxParseException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.selberen.bestcrypt.AppContext;
import com.selberen.bestcrypt.R;
import com.selberen.bestcrypt.activity.cloud.dropbox.DropboxActivity;
import com.selberen.bestcrypt.channel.CloudChannel;
import com.selberen.bestcrypt.channel.SeekableByteChannel;
import com.selberen.bestcrypt.file.ICloudFile;
import com.selberen.bestcrypt.file.IFile;
import com.selberen.bestcrypt.file.dropbox.DropboxCommand;
import com.selberen.bestcrypt.file.dropbox.DropboxFile;
import com.selberen.bestcrypt.thumbnail.ThumbnailLoader;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.apache.commons.io.IOUtils;

public class DropboxCloud implements ICloud {

    public static final String CLOUD_URI = "https://content.dropboxapi.com/2/files/download";
    public static final int CLOUD_TYPE_RES_ID = R.string.cloud_dropbox;
    /**
     * Resolved once, when the class is first loaded, so the application context must already exist
     * at that point; the label does not follow a later locale change.
     */
    public static final String CLOUD_TYPE = AppContext.getContext().getString(CLOUD_TYPE_RES_ID);
    
    /**
     * Each cloud in this package has its own pair of request codes: 101/301 here, 102/302 for
     * Google Drive and 103/303 for OneDrive.
     */
    private static final int REQUEST_CODE_SERVICE = 101;
    private static final int REQUEST_CODE_SYNC = 301;
    
    private static volatile DropboxCloud instance = null;
    
    /**
     * Null means not connected; both network methods copy it into a local before checking it.
     */
    private DbxClientV2 service;
    private String accessToken;

    private DropboxCloud() {
        
    }
    
    /**
     * Synchronized so two threads calling this for the first time at once cannot build two
     * instances.
     */
    public static synchronized DropboxCloud getInstance() {
        if (instance == null) {
            instance = new DropboxCloud();
        }
        return instance;
    }
    
    @Override
    public ICloudFile getRoot() {
        return new DropboxFile();
    }

    @Override
    public ICloudFile getFileInsideOfCloud( Uri uri, Boolean isLMMemRestored ) {
        return new DropboxFile( uri, isLMMemRestored );
    }

    @Override
    public IFile getFileInsideOfCloud( IFile parent, String cloudUri, Boolean isLMMemRestored ) {
        return new DropboxFile( parent, cloudUri, isLMMemRestored );
    }

    @Override
    public IFile getFileInsideOfCloud( IFile parent, Uri uri, Boolean isLMMemRestored ) {
        // Only the last path segment is kept, so for a URI ending in /a/b.bin the child is created
        // from b.bin under parent.
        return new DropboxFile( parent, uri.getLastPathSegment(), isLMMemRestored );
    }

    @Override
    public String getCloudType() {
        return CLOUD_TYPE;
    }

    @Override
    public int getCloudTypeResId() {
        return CLOUD_TYPE_RES_ID;
    }

    @Override
    public void logout( Context context ) {
        // Dropbox preview loading is cancelled before the client is dropped, so thumbnail work
        // stops issuing requests; cancellation is then switched off so later loads are not
        // blocked. Stored credentials are left in place, and clearCredentials removes them.
        ThumbnailLoader thumbnailLoader = ((AppContext)context.getApplicationContext()).getThumbnailLoader();
        thumbnailLoader.setPreviewLoadingCancelled( true, Clouds.DROPBOX );
        service = null;
        thumbnailLoader.setPreviewLoadingCancelled( false );
    }

    @Override
    public Intent getCloudActivityIntent( Context context ) {
        return new Intent( context, DropboxActivity.class );
    }

    public DbxClientV2 getService() {
        return service;
    }

    public void setService( DbxClientV2 service, String accessToken  ) {
        this.service = service;
        this.accessToken = accessToken;
    }

    @Override
    public boolean isChannelOpen() {
        return service != null;
    }
    
    @Override
    public byte[] getByteRange( ICloudFile file, long position, int bufferSize ) {
        String url = file.getDownloadUrl();
        // A local copy means a logout on another thread between the null check and the download
        // cannot cause a NullPointerException.
        DbxClientV2 service = this.service;
        if( url != null && service != null ) {
            try {
                // range takes a start offset and a length, so position 4096 with bufferSize 512
                // requests bytes 4096 through 4607; near the end of the file the result can be
                // shorter.
                DbxDownloader<FileMetadata> downloader = service.files().downloadBuilder( url ).range( position, bufferSize ).start();
                try {
                    return IOUtils.toByteArray( downloader.getInputStream() );
                } finally {
                    // Closing releases the HTTP connection whether or not reading succeeded.
                    downloader.close();
                }
            } catch ( IOException e ) {
                e.printStackTrace();
            } catch ( DbxException e ) {
                e.printStackTrace();
            }
        }
        // Null covers a missing URL, no client and a failed download alike; callers cannot tell
        // these apart.
        return null;
    }
    
    @Override
    public void clearCredentials( Context context ) {
        DropboxActivity.clearKeys( context );
    }
    
    @Override
    public boolean isCredentialsPresent( Context context ) {
        SharedPreferences prefs = AppContext.getAccountPreferences( context );
        String key = prefs.getString( "ACCESS_KEY_DROPBOX", null );
        String secret = prefs.getString( "ACCESS_SECRET_DROPBOX", null );
        // True as soon as either stored value is present.
        return key != null || secret != null;
    }
    
    @Override
    public boolean isConnected() {
        return service != null;
    }
    
    @Override
    public void removeService() {
        service = null;
    }
    
    public SeekableByteChannel getChannel( DropboxFile dropboxFile ) {
        return new CloudChannel( dropboxFile );
    }
    
    /**
     * errorMsg needs at least one element; slot 0 is written only on failure and is left untouched
     * on success. DropboxParseException is caught before DbxException so it gets its own message.
     */
    public void requestToDropbox( DropboxCommand command, String[] errorMsg ) {
        DbxClientV2 service = this.service;
        if( service != null ) {
            try {
                command.execute( service );
            } catch( DropboxParseException ex ) {
                errorMsg[0] = "DropboxParseException error.  Try again.";
                ex.printStackTrace();
            } catch ( DbxException ex ) {
                errorMsg[0] = ex.getMessage();
                ex.printStackTrace();
            } catch( NetworkOnMainThreadException ex ) {
                errorMsg[0] = "Networking On Main Thread!!!";
                ex.printStackTrace();
            } catch( Exception ex ) {
                errorMsg[0] = "Unknown error.  Try again.";
                ex.printStackTrace();
            }
        } else {
            errorMsg[0] = "Dropbox is inaccessible!";
        }
    }
    
    @Override
    public String getNature() {
        // A fixed string that marks Dropbox files and differs from the other clouds' nature
        // strings.
        return "com.selberen.bestcrypt.nature.cloud.DROPBOX_FILE";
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
    public void closeFile( String accessToken ) {
    }

    @Override
    public int writeBuffer( ICloudFile file, long writePos, ByteBuffer buffer ) {
        return -1;
    }

}
