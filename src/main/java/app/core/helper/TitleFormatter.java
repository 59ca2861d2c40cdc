/*
 * Turns a possibly blank display name into an action bar title.
 */
package app.core.helper;

import android.content.Context;
import android.text.TextUtils;

import com.best.daily.devotional.R;

public class TitleFormatter {
    /**
     * The action bar title for a forum or module name: the name without surrounding blanks, or
     * the app's name when there is none.
     */
    public static String format(Context context, String name) {
        // "  " gives the app's name; " News " gives "News".
        if (name == null || TextUtils.isEmpty(name.trim())) {
            return context.getString(R.string.app_name);
        }
        return name.trim();
    }
}
