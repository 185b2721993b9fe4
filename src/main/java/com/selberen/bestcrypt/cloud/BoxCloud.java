/*
 * Box backend behind the ICloud interface, kept as a lazily created singleton. setService stores a
 * BoxSession and builds the file and folder API objects from it. isConnected and isChannelOpen are
 * true only while all three are set, and logout and removeService clear them. File and folder
 * operations run as commands through requestToBoxFile and requestToBoxFolder, which report
 * failures as text in a one-element array instead of throwing; getByteRange downloads a byte range
 * into memory.
 */
package com.selberen.bestcrypt.cloud;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.NetworkOnMainThreadException;

import com.box.androidsdk.content.BoxApiFile;
import com.box.androidsdk.content.BoxApiFolder;
import com.box.androidsdk.content.BoxException;
import com.box.androidsdk.content.models.BoxSession;
import com.box.androidsdk.content.requests.BoxRequestsFile;
import com.selberen.bestcrypt.AppContext;
import com.selberen.bestcrypt.R;
import com.selberen.bestcrypt.activity.cloud.box.BoxActivity;
import com.selberen.bestcrypt.channel.CloudChannel;
import com.selberen.bestcrypt.channel.SeekableByteChannel;
import com.selberen.bestcrypt.file.ICloudFile;
import com.selberen.bestcrypt.file.IFile;
import com.selberen.bestcrypt.file.box.BoxCommandFile;
import com.selberen.bestcrypt.file.box.BoxCommandFolder;
import com.selberen.bestcrypt.file.box.BoxFile;
import com.selberen.bestcrypt.thumbnail.ThumbnailLoader;

import java.nio.ByteBuffer;

import org.apache.commons.io.output.ByteArrayOutputStream;

public class BoxCloud implements ICloud {

    public static final String CLOUD_URI = "https://api.box.com/2.0";

    public static final int CLOUD_TYPE_RES_ID = R.string.cloud_box;

    /**
     * Resolved once when the class is initialised, so AppContext.getContext() must already return
     * a context by then.
     */
    public static final String CLOUD_TYPE = AppContext.getContext().getString(CLOUD_TYPE_RES_ID);

    /**
     * volatile together with a synchronized getInstance, so only one instance is created and every
     * thread sees it.
     */
    private static volatile BoxCloud instance;

    private BoxSession session;
    private BoxApiFile fileService;
    private BoxApiFolder folderService;

    /**
     * These codes let Clouds map an activity result back to Box: 104 for connecting the service,
     * 304 for sync.
     */
    private static final int REQUEST_CODE_SERVICE = 104;
    private static final int REQUEST_CODE_SYNC = 304;

    private BoxCloud() {
    }

    public static synchronized BoxCloud getInstance() {
        if (instance == null) {
            instance = new BoxCloud();
        }
        return instance;
    }

    @Override
    public ICloudFile getRoot() {
        return new BoxFile();
    }

    @Override
    public ICloudFile getFileInsideOfCloud(Uri uri, Boolean isDirectory) {
        return new BoxFile(uri, isDirectory);
    }

    @Override
    public IFile getFileInsideOfCloud(IFile parent, String name, Boolean isDirectory) {
        return new BoxFile(parent, name, isDirectory);
    }

    @Override
    public IFile getFileInsideOfCloud(IFile parent, Uri uri, Boolean isDirectory) {
        // Only the URI's last path segment is used, as the child's name under parent.
        return new BoxFile(parent, uri.getLastPathSegment(), isDirectory);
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
    public void clearCredentials(Context context) {
        BoxActivity.clearKeys(context);
    }

    @Override
    public boolean isCredentialsPresent(Context context) {
        SharedPreferences prefs = AppContext.getAccountPreferences(context);
        String key = prefs.getString("ACCESS_KEY_BOX", null);
        String secret = prefs.getString("ACCESS_SECRET_BOX", null);
        // Either stored value on its own counts as present.
        return key != null || secret != null;
    }

    @Override
    public void logout(Context context) {
        ThumbnailLoader thumbnailLoader = ((AppContext) context.getApplicationContext()).getThumbnailLoader();
        // Box preview loading is flagged as cancelled while the session is torn down, and the flag
        // is reset by the one-argument call at the end.
        thumbnailLoader.setPreviewLoadingCancelled(true, Clouds.BOX);
        if(session != null) {
            session.logout();
            session = null;
        }
        fileService = null;
        folderService = null;
        thumbnailLoader.setPreviewLoadingCancelled(false);
    }

    @Override
    public Intent getCloudActivityIntent(Context context) {
        return new Intent(context, BoxActivity.class);
    }

    @Override
    public String getNature() {
        return "com.selberen.bestcrypt.nature.cloud.BOX_FILE";
    }

    public void setService(BoxSession aSession) {
        session = aSession;
        fileService = new BoxApiFile(session);
        folderService = new BoxApiFolder(session);
    }

    @Override
    public boolean isChannelOpen() {
        return session != null && fileService != null && folderService != null;
    }

    @Override
    public void closeFile(String uri) {

    }

    @Override
    public byte[] getByteRange(ICloudFile file, long from, int length) {
        // Copied to a local so that a concurrent logout or removeService nulling the field cannot
        // change it mid-request; null is returned when no service is set.
        BoxApiFile fileService = this.fileService;
        if (fileService == null) return null;
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream(length);
            BoxRequestsFile.DownloadFile request = (BoxRequestsFile.DownloadFile) fileService
                    .getDownloadRequest(stream, file.getId())
                    .setRange(from, from + length - 1);
            request.send();
            return stream.toByteArray();
        } catch (BoxException e) {
            e.printStackTrace();
        }
        return null;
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
    public boolean isConnected() {
        return session != null && fileService != null && folderService != null;
    }

    @Override
    public void removeService() {
        session = null;
        fileService = null;
        folderService = null;
    }

    public SeekableByteChannel getChannel(BoxFile file) {
        return new CloudChannel(file);
    }

    /**
     * onError must have at least one slot. It is written only on failure, so a value left in it
     * from before survives a successful call.
     */
    public void requestToBoxFile(BoxCommandFile command, String[] onError) {
        if (fileService != null) {
            try {
                command.execute(fileService);
             }
            catch (NetworkOnMainThreadException e) {
                onError[0] = "Networking On Main Thread!!!";
                e.printStackTrace();
            }
            catch (Exception e) {
                onError[0] = "Unknown error.  Try again.";
                e.printStackTrace();
            }
        } else {
            onError[0] = "Box is inaccessible!";
        }
    }

    public void requestToBoxFolder(BoxCommandFolder command, String[] onError) {
        if (folderService != null) {
            try {
                command.execute(folderService);
            } catch (Exception e) {
                onError[0] = "Unknown error.  Try again.";
                e.printStackTrace();
            }
        } else {
            onError[0] = "Box is inaccessible!";
        }
    }

    @Override
    public int writeBuffer(ICloudFile file, long position, ByteBuffer buffer) {
        return -1;
    }
}
