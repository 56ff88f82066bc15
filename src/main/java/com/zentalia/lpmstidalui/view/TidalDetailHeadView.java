package com.zentalia.lpmstidalui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.zentalia.lpmstidalui.R;

/**
 * The header above a TIDAL playlist, album or artist page: its cover on a background made from the
 * cover, and the play, preset and favourite buttons.
 */
public class TidalDetailHeadView extends RelativeLayout {
    public TidalDetailHeadView(Context context) {
        super(context);
        init(context);
    }

    public TidalDetailHeadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public void init(Context context) {
        inflate(context, R.layout.view_new_tidal_detail_header, this);
    }
}
