/*
 * Picks black or white text for a background colour by its weighted brightness.
 */
package app.core.util;

import android.graphics.Color;

public class ColorUtils {
    /**
     * Returns the text colour that reads on the given background: black on a light colour and
     * white on a dark one. Brightness weighs red, green and blue as the eye does (299, 587, 114).
     */
    public static int getContrastColor(int backgroundColor) {
        // Uses integer maths: pure red gives 299*255/1000 = 76, so white; mid grey 128 gives
        // exactly 128, so black.
        int brightness = (299 * Color.red(backgroundColor) + 587 * Color.green(backgroundColor)
                + 114 * Color.blue(backgroundColor)) / 1000;
        // 128 is the split on a 0 to 255 scale, and a tie goes to black.
        return brightness >= 128 ? Color.BLACK : Color.WHITE;
    }

    /**
     * The same for a colour written as "#RRGGBB"; a malformed colour throws
     * IllegalArgumentException.
     */
    public static int getContrastColorFromHex(String backgroundColor) {
        return getContrastColor(Color.parseColor(backgroundColor));
    }
}
