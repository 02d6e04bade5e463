/*
 * Wraps theme and style lookups for the music controls. getStyle reads a style's text colour and
 * disabled alpha once into a Style, and getTextColor and getDimmedColor derive colours from that
 * Style without touching resources again. getAttrId and getThemeColor resolve single attributes
 * against the context's theme.
 */
package com.fenvivo.edotarisnafullmp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/** Reads colours and styles out of the current theme. */
final class ThemeAttributes {

    /** The two values of a style the music controls use. */
    static final class Style {
        final int textColor;
        final float disabledAlpha;

        Style(int textColor, float disabledAlpha) {
            this.textColor = textColor;
            this.disabledAlpha = disabledAlpha;
        }
    }

    // obtainStyledAttributes wants attributes sorted by id: disabledAlpha comes before textColorPrimary
    private static final int[] STYLE_ATTRS = {android.R.attr.disabledAlpha, android.R.attr.textColorPrimary};

    private ThemeAttributes() {
    }

    /** The resource a theme attribute points at, or 0 when the theme does not set it. */
    static int getAttrId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed, so resourceId names the final resource
        // rather than the attribute.
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId;
    }

    /** Reads the style's text colour (white when unset) and disabled alpha (0.5 when unset). */
    static Style getStyle(Context context, int styleRes) {
        TypedArray a = context.obtainStyledAttributes(styleRes, STYLE_ATTRS);
        // Indexes follow STYLE_ATTRS order: 0 is disabledAlpha and 1 is textColorPrimary.
        Style style = new Style(a.getColor(1, Color.WHITE), a.getFloat(0, 0.5f));
        // The TypedArray must be recycled once read and not used afterwards, which is why the
        // values are copied into Style first.
        a.recycle();
        return style;
    }

    static int getTextColor(Style style) {
        return style.textColor;
    }

    /** The colour with its alpha multiplied by the style's disabled alpha. */
    static int getDimmedColor(Style style, int color) {
        // Example: colour 0xFF336699 with disabledAlpha 0.5 gives round(255 × 0.5) = 128, so the
        // result is 0x80336699.
        int alpha = Math.round(Color.alpha(color) * style.disabledAlpha);
        // Keeps the low 24 RGB bits and puts the new alpha in the top byte.
        return (color & 0x00ffffff) | (alpha << 24);
    }

    /** The colour a theme attribute holds (0 when unset). */
    static int getThemeColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        // A default of 0 is fully transparent black, so an unset attribute yields an invisible
        // colour.
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }
}
