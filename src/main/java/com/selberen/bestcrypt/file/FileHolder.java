/*
 * Wraps an IFile with a MIME type fixed at construction, a lazily built type icon and an optional
 * thumbnail set by a loader. List code asks getBestIcon for what to draw. Size and date helpers
 * turn the file's values into display strings, with "" for unknown values. Parceling carries only
 * the file and MIME type; the icon and thumbnail are rebuilt or reloaded on the receiving side.
 */
package com.selberen.bestcrypt.file;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateFormat;

import com.selberen.bestcrypt.AppContext;
import com.selberen.bestcrypt.fragment.OptionsFragment;
import com.selberen.bestcrypt.util.FileUtils;
import com.selberen.bestcrypt.util.Utils;

import java.util.Date;

/**
 * A file as the lists show it: the file, its MIME type, its default icon and, once loaded, its
 * thumbnail.
 */
public class FileHolder implements Parcelable {
    /**
     * Replaceable through setFile, while mMimeType and a cached mIcon stay as computed for the
     * earlier file.
     */
    private IFile mFile;
    private final String mMimeType;
    /**
     * Holds the application context when there is one, so a holder kept in a list does not pin an
     * activity.
     */
    private final Context mContext;
    private Drawable mIcon;
    private BitmapDrawable mPreview;

    public FileHolder(IFile file) {
        this(file, AppContext.getContext());
    }

    public FileHolder(IFile file, Context context) {
        this(file, context, file.getName());
    }

    /** The MIME type is looked up from the given name rather than from the file. */
    public FileHolder(IFile file, Context context, String name) {
        this(file, Utils.getMimeType(context, name), context);
    }

    public FileHolder(IFile file, String mimeType, Context context) {
        mFile = file;
        mMimeType = mimeType;
        // Falls back to the given context when getApplicationContext returns null.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public IFile getFile() {
        return mFile;
    }

    public void setFile(IFile file) {
        mFile = file;
    }

    public String getMimeType() {
        return mMimeType;
    }

    /** Lower-case extension without the dot, "" when the name has none. */
    public String getExtension() {
        return FileUtils.parseExtension(mFile);
    }

    /** The icon by type: folder, container, MIME-type icon or plain file, in the theme's set. */
    public Drawable getIcon() {
        // Built once on first request and cached; later calls reuse it even if mFile is replaced.
        if (mIcon == null) {
            AppContext appContext = (AppContext) AppContext.getContext();
            mIcon = Utils.getIconForFile(appContext.getMimeTypes(), mMimeType, mFile, mContext);
        }
        return mIcon;
    }

    /** The thumbnail when one was loaded, else the icon. */
    public Drawable getBestIcon() {
        return mPreview != null ? mPreview : getIcon();
    }

    public void setPreview(BitmapDrawable preview) {
        mPreview = preview;
    }

    public boolean shouldLoadIcon(Context context) {
        return shouldLoadIcon(mFile, context);
    }

    /** Thumbnails are made for pictures Android decodes; on clouds only when the setting allows. */
    public static boolean shouldLoadIcon(IFile file, Context context) {
        // isDirectory is a Boolean that may be null, and a null counts as not a directory here.
        if (Boolean.TRUE.equals(file.isDirectory())) {
            return false;
        }
        if (file instanceof ICloudFile && !OptionsFragment.getDisplayCloudThumbnails(context)) {
            return false;
        }
        // The type comes from the file's name, not from a stored MIME type, because this static
        // form has no holder.
        String mimeType = Utils.getMimeType(context, file.getName());
        return mimeType != null && OptionsFragment.isImageSupportedByAndroid(mimeType);
    }

    public boolean isTextSupportedByAndroid() {
        return OptionsFragment.isTextSupportedByAndroid(mMimeType);
    }

    public boolean isImageSupportedByAndroid() {
        return OptionsFragment.isImageSupportedByAndroid(mMimeType);
    }

    public boolean isAudioSupportedByAndroid() {
        return OptionsFragment.isAudioSupportedByAndroid(mMimeType);
    }

    public boolean isVideoSupportedByAndroid() {
        return OptionsFragment.isVideoSupportedByAndroid(mMimeType);
    }

    /** Size of a file, or with recursive the total of a folder's files; null when unreadable. */
    public Long getSizeInBytes(boolean recursive) {
        try {
            // Any failure, such as a folder that cannot be listed or an unreachable remote file,
            // yields null rather than propagating.
            return sizeOf(mFile, recursive);
        } catch (Exception e) {
            return null;
        }
    }

    private static long sizeOf(IFile file, boolean recursive) {
        // A null isDirectory is treated as a file and its length is taken.
        if (!Boolean.TRUE.equals(file.isDirectory())) {
            return file.length();
        }
        long size = 0;
        // Without recursion a folder counts as 0. A folder holding files of 10 and 20 bytes and a
        // subfolder with a 5-byte file totals 35. A null listing adds nothing.
        IFile[] children = recursive ? file.listFiles() : null;
        if (children != null) {
            for (IFile child : children) {
                size += sizeOf(child, true);
            }
        }
        return size;
    }

    public String getFormattedSize(Context context, boolean recursive) {
        Long size = getSizeInBytes(recursive);
        // A null size from a failed read shows as an empty string, not "0".
        return size == null ? "" : Utils.getFormattedSize(context, size);
    }

    public String getFormattedModificationDate(Context context) {
        long lastModified = mFile.lastModified();
        // Zero or negative timestamps mean unknown and show as "".
        if (lastModified <= 0) {
            return "";
        }
        Date date = new Date(lastModified);
        // Date and time are formatted separately with the device's locale and 12/24-hour settings,
        // then joined by a space.
        return DateFormat.getDateFormat(context).format(date) + " " + DateFormat.getTimeFormat(context).format(date);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Icon and preview are not written; the receiver recomputes the icon on demand and has no
        // thumbnail until one is set.
        dest.writeParcelable(mFile, flags);
        dest.writeString(mMimeType);
    }

    public static final Parcelable.Creator<FileHolder> CREATOR = new Parcelable.Creator<FileHolder>() {
        public FileHolder createFromParcel(Parcel in) {
            // Reads must follow the write order: the file first, then the MIME type.
            IFile file = in.readParcelable(FileHolder.class.getClassLoader());
            // The receiving side has no context of its own, so the process-wide application
            // context is used.
            return new FileHolder(file, in.readString(), AppContext.getContext());
        }

        public FileHolder[] newArray(int size) {
            return new FileHolder[size];
        }
    };
}
