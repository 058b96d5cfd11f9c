package com.solnelio.ayatquraniya;

import android.content.Context;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The color a theme attribute holds, following a reference to a color resource.
     */
    static int resolveColorAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        if (value.resourceId != 0 && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT)
            return value.data;
        return value.resourceId != 0 ? context.getResources().getColor(value.resourceId) : value.data;
    }

    /**
     * The style a theme attribute names, or 0 when the theme does not set it.
     */
    static int resolveThemeStyle(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true) && value.type == TypedValue.TYPE_REFERENCE)
            return value.resourceId;
        return 0;
    }

    static Context createThemeContext(Context context, int style) {
        return new ContextThemeWrapper(context, style);
    }

    /**
     * The primary text color of a theme: what reads on that theme's bars.
     */
    static int getThemeColor(Context themeContext) {
        return resolveColorAttr(themeContext, android.R.attr.textColorPrimary);
    }

    /**
     * Blends a color half way towards the theme's secondary text color, for controls that are off.
     */
    static int blendColor(Context themeContext, int color) {
        return ColorUtils.blendARGB(color, resolveColorAttr(themeContext, android.R.attr.textColorSecondary), 0.5f);
    }
}
