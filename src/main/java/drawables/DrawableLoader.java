/*
 * Loads a drawable by resource id through the given Context.
 */
package drawables;

import android.content.Context;
import android.graphics.drawable.Drawable;

public abstract class DrawableLoader {
    public static Drawable loadDrawable(Context context, int id)
    {
        return context.getDrawable(id);
    }
}
