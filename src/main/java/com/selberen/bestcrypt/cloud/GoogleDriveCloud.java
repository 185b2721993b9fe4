/*
 * Adapts Google Drive to the ICloud contract as a lazily created singleton holding a Drive client.
 * Files are modelled as GoogleDriveFile objects. Commands pass through requestToGoogleDrive, which
 * checks device connectivity and the client before running them and turns any exception into a
 * message in the caller's array. Content is read one window at a time by getByteRange, which sends
 * an HTTP Range request to the v3 media endpoint. setService installs the client, and logout and
 * removeService clear it; after that, isConnected and isChannelOpen report false and both network
 * paths do nothing.
 */
package com.selberen.bestcrypt.cloud;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.NetworkOnMainThreadException;

import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpResponseException;
import com.google.api.services.drive.Drive;
import com.selberen.bestcrypt.AppContext;
import com.selberen.bestcrypt.R;
import com.selberen.bestcrypt.activity.cloud.googledrive.GoogleDriveActivityV3;
import com.selberen.bestcrypt.channel.CloudChannel;
import com.selberen.bestcrypt.channel.SeekableByteChannel;
import com.selberen.bestcrypt.file.ICloudFile;
import com.selberen.bestcrypt.file.IFile;
import com.selberen.bestcrypt.file.googledrive.GoogleDriveCommand;
import com.selberen.bestcrypt.file.googledrive.GoogleDriveFile;
import com.selberen.bestcrypt.misc.Connectivity;
import com.selberen.bestcrypt.thumbnail.ThumbnailLoader;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.apache.commons.io.IOUtils;

public class GoogleDriveCloud implements ICloud {

    /**
     * Base URI of the files collection; range reads build their URL from RANGE_DOWNLOAD_URL
     * instead.
     */
    public static final String CLOUD_URI = "https://www.googleapis.com/drive/v2/files";
    public static final int CLOUD_TYPE_RES_ID = R.string.cloud_google_drive;
    public static final String CLOUD_TYPE = AppContext.getContext().getString( CLOUD_TYPE_RES_ID );
    
    private static final int REQUEST_CODE_SERVICE = 102;
    private static final int REQUEST_CODE_SYNC = 302;
    private static volatile GoogleDriveCloud instance = null;
    /**
     * %s receives the file id; alt=media asks Drive for the file's bytes rather than its metadata.
     */
    private static final String RANGE_DOWNLOAD_URL = "https://www.googleapis.com/drive/v3/files/%s?alt=media";
    
    private Drive service;
    
    private GoogleDriveCloud() {
        
    }
    
    /**
     * Synchronized so concurrent first calls cannot create two instances.
     */
    public static synchronized GoogleDriveCloud getInstance() {
        if (instance == null) {
            instance = new GoogleDriveCloud();
        }
        return instance;
    }

    public Drive getService() {
        return service;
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
    public ICloudFile getRoot() {
        return new GoogleDriveFile();
    }
    
    @Override
    public ICloudFile getFileInsideOfCloud( Uri uri, Boolean isLMMemRestored ) {
        return new GoogleDriveFile( uri, isLMMemRestored );
    }
    
    @Override
    public IFile getFileInsideOfCloud( IFile parent, String cloudUri, Boolean isLMMemRestored ) {
        return new GoogleDriveFile( parent, cloudUri, isLMMemRestored );
    }

    @Override
    public IFile getFileInsideOfCloud( IFile parent, Uri uri, Boolean isLMMemRestored ) {
        // Only the last path segment of the URI is used as the child's cloud URI.
        return new GoogleDriveFile( parent, uri.getLastPathSegment(), isLMMemRestored );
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
        // Preview loading for Google Drive is cancelled before the client is cleared, then
        // cancellation is switched off so later thumbnail loads can run again.
        ThumbnailLoader thumbnailLoader = ((AppContext)context.getApplicationContext()).getThumbnailLoader();
        thumbnailLoader.setPreviewLoadingCancelled( true, Clouds.GOOGLE_DRIVE );
        service = null;
        thumbnailLoader.setPreviewLoadingCancelled( false );
    }

    @Override
    public Intent getCloudActivityIntent( Context context ) {
        return new Intent( context, GoogleDriveActivityV3.class );
    }

    @Override
    public boolean isChannelOpen() {
        return service != null;
    }
    
    public void setService( Drive service ) {
        this.service = service;
    }
    
    public SeekableByteChannel getChannel( GoogleDriveFile gdFile ) {
        return new CloudChannel( gdFile );
    }
    
    /**
     * An offline device gets "Connection was lost!" without any call being attempted. The catch
     * order matters: GoogleJsonResponseException extends HttpResponseException, which extends
     * IOException, so the most specific handler comes first or the JSON error details would never
     * be printed. Slot 0 of errorMsg is written only on failure.
     */
    public void requestToGoogleDrive( GoogleDriveCommand command, String[] errorMsg ) {
        Context context = AppContext.getContext();
        
        if( Connectivity.isConnected( context ) ) {
            Drive service = this.service;
            if( service != null ) {
                try {
                    command.execute( service );
                } catch( GoogleJsonResponseException e ) {
                    // The structured details are dumped only when present; the exception's message
                    // is reported either way.
                    GoogleJsonError gjr = e.getDetails();
                    if( gjr != null ) {
                        System.err.println( "Error code: " +  gjr.getCode() );
                        System.err.println( "Error message: " + gjr.getMessage() );
                        
                        // Each ErrorInfo entry carries a reason code alongside its message, and
                        // all of them are logged.
                        for( GoogleJsonError.ErrorInfo ei : gjr.getErrors() ) {
                            System.err.println( "********************************************" );
                            System.err.println( "errorInfo message: " + ei.getMessage() );
                            System.err.println( "errorInfo reason: " + ei.getReason() );
                        }
                    }
                    
                    errorMsg[0] = e.getMessage();
                } catch( HttpResponseException e ) {
                    System.err.println( "HTTP Status code: " +  e.getStatusCode() );
                    System.err.println( "HTTP Reason: " + e.getMessage() );
                    errorMsg[0] = e.getMessage();
                } catch( IOException ex ) {
                    ex.printStackTrace();
                    errorMsg[0] = ex.getMessage();
                } catch( NetworkOnMainThreadException ex ) {
                    errorMsg[0] = "Networking On Main Thread!!!";
                    ex.printStackTrace();
                } catch( Exception ex ) {
                    errorMsg[0] = "Unknown error.  Try again.";
                    ex.printStackTrace();
                }
            } else {
                errorMsg[0] = "Google drive is inaccessible!";
            }
        } else {
            errorMsg[0] = "Connection was lost!";
        }
    }
    
    @Override
    public byte[] getByteRange( ICloudFile file, long position, int bufferSize ) {
        // A local copy keeps a concurrent logout from nulling the client mid-request.
        Drive service = this.service;
        if( service == null ) return null;
        // The Drive client's root URL stands for the service's own host, which a setting may change
        String url = String.format( RANGE_DOWNLOAD_URL.replace( "https://www.googleapis.com/", service.getRootUrl() ), file.getId() );
        
        if( url != null && !url.isEmpty() ) {
            HttpRequest httpRequest = null;
            
            try {
                // Built from the Drive client's own request factory, so the request carries the
                // client's configured credentials.
                httpRequest = service.getRequestFactory().buildGetRequest( new GenericUrl( url ) );
                // HTTP ranges are inclusive at both ends: position 1000 with bufferSize 500 gives
                // bytes=1000-1499.
                httpRequest.getHeaders().setRange( "bytes=" + position + "-" + ( position + bufferSize - 1 ) );
                
                HttpResponse httpResponse = httpRequest.execute();
                // Content-Range and Content-Length are only logged; the length of the returned
                // array is what tells the caller how many bytes arrived.
                String range = httpResponse.getHeaders().getFirstHeaderStringValue( "Content-Range" );
                System.out.println( "Content-Range: " + range );
                
                long contentLength = httpResponse.getHeaders().getContentLength();
                System.out.println( "Content-Length: " + contentLength );
                
                try {
                    // The whole body is read into memory. Any read error is caught here and falls
                    // through to return null, and disconnect in finally releases the connection
                    // either way.
                    return IOUtils.toByteArray( httpResponse.getContent() );
                } catch( Exception e ) {
                    e.printStackTrace();
                } finally {
                    httpResponse.disconnect();
                }
            } catch ( IOException e ) {
                e.printStackTrace();
            }
        }
        // Null means no client or a failed request.
        return null;
    }

    @Override
    public void clearCredentials( Context context ) {
        GoogleDriveActivityV3.clearKeys( context );
    }
    
    @Override
    public boolean isCredentialsPresent( Context context ) {
        // A stored account name is taken as proof that credentials exist.
        return AppContext.getAccountPreferences( context ).getString( "account_name", null ) != null;
    }

    @Override
    public String getNature() {
        return "com.selberen.bestcrypt.nature.cloud.GOOGLE_DRIVE_FILE";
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
