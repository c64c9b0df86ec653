/* Stand-in for androidx.core's ContextCompat, an Android library not served as a jar: the framework call. */
package androidx.core.content;

import android.content.Context;
import android.graphics.drawable.Drawable;

public final class ContextCompat {

    public static Drawable getDrawable(Context context, int id) {
        return context.getDrawable(id);
    }

    private ContextCompat() {
    }
}
