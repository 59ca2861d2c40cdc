/*
 * Recolours a menu item's icon in place with a colour resource; an item without an icon is left as
 * it is.
 */
package app.core.common;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

public class IconTinter {
    /**
     * Tints a menu item's icon with a colour resource. The icon is mutated first, so other users
     * of the same drawable keep their colour.
     */
    public static void tint(Context context, MenuItem item, int colorResId) {
        Drawable icon = item.getIcon();
        if (icon == null) {
            return;
        }
        icon = DrawableCompat.wrap(icon).mutate();
        DrawableCompat.setTint(icon, ContextCompat.getColor(context, colorResId));
        // Set back on the item because wrap can return a different drawable from the one the item
        // holds.
        item.setIcon(icon);
    }
}
