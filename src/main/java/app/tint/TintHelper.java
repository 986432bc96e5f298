/*
 * Builds a color filter that tints a drawable according to its current state.
 */
package app.tint;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;

/**
 * Helper class for creating tint color filters.
 */
public class TintHelper {

    public static PorterDuffColorFilter createTintFilter(
            Drawable drawable,
            ColorStateList tintList,
            PorterDuff.Mode tintMode) {
        // Either value missing means no tint, and the caller gets null instead of a filter.
        if (tintList == null || tintMode == null) {
            return null;
        }
        // Picks the list's color for the drawable's current state, and uses transparent when no
        // entry matches that state.
        final int color = tintList.getColorForState(drawable.getState(), Color.TRANSPARENT);
        return new PorterDuffColorFilter(color, tintMode);
    }
}
