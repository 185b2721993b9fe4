/*
 * Turns the app's mime-type XML into a MimeTypes table and resolves each entry's icon to a
 * drawable id in the named package's resources. The constructor looks those resources up once.
 * fromXmlResource then walks the pull parser's events, adds one entry per type element and closes
 * the parser when done, even on error.
 */
package com.selberen.bestcrypt.mimetype;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * Reads the mime-type table of R.xml.mimetypes: one element
 * {@code <type extension=".ext" mimetype="type/subtype" icon="@drawable/name"/>} per extension,
 * the extension lower-case with its dot, the icon optional.
 */
class MimeTypeParser {
    private static final String TAG_TYPE = "type";
    private static final String ATTR_EXTENSION = "extension";
    private static final String ATTR_MIMETYPE = "mimetype";
    private static final String ATTR_ICON = "icon";

    private final Resources mResources;
    private final String mPackageName;

    MimeTypeParser(Context context, String packageName) throws PackageManager.NameNotFoundException {
        mPackageName = packageName;
        // Throws NameNotFoundException when the package is not installed, so no parser exists
        // without its resources.
        mResources = context.getPackageManager().getResourcesForApplication(packageName);
    }

    MimeTypes fromXmlResource(XmlResourceParser in) throws XmlPullParserException, IOException {
        MimeTypes mimeTypes = new MimeTypes();
        try {
            for (int event = in.getEventType(); event != XmlPullParser.END_DOCUMENT; event = in.next()) {
                if (event == XmlPullParser.START_TAG && TAG_TYPE.equals(in.getName())) {
                    String extension = in.getAttributeValue(null, ATTR_EXTENSION);
                    String mimeType = in.getAttributeValue(null, ATTR_MIMETYPE);
                    // A resource reference such as @drawable/name gives its id directly; a plain
                    // string gives 0 and is looked up by name below.
                    int icon = in.getAttributeResourceValue(null, ATTR_ICON, 0);
                    String iconName = in.getAttributeValue(null, ATTR_ICON);
                    if (icon == 0 && iconName != null) {
                        // getIdentifier returns 0 when no drawable has that name, which leaves the
                        // entry without an icon.
                        icon = mResources.getIdentifier(iconName, "drawable", mPackageName);
                    }
                    if (icon != 0) {
                        mimeTypes.put(extension, mimeType, icon);
                    } else {
                        mimeTypes.put(extension, mimeType);
                    }
                }
            }
        } finally {
            in.close();
        }
        return mimeTypes;
    }
}
