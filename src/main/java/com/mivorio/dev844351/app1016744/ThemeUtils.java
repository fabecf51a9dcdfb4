package com.mivorio.dev844351.app1016744;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.annotation.AttrRes;
import android.support.annotation.StyleRes;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resources from the current theme, or from a theme overlay such as the one
 * R.attr.toolbar_theme points at.
 */
public class ThemeUtils {

    /**
     * The resource id an attribute of the context's theme refers to, or 0 when it is unset or not
     * a resource reference.
     */
    public static int getAttrResourceId(Context context, @AttrRes int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * A context that applies the given theme (overlay) on top of the context's own theme.
     */
    public static Context wrapTheme(Context context, @StyleRes int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    /**
     * The theme's primary text colour, the colour of active controls drawn on it (white when the
     * theme has none).
     */
    public static int getTextColor(Context themed) {
        TypedArray a = themed.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
        try {
            return a.getColor(0, Color.WHITE);
        } finally {
            a.recycle();
        }
    }

    /**
     * The colour for inactive controls: activeColor with its alpha scaled by the theme's
     * android:disabledAlpha (0.5 when the theme has none).
     */
    public static int getInactiveColor(Context themed, int activeColor) {
        TypedArray a = themed.obtainStyledAttributes(new int[] { android.R.attr.disabledAlpha });
        float factor;
        try {
            factor = a.getFloat(0, 0.5f);
        } finally {
            a.recycle();
        }
        int alpha = Math.round(Color.alpha(activeColor) * factor);
        return (activeColor & 0x00ffffff) | (alpha << 24);
    }

    /**
     * The colour a theme attribute holds (directly or through a colour resource), or 0
     * (transparent) when it holds none.
     */
    public static int getAttrColor(Context context, @AttrRes int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        try {
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }
}
