package com.zalsabex.font;

import android.graphics.Typeface;
import android.widget.TextView;

import com.galsaza.app.WAApplication;

import java.util.HashMap;
import java.util.Map;

/**
 * Gives text views the app's custom typefaces, loaded once each from the font files in assets.
 */
public class FontManager {

    private static final FontManager INSTANCE = new FontManager();

    private final Map<String, Typeface> typefaces = new HashMap<>();

    public static FontManager getInstance() {
        return INSTANCE;
    }

    /**
     * The typeface of the font file (a path in assets such as "fonts/Poppins-Bold.ttf"); null
     * when the file can't be loaded.
     */
    public synchronized Typeface getTypeface(String fontFile) {
        if (fontFile == null || fontFile.length() == 0) {
            return null;
        }
        if (!typefaces.containsKey(fontFile)) {
            Typeface typeface = null;
            try {
                typeface = Typeface.createFromAsset(WAApplication.instance.getAssets(), fontFile);
            } catch (RuntimeException e) {
                typeface = null;
            }
            typefaces.put(fontFile, typeface);
        }
        return typefaces.get(fontFile);
    }

    /** Sets the view's typeface to the font file's; leaves it as it is when the file can't be loaded. */
    public void applyFont(TextView view, String fontFile) {
        Typeface typeface = getTypeface(fontFile);
        if (view != null && typeface != null) {
            view.setTypeface(typeface);
        }
    }

    public void setFont(TextView view, String fontFile) {
        applyFont(view, fontFile);
    }
}
