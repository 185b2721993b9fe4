/*
 * Parcelable state carried through a delete. It holds the entries chosen for deletion, the closed
 * storages and read-only files found among them, and a running success flag. DeleteTask fills the
 * lists and clears the flag when a delete fails, while DeleteDialog reads and trims the lists. The
 * object moves between them as fragment arguments and bus messages.
 */
package com.selberen.bestcrypt.dialog;

import android.os.Parcel;
import android.os.Parcelable;

import com.selberen.bestcrypt.file.ICloudFile;
import com.selberen.bestcrypt.file.IFile;

import java.util.ArrayList;

public class DeleteResult implements Parcelable {

    /**
     * Running flag, ANDed with each delete's outcome. The isSuccessful() method does not read it;
     * it checks the entries again instead.
     */
    public boolean                      isSuccessful                    = true;
    private ArrayList<IFile>            closedStorageFileList           = new ArrayList<IFile>();
    private ArrayList<IFile>            readOnlyFileList                = new ArrayList<IFile>();
    /**
     * Set only by the constructors. getParentFolder and isSuccessful() need it non-null.
     */
    private ArrayList<IFile>            entriesToDeleteList;

    /**
     * Read order must match writeToParcel: the flag as an int, then closed storages, then entries,
     * then read-only files.
     */
    public DeleteResult(Parcel source) {
        isSuccessful = source.readInt() == 1;
        closedStorageFileList = convert(source.readParcelableArray(IFile[].class.getClassLoader()));
        entriesToDeleteList = convert(source.readParcelableArray(IFile[].class.getClassLoader()));
        readOnlyFileList = convert(source.readParcelableArray(IFile[].class.getClassLoader()));
    }

    public DeleteResult(ArrayList<IFile> entriesToDeleteList) {
        this.entriesToDeleteList = entriesToDeleteList;
    }

    public void resetSuccessful() {
        isSuccessful = true;
    }

    public ArrayList<IFile> getEntriesToDelete() {
        return entriesToDeleteList;
    }

    public boolean isSuccessful() {
        // This fails if any entry still exists. It also fails for a non-cloud entry named
        // .android_secure, even when that entry is gone.
        for (IFile file: entriesToDeleteList) {
            if (file.exists()
                    || (!(file instanceof ICloudFile) && file.getName().equals(".android_secure"))){
                return false;
            }
        }
        return true;
    }

    public IFile getParentFolder() {
        // Returns the parent of the first entry; an empty list throws.
        return entriesToDeleteList.get(0).getParentFile();
    }

    public void addToClosedStorages(IFile file) {
        closedStorageFileList.add(file);
    }

    public void addToReadOnlyFiles(IFile file) {
        readOnlyFileList.add(file);
    }

    public void removeFromClosedStorages(IFile file) {
        // Removal uses equals() and drops only the first matching element.
        closedStorageFileList.remove(file);
    }

    public void removeFromReadOnly(IFile file) {
        readOnlyFileList.remove(file);
    }

    public boolean areStoragesFound() {
        return closedStorageFileList.size() > 0;
    }

    public boolean areReadOnlyFound() {
        return readOnlyFileList.size() > 0;
    }

    public ArrayList<IFile> getClosedStorageFiles() {
        return closedStorageFileList;
    }

    public ArrayList<IFile> getReadOnlyFiles() {
        return readOnlyFileList;
    }

    public void clearReadOnlyFiles() {
        readOnlyFileList.clear();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order here is exactly what the Parcel constructor reads back.
        out.writeInt(isSuccessful ? 1: 0);
        out.writeParcelableArray(closedStorageFileList.toArray(new IFile[closedStorageFileList.size()]), flags);
        out.writeParcelableArray(entriesToDeleteList.toArray(new IFile[entriesToDeleteList.size()]), flags);
        out.writeParcelableArray(readOnlyFileList.toArray(new IFile[readOnlyFileList.size()]), flags);
    }

    public static final Creator<DeleteResult> CREATOR = new Creator<DeleteResult>() {
        @Override
        public DeleteResult createFromParcel(Parcel source) {
            return new DeleteResult(source);
        }

        @Override
        public DeleteResult[] newArray(int size) {
            return new DeleteResult[size];
        }
    };

    /**
     * A null or empty array gives an empty, mutable list. Each element is cast to IFile.
     */
    private ArrayList<IFile> convert(Parcelable[] parcelableArr) {
        ArrayList<IFile> result = new ArrayList<IFile>();
        if (parcelableArr != null && parcelableArr.length > 0) {
            for (Parcelable p: parcelableArr ) {
                result.add((IFile) p);
            }
        }
        return result;
    }
}
