/*
 * Base type for the holders TidalCommonAdapter creates; bind does nothing here, and subclasses
 * override it to fill their views from an entry and a position.
 */
package com.zentalia.lpmstidalui.viewholder;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zentalia.lpmdpkit.bean.LPPlayMusicList;

/**
 * Tidal视图控制Holder的父类
 */

public class BaseHolder extends RecyclerView.ViewHolder {
    public BaseHolder(@NonNull View itemView) {
        super(itemView);
    }

    public void bind(LPPlayMusicList playlist,int position){

    }

}
