package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

/**
 * Flag icons of the locations. There is no flag art here: each flag code gets one solid shape in a
 * colour of its own (the same code always the same colour); no code gives a grey one.
 */
public final class FlagIcons {
    private static float density = 1f;

    public static void init(Context context) {
        density = context.getResources().getDisplayMetrics().density;
    }

    public static Drawable flagDrawable(String flag) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setSize((int) (32 * density), (int) (24 * density));
        if (flag == null || flag.length() == 0) {
            drawable.setColor(Color.GRAY);
        } else {
            float hue = (flag.toLowerCase().hashCode() & 0x7fffffff) % 360;
            drawable.setColor(Color.HSVToColor(new float[]{hue, 0.65f, 0.85f}));
        }
        return drawable;
    }
}
