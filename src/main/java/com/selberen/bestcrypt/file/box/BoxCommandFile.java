/*
 * Callback that runs one operation against a Box file API and may throw BoxException.
 */
package com.selberen.bestcrypt.file.box;

import com.box.androidsdk.content.BoxApiFile;
import com.box.androidsdk.content.BoxException;

public interface BoxCommandFile {
	public void execute(BoxApiFile fileApi) throws BoxException;
}
