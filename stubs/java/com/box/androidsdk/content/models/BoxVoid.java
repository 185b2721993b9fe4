// Stand-in for BoxVoid of the Box Android content SDK (not served by any registry): the empty
// result of a delete.
package com.box.androidsdk.content.models;

public class BoxVoid {
}
