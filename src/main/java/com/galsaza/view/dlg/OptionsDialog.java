package com.galsaza.view.dlg;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galsaza.adapter.SongOptionAdapter;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.SongOptionItem;

import config.ThemeColors;

import java.util.ArrayList;
import java.util.List;

/**
 * Menu of options for one track, shown from the bottom of the screen. It keeps the track list and
 * the selected position that the option actions read, lists the visible options, and tells the
 * click listener the position of the tapped option in the full option list. A cancel line under
 * the options closes it.
 */
public class OptionsDialog extends PopupWindow {

    public interface OnDialogOptionClickListener {
        void onOptionClick(int position, List<SongOptionItem> songOptionItems);
    }

    public interface OnDialogDismissListener {
        void onDialogDismiss();
    }

    /** The tracks the menu was opened on, and the one it is for. */
    public List<AlbumInfo> albumInfos = new ArrayList<AlbumInfo>();
    public int selectedPosition = 0;

    private final SongOptionAdapter adapter;
    private List<SongOptionItem> optionItems = new ArrayList<SongOptionItem>();
    private final List<SongOptionItem> visibleItems = new ArrayList<SongOptionItem>();
    private OnDialogOptionClickListener optionClickListener;
    private OnDialogDismissListener dismissListener;
    private final TextView cancelView;

    public OptionsDialog(Context context) {
        super(context);
        ListView listView = new ListView(context);
        adapter = new SongOptionAdapter(context);
        adapter.setOptions(visibleItems);
        listView.setAdapter(adapter);
        listView.setBackgroundColor(ThemeColors.colorContentBg);
        cancelView = new TextView(context);
        cancelView.setText("Cancel");
        cancelView.setTextColor(ThemeColors.colorText);
        cancelView.setGravity(Gravity.CENTER);
        int pad = (int) (14 * context.getResources().getDisplayMetrics().density);
        cancelView.setPadding(pad, pad, pad, pad);
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.addView(listView);
        box.addView(cancelView);
        setContentView(box);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(ThemeColors.colorContentBg));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SongOptionItem item = visibleItems.get(position);
                if (!item.bEnable)
                    return;
                if (optionClickListener != null)
                    optionClickListener.onOptionClick(optionItems.indexOf(item), optionItems);
            }
        });
        setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (dismissListener != null)
                    dismissListener.onDialogDismiss();
            }
        });
    }

    public void setAlbumInfos(List<AlbumInfo> list, int selectPosition) {
        albumInfos = list;
        selectedPosition = selectPosition;
    }

    /**
     * Takes the full option list; only the visible ones are listed.
     */
    public void setOptionItems(List<SongOptionItem> items) {
        optionItems = items;
        visibleItems.clear();
        if (items != null) {
            for (SongOptionItem item : items) {
                if (item.bVisible)
                    visibleItems.add(item);
            }
        }
        adapter.notifyDataSetChanged();
    }

    /** The label of the cancel line. */
    public void setCancelText(String text) {
        cancelView.setText(text);
    }

    public void setOnDialogOptionClickListener(OnDialogOptionClickListener listener) {
        this.optionClickListener = listener;
    }

    public void setOnDialogDismissListener(OnDialogDismissListener listener) {
        this.dismissListener = listener;
    }
}
