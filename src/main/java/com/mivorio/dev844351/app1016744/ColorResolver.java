package com.mivorio.dev844351.app1016744;

import android.content.Context;
import android.content.res.Resources;

/**
 * The app's accent colour, as a colour resource id with a readable name.
 */
public class ColorResolver {

    /**
     * The colour resource the theme's colorAccent refers to, or 0 when the theme sets it to a
     * plain value or not at all.
     */
    public static int getDefaultId(Context context) {
        return ThemeUtils.getAttrResourceId(context, R.attr.colorAccent);
    }

    /**
     * The name of the colour resource (for example "colorAccent"); the app's label when the id
     * names no resource. The screens use it as the share text when nothing is playing.
     */
    public static String getLabel(Context context, int colorId) {
        if (colorId != 0 && colorId != -1) {
            try {
                return context.getResources().getResourceEntryName(colorId);
            } catch (Resources.NotFoundException e) {
                // Fall back to the app label.
            }
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
