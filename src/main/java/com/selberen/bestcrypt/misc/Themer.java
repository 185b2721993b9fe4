package com.selberen.bestcrypt.misc;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import com.selberen.bestcrypt.R;
import com.selberen.bestcrypt.fragment.OptionsFragment;

/**
 * Applies the theme picked in the "themeindex" setting, which holds the ordinal of a Theme, in the
 * flavour the activity asks for.
 */
public final class Themer {

    public enum Theme {
        BEST_CRYPT(R.style.Theme_BestCrypt, R.style.Theme_BestCrypt_TranslucentNav),
        GRAY_SCALE(R.style.Theme_Dir_Grayscale, R.style.Theme_Dir_Grayscale_TranslucentNav),
        DARK(R.style.Theme_Dir_Dark, R.style.Theme_Dir_Dark_TranslucentNav);

        private final int opaqueStyle;
        private final int translucentNavStyle;

        Theme(int opaqueStyle, int translucentNavStyle) {
            this.opaqueStyle = opaqueStyle;
            this.translucentNavStyle = translucentNavStyle;
        }

        int getStyle(Flavor flavor) {
            return flavor == Flavor.TRANSLUCENT_NAV ? translucentNavStyle : opaqueStyle;
        }
    }

    public enum Flavor {
        OPAQUE, TRANSLUCENT_NAV
    }

    public interface Themable {
        Flavor getThemeFlavor();

        boolean isLight();
    }

    private Themer() {
    }

    /** Sets the theme on an activity that implements Themable; call it before setContentView. */
    public static void applyTheme(Activity activity) {
        Theme theme = Theme.values()[OptionsFragment.getThemeIndex(activity)];
        Flavor flavor = activity instanceof Themable ? ((Themable) activity).getThemeFlavor() : Flavor.OPAQUE;
        activity.setTheme(theme.getStyle(flavor));
    }

    /** The resource id that the context's theme gives to the attribute, 0 when it has none. */
    public static int getThemedResourceId(Context context, int attribute) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attribute, value, true) ? value.resourceId : 0;
    }

    /** Tints a copy of the drawable with the color, so the shared resource keeps its own color. */
    public static Drawable colorDrawable(Context context, Drawable drawable, int color) {
        Drawable result = drawable.mutate();
        result.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        return result;
    }
}
