/*
 * Holds one directory entry shaped like a Windows find-data record and converts it between packed
 * little-endian bytes, an Android Parcel and the app's FileTime values. fromFindData cuts a byte
 * buffer into fixed 300-byte records, while getWindowsFileAttributes builds an entry from a
 * storage's file instead. Times are kept as Windows 100-nanosecond ticks and are turned into or
 * out of microseconds since 1970 by toFileTime and toWindowsFileTime. After construction the
 * directory bit can be changed through reverse and setFileAttributeDirectory, and the name through
 * setName.
 */
package com.selberen.bestcrypt.file.container;

import android.os.Parcel;
import android.os.Parcelable;

import com.selberen.bestcrypt.crypt.IStorage;
import com.selberen.bestcrypt.file.FileTime;
import com.selberen.bestcrypt.file.IFile;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Describe WIN32_FIND_DATA structure
 */
@SuppressWarnings("javadoc")
public class WindowsFileAttributes implements Parcelable
{
	/**
	 * Windows attribute bit mask; the directory and read-only bits are the ones tested here.
	 */
	private int fileAttrs;
	/**
	 * The three times are raw Windows ticks and are converted only when read through the FileTime
	 * getters.
	 */
	private long creationTime;
	private long lastAccessTime;
	private long lastWriteTime;
	//
	private long size;
	//
	private String name;
	
	private static final int FILE_ATTRIBUTE_DIRECTORY = 0x00000010;
	private static final int FILE_ATTRIBUTE_ARCHIVE = 0x00000020;
	private static final int FILE_ATTRIBUTE_READONLY = 0x00000001;
	//file attributes
	private static final int OFFSETOF_FIND_DATA_ATTRIBUTES = 0;
	//creation, last access, last write
	private static final int OFFSETOF_FIND_DATA_CREATETIME = OFFSETOF_FIND_DATA_ATTRIBUTES + 4;
	private static final int OFFSETOF_FIND_DATA_LASTACCESSTIME = OFFSETOF_FIND_DATA_CREATETIME + 8;
	private static final int OFFSETOF_FIND_DATA_LASTWRITETIME = OFFSETOF_FIND_DATA_LASTACCESSTIME + 8;
	
	private static final int OFFSETOF_FIND_DATA_SIZE = OFFSETOF_FIND_DATA_LASTWRITETIME + 8;
	//
	private static final int OFFSETOF_FIND_DATA_NAMELENGTH = OFFSETOF_FIND_DATA_SIZE + 8;
	/**
	 * The name offset works out to 40 (4 + 3 × 8 + 8 + 4), so a 300-byte record leaves at most 260
	 * bytes for the name.
	 */
	private static final int OFFSETOF_FIND_DATA_NAME = OFFSETOF_FIND_DATA_NAMELENGTH + 4;
	
	private static final int INT_SIZE_IN_BYTES = 4;
	private static final int LONG_SIZE_IN_BYTES = 8;
	
	/**
	 * Every record takes this many bytes whatever its name length, and fromFindData steps through
	 * the buffer by it.
	 */
	public static final int SIZEOF_FILE_INFORMATION = 300;
	
	/**
	 * Microseconds between the Windows epoch of 1601 and the Unix epoch of 1970.
	 */
	private static final long WINDOWS_EPOCH_IN_MICROSECONDS = 11644473600000000L;
	
	/**
	 * Flips the directory bit with XOR, turning a directory into a file or back, so calling it
	 * twice restores the mask.
	 */
	public void reverse() {
		this.fileAttrs = this.fileAttrs ^ FILE_ATTRIBUTE_DIRECTORY;
	}
	
	private WindowsFileAttributes(int fileAttrs, long creationTime,
			long lastAccessTime, long lastWriteTime, long size,
			String name) {
		super();
		this.fileAttrs = fileAttrs;
		this.creationTime = creationTime;
		this.lastAccessTime = lastAccessTime;
		this.lastWriteTime = lastWriteTime;
		this.size = size;
		this.name = name;
	}

	/**
	 * Construct a list from byte data. 
	 * 
	 * @param data
	 * @return null if list is empty
	 */
	public static List<WindowsFileAttributes> fromFindData(byte[] data, int bytesRead) {
		// Reads a record while its start is below bytesRead and its 40-byte header fits in data.
		// For example, bytesRead 600 reads the records at 0 and 300 and stops at 600, and
		// bytesRead 0 returns null.
		List<WindowsFileAttributes> list = new ArrayList<>();
		int index = 0;
		
		while (index < bytesRead && index + OFFSETOF_FIND_DATA_NAME <= data.length) {
			// each record occupies a fixed-size block
			int recordStart = index;
			int fileAttributes = getInt(data, index, index + INT_SIZE_IN_BYTES);
			index += INT_SIZE_IN_BYTES;
			long creationTime = getLong(data, index, index + LONG_SIZE_IN_BYTES);
			index += LONG_SIZE_IN_BYTES;
			long lastAccessTime = getLong(data, index, index + LONG_SIZE_IN_BYTES);
			index += LONG_SIZE_IN_BYTES;
			long lastWriteTime = getLong(data, index, index + LONG_SIZE_IN_BYTES);
			index += LONG_SIZE_IN_BYTES;
			long size = getLong(data, index, index + LONG_SIZE_IN_BYTES);
			index += LONG_SIZE_IN_BYTES;
			int nameLengthInBytes = getInt(data, index, index + INT_SIZE_IN_BYTES);
			index += INT_SIZE_IN_BYTES;
			// the name cannot extend beyond its record or the buffer
			int maxNameLength = Math.min(SIZEOF_FILE_INFORMATION - OFFSETOF_FIND_DATA_NAME, data.length - index);
			if (nameLengthInBytes < 0) {
				nameLengthInBytes = 0;
			} else if (nameLengthInBytes > maxNameLength) {
				nameLengthInBytes = maxNameLength;
			}
			String name = null;
			try {
				name = getUTF8String(data, index, index + nameLengthInBytes);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// Jumps to the next record boundary measured from the record start, skipping any bytes
			// after the name.
			index = recordStart + SIZEOF_FILE_INFORMATION;
			list.add(new WindowsFileAttributes(fileAttributes, creationTime, lastAccessTime, lastWriteTime, size, name));
		}
		return list.isEmpty() ? null : list;
	}
	
	
	/**
	 * Decodes four bytes little-endian, returning 0 unless the range is exactly four bytes. Each
	 * signed byte is lifted to 0..255 and shifted by its position, and XOR acts as OR because the
	 * shifted bytes never overlap. For example, the bytes 10 00 00 00 give 16, the directory bit.
	 */
	private static int getInt(byte[] data, int offset, int indexEnd) {
		int res = 0;
		if(indexEnd -offset == INT_SIZE_IN_BYTES) {
			for(int i = offset; i < indexEnd; i++) {
				int temp = data[i];
				if(temp < 0) {//128~255
					temp = 256 + temp;
				}
				int result = temp << ((i - offset) * 8);
				res = res ^ result;
			}
		}
		return res;
	}
	
	/**
	 * Uses the same decoding for eight bytes, widening each byte to long before the shift so that
	 * shifts of 32 to 56 bits keep their value instead of wrapping as int shifts would.
	 */
	private static long getLong(byte[] data, int offset, int indexEnd){
		long res = 0;
		if(indexEnd - offset == LONG_SIZE_IN_BYTES) {
			for(int i = offset; i < indexEnd; i++) {
				int temp = data[i];
				if(temp < 0) {//128~255
					temp = 256 + temp;
				}
				long result = ((long)temp) << ((i - offset) * 8);
				res = res ^ result;
			}
		}
		return res;
	}
	
	/**
	 * Returns null for an empty range, so a zero-length name becomes null rather than an empty
	 * string.
	 */
	private static String getUTF8String(byte[] data, int offset, int indexEnd) throws UnsupportedEncodingException {
		String res = null;
		if(indexEnd > offset) {
			byte[] temp = Arrays.copyOfRange(data, offset, indexEnd);
			res = new String(temp, "UTF-8");
		}
		return res;
	}

	/**
	 * Get size of the file in bytes.
	 * 
	 * @return size
	 */
	public long size() {
		return this.size;
	}
	
	/**
	 * Get time when the file was last modified.
	 * 
	 * @return time
	 */
	public FileTime lastModifiedTime() {
		return toFileTime(this.lastWriteTime);
	}
	
	/**
	 * Get time when the file was last accessed.
	 * 
	 * @return time
	 */
	public FileTime lastAccessTime() {
		return toFileTime(this.lastAccessTime);
	}
	
	/**
	 * Get time when the file was created.
	 * 
	 * @return time
	 */
	public FileTime creationTime() {
		return toFileTime(this.creationTime);
	}
	
	/**
	 * Get name of the file.
	 * 
	 * @return file name
	 */
	public String name() {
		return this.name;
	}
	
	/**
	 * Check if it is directory or regular file.
	 * 
	 * @return true if it is directory and false if it is a file
	 */
	public boolean isDirectory() {
		return ((this.fileAttrs & FILE_ATTRIBUTE_DIRECTORY) != 0);
	}
	
	/**
	 * Check if it is a file or directory.
	 * 
	 * @return true if it is a file and false if it is a directory.
	 */
	public boolean isFile() {
		return !isDirectory();
	}
	
	/**
	 * Check if a file is read-only
	 * 
	 * @return true if a file is read-only, otherwise false
	 */
	public boolean isReadOnly() {
		return ((this.fileAttrs & FILE_ATTRIBUTE_READONLY) != 0);
	}
	
	/**
	 * Divides the ticks by 10 to get microseconds, then subtracts the epoch gap. For example,
	 * 116444736000000000 gives 0, the Unix epoch, and a zero time gives a negative value before
	 * 1970.
	 */
	static FileTime toFileTime(long time) {
		return FileTime.from((time / 10L) - WINDOWS_EPOCH_IN_MICROSECONDS,
				TimeUnit.MICROSECONDS);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them, so the two must change
	 * together.
	 */
	public WindowsFileAttributes(Parcel in) {
		fileAttrs = in.readInt();
		creationTime = in.readLong();
		lastAccessTime = in.readLong();
		lastWriteTime = in.readLong();
		size = in.readLong();
		name = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.fileAttrs);
		dest.writeLong(this.creationTime);
		dest.writeLong(this.lastAccessTime);
		dest.writeLong(this.lastWriteTime);
		dest.writeLong(this.size);
		dest.writeString(this.name);
	}

	public static final Parcelable.Creator<WindowsFileAttributes> CREATOR = new Parcelable.Creator<WindowsFileAttributes>() {
		public WindowsFileAttributes createFromParcel(Parcel in) {
			return new WindowsFileAttributes(in);
		}

		public WindowsFileAttributes[] newArray(int size) {
			return new WindowsFileAttributes[size];
		}
	};

	/**
	 * Build WindowsFileAttributes for the storage file.
	 * 
	 */
	public static WindowsFileAttributes getWindowsFileAttributes(Boolean isDirectory, final IStorage storage) {
		// A null isDirectory leaves all attribute bits clear, which isFile reports as a file. A
		// null name becomes empty, which isRoot reports as a root. Creation time and size stay 0.
		String name = "";
		WindowsFileAttributes windowsAttributes = null;
		final IFile storageFile = storage.getStorageFile();
		name = storageFile.getName();
		if(isDirectory != null) {
			int fileAttributes = isDirectory.booleanValue() ? FILE_ATTRIBUTE_DIRECTORY : FILE_ATTRIBUTE_ARCHIVE;
			windowsAttributes = new WindowsFileAttributes(fileAttributes, 0, 0, 0, 0, name == null ? "" : name);
		} else {
			windowsAttributes = new WindowsFileAttributes(0, 0, 0, 0, 0, name == null ? "" : name);
		}

		// The storage file's lastModified value is multiplied by 1000 to give toWindowsFileTime
		// microseconds. For example, 1000 becomes 1,000,000 µs, which is stored as (1,000,000 +
		// 11644473600000000) × 10 ticks.
		final long lastModifiedWindowsTime = toWindowsFileTime(storageFile.lastModified() * 1000);
		windowsAttributes.lastWriteTime = windowsAttributes.lastAccessTime = lastModifiedWindowsTime;
		return windowsAttributes;
	}
	
    /**
     * Set or clear the directory flag
     */
	public void setFileAttributeDirectory(boolean isDirectory) {
		// Calls reverse only when the requested state differs, so asking for the current state
		// leaves the mask unchanged.
		if((isDirectory && !isDirectory()) || (!isDirectory && isDirectory())){
			reverse();
		}
	}
	
	/**
	 * Inverse of toFileTime: adds the epoch gap and scales microseconds up to 100-nanosecond
	 * ticks.
	 */
	private static long toWindowsFileTime(long javaTimeInMicroseconds)
	  {
	    return (((javaTimeInMicroseconds + WINDOWS_EPOCH_IN_MICROSECONDS) * 10 ));
	  }

	/**
	 * True for an empty name, which getWindowsFileAttributes gives when the storage file has no
	 * name.
	 */
	public boolean isRoot() {
		return name.length() == 0;
	}

	public void setName(String name) {
		this.name = name;
	}
	
}
