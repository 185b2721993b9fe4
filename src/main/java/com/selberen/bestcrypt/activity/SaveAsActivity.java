/*
 * Receives a file URI, typically from a share or open-with intent, and forwards it to
 * FileManagerActivity as a PICK_FILE request, then finishes itself. On Android 6 through 10 it
 * first asks for read access to external storage and continues only if that is granted. On Android
 * 11 and higher, and below 6, it continues straight away. File URIs are forwarded unchanged.
 * Content URIs are first resolved to an IFile.
 */
package com.selberen.bestcrypt.activity;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import com.selberen.bestcrypt.R;
import com.selberen.bestcrypt.activity.filemanager.FileManagerActivity;
import com.selberen.bestcrypt.file.FileFactory;
import com.selberen.bestcrypt.file.IFile;
import com.selberen.bestcrypt.file.content.ContentFile;
import com.selberen.bestcrypt.ottobus.message.ResolveIntentMessage;
import com.selberen.bestcrypt.util.RequestPermissionHandler;

public class SaveAsActivity extends IdleActivity
{
    /**
     * This request code identifies the storage-permission request made in onCreate.
     */
    private static final int MARSHMALLOW_PERMISSION_REQUEST_CODE = 1003;
    private RequestPermissionHandler mRequestPermissionHandler;

    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults ) 
    {
        super.onRequestPermissionsResult( requestCode, permissions, grantResults );
        // The result is passed on so the handler can call onSuccess or onFailed.
        mRequestPermissionHandler.onRequestPermissionsResult( requestCode, permissions, grantResults );
    }
    
    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        
        // API 30 and higher skips the runtime request, and so does anything below API 23.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.R )
        {
            init();
        }
        else if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
        {
            mRequestPermissionHandler = new RequestPermissionHandler();
            mRequestPermissionHandler.requestPermission( this, new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE }, MARSHMALLOW_PERMISSION_REQUEST_CODE, new RequestPermissionHandler.RequestPermissionListener() // M = 23
                {
                    @Override
                    public void onSuccess()
                    {
                        init();
                    }

                    @Override
                    public void onFailed()
                    {
                        Toast.makeText( SaveAsActivity.this, R.string.viewer_permissions_not_obtained, Toast.LENGTH_LONG ).show();
                        // If the permission is denied, the activity closes without forwarding
                        // anything.
                        finish();
                    }
                } );
        }
        else
        {
            init();
        }
    }
    
    private void init()
    {
        Intent intent = getIntent();
        if ( intent != null && intent.getData() != null )
        {
            // Identify received file
            Uri fileUri = intent.getData();

            // Only the file and content schemes are handled. Any other scheme falls through to
            // finish() without launching anything.
            if ( "file".equals( fileUri.getScheme() ) )
            {
                processFile( fileUri );
            }
            else if ( ContentResolver.SCHEME_CONTENT.equals( fileUri.getScheme() ) ) 
            {
                processContent( fileUri );
            }
        }
        else
        {
            Toast.makeText( this, R.string.saveas_no_file_picked, Toast.LENGTH_SHORT ).show();
        }
        
        // finish() runs in every case, including after the picker is started, so this activity
        // never stays on the back stack.
        finish();
    }

    private Intent createPickIntent( Uri uri )
    {
        Intent pickIntent = new Intent( "org.openintents.action.PICK_FILE" );
        pickIntent.setData( uri );
        pickIntent.setClassName( this, FileManagerActivity.class.getName() );
        
        return pickIntent;
    }
    
    private void processFile( Uri uri )
    {
        startActivity( createPickIntent( uri ) );
    }
    
    private void processContent( Uri uri )
    {
        // The URI is first resolved directly. If that gives null, convertSchemeContentToFile is
        // tried next.
        IFile file = FileFactory.instance( uri, false, getContentResolver() );
        
        if ( file == null )
        {
            ResolveIntentMessage msg = convertSchemeContentToFile( uri );
            if ( msg != null )
                file = msg.getFile();
        }
        
        // A ContentFile keeps the original content URI. Any other resolved file is forwarded by
        // its own URI.
        if ( file != null )
            startActivity( createPickIntent( file instanceof ContentFile ? uri : file.getUri() ) );
        else
            finish();
    }
}
