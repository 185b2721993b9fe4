// Stand-in for BoxConfig of the Box Android content SDK (not served by any registry): the settings
// the app writes before it signs in. The local stand-in reads none of them.
package com.box.androidsdk.content;

public class BoxConfig {
    public static boolean IS_LOG_ENABLED;
    public static String CLIENT_ID;
    public static String CLIENT_SECRET;
    public static String REDIRECT_URL;
}
