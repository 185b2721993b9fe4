/*
 * Presents a remote link or a content URI as a read-only IFile. The path constructor turns share
 * links from several cloud hosts into direct download URLs held in httpLink, and keeps the parsed
 * original in uri. getInputStream() reads over HTTP when httpLink is set and otherwise goes
 * through the ContentResolver, while exists() only checks over HTTP. Instances pass between
 * components as Parcelables, with the parcel constructor reading fields back in the order
 * writeToParcel writes them. Most mutating and listing members do nothing and return false, null
 * or empty arrays.
 */
package com.selberen.bestcrypt.file.web;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.provider.OpenableColumns;

import com.selberen.bestcrypt.channel.SeekableByteChannel;
import com.selberen.bestcrypt.file.IFile;
import com.selberen.bestcrypt.filter.IFilenameFilter;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class WebFile implements IFile {

    /**
     * -1 means unknown; only setLastModified or unparcelling changes it.
     */
    private long lastModified = -1;
    private String name;
    /**
     * Stays 0 for every instance built from a non-null path.
     */
    private long size;

    private Uri uri;
    /**
     * Direct download URL, left null for hosts not listed in the path constructor. When it is
     * null, exists() does no network check and getInputStream() falls back to uri.
     */
    private String httpLink;

    public WebFile(Uri uri) {
        this.uri = uri;
    }

    /**
     * Reads in exactly the order writeToParcel writes; if one side changes without the other,
     * every later field is read wrongly.
     */
    public WebFile(Parcel in) {
        httpLink = in.readString();
        uri = in.readParcelable(Uri.class.getClassLoader());
        name = in.readString();
        size = in.readLong();
        lastModified = in.readLong();
    }

    public WebFile(String path, Context context) {
        if (path != null) {
            // Turn cloud share links into direct download links
            if (path.startsWith("https://www.dropbox.com")) {
                httpLink = path.replace("dl=0", "dl=1");
                name = "DropboxFile";
            } else if (path.startsWith("https://drive.google.com")) {
                String fileId = path.replace("https://drive.google.com/file/d/", "").split("/")[0];
                httpLink = "https://drive.google.com/uc?export=download&id=" + fileId;
                name = "GoogleDriveFile";
            } else if (path.startsWith("https://app.box.com")) {
                httpLink = path;
                name = "BoxFile";
            } else if (path.startsWith("https://onedrive.live.com")) {
                // Only "/redir" links are rewritten; other onedrive.live.com links are kept
                // unchanged.
                httpLink = path.replace("https://onedrive.live.com/redir", "https://onedrive.live.com/download");
                name = "OneDriveFile";
            } else if (path.startsWith("https://1drv.ms")) {
                httpLink = path;
                name = "OneDriveFile";
            }
            // Unrecognised hosts still get a uri, but name and httpLink stay null.
            uri = Uri.parse(path);
            size = 0;

            // Takes the name from the last path segment, which excludes the query, so
            // ".../s/x/a.txt?dl=0" yields "a.txt".
            if (path.startsWith("https://www.dropbox.com"))
                name = uri.getLastPathSegment();
        } else {
            Cursor cursor = uri == null ? null : context.getContentResolver().query(uri, null, null, null, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // Takes the display name and size from the first row only.
                    // getColumnIndexOrThrow throws if the provider lacks either column.
                    name = cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME));
                    size = cursor.getLong(cursor.getColumnIndexOrThrow(OpenableColumns.SIZE));
                }
                // Closed whether or not a row was found.
                cursor.close();
            } else {
                size = 0;

            }
        }
    }

    /**
     * Typed as a Creator of IFile, so code unparcelling an IFile gets a WebFile back.
     */
    public static final Parcelable.Creator<IFile> CREATOR = new Parcelable.Creator<IFile>() {

        @Override
        public IFile createFromParcel(Parcel source) {
            return new WebFile(source);
        }

        @Override
        public IFile[] newArray(int size) {
            return new WebFile[size];
        }
    };

    @Override
    public boolean renameTo(IFile dest) {
        return false;
    }

    @Override
    public boolean renameTo(IFile dest, boolean forceMove) {
        return false;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getPath() {
        return null;
    }

    @Override
    public String getAbsolutePath() {
        return null;
    }

    @Override
    public Boolean isDirectory() {
        return false;
    }

    @Override
    public boolean isFile() {
        return true;
    }

    @Override
    public boolean isHidden() {
        return false;
    }

    @Override
    public boolean isRead() {
        return false;
    }

    @Override
    public long length() {
        return size;
    }

    @Override
    public long lastModified() {
        return lastModified;
    }

    /**
     * Returns true without any check when httpLink is null. Otherwise it makes a blocking network
     * request, so it must run off the UI thread.
     */
    @Override
    public boolean exists() {
        boolean exists = true;

        if (httpLink != null) {
            int response;
            try {
                // This setting is static, so it also disables redirects for every
                // HttpURLConnection opened later in the process, including the one behind
                // getInputStream().
                HttpURLConnection.setFollowRedirects(false);

                HttpURLConnection con = (HttpURLConnection) new URL(httpLink).openConnection();
                con.setRequestMethod("HEAD");
                response = con.getResponseCode();
                // Only 200 counts as existing; with redirects off, a 302 from a share host yields
                // false.
                exists = (response == HttpURLConnection.HTTP_OK);

            } catch (Exception e) {
                e.printStackTrace();
                // A malformed URL or any network failure is reported as a missing file rather than
                // thrown.
                return false;
            }
        }

        return exists;
    }

    @Override
    public IFile[] listFiles() {
        return new IFile[0];
    }

    @Override
    public IFile[] listFilesWithAttributes() {
        return listFiles();
    }

    @Override
    public IFile[] listFiles(IFilenameFilter filter) {
        return new IFile[0];
    }

    @Override
    public String[] list(IFilenameFilter filter) {
        return new String[0];
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public String[] list() {
        return new String[0];
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The field order here must match the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(httpLink);
        dest.writeParcelable(uri, flags);
        dest.writeString(name);
        dest.writeLong(size);
        dest.writeLong(lastModified);
    }

    /**
     * Null whenever httpLink is null.
     */
    @Override
    public String getVisiblePath() {
        return httpLink;
    }

    @Override
    public String getVisibleName() {
        return this.getName();
    }

    @Override
    public String getUnchangeableText() {
        return httpLink;
    }

    @Override
    public IFile createNewFile() {
        return null;
    }

    @Override
    public IFile getParentFile() {
        return null;
    }

    @Override
    public void setDirectory(Boolean isDirectory) {

    }

    @Override
    public boolean delete(boolean deleteCached) {
        return false;
    }

    @Override
    public boolean delete() {
        return false;
    }

    @Override
    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    @Override
    public SeekableByteChannel getChannel(ContentResolver contentResolver) {
        return null;
    }

    @Override
    public InputStream getInputStream(ContentResolver contentResolver) throws FileNotFoundException {
        InputStream in;

        try {
            // The HTTP link wins when present; otherwise the content URI is opened.
            if (httpLink != null) {
                in = new URL(httpLink).openStream();
            } else {
                in = contentResolver.openInputStream(uri);
            }
        } catch (IOException e) {
            // Any IOException, including FileNotFoundException, is swallowed, so callers must
            // expect a null stream.
            e.printStackTrace();
            in = null;
        }
        return in;
    }

    @Override
    public OutputStream getOutputStream(ContentResolver contentResolver) throws FileNotFoundException {
        return null;
    }

    @Override
    public ParcelFileDescriptor openFile(String mode, ContentResolver contentResolver) throws FileNotFoundException {
        return null;
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }

    @Override
    public boolean canExecute() {
        return false;
    }

    @Override
    public boolean mkdirs() {
        return false;
    }

    @Override
    public IFile mkdir() {
        return null;
    }

    @Override
    public Map<String, Boolean> getAttributesMap() {
        return null;
    }

    @Override
    public void setAttributeMap(Map<String, Boolean> attributeMap) {

    }

    @Override
    public boolean canRead() {
        return false;
    }

    @Override
    public Map<String, Map<String, Boolean>> getFolderAttributesMap() {
        return null;
    }

    @Override
    public boolean canWrite() {
        return false;
    }

    @Override
    public boolean setWritable(boolean readOnly) {
        return false;
    }

    /**
     * Returns itself as is; no metadata is fetched.
     */
    @Override
    public IFile loadFileMetadataIfExists() {
        return this;
    }

    @Override
    public long getUsableSpace() {
        return 0;
    }

    @Override
    public int compareTo(IFile f) {
        return 0;
    }

    @Override
    public IFile getSyncBackup(Context context) {
        return null;
    }

}
