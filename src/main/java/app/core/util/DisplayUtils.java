/*
 * Converts dp to pixels by the display density, rounding to the nearest whole pixel.
 */
package app.core.util;

import android.content.Context;

public class DisplayUtils {
    /**
     * Converts density-independent pixels to whole pixels for the screen of the given context.
     */
    public static int dpToPx(Context context, float dp) {
        // At density 2.75, 10 dp gives 27.5, which rounds to 28.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
