// Stand-in for BoxDownload of the Box Android content SDK (not served by any registry): the result
// of a finished download.
package com.box.androidsdk.content.models;

public class BoxDownload {
}
