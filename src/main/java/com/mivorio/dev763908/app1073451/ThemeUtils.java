package com.mivorio.dev763908.app1073451;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/** Theme lookups for the pages' control colours. */
public class ThemeUtils {

    /** The resource a theme attribute points to, or 0 when the theme does not set it. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The background colour of a theme: its colorPrimary. */
    public static int resolveTheme(Context context, int themeResId) {
        TypedArray a = context.obtainStyledAttributes(themeResId, new int[]{R.attr.colorPrimary});
        int color = a.getColor(0, Color.WHITE);
        a.recycle();
        return color;
    }

    /** Black or white, whichever reads on the background. */
    public static int getPrimaryTextColor(int background) {
        return Color.luminance(background) > 0.5f ? Color.BLACK : Color.WHITE;
    }

    /** The primary colour at half strength, for inactive icons. */
    public static int getSecondaryTextColor(int background, int primary) {
        return (primary & 0x00FFFFFF) | 0x80000000;
    }

    /** The colour value of a theme attribute, or 0 when the theme does not set it. */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.data : 0;
    }
}
