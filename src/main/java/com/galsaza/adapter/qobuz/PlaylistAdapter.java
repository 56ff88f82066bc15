package com.galsaza.adapter.qobuz;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.galsaza.AudioCast.R;
import com.galsaza.model.qobuz.QobuzBaseItem;
import com.galsaza.model.qobuz.QobuzPlaylistItem;

import java.util.List;

/**
 * Playlists of the user or found by search. In edit mode each row shows a delete mark; tapping it
 * marks the row, tapping the delete button of a marked row asks to delete it, and tapping a row
 * refreshes the marks. Out of edit mode a tapped row tells the item listener, or without one the
 * list's own item click listener.
 */
public class PlaylistAdapter extends QobuzItemsAdapter<QobuzBaseItem> {
    private boolean editMode = false;
    private OnItemClickListener itemClickListener;
    private OnDeleteStatusListener deleteStatusListener;
    private OnDeleteClickListener deleteClickListener;
    private OnRefreshClickListener refreshClickListener;

    public PlaylistAdapter(Context context, Fragment fragment) {
        super(context, R.layout.item_qobuz_row);
    }

    public void setItems(List<QobuzBaseItem> items) {
        replaceItems(items);
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setOnDeleteStatusListener(OnDeleteStatusListener listener) {
        this.deleteStatusListener = listener;
    }

    public void setOnDeleteClickListener(OnDeleteClickListener listener) {
        this.deleteClickListener = listener;
    }

    public void setOnRefreshClickListener(OnRefreshClickListener listener) {
        this.refreshClickListener = listener;
    }

    @Override
    protected void bind(View cell, QobuzBaseItem item, final int position) {
        QobuzPlaylistItem playlist = (QobuzPlaylistItem) item;
        QobuzItemViews.bind(cell, playlist.name, playlist.owner_name, QobuzItemViews.first(playlist.image_large));
        View deleteMark = cell.findViewById(R.id.qobuz_item_check);
        TextView deleteButton = (TextView) cell.findViewById(R.id.qobuz_item_action);
        deleteMark.setVisibility(editMode ? View.VISIBLE : View.GONE);
        deleteButton.setVisibility(editMode && playlist.bClickedDel ? View.VISIBLE : View.GONE);
        deleteButton.setText(R.string.qobuz_item_delete);
        deleteMark.setOnClickListener(v -> {
            if (deleteStatusListener != null) {
                deleteStatusListener.onDeleteStatusChanged(position);
            }
        });
        deleteButton.setOnClickListener(v -> {
            if (deleteClickListener != null) {
                deleteClickListener.onDeleteClick(position);
            }
        });
        cell.setOnClickListener(v -> {
            if (editMode && refreshClickListener != null) {
                refreshClickListener.onRefreshClick(position);
            } else if (!editMode && itemClickListener != null) {
                itemClickListener.onItemClick(position);
            } else if (!editMode && cell.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) cell.getParent();
                list.performItemClick(cell, position, list.getItemIdAtPosition(position));
            }
        });
    }

    /**
     * Told which playlist was tapped.
     */
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Told which row's delete mark was tapped.
     */
    public interface OnDeleteStatusListener {
        void onDeleteStatusChanged(int position);
    }

    /**
     * Told which row's delete button was tapped.
     */
    public interface OnDeleteClickListener {
        void onDeleteClick(int position);
    }

    /**
     * Told which row was tapped in edit mode.
     */
    public interface OnRefreshClickListener {
        void onRefreshClick(int position);
    }
}
