package com.mivorio.dev725318.app789114;

import android.content.Context;
import android.content.res.TypedArray;

/**
 * Names the theme's accent colour: its index in R.array.accent_colors and the matching name in
 * R.array.accent_color_names.
 */
public final class ColorResolver {

    private ColorResolver() {
    }

    /**
     * The index of the theme's accent colour, or -1 when it is none of the named colours.
     */
    public static int getColorIndex(Context context) {
        final int accent = ThemeUtils.resolveColor(context, android.R.attr.colorAccent);
        final TypedArray colors = context.getResources().obtainTypedArray(R.array.accent_colors);
        try {
            for (int i = 0; i < colors.length(); i++) {
                // Exact ARGB match, so an accent that differs in any channel or in alpha gives -1.
                // An entry that is not a colour reads as 0.
                if (colors.getColor(i, 0) == accent) {
                    return i;
                }
            }
            return -1;
        } finally {
            // A TypedArray must be recycled; the finally also runs after the early return.
            colors.recycle();
        }
    }

    /**
     * The name of the colour at index; the app's name when the index names no colour.
     */
    public static String getLabel(Context context, int index) {
        final String[] names = context.getResources().getStringArray(R.array.accent_color_names);
        // Also covers the -1 from getColorIndex.
        return index >= 0 && index < names.length ? names[index] : context.getString(R.string.app_name);
    }
}
