// Stand-in for BoxException of the Box Android content SDK (not served by any registry): the
// checked error of every request's send().
package com.box.androidsdk.content;

public class BoxException extends Exception {
    public BoxException(String message) {
        super(message);
    }

    public BoxException(String message, Throwable cause) {
        super(message, cause);
    }
}
