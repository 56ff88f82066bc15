/*
 * Applies a fixed typography scale to Android text views. A lazily built singleton reads four
 * pixel sizes from app dimension resources, and the public style methods map a text role to one of
 * those sizes plus a default regular or bold typeface. Callers pick a role through applyTextStyle,
 * or use applyTitleStyle, applyBodyTitleStyle and applyButtonStyle. Those three go through shared
 * helpers that set the size first and the typeface second. Sizes are read once and cached, so
 * later resource changes are not reflected.
 */
package com.zalsabex.font;

import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.galsaza.AudioCast.R;
import com.galsaza.app.WAApplication;

public class LPFontUtils {

    private int xlSize;
    private int lSize;
    private int mSize;
    private int sSize;

    /**
     * Set once by getInstance; the outer null check lets later callers skip the lock after the
     * instance exists.
     */
    private static LPFontUtils instance;

    public static LPFontUtils getInstance() {
        if (null == instance) {
            synchronized (LPFontUtils.class) {
                if (null == instance) {
                    instance = new LPFontUtils();
                }
            }
        }

        return instance;
    }

    /**
     * Reads WAApplication.appResources, so that field must be set before the first getInstance
     * call; each size is cached in pixels, e.g. font_16 becomes lSize.
     */
    private LPFontUtils() {
        xlSize = WAApplication.appResources.getDimensionPixelSize(R.dimen.font_18);
        lSize = WAApplication.appResources.getDimensionPixelSize(R.dimen.font_16);
        mSize = WAApplication.appResources.getDimensionPixelSize(R.dimen.font_14);
        sSize = WAApplication.appResources.getDimensionPixelSize(R.dimen.font_12);
    }

    /**
     * Package-private, so outside callers choose a text role rather than a raw size.
     */
    enum LP_Enum_Text_Size {
        Text_Size_XL,
        Text_Size_L,
        Text_Size_M,
        Text_Size_S
    }

    public enum LP_Enum_Text_Type {

        /** 特殊字体 常规 */
        Text_Special_Regular,

        /** 特殊字体 粗体 */
        Text_Special_Bold,

        /** 各级标题 或 重要文字 */
        Text_Title,

        /** 正文标题 */
        Text_Body_Title,

        /** 选项卡命名 */
        Text_Tab,

        /** 按钮命名 */
        Text_Button,

        /** 正文、链接及正文类其他 */
        Text_Body_Normal,

        /** 注释、说明、附加信息或其他 */
        Text_Caption,

        /** 歌词 和 播放中的歌曲备注 */
        Text_Song_Note
    }

    /**
     * Maps a size to its cached pixel value; a null argument matches no branch and falls back to
     * lSize.
     */
    private int getTextSizePx(LP_Enum_Text_Size size) {
        if (size == LP_Enum_Text_Size.Text_Size_XL) {
            return xlSize;
        } else if (size == LP_Enum_Text_Size.Text_Size_L) {
            return lSize;
        } else if (size == LP_Enum_Text_Size.Text_Size_M) {
            return mSize;
        } else if (size == LP_Enum_Text_Size.Text_Size_S) {
            return sSize;
        }
        return lSize;
    }

    /**
     * Sizes are already pixels from getDimensionPixelSize, so COMPLEX_UNIT_PX applies them as-is;
     * SP would scale them a second time by the user's font setting.
     */
    private void applyTextSize(View view, LP_Enum_Text_Size size) {
        if (view == null) {
            return;
        }
        float tmpSize = getTextSizePx(size);
        if (view instanceof TextView) {
            ((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_PX, tmpSize);
        } else if (view instanceof Button) {
            ((Button) view).setTextSize(TypedValue.COMPLEX_UNIT_PX, tmpSize);
        } else if (view instanceof EditText) {
            ((EditText) view).setTextSize(TypedValue.COMPLEX_UNIT_PX, tmpSize);
        } else if (view instanceof RadioButton) {
            ((RadioButton) view).setTextSize(TypedValue.COMPLEX_UNIT_PX, tmpSize);
        }
    }

    /**
     * A null view fails every instanceof test, so the call then does nothing.
     */
    private void applyBoldTypeface(View view) {
        // Uses the platform default family in bold, replacing any custom typeface the view had.
        Typeface tf = Typeface.defaultFromStyle(Typeface.BOLD);
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(tf);
        } else if (view instanceof Button) {
            ((Button) view).setTypeface(tf);
        } else if (view instanceof EditText) {
            ((EditText) view).setTypeface(tf);
        } else if (view instanceof RadioButton) {
            ((RadioButton) view).setTypeface(tf);
        }
    }

    private void applyRegularTypeface(View view) {
        if (view == null) {
            return;
        }

        Typeface tf = Typeface.defaultFromStyle(Typeface.NORMAL);
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(tf);
        } else if (view instanceof Button) {
            ((Button) view).setTypeface(tf);
        } else if (view instanceof EditText) {
            ((EditText) view).setTypeface(tf);
        } else if (view instanceof RadioButton) {
            ((RadioButton) view).setTypeface(tf);
        }
    }

    /**
     * Always applies the L size; only Text_Title, Text_Tab and Text_Body_Title change the
     * typeface, and any other type keeps the view's current one.
     */
    private void applyTitleTypeStyle(View view, LP_Enum_Text_Type textType) {

        applyTextSize(view, LP_Enum_Text_Size.Text_Size_L);

        if (textType == LP_Enum_Text_Type.Text_Title) {

            applyRegularTypeface(view);
        } else if (textType == LP_Enum_Text_Type.Text_Tab) {

            applyRegularTypeface(view);
        } else if (textType == LP_Enum_Text_Type.Text_Body_Title) {
            applyBoldTypeface(view);
        }
    }

    public void applyTitleStyle(View view) {
        applyTitleTypeStyle(view, LP_Enum_Text_Type.Text_Title);
    }

    public void applyBodyTitleStyle(View view) {
        applyTitleTypeStyle(view, LP_Enum_Text_Type.Text_Body_Title);
    }

    /**
     * Applies the M size; Text_Button and Text_Body_Normal get the regular typeface, and other
     * types keep theirs.
     */
    private void applyButtonTypeStyle(View view, LP_Enum_Text_Type textType) {

        applyTextSize(view, LP_Enum_Text_Size.Text_Size_M);

        if (textType == LP_Enum_Text_Type.Text_Button) {

            applyRegularTypeface(view);
        } else if (textType == LP_Enum_Text_Type.Text_Body_Normal) {
            applyRegularTypeface(view);
        }
    }

    /**
     * Uses the M size, whereas applyTextStyle with Text_Button uses L.
     */
    public void applyButtonStyle(View view) {
        applyButtonTypeStyle(view, LP_Enum_Text_Type.Text_Button);
    }

    /**
     * Each role sets the typeface before the size, and a null or unlisted type changes nothing.
     * Example: Text_Caption gives the regular face at sSize (font_12), and Text_Special_Bold gives
     * bold at xlSize (font_18).
     */
    public void applyTextStyle(View view, LP_Enum_Text_Type textType) {

        if (textType == LP_Enum_Text_Type.Text_Special_Regular) {

            applyRegularTypeface(view);

            applyTextSize(view, LP_Enum_Text_Size.Text_Size_XL);
        } else if (textType == LP_Enum_Text_Type.Text_Special_Bold) {

            applyBoldTypeface(view);

            applyTextSize(view, LP_Enum_Text_Size.Text_Size_XL);
        } else if (textType == LP_Enum_Text_Type.Text_Title) {

            applyRegularTypeface(view);

            applyTextSize(view, LP_Enum_Text_Size.Text_Size_L);
        } else if (textType == LP_Enum_Text_Type.Text_Body_Title) {

            applyBoldTypeface(view);

            applyTextSize(view, LP_Enum_Text_Size.Text_Size_L);
        } else if (textType == LP_Enum_Text_Type.Text_Tab) {

            applyRegularTypeface(view);

            applyTextSize(view, LP_Enum_Text_Size.Text_Size_L);
        } else if (textType == LP_Enum_Text_Type.Text_Button) {

            applyRegularTypeface(view);

            applyTextSize(view, LP_Enum_Text_Size.Text_Size_L);
        } else if (textType == LP_Enum_Text_Type.Text_Body_Normal) {

            applyRegularTypeface(view);

            applyTextSize(view, LP_Enum_Text_Size.Text_Size_M);
        } else if (textType == LP_Enum_Text_Type.Text_Caption) {

            applyRegularTypeface(view);

            applyTextSize(view, LP_Enum_Text_Size.Text_Size_S);
        } else if (textType == LP_Enum_Text_Type.Text_Song_Note) {

            applyRegularTypeface(view);

            applyTextSize(view, LP_Enum_Text_Size.Text_Size_S);
        }
    }
}
