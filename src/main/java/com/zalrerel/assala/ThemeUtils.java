/*
 * The methods chain together: a style id from getThemeResourceId goes into getThemedContext. The
 * context it returns is then read by getPrimaryTextColor for the active control colour and by
 * getInactiveColor for the dimmed one.
 */
package com.zalrerel.assala;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads the toolbar theme and its colours, which the screens use to colour the music controls. */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The style that a theme attribute such as R.attr.toolbar_theme names, or 0 if it names none.
     */
    public static int getThemeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With the last argument true, references are followed, so an attribute that points at a
        // style yields that style's id; an attribute that does not resolve yields 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * The context's theme with the given style laid over it.
     */
    public static Context getThemedContext(Context context, int style) {
        // Each call makes a new wrapper whose theme is the base context's theme with the style
        // applied on top.
        return new ContextThemeWrapper(context, style);
    }

    /**
     * The theme's primary text colour: the colour of active controls.
     */
    public static int getPrimaryTextColor(Context themed) {
        return getAttributeColor(themed, android.R.attr.textColorPrimary);
    }

    /**
     * The active colour at the theme's disabled alpha.
     */
    public static int getInactiveColor(Context themed, int activeColor) {
        TypedValue alpha = new TypedValue();
        themed.getTheme().resolveAttribute(android.R.attr.disabledAlpha, alpha, true);
        // disabledAlpha is a float fraction: 0.5 gives 255 × 0.5 = 127.5, which rounds to an alpha
        // of 128. The colour's RGB stays unchanged.
        return ColorUtils.setAlphaComponent(activeColor, Math.round(255 * alpha.getFloat()));
    }

    /**
     * The colour a theme attribute holds (the default colour of a colour list), or 0.
     */
    public static int getAttributeColor(Context context, int attr) {
        // For a colour state list, getColor returns its default colour. The array is recycled
        // right after the single read, as TypedArray requires.
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        int color = values.getColor(0, 0);
        values.recycle();
        return color;
    }
}
