/*
 * Custom RelativeLayout whose constructors all inflate the create-new-playlist layout into itself,
 * so its children come only from that layout resource.
 */
package com.zentalia.lpmstidalui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.zentalia.lpmstidalui.R;

public class TidalCreatePlaylistView extends RelativeLayout {

    public TidalCreatePlaylistView(Context context) {
        super(context);
        init(context);
    }

    public TidalCreatePlaylistView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TidalCreatePlaylistView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Each call attaches the layout's children to this view, which is why every constructor calls
     * it once.
     */
    public void init(Context context) {
        inflate(context, R.layout.view_new_tidal_create_new_playlist, this);

    }
}
