/*
 * Reads a fixed set of colour ints from the application's resources once, when the class is first
 * loaded. WAApplication.instance must already be set by then, or the static initialiser fails.
 */
package config.colors;

import android.content.res.Resources;

import com.galsaza.AudioCast.R;
import com.galsaza.app.WAApplication;

public class ColorPalette {
    /**
     * Defaults to false.
     */
    public static boolean enabled;
    private static Resources resources = WAApplication.instance.getResources();
    public static final int colorPercent100White = resources.getColor(R.color.percent_100_white);
    public static final int colorPercent40White = resources.getColor(R.color.percent_40_white);
    public static final int colorRed = resources.getColor(R.color.red);
    public static final int colorPercent30White = resources.getColor(R.color.percente_30_white);
    public static final int colorBlack141414 = resources.getColor(R.color.black_141414);
}
