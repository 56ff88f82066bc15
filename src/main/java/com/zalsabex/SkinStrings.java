/*
 * Resolves skin resources by name at run time and turns them into text, dimensions, drawables and
 * colour state lists. Lookups by name all pass through identifier(), which asks
 * WAApplication.appResources when that is set and the application's own resources otherwise, so
 * swapping that field changes every named lookup at once. Overloads that take a non-zero resource
 * id skip the name and read the id from the caller's context. Each drawable is mutated before it
 * is tinted or filtered, so other drawables loaded from the same resource keep their look. The
 * class keeps no state of its own and relies on the static application instance for every lookup.
 */
package com.zalsabex;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.widget.TextView;

import com.galsaza.app.WAApplication;
import com.zalsabex.font.LPFontUtils;

import java.util.Locale;

/**
 * The skin's look-ups: strings, string arrays, dimensions and drawables found by resource name,
 * drawables tinted with a colour or a colour state list, and two-colour state lists built for
 * text and icons. A name that is not a resource falls back to the name itself (strings) or to
 * null (drawables). Several names do one thing here; each of those calls the one that holds the
 * code.
 */
public class SkinStrings {

    /**
     * State specs for createColorStateList, matched in order, first match wins. The empty spec
     * matches any view, so it must stay last; moved earlier it would hide every spec after it. The
     * values array there pairs with these entries index for index.
     */
    private static final int[][] TWO_STATES = new int[][]{
            new int[]{android.R.attr.state_pressed},
            new int[]{android.R.attr.state_selected},
            new int[]{android.R.attr.state_checked},
            new int[]{android.R.attr.state_focused},
            new int[]{}
    };

    /**
     * The application singleton; it may be null before the application object exists, which
     * identifier checks before any lookup.
     */
    private static Context context() {
        return WAApplication.instance;
    }

    /**
     * Named lookups read from appResources when set, else from the application's resources;
     * id-based overloads read from the passed context, so the two paths can answer from different
     * Resources objects.
     */
    private static Resources resources() {
        return WAApplication.appResources != null ? WAApplication.appResources : context().getResources();
    }

    /** The id of the resource of that type and name, 0 if there is none. */
    private static int identifier(String name, String type) {
        // Checked before resources() runs, since that falls back to context().getResources() and
        // would fail with no application instance. Null or empty names and a missing application
        // all give 0, so every caller falls back quietly.
        if (name == null || name.length() == 0 || context() == null) {
            return 0;
        }
        // getIdentifier answers 0 for an unknown name, which is the value every caller reads as
        // not found.
        return resources().getIdentifier(name, type, context().getPackageName());
    }

    // ------------------------------------------------------------------ strings

    /** The string resource named key; the key itself when there is no such resource. */
    public static String getString(String key) {
        // A null key gives an empty string. A non-null key that names no string comes back as it
        // is: with no string called welcome_title, getString("welcome_title") returns
        // "welcome_title".
        if (key == null) {
            return "";
        }
        int id = identifier(key, "string");
        return id == 0 ? key : resources().getString(id);
    }

    /** The string with that id when it is not 0, else the string resource named key. */
    public static String getString(Context context, int resId, String key) {
        // A non-zero id wins and key is ignored; the id is read through the given context, which
        // must then be non-null, while the key path needs no context.
        if (resId != 0) {
            return context.getResources().getString(resId);
        }
        return getString(key);
    }

    /**
     * Forwards to getString(key), as does each one-argument String method below down to
     * getTitleString, so all share its null and unknown-key behaviour.
     */
    public static String get(String key) {
        return getString(key);
    }

    /**
     * Id-first form: like getSkinString, getLocalizedString and getContextString below with the
     * same three arguments, it forwards to getString(context, resId, key).
     */
    public static String get(Context context, int resId, String key) {
        return getString(context, resId, key);
    }

    public static String getNamedString(String key) {
        return getString(key);
    }

    public static String getSkinString(String key) {
        return getString(key);
    }

    public static String getSkinString(Context context, int resId, String key) {
        return getString(context, resId, key);
    }

    public static String getLocalizedString(Context context, int resId, String key) {
        return getString(context, resId, key);
    }

    public static String getContextString(Context context, int resId, String key) {
        return getString(context, resId, key);
    }

    public static String translate(String key) {
        return getString(key);
    }

    public static String getStringValue(String key) {
        return getString(key);
    }

    public static String getStringByKey(String key) {
        return getString(key);
    }

    public static String getText(String key) {
        return getString(key);
    }

    public static String text(String key) {
        return getString(key);
    }

    public static String getLocalized(String key) {
        return getString(key);
    }

    public static String getLocalizedText(String key) {
        return getString(key);
    }

    public static String getSkinText(String key) {
        return getString(key);
    }

    public static String getDefaultString(String key) {
        return getString(key);
    }

    public static String getTitleString(String key) {
        return getString(key);
    }

    /** The string-array resource named key; an empty array when there is none. */
    public static String[] getStringArray(String key) {
        // A null, empty or unknown key gives a new empty array, so callers can loop over the
        // result without a null check.
        int id = identifier(key, "array");
        return id == 0 ? new String[0] : resources().getStringArray(id);
    }

    // ------------------------------------------------------------------ text forms

    /** The text in upper case (titles and buttons are shown so); "" for null. */
    public static String toUpperCase(String text) {
        // Upper-casing follows the device's default locale, so the result can differ by locale; in
        // Turkish, for example, "i" becomes a dotted capital İ.
        return text == null ? "" : text.toUpperCase(Locale.getDefault());
    }

    /**
     * This and the three methods after it forward to toUpperCase unchanged.
     */
    public static String getUpString(String text) {
        return toUpperCase(text);
    }

    public static String formatTitle(String text) {
        return toUpperCase(text);
    }

    public static String formatButtonText(String text) {
        return toUpperCase(text);
    }

    public static String styleText(String text) {
        return toUpperCase(text);
    }

    /** The text without surrounding blanks; "" for null. */
    public static String normalize(String text) {
        // String.trim removes characters up to the space character at both ends; inner blanks
        // stay. formatText below only forwards here.
        return text == null ? "" : text.trim();
    }

    public static String formatText(String text) {
        return normalize(text);
    }

    /** Gives a title view the title size and typeface. */
    public static void applyTextStyle(TextView view) {
        // The styling itself lives in LPFontUtils; nothing here checks the view, and styleTitle
        // below forwards to this method.
        LPFontUtils.getInstance().applyTitleStyle(view);
    }

    public static void styleTitle(TextView view) {
        applyTextStyle(view);
    }

    // ------------------------------------------------------------------ dimensions

    /** The dimension with that id when it is not 0, else the dimen resource named name; 0 if none. */
    public static float getDimension(Context context, int resId, String name) {
        // The id path uses the caller's context and wins over the name. Resources.getDimension
        // gives pixels, scaled by screen density: 16dp on a density-2 screen gives 32f. An unknown
        // name gives 0f, not an exception.
        if (resId != 0) {
            return context.getResources().getDimension(resId);
        }
        int id = identifier(name, "dimen");
        return id == 0 ? 0f : resources().getDimension(id);
    }

    /**
     * getFontSize and getSkinDimension only forward to getDimension, so a font size here is in
     * pixels too.
     */
    public static float getFontSize(Context context, int resId, String name) {
        return getDimension(context, resId, name);
    }

    public static float getSkinDimension(Context context, int resId, String name) {
        return getDimension(context, resId, name);
    }

    // ------------------------------------------------------------------ colour state lists

    /** A list that shows active when pressed, selected, checked or focused, and normal otherwise. */
    public static ColorStateList createColorStateList(int normal, int active) {
        // Four active entries then normal, matching TWO_STATES position by position. With normal
        // grey and active blue, a pressed, selected, checked or focused view is blue; a view in
        // none of those states reaches the empty spec and is grey.
        return new ColorStateList(TWO_STATES, new int[]{active, active, active, active, normal});
    }

    /**
     * Every (int normal, int active) method from here down to toggleColorStateList forwards to
     * createColorStateList with both arguments in the same order, normal first.
     */
    public static ColorStateList get(int normal, int active) {
        return createColorStateList(normal, active);
    }

    public static ColorStateList getColorStateList(int normal, int active) {
        return createColorStateList(normal, active);
    }

    public static ColorStateList blendColors(int normal, int active) {
        return createColorStateList(normal, active);
    }

    public static ColorStateList buildColorStateList(int normal, int active) {
        return createColorStateList(normal, active);
    }

    public static ColorStateList buttonColorStateList(int normal, int active) {
        return createColorStateList(normal, active);
    }

    public static ColorStateList colorState(int normal, int active) {
        return createColorStateList(normal, active);
    }

    public static ColorStateList colorStateList(int normal, int active) {
        return createColorStateList(normal, active);
    }

    public static ColorStateList colorStates(int normal, int active) {
        return createColorStateList(normal, active);
    }

    public static ColorStateList createCheckedColorList(int normal, int active) {
        return createColorStateList(normal, active);
    }

    public static ColorStateList createCheckedColorStateList(int normal, int active) {
        return createColorStateList(normal, active);
    }

    public static ColorStateList createColorDrawable(int normal, int active) {
        return createColorStateList(normal, active);
    }

    public static ColorStateList createColorFilter(int normal, int active) {
        return createColorStateList(normal, active);
    }

    public static ColorStateList createColorList(int normal, int active) {
        return createColorStateList(normal, active);
    }

    public static ColorStateList createColorSelector(int normal, int active) {
        return createColorStateList(normal, active);
    }

    public static ColorStateList createColorStates(int normal, int active) {
        return createColorStateList(normal, active);
    }

    public static ColorStateList createHighlightStateList(int normal, int active) {
        return createColorStateList(normal, active);
    }

    public static ColorStateList createPressedColorList(int normal, int active) {
        return createColorStateList(normal, active);
    }

    public static ColorStateList createPressedColorStateList(int normal, int active) {
        return createColorStateList(normal, active);
    }

    public static ColorStateList createSelectorColors(int normal, int active) {
        return createColorStateList(normal, active);
    }

    public static ColorStateList createStateColors(int normal, int active) {
        return createColorStateList(normal, active);
    }

    public static ColorStateList createStateList(int normal, int active) {
        return createColorStateList(normal, active);
    }

    public static ColorStateList createSwitchColorStateList(int normal, int active) {
        return createColorStateList(normal, active);
    }

    public static ColorStateList createTextColorSelector(int normal, int active) {
        return createColorStateList(normal, active);
    }

    public static ColorStateList createTextColors(int normal, int active) {
        return createColorStateList(normal, active);
    }

    public static ColorStateList createTintList(int normal, int active) {
        return createColorStateList(normal, active);
    }

    public static ColorStateList getCheckedColorList(int normal, int active) {
        return createColorStateList(normal, active);
    }

    public static ColorStateList getColorSelector(int normal, int active) {
        return createColorStateList(normal, active);
    }

    public static ColorStateList getPressedColorList(int normal, int active) {
        return createColorStateList(normal, active);
    }

    public static ColorStateList getThemeColor(int normal, int active) {
        return createColorStateList(normal, active);
    }

    public static ColorStateList getTintColors(int normal, int active) {
        return createColorStateList(normal, active);
    }

    public static ColorStateList pressedColors(int normal, int active) {
        return createColorStateList(normal, active);
    }

    public static ColorStateList stateColors(int normal, int active) {
        return createColorStateList(normal, active);
    }

    public static ColorStateList stateList(int normal, int active) {
        return createColorStateList(normal, active);
    }

    public static ColorStateList toggleColorStateList(int normal, int active) {
        return createColorStateList(normal, active);
    }

    // ------------------------------------------------------------------ drawables by name

    /** The drawable (or mipmap) resource named name; null when there is none. */
    public static Drawable getDrawable(String name) {
        // The drawable folder is tried before mipmap, so a name present in both resolves to the
        // drawable one.
        int id = identifier(name, "drawable");
        if (id == 0) {
            id = identifier(name, "mipmap");
        }
        // The returned drawable may share its state with others from the same resource; callers
        // that tint it go through wrapDrawable or tintDrawable first.
        return id == 0 ? null : resources().getDrawable(id);
    }

    /** The drawable with that id when it is not 0, else the one named name. */
    public static Drawable getDrawable(Context context, int resId, String name) {
        // A non-zero id is read through the caller's context and the name is ignored; with id 0
        // the name lookup above runs instead.
        if (resId != 0) {
            return context.getResources().getDrawable(resId);
        }
        return getDrawable(name);
    }

    /** The drawable named name, tinted with color; null when there is none. */
    public static Drawable getDrawable(String name, int color) {
        Drawable drawable = getDrawable(name);
        // Mutating before tinting keeps the colour from reaching other drawables loaded from the
        // same resource; an unknown name gives null, not an untinted default.
        return drawable == null ? null : tintDrawable(wrapDrawable(drawable), color);
    }

    /** The drawable with that id, tinted with the list; null when there is none. */
    public static Drawable getDrawable(int resId, ColorStateList colors) {
        // Id 0 gives null instead of a lookup, which would throw Resources.NotFoundException;
        // non-zero ids are read from resources(), not from a context.
        if (resId == 0) {
            return null;
        }
        return tintDrawable(wrapDrawable(resources().getDrawable(resId)), colors);
    }

    /**
     * A state drawable: the drawable named selectedName tinted selectedColor when pressed,
     * selected or checked, else the one named normalName tinted normalColor.
     */
    public static Drawable getStateDrawable(Context context, String normalName, int normalColor,
                                            String selectedName, int selectedColor) {
        // Each half is found and tinted on its own, so either one may be null here.
        Drawable normal = getDrawable(normalName, normalColor);
        Drawable selected = getDrawable(selectedName, selectedColor);
        if (normal == null || selected == null) {
            // With one half missing, the other comes back alone with one colour for all states;
            // with both missing the result is null.
            return normal != null ? normal : selected;
        }
        StateListDrawable states = new StateListDrawable();
        // Matched in order, first match wins, so the empty spec must stay last. Unlike
        // createColorStateList, focused is not listed, so a focused but unpressed view shows the
        // normal drawable.
        states.addState(new int[]{android.R.attr.state_pressed}, selected);
        states.addState(new int[]{android.R.attr.state_selected}, selected);
        states.addState(new int[]{android.R.attr.state_checked}, selected);
        states.addState(new int[]{}, normal);
        return states;
    }

    /**
     * The context-free forms pass the application instance; this and getSelectorDrawable below
     * differ only in name.
     */
    public static Drawable getStateDrawable(String normalName, int normalColor, String selectedName, int selectedColor) {
        return getStateDrawable(context(), normalName, normalColor, selectedName, selectedColor);
    }

    public static Drawable getSelectorDrawable(String normalName, int normalColor, String selectedName, int selectedColor) {
        return getStateDrawable(context(), normalName, normalColor, selectedName, selectedColor);
    }

    /**
     * The five-argument forms from here to createIconStateDrawable forward to getStateDrawable
     * with the same arguments.
     */
    public static Drawable getDrawable(Context context, String normalName, int normalColor,
                                       String selectedName, int selectedColor) {
        return getStateDrawable(context, normalName, normalColor, selectedName, selectedColor);
    }

    public static Drawable createSelector(Context context, String normalName, int normalColor,
                                          String selectedName, int selectedColor) {
        return getStateDrawable(context, normalName, normalColor, selectedName, selectedColor);
    }

    public static Drawable createStateDrawable(Context context, String normalName, int normalColor,
                                               String selectedName, int selectedColor) {
        return getStateDrawable(context, normalName, normalColor, selectedName, selectedColor);
    }

    public static Drawable createIconStateDrawable(Context context, String normalName, int normalColor,
                                                   String selectedName, int selectedColor) {
        return getStateDrawable(context, normalName, normalColor, selectedName, selectedColor);
    }

    /** The id of the drawable resource named name, 0 if there is none. */
    public static int getResourceId(String name) {
        // Only the drawable type is searched, unlike getDrawable(name): a name that exists only as
        // a mipmap gives 0 here though getDrawable finds it.
        return identifier(name, "drawable");
    }

    /**
     * This and the one-argument Drawable methods after it down to getCustomDrawable forward to
     * getDrawable(name), null for unknown names.
     */
    public static Drawable drawable(String name) {
        return getDrawable(name);
    }

    public static Drawable getDrawableByName(String name) {
        return getDrawable(name);
    }

    public static Drawable getNamedDrawable(String name) {
        return getDrawable(name);
    }

    public static Drawable getResourceDrawable(String name) {
        return getDrawable(name);
    }

    public static Drawable getSkinDrawable(String name) {
        return getDrawable(name);
    }

    public static Drawable loadDrawable(String name) {
        return getDrawable(name);
    }

    public static Drawable getCustomDrawable(String name) {
        return getDrawable(name);
    }

    /** The skin's plain button background. */
    public static Drawable getDefaultBackground() {
        // Null when the current resources hold no drawable or mipmap named btn_background.
        return getDrawable("btn_background");
    }

    /**
     * The (context, resId, name) forms from here to loadSkinDrawable all forward to
     * getDrawable(context, resId, name).
     */
    public static Drawable getDrawableByName(Context context, int resId, String name) {
        return getDrawable(context, resId, name);
    }

    public static Drawable getNamedDrawable(Context context, int resId, String name) {
        return getDrawable(context, resId, name);
    }

    public static Drawable getSkinDrawable(Context context, int resId, String name) {
        return getDrawable(context, resId, name);
    }

    public static Drawable loadDrawable(Context context, int resId, String name) {
        return getDrawable(context, resId, name);
    }

    public static Drawable loadIcon(Context context, int resId, String name) {
        return getDrawable(context, resId, name);
    }

    public static Drawable loadResourceDrawable(Context context, int resId, String name) {
        return getDrawable(context, resId, name);
    }

    public static Drawable loadSkinDrawable(Context context, int resId, String name) {
        return getDrawable(context, resId, name);
    }

    /**
     * This and the three (name, color) methods after it forward to getDrawable(name, color), so
     * the result is already mutated and tinted.
     */
    public static Drawable drawableByName(String name, int color) {
        return getDrawable(name, color);
    }

    public static Drawable getSkinDrawable(String name, int color) {
        return getDrawable(name, color);
    }

    public static Drawable getTintedDrawable(String name, int color) {
        return getDrawable(name, color);
    }

    public static Drawable loadTintedDrawable(String name, int color) {
        return getDrawable(name, color);
    }

    // ------------------------------------------------------------------ drawable forms and tints

    /** A copy of the drawable that can be tinted without changing others from the same resource. */
    public static Drawable wrapDrawable(Drawable drawable) {
        // mutate() stops this drawable sharing its state with others from the same resource, so a
        // later tint or filter affects only it; null stays null.
        return drawable == null ? null : drawable.mutate();
    }

    /**
     * Every single-Drawable method from here down to getSelectorDrawable forwards to wrapDrawable
     * and adds nothing else.
     */
    public static Drawable wrap(Drawable drawable) {
        return wrapDrawable(drawable);
    }

    public static Drawable mutateDrawable(Drawable drawable) {
        return wrapDrawable(drawable);
    }

    public static Drawable applySkin(Drawable drawable) {
        return wrapDrawable(drawable);
    }

    public static Drawable getModeDrawable(Drawable drawable) {
        return wrapDrawable(drawable);
    }

    public static Drawable getSkinDrawable(Drawable drawable) {
        return wrapDrawable(drawable);
    }

    public static Drawable getTintedDrawable(Drawable drawable) {
        return wrapDrawable(drawable);
    }

    public static Drawable skinDrawable(Drawable drawable) {
        return wrapDrawable(drawable);
    }

    public static Drawable toSkinDrawable(Drawable drawable) {
        return wrapDrawable(drawable);
    }

    public static Drawable toStateDrawable(Drawable drawable) {
        return wrapDrawable(drawable);
    }

    public static Drawable createStateDrawable(Drawable drawable) {
        return wrapDrawable(drawable);
    }

    public static Drawable getSelectorDrawable(Drawable drawable) {
        return wrapDrawable(drawable);
    }

    /** A grey copy of the drawable, ready to be tinted. */
    public static Drawable toMonochrome(Drawable drawable) {
        Drawable copy = wrapDrawable(drawable);
        if (copy != null) {
            // A saturation of 0 maps every colour to a grey of the same luminance, while alpha is
            // kept.
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0f);
            // tintDrawable clears colour filters first, so passing the result to it replaces this
            // grey filter with the tint rather than tinting the grey image.
            copy.setColorFilter(new ColorMatrixColorFilter(matrix));
        }
        return copy;
    }

    /** The drawable tinted with the list; null stays null. */
    public static Drawable tintDrawable(Drawable drawable, ColorStateList colors) {
        if (drawable == null) {
            return null;
        }
        // mutate() keeps the tint and the cleared filter on this drawable only, not on others from
        // the same resource.
        Drawable copy = drawable.mutate();
        // A colour filter would take the place of the tint, so it is cleared first.
        copy.clearColorFilter();
        // The tint follows the drawable's state, so a list from createColorStateList switches
        // colour when the view is pressed; a null list removes the tint.
        copy.setTintList(colors);
        return copy;
    }

    /** The drawable tinted with one colour; null stays null. */
    public static Drawable tintDrawable(Drawable drawable, int color) {
        // ColorStateList.valueOf makes a list with one colour for every state, so the tint never
        // changes with state.
        return tintDrawable(drawable, ColorStateList.valueOf(color));
    }

    /**
     * From here to the end, each method forwards to one of the two tintDrawable forms above,
     * choosing the form by whether it receives a ColorStateList or an int.
     */
    public static Drawable tintDrawable(Context context, Drawable drawable, int color) {
        return tintDrawable(drawable, color);
    }

    public static Drawable applyTint(Drawable drawable, ColorStateList colors) {
        return tintDrawable(drawable, colors);
    }

    public static Drawable applyTint(Drawable drawable, int color) {
        return tintDrawable(drawable, color);
    }

    public static Drawable applyTintList(Drawable drawable, ColorStateList colors) {
        return tintDrawable(drawable, colors);
    }

    public static Drawable combineDrawables(Drawable drawable, ColorStateList colors) {
        return tintDrawable(drawable, colors);
    }

    public static Drawable skinDrawable(Drawable drawable, ColorStateList colors) {
        return tintDrawable(drawable, colors);
    }

    public static Drawable skinDrawable(Drawable drawable, int color) {
        return tintDrawable(drawable, color);
    }

    public static Drawable tint(Drawable drawable, ColorStateList colors) {
        return tintDrawable(drawable, colors);
    }

    public static Drawable tintDrawableStates(Drawable drawable, ColorStateList colors) {
        return tintDrawable(drawable, colors);
    }

    public static Drawable tintDrawableWithList(Drawable drawable, ColorStateList colors) {
        return tintDrawable(drawable, colors);
    }

    public static Drawable tintWithColorList(Drawable drawable, ColorStateList colors) {
        return tintDrawable(drawable, colors);
    }

    public static Drawable tintWithColors(Drawable drawable, ColorStateList colors) {
        return tintDrawable(drawable, colors);
    }

    public static Drawable createTintedDrawable(Context context, Drawable drawable, int color) {
        return tintDrawable(drawable, color);
    }

    public static Drawable getSkinDrawable(Context context, Drawable drawable, int color) {
        return tintDrawable(drawable, color);
    }

    public static Drawable getTintedDrawable(Context context, Drawable drawable, int color) {
        return tintDrawable(drawable, color);
    }

    public static Drawable tintDrawableColor(Context context, Drawable drawable, int color) {
        return tintDrawable(drawable, color);
    }

    public static Drawable tintDrawableWithColor(Context context, Drawable drawable, int color) {
        return tintDrawable(drawable, color);
    }

    public static Drawable tintWithColor(Context context, Drawable drawable, int color) {
        return tintDrawable(drawable, color);
    }

    public static Drawable tintWithContext(Context context, Drawable drawable, int color) {
        return tintDrawable(drawable, color);
    }
}
