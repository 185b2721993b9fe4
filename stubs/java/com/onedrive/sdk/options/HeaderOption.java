// Stand-in for HeaderOption of the OneDrive SDK for Android (not served by any registry): an HTTP
// header sent with a request (the local stand-in reads "Range").
package com.onedrive.sdk.options;

public class HeaderOption extends Option {
    public HeaderOption(String name, String value) {
        super(name, value);
    }
}
