/*
 * Represents a file or folder on the removable SD card reached through the Storage Access
 * Framework: a SafFile whose root is the SD upper folder and volume path kept by OptionsActivity.
 * An instance either wraps a DocumentFile or holds only a path or name. In the second case
 * restoreFromPath walks down from the upper folder with findFile and builds a chain of parent
 * wrappers. mkdir, createNewFile and isUpperFolder run that walk lazily when parent or
 * documentFile is unset, then work through the parent's DocumentFile. The getSafFile factories
 * make inherited code produce SD instances.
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

public class SafFileSd extends SafFile {

	/**
	 * Tag for SD entries; getRootUri passes it to Utils.buildFromPath together with the path.
	 */
	public static final String NATURE = "com.selberen.bestcrypt.nature.saf.SD_FILE";
	
    /**
     * Parcelable factory; createFromParcel hands the parcel to the protected Parcel constructor,
     * which leaves all reading to SafFile.
     */
    public static final Parcelable.Creator<SafFileSd> CREATOR = new Parcelable.Creator<SafFileSd>() {
        public SafFileSd createFromParcel(Parcel source) {
            return new SafFileSd(source);
        }

        public SafFileSd[] newArray(int size) {
            return new SafFileSd[size];
        }
    };
	
	public SafFileSd(Uri internalUri) {
		super(internalUri);
	}	
	
	public SafFileSd() {
		super();
	}	

	public SafFileSd(File volume) {
		super(volume);
	}	

	public SafFileSd(Uri uri, String canonicalPath, String name, long length) {
		super(uri, canonicalPath, name, length);
	}

	public SafFileSd(IFile parent, String name, Boolean isDirectory) {
		super(parent, name, isDirectory);
	}

	public SafFileSd(DocumentFile metadata, IFile parent) {
		super(metadata, parent);
	}

	public SafFileSd(DocumentFile metadata, IFile parent, File volume) {
		super(metadata, parent, volume);
	}
	
	private SafFileSd(IFile parent, DocumentFile metadata) {
		super(parent, metadata);
	}

	protected SafFileSd(IFile parent, DocumentFile metadata, String volumePath, Map<String, Boolean> groupOperations) {
		super(parent, metadata, volumePath, groupOperations);
	}

	protected SafFileSd(IFile parent, DocumentFile metadata, File volume, Map<String, Boolean> groupOperations) {
		super(parent, metadata, volume, groupOperations);
	}

	/**
	 * Factory hook, so children created by inherited SafFile code are SafFileSd objects; the two
	 * overloads differ only in whether the volume is a File or a path string.
	 */
	protected SafFile getSafFile(IFile parent, DocumentFile metadata, File volume, Map<String, Boolean> groupOperations) {
		return new SafFileSd(parent, metadata, volume, groupOperations);
	}

	protected SafFile getSafFile(IFile parent, DocumentFile metadata, String volumePath, Map<String, Boolean> groupOperations) {
		return new SafFileSd(parent, metadata, volumePath, groupOperations);
	}

	@Override
	public boolean exists() {
		// isRootExist is evaluated again on every call and its result goes to the inherited
		// exists(boolean).
		return exists(isRootExist());
	}

	@Override
	public IFile mkdir() {
		// With no parent yet, restoreFromPath first rebuilds the parent chain from canonicalPath;
		// afterwards parent must be a SafFile with metadata, because the folder is created inside
		// its DocumentFile under this object's name.
		if (parent == null) {
			restoreFromPath();
		}
		DocumentFile safDir = ((SafFile)parent).getMetaData().createDirectory(getName());
		
		// Gives null when the provider does not create the folder.
		return (safDir != null ? new SafFileSd(safDir, parent) : null);
	}

	@Override
	public IFile createNewFile() {
		// Uses the parent's metadata when present, otherwise restores from the path once and tries
		// again; with no parent found the method gives null.
		DocumentFile parentMetaData = (parent != null ? ((SafFile)parent).getMetaData() : null);
		if (parentMetaData == null) {
			restoreFromPath();
			parentMetaData = (parent != null ? ((SafFile)parent).getMetaData() : null);
		}
		if (parentMetaData != null) {
			String fileName = getName();
			// The type is looked up from the file name in the app's MIME table; a name with no
			// entry gets application/octet-stream below.
			String mimeType = ((AppContext) AppContext.getContext().getApplicationContext()).getMimeTypes().getMimeType(fileName);
			if (mimeType == null) {
				mimeType = "application/octet-stream";
			}		
			DocumentFile newFile = parentMetaData.createFile(mimeType, fileName);
			if (newFile == null) {
				return null;
			}
			// This object is switched to the new document as well, and a separate wrapper with the
			// same parent is returned.
			documentFile = newFile;
			return new SafFileSd(documentFile, parent);
		}
		return null;
	}

	/**
	 * True only when an SD upper folder is configured and its DocumentFile reports that it exists.
	 */
	public static boolean isRootExist() {
		DocumentFile root = OptionsActivity.getRemovableSdUpperFolder(AppContext.getContext());
		return (root != null && root.exists());
	}

	/**
	 * Resolves a path to an SD entry; fewer than two components give null. Index 1 is the root
	 * group and the names from index 2 on are walked below the upper folder. For components {x,
	 * root, "dir", "a.txt"} the loop wraps the upper folder with the volume as parent, finds
	 * "dir", wraps it as the next parent, finds "a.txt" and returns it with that parent. Any name
	 * not found gives null.
	 */
	public static SafFileSd restoreFromPath(String path) {
    	String[] components = path.split(IFile.SEPARATOR);
        if (components.length > 1) {
        	DocumentFile metaData = OptionsActivity.getRemovableSdUpperFolder(AppContext.getContext());
    		File file = null;
    		String volumePath = OptionsActivity.getRemovableSdVolumePath(AppContext.getContext());
    		if (volumePath != null) {
    			file = new File(volumePath);
    			// A volume directory that does not exist is dropped, except one named
    			// .android_secure, which is kept.
    			if (! file.exists()) {
    				if (file.getName().equals(".android_secure")) {
    					// a missing .android_secure volume is still accepted
    				} else {
    					file = null;
    				}
    			}
            }

    		// Two components mean the root itself: an instance on the volume when one is known,
    		// else a bare instance.
    		if (components.length == 2) {
        		if (file == null) {
        			return new SafFileSd();
        		}
            	return new SafFileSd(file);
        	}
    		IFile parent = null;        	
    		for (int i = 2; i < components.length; i++) {
        		if (metaData == null) {
        			return null;
        		}
        		// Only the topmost wrapper, the upper folder, carries the volume File; deeper
        		// parents take only metadata and their parent.
        		if (i == 2 && file != null) {
            		parent = new SafFileSd(metaData, parent, file);
        		}
        		else {
            		parent = new SafFileSd(metaData, parent);
        		}
        		long b = System.currentTimeMillis();
        		System.out.println("YYYYYYYYY findFile 3 begin " + b);
        		// findFile searches the children by name and gives null when absent; the next pass
        		// or the check after the loop turns that into a null result.
        		metaData = metaData.findFile(components[i]);
        		System.out.println("YYYYYYYYY findFile 3 end   " + (System.currentTimeMillis() - b));
        	}
    		if (metaData == null) {
    			return null;
    		}
        	return new SafFileSd(metaData, parent);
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
	        		String volumePath = OptionsActivity.getRemovableSdVolumePath(AppContext.getContext());
        			if (volumePath != null && new File(volumePath).exists()) {
        				file = new File(volumePath);
	        		}

	        		// For a root path the upper folder itself becomes the document, and the volume
	        		// goes into the inherited file field.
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
		            		parent = new SafFileSd(metaData, parent, file);
	            		}
	            		else {
		            		parent = new SafFileSd(metaData, parent);
	            		}
	            		long b = System.currentTimeMillis();
	            		System.out.println("ZZZZZZZZZZ findFile 4 begin " + b);
	            		metaData = metaData.findFile(components[i]);
	            		if (metaData == null) {
	            			System.out.println("ZZZZZZZZZZ findFile = null, " + components[i]);
	            		}
	            		System.out.println("ZZZZZZZZZZ findFile 4 end   " + (System.currentTimeMillis() - b));
	            	}
	    			// Null when the walk met a missing name; parent then holds the wrapper of the
	    			// last folder searched.
	    			documentFile = metaData;
	            	return;
	        	}
	        }
		}
		else {
			DocumentFile metaData = ((SafFile)parent).getMetaData();
			if (metaData != null && metaData.exists()) {
				long b = System.currentTimeMillis();
        		System.out.println("ZZZZZZZZZZ findFile 5 begin " + b);
        		// A null name gives a null document without any search.
        		documentFile = (name != null ? metaData.findFile(name) : null);
	            if (documentFile == null) {
	    			System.out.println("ZZZZZZZZZZ findFile = null, " + metaData.getName() + ", " + name);
	            }
	    		System.out.println("ZZZZZZZZZZ findFile 5 end   " + (System.currentTimeMillis() - b));
			}
		}
	}

	protected SafFileSd(Parcel in) {
		super(in);
	}

	@Override
	public IFile getSyncBackup(Context context) {
		String suffix = context.getString(R.string.protection_suffix_sync);
		
		String mimeType = ((AppContext) AppContext.getContext().getApplicationContext()).getMimeTypes().getMimeType(getName());
		if (mimeType == null) {
			mimeType = "application/octet-stream";
		}
		
		// parent must already be set and be a SafFile; the backup is created in its DocumentFile.
		DocumentFile parentMetaData = ((SafFile)parent).getMetaData();        		
		// The backup is a new sibling named after this file plus the sync suffix, with the same
		// MIME type, or null when the provider refuses.
		DocumentFile backup = parentMetaData.createFile(mimeType, getName() + suffix);
		return (backup != null ? new SafFileSd(backup, parent) : null);
	}

	@Override
	public String getUnchangeableText() {
		// Fixed display prefix for SD paths, the same value getRootVisiblePath returns.
		return IFile.SEPARATOR + NavigationGroups.GROUP_SD_CARD.getDescription();
	}

	@Override
	protected DocumentFile getUpperFolder() {
		return OptionsActivity.getRemovableSdUpperFolder(AppContext.getContext());
	}

	@Override
	public boolean isUpperFolder() {
		if (documentFile == null) {
			restoreFromPath();
		}
		DocumentFile sdUpperFolder = getUpperFolder();
		return ((documentFile != null) && (sdUpperFolder != null) && (documentFile.getUri().equals(sdUpperFolder.getUri())));
	}

	@Override
	protected Uri getRootUri(String canonicalPath) {
		// Puts the separator in front of the canonical path and tags the resulting URI with this
		// class's NATURE.
		return Utils.buildFromPath(IFile.SEPARATOR + canonicalPath, NATURE);
	}

	@Override
	protected String getRootVisiblePath() {
		return IFile.SEPARATOR + NavigationGroups.GROUP_SD_CARD.getDescription();
	}

	@Override
	protected String getRootVisibleName() {
		return NavigationGroups.GROUP_SD_CARD.getDescription();
	}
}
