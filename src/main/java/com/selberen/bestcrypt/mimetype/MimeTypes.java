package com.selberen.bestcrypt.mimetype;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.os.Build;
import android.webkit.MimeTypeMap;

import com.selberen.bestcrypt.R;
import com.selberen.bestcrypt.file.IFile;
import com.selberen.bestcrypt.util.FileUtils;
import com.selberen.bestcrypt.util.Logger;
import com.selberen.bestcrypt.util.Utils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

// Utility class for mime-types
public class MimeTypes {

    public static final String MIME_GENERIC = "*/*";
    public static final String MIME_TEXT_PLAIN = "text/plain";
    public static final String MIME_APPLICATION_OCTET_STREAM = "application/octet-stream";

    //This map key stores the extensions, value stores the mime-type.
    private Map<String, String> mMimeTypesMap = new HashMap<>();
    // This map key stores file mime-type, value stores resource id of
    // the icon for the mime-type
    private Map<String, Integer> mIconsMap = new HashMap<>();

    /**
     * Returns null when the XML resource fails to parse; the failure is only logged.
     */
    public static MimeTypes newInstance(Context context) {
        MimeTypeParser parser = null;
        try {
            parser = new MimeTypeParser(context, context.getPackageName());
        } catch (PackageManager.NameNotFoundException e) {
        }

        // The resource file depends on the SDK level: mimetypes_v21 from Lollipop on, mimetypes
        // below it.
        XmlResourceParser in = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? context.getResources().getXml(R.xml.mimetypes_v21) : context.getResources().getXml(R.xml.mimetypes);

        MimeTypes mimeTypes = null;

        try {
            mimeTypes = parser.fromXmlResource(in);
        } catch (XmlPullParserException e) {
            Logger.log(e);
        } catch (IOException e) {
            Logger.log(e);
        }
        return mimeTypes;
    }

    /**
     * The icon map is keyed by the type exactly as passed, while the extension map stores it
     * lowercased.
     */
    public void put(String extension, String type, int icon) {
        put(extension, type);
        mIconsMap.put(type, icon);
    }

    /**
     * Only the type is lowercased; the extension is stored as given, and a repeated extension
     * replaces the earlier type.
     */
    public void put(String extension, String type) {
        String lowerCaseType = type.toLowerCase();
        mMimeTypesMap.put(extension, lowerCaseType);
    }


    public String getMimeType(String path) {
        String ext = FileUtils.getExtension(path);
        // The platform map is given the extension minus its first character; an empty extension
        // skips this step and uses only the local map.
        if (ext.length() > 0) {
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.substring(1));
            if (mime != null) {
                return mime;
            }
        }
        // Local lookup lowercases the extension, so keys stored with capitals never match here.
        String result = mMimeTypesMap.get(ext.toLowerCase());
        if (result == null) {
            result = MIME_GENERIC;
        }
        return result;
    }

    /*
     * Returns the icon resource id for the mime-type
     * @param  String mime-type
     * @return int Icon resource id, 0 if none is registered
     */
    public int getIconIndex(String mimeType) {
        Integer imageId = mIconsMap.get(mimeType);
        if (imageId == null) return 0;
        return imageId.intValue();
    }

    public boolean isGenericMimeType(IFile file) {
        // Only the Uri's last path segment is used, so the answer rests on the file name's
        // extension alone.
        String fileName = Utils.getLastPathSegment(file.getUri());
        String mimeType = getMimeType(fileName);
        return MIME_GENERIC.equals(mimeType);
    }
}
