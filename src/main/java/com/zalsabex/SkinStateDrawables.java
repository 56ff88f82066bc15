package com.zalsabex;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

/**
 * Button backgrounds with a pressed look: two skin drawables by name, the second shown while the
 * button is pressed or selected.
 */
public class SkinStateDrawables {

    private static final SkinStateDrawables INSTANCE = new SkinStateDrawables();

    public static SkinStateDrawables getInstance(Context context) {
        return INSTANCE;
    }

    public static SkinStateDrawables forActivity(Context context) {
        return getInstance(context);
    }

    /**
     * The state drawable of the skin's drawables named normalName and pressedName; null when
     * either is missing.
     */
    public StateListDrawable createStateListDrawable(Resources resources, String skin, String normalName, String pressedName) {
        Drawable normal = drawable(resources, skin, normalName);
        Drawable pressed = drawable(resources, skin, pressedName);
        if (normal == null || pressed == null) {
            return null;
        }
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_pressed}, pressed);
        states.addState(new int[]{android.R.attr.state_selected}, pressed);
        states.addState(new int[]{}, normal);
        return states;
    }

    public StateListDrawable createStateList(Resources resources, String skin, String normalName, String pressedName) {
        return createStateListDrawable(resources, skin, normalName, pressedName);
    }

    public StateListDrawable getStateDrawable(Resources resources, String skin, String normalName, String pressedName) {
        return createStateListDrawable(resources, skin, normalName, pressedName);
    }

    /** The drawable by name; the default skin's drawables carry no skin prefix. */
    private static Drawable drawable(Resources resources, String skin, String name) {
        String resourceName = SkinTheme.DEFAULT_SKIN.equals(skin) ? name : skin + "_" + name;
        int id = SkinImages.getImageId(resourceName);
        return id == 0 ? null : resources.getDrawable(id);
    }
}
