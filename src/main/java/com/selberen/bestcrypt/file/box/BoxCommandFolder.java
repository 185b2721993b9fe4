/*
 * Callback that runs one operation against a Box folder API and may throw BoxException.
 */
package com.selberen.bestcrypt.file.box;

import com.box.androidsdk.content.BoxApiFolder;
import com.box.androidsdk.content.BoxException;

public interface BoxCommandFolder {
	
	public abstract void execute(BoxApiFolder folderApi) throws BoxException;
}
