/*
 * Fades a packed ARGB colour by scaling only its alpha.
 */
package app.core.support;

import android.graphics.Color;

public class ColorAdjust {
    /**
     * Returns the colour with its alpha multiplied by factor (0 transparent, 1 unchanged).
     */
    public static int adjustAlpha(int color, double factor) {
        // Rounded: alpha 255 with factor 0.5 gives 127.5, which is stored as 128.
        int alpha = (int) Math.round(Color.alpha(color) * factor);
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }
}
