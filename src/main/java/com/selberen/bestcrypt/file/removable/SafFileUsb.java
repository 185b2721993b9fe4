/*
 * Does for a USB flash drive what the SD class does for the card: the root is the USB upper folder
 * and volume path kept by OptionsActivity. Entries hold either a DocumentFile or just a path or
 * name. restoreFromPath descends from the upper folder with findFile and chains parent wrappers,
 * and mkdir, createNewFile and isUpperFolder trigger it when parent or documentFile is unset. New
 * folders, files and sync backups are all created through the parent's DocumentFile. The
 * getSafFile factories keep inherited code producing USB instances.
 */
package com.selberen.bestcrypt.file.removable;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.provider.DocumentFile;

import com.selberen.bestcrypt.AppContext;
import com.selberen.bestcrypt.R;
import com.selberen.bestcrypt.activity.OptionsActivity;
import com.selberen.bestcrypt.adapter.navdrawer.NavigationGroups;
import com.selberen.bestcrypt.file.IFile;
import com.selberen.bestcrypt.util.Utils;

import java.io.File;
import java.util.Map;

public class SafFileUsb extends SafFile {

	/**
	 * Marker for USB entries, added to root URIs by getRootUri.
	 */
	public static final String NATURE = "com.selberen.bestcrypt.nature.saf.USB_FILE";
	
    /**
     * Typed as IFile, so newArray hands back a SafFileUsb array under an IFile[] type; the
     * protected Parcel constructor reads each parcel.
     */
    public static final Parcelable.Creator<IFile> CREATOR = new Parcelable.Creator<IFile>() {
        public IFile createFromParcel(Parcel source) {
            return new SafFileUsb(source);
        }

        public IFile[] newArray(int size) {
            return new SafFileUsb[size];
        }
    };

    public SafFileUsb(Uri internalUri) {
		super(internalUri);
	}	
	
	public SafFileUsb() {
		super();
	}	

	public SafFileUsb(File volume) {
		super(volume);
	}	

	public SafFileUsb(Uri uri, String canonicalPath, String name, long length) {
		super(uri, canonicalPath, name, length);
	}

	public SafFileUsb(IFile parent, String name, boolean isDirectory) {
		// The primitive flag is boxed to match the superclass constructor that takes a Boolean.
		super(parent, name, Boolean.valueOf(isDirectory));
	}

	public SafFileUsb(DocumentFile metadata, IFile parent) {
		super(metadata, parent);
	}

	public SafFileUsb(DocumentFile metadata, IFile parent, File volume) {
		super(metadata, parent, volume);
	}
	
	private SafFileUsb(IFile parent, DocumentFile metadata) {
		super(parent, metadata);
	}

	protected SafFileUsb(IFile parent, DocumentFile metadata, File volume, Map<String, Boolean> groupOperations) {
		super(parent, metadata, volume, groupOperations);
	}

	/**
	 * Overridden so children that SafFile creates stay SafFileUsb; the string-path overload below
	 * goes through the private constructor.
	 */
	protected SafFile getSafFile(IFile parent, DocumentFile metadata, File volume, Map<String, Boolean> groupOperations) {
		return new SafFileUsb(parent, metadata, volume, groupOperations);
	}

	private SafFileUsb(IFile parent, DocumentFile metadata, String volumePath, Map<String, Boolean> groupOperations) {
		super(parent, metadata, volumePath, groupOperations);
	}

	protected SafFile getSafFile(IFile parent, DocumentFile metadata, String volumePath, Map<String, Boolean> groupOperations) {
		return new SafFileUsb(parent, metadata, volumePath, groupOperations);
	}

	@Override
	public boolean exists() {
		// The USB root check is evaluated again on each call and passed to the inherited
		// exists(boolean).
		return exists(isRootExist());
	}

	@Override
	public IFile mkdir() {
		// An unset parent is restored from canonicalPath first; the parent must then be a SafFile
		// with metadata, since the folder is created inside it under this object's name.
		if (parent == null) {
			restoreFromPath();
		}
		DocumentFile safDir = ((SafFile)parent).getMetaData().createDirectory(getName());
		
		return (safDir != null ? new SafFileUsb(safDir, parent) : null);
	}

	@Override
	public IFile createNewFile() {
		// Tries the parent's metadata, restoring from the path once if it is missing; with no
		// parent found the result is null.
		DocumentFile parentMetaData = (parent != null ? ((SafFile)parent).getMetaData() : null);
		if (parentMetaData == null) {
			restoreFromPath();
			parentMetaData = (parent != null ? ((SafFile)parent).getMetaData() : null);
		}
		if (parentMetaData != null) {
			String fileName = getName();
			// A name the MIME table does not know is created as application/octet-stream.
			String mimeType = ((AppContext) AppContext.getContext().getApplicationContext()).getMimeTypes().getMimeType(getName());
			if (mimeType == null) {
				mimeType = "application/octet-stream";
			}		
			DocumentFile newFile = parentMetaData.createFile(mimeType, fileName);
			if (newFile == null) {
				return null;
			}
			// Besides returning a new wrapper, this object now points at the created document.
			documentFile = newFile;
			return new SafFileUsb(documentFile, parent);
		}
		return null;
	}

	/**
	 * Resolves a path below the USB upper folder; fewer than two components give null. For
	 * components {x, root, "photos"} the loop wraps the upper folder with the volume as parent,
	 * finds "photos" and returns it with that parent. A name not found at any level gives null.
	 */
	public static SafFileUsb restoreFromPath(String path) {
    	String[] components = path.split(IFile.SEPARATOR);
        if (components.length > 1) {
        	DocumentFile metaData = OptionsActivity.getUsbFlashUpperFolder(AppContext.getContext());
    		File file = null;
    		String volumePath = OptionsActivity.getUsbFlashVolumePath(AppContext.getContext());
    		if (volumePath != null) {
    			file = new File(volumePath);
    			// A missing volume directory is discarded unless it is named .android_secure.
    			if (! file.exists()) {
    				if (file.getName().equals(".android_secure")) {
    					// a missing .android_secure volume is still accepted
    				} else {
    					file = null;
    				}
    			}
            }

    		// A root path gives an instance on the volume, or a bare one when no volume is known.
    		if (components.length == 2) {
        		if (file == null) {
        			return new SafFileUsb();
        		}
            	return new SafFileUsb(file);
        	}
    		IFile parent = null;        	
    		for (int i = 2; i < components.length; i++) {
        		if (metaData == null) {
        			return null;
        		}
        		// Only the first wrapper, the upper folder, is given the volume File.
        		if (i == 2 && file != null) {
            		parent = new SafFileUsb(metaData, parent, file);
        		}
        		else {
            		parent = new SafFileUsb(metaData, parent);
        		}
        		long b = System.currentTimeMillis();
        		System.out.println("YYYYYYYYY findFile 3 begin " + b);
        		metaData = metaData.findFile(components[i]);
        		System.out.println("YYYYYYYYY findFile 3 end   " + (System.currentTimeMillis() - b));
        	}
    		if (metaData == null) {
    			return null;
    		}
        	return new SafFileUsb(metaData, parent);
        }
		return null;
	}

	@Override
	protected void restoreFromPath() {
		if (parent == null) {
	        if (canonicalPath == null) {
	        	documentFile = null;
	        } else {
	        	String[] components = canonicalPath.split(IFile.SEPARATOR);
	        	if (components.length > 1) {
	        		DocumentFile metaData = getUpperFolder();
	        		File file = null;
	        		String volumePath = OptionsActivity.getUsbFlashVolumePath(AppContext.getContext());
        			if (volumePath != null && new File(volumePath).exists()) {
        				file = new File(volumePath);
	        		}

	        		// The root path maps to the upper folder itself, with the volume stored in the
	        		// inherited file field.
	        		if (components.length == 2) {
	        			documentFile = metaData;
	        			this.file = file;
	        			return;
	        		}
	        		parent = null;        	
	        		for (int i = 2; i < components.length; i++) {
	            		if (metaData == null) {
	            			break;
	            		}
	            		if (i == 2 && file != null) {
		            		parent = new SafFileUsb(metaData, parent, file);
	            		}
	            		else {
		            		parent = new SafFileUsb(metaData, parent);
	            		}
	            		long b = System.currentTimeMillis();
	            		System.out.println("YYYYYYYYY findFile 4 begin " + b);
	            		metaData = metaData.findFile(components[i]);
	            		System.out.println("YYYYYYYYY findFile 4 end   " + (System.currentTimeMillis() - b));
	            	}
	    			// Null if any name was missing; parent is then the wrapper of the last folder
	    			// searched.
	    			documentFile = metaData;
	            	return;
	        	}
	        }
		}
		else {
			DocumentFile metaData = ((SafFile)parent).getMetaData();
			if (metaData != null && metaData.exists()) {
				long b = System.currentTimeMillis();
        		System.out.println("YYYYYYYYY findFile 5 begin " + b);
        		// A null name yields a null document without a lookup.
        		documentFile = (name != null ? metaData.findFile(name) : null);
    			System.out.println("YYYYYYYYY findFile 5 end   " + (System.currentTimeMillis() - b));
			}
		}
	}

	protected SafFileUsb(Parcel in) {
		super(in);
	}

	@Override
	public IFile getSyncBackup(Context context) {
		String suffix = context.getString(R.string.protection_suffix_sync);

		String mimeType = ((AppContext) AppContext.getContext().getApplicationContext()).getMimeTypes().getMimeType(getName());
		if (mimeType == null) {
			mimeType = "application/octet-stream";
		}		

		// Requires parent to be a SafFile; the backup is created in its DocumentFile.
		DocumentFile parentMetaData = ((SafFile)parent).getMetaData();        		
		// Creates a sibling named after this file plus the sync suffix, typed like this file, or
		// gives null when the provider refuses.
		DocumentFile backup = parentMetaData.createFile(mimeType, getName() + suffix);
		return (backup != null ? new SafFileUsb(backup, parent) : null);
	}

	@Override
	public String getUnchangeableText() {
		// Fixed display prefix for USB paths, identical to getRootVisiblePath.
		return IFile.SEPARATOR + NavigationGroups.GROUP_USB_FLASH.getDescription();
	}

	@Override
	protected DocumentFile getUpperFolder() {
		return OptionsActivity.getUsbFlashUpperFolder(AppContext.getContext());
	}

	public static boolean isRootExist() {
		// True only when a USB upper folder is configured and its DocumentFile exists.
		DocumentFile root = OptionsActivity.getUsbFlashUpperFolder(AppContext.getContext());
		return (root != null && root.exists());
	}

	@Override
	public boolean isUpperFolder() {
		// Restores documentFile if unset, then compares its URI with that of the configured USB
		// upper folder; either being null gives false.
		if (documentFile == null) {
			restoreFromPath();
		}
		DocumentFile usbUpperFolder = getUpperFolder();
		return ((documentFile != null) && (usbUpperFolder != null) && (documentFile.getUri().equals(usbUpperFolder.getUri())));
	}

	@Override
	protected Uri getRootUri(String canonicalPath) {
		// Prefixes the separator to the canonical path and tags the URI with the USB NATURE.
		return Utils.buildFromPath(IFile.SEPARATOR + canonicalPath, NATURE);
	}

	@Override
	protected String getRootVisiblePath() {
		return IFile.SEPARATOR + NavigationGroups.GROUP_USB_FLASH.getDescription();
	}

	@Override
	protected String getRootVisibleName() {
		return NavigationGroups.GROUP_USB_FLASH.getDescription();
	}
}
