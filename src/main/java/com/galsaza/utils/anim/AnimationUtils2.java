package com.galsaza.utils.anim;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;

import com.zalsabex.SkinStrings;

import java.util.Locale;

/**
 * Frame animations of the setup screens, built from the skin's numbered drawables (PREFIX_001,
 * PREFIX_002, ... up to the first missing number). An animation with no frames has none.
 */
public class AnimationUtils2 {

    /** Frames of the "indicator not on" hint. */
    public static final String INDICATOR_FRAMES = "anim_ble_indicator_";

    /** Frames of the WPS button hint. */
    public static final String WPS_FRAMES = "anim_wps_";

    /** Time each frame is shown. */
    public static final int FRAME_MS = 300;

    static AnimationDrawable frames(String prefix) {
        AnimationDrawable animation = new AnimationDrawable();
        for (int i = 1; i < 100; i++) {
            Drawable frame = SkinStrings.getDrawable(prefix + String.format(Locale.ROOT, "%03d", i));
            if (frame == null) {
                break;
            }
            animation.addFrame(frame, FRAME_MS);
        }
        animation.setOneShot(false);
        return animation;
    }

    public static AnimationDrawable createAnimationDrawable() {
        return frames(INDICATOR_FRAMES);
    }

    public static AnimationDrawable getWpsAnimation() {
        return frames(WPS_FRAMES);
    }

    public static AnimationDrawable createLoadingAnimation() {
        return getWpsAnimation();
    }
}
