package com.mivorio.dev725318.app789114;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads values from a context's theme.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource id the theme gives for attr, or 0 when it gives none.
     */
    public static int resolveResourceId(Context context, int attr) {
        final TypedValue value = new TypedValue();
        // With resolveRefs true, a reference is followed to its final value. A false return means
        // the theme lacks attr, giving 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context createThemedContext(Context context, int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    /**
     * The colour the theme gives for attr, or 0 when it gives none.
     */
    public static int resolveColor(Context context, int attr) {
        // A one-element array, so index 0 below is attr. The default 0 (transparent) can't be told
        // apart from a theme that sets 0.
        final TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, 0);
        } finally {
            // Recycled in finally so the array goes back even when getColor throws.
            a.recycle();
        }
    }

    /**
     * The theme's primary text colour.
     */
    public static int getPrimaryColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * The primary colour dimmed by the theme's disabled alpha.
     */
    public static int getSecondaryColor(Context context, int primaryColor) {
        final TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        // Falls back to 0.5 when the theme gives no disabledAlpha.
        final float alpha = a.getFloat(0, 0.5f);
        a.recycle();
        // Only alpha is scaled. For example, an opaque colour (255) at 0.5 gives round(127.5) =
        // 128.
        return Color.argb(Math.round(Color.alpha(primaryColor) * alpha),
                Color.red(primaryColor), Color.green(primaryColor), Color.blue(primaryColor));
    }
}
