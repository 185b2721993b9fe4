/*
 * Checks under Robolectric that the int fields of the app's R class and of the exoview library's R
 * class name the resources they point at. Each field's value is looked up in the app's resources,
 * and the returned name, once normalised, must equal the app package, the field's inner class and
 * the field's own name.
 */
package com.selberen.bestcrypt;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RTest {

    /** Every id of the hand-written R classes that res/ defines resolves to its own name. */
    @Test
    public void idsResolveToTheirOwnNames() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        int resolved = 0;
        for (Class<?> r : new Class<?>[]{R.class, com.github.alrenia.exoview.R.class}) {
            for (Class<?> type : r.getDeclaredClasses()) {
                // The styleable fields include int arrays, which getInt cannot read, so the whole
                // class is skipped.
                if (type.getSimpleName().equals("styleable")) {
                    continue;
                }
                for (Field field : type.getDeclaredFields()) {
                    String name;
                    try {
                        // The fields are static, so no instance is passed; an id that res/ does
                        // not define throws and is skipped.
                        name = res.getResourceName(field.getInt(null));
                    } catch (Resources.NotFoundException undefined) {
                        continue;
                    }
                    // Resource names keep dots where field names have underscores, so
                    // "com.selberen.bestcrypt:style/Theme.Dir" becomes
                    // "com_selberen_bestcrypt:style/Theme_Dir", and the second replace restores
                    // the package; library ids are expected under the app package too.
                    assertEquals("com.selberen.bestcrypt:" + type.getSimpleName() + "/" + field.getName(),
                            name.replace('.', '_').replace("com_selberen_bestcrypt:", "com.selberen.bestcrypt:"));
                    resolved++;
                }
            }
        }
        // The count keeps the test from passing when nearly every lookup is skipped as undefined.
        assertTrue("resolved " + resolved, resolved > 800);
    }
}
