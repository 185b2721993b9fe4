/*
 * Defines the contract that DropboxCloud, GoogleDriveCloud and OneDriveCloud implement: building
 * file objects for a root, a URI or a child, naming the provider, managing the connection and
 * stored credentials, and reading content by byte range.
 */
package com.selberen.bestcrypt.cloud;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.selberen.bestcrypt.file.ICloudFile;
import com.selberen.bestcrypt.file.IFile;

import java.io.IOException;
import java.nio.ByteBuffer;

public interface ICloud {
    
    public ICloudFile getRoot();
    
    public ICloudFile getFileInsideOfCloud( Uri uri, Boolean isLMMemRestored );
    
    public IFile getFileInsideOfCloud( IFile parent, String cloudUri, Boolean isLMMemRestored );

    public IFile getFileInsideOfCloud( IFile parent, Uri uri, Boolean isLMMemRestored );
    
    public String getCloudType();
    
    public int getCloudTypeResId();
    
    public void logout( Context context );

    public Intent getCloudActivityIntent( Context context );
    
    public boolean isChannelOpen();
    
    /**
     * Returns up to bufferSize bytes from position; the three implementations here return null on
     * failure instead of throwing.
     */
    public byte[] getByteRange( ICloudFile file, long position, int bufferSize ) throws IOException;
    
    public void clearCredentials( Context context );
    
    public boolean isCredentialsPresent( Context context );
    
    public boolean isConnected();
    
    public void removeService();
    
    public String getNature();
    
    public int getRequestCodeService();

    public int getRequestCodeSync();
    
    public void closeFile( String accessToken );

    public int writeBuffer( ICloudFile file, long writePos, ByteBuffer buffer );

}
