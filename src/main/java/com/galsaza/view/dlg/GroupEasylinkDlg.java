/*
 * Edits a list of EasylinkEntry objects in place. The name field starts with the first entry's
 * group name, and each entry's check box writes its state straight into that entry. Cancel only
 * dismisses and keeps any toggles already made. Confirm passes the same list and the trimmed name
 * to the callback without closing the dialog.
 */
package com.galsaza.view.dlg;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.zalsabex.SkinStrings;
import com.galsaza.model.DeviceItem;
import com.galsaza.view.pagesmsccontent.easylink.mz_easylink.fabriq.model.EasylinkEntry;

import java.util.List;

/**
 * Lets the user pick the speakers of a group and name it. The first entry is the group's master and
 * stays selected; every other entry has a check box. Confirm hands the entries, with their new
 * selection, and the name to the callback.
 */
public class GroupEasylinkDlg extends Dialog {

    public interface Callback {
        void onConfirm(List<EasylinkEntry> list, String groupName);
    }

    private final List<EasylinkEntry> entries;
    private final EditText nameEdit;
    private Callback callback;

    /**
     * The entries list must be non-null because isEmpty, size and get are called on it. An empty
     * list gives only the name field and the buttons.
     */
    public GroupEasylinkDlg(Context context, final List<EasylinkEntry> entries) {
        super(context, com.galsaza.AudioCast.R.style.CustomDialog);
        this.entries = entries;
        LinearLayout box = DialogLayouts.column(context, Color.WHITE);
        nameEdit = new EditText(context);
        nameEdit.setSingleLine(true);
        nameEdit.setHint(SkinStrings.getString("devicelist_Group_name"));
        // The name is prefilled only when the first entry has a device with a non-null group name;
        // otherwise the hint shows.
        if (!entries.isEmpty() && entries.get(0).getDevice() != null
                && entries.get(0).getDevice().groupName != null)
            nameEdit.setText(entries.get(0).getDevice().groupName);
        box.addView(nameEdit);
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < entries.size(); i++) {
            final EasylinkEntry entry = entries.get(i);
            DeviceItem device = entry.getDevice();
            CheckBox check = new CheckBox(context);
            // An entry without a device gets an unlabeled check box instead of failing.
            check.setText(device == null ? "" : device.Name);
            check.setChecked(entry.isSelected());
            // Index 0 is disabled so the master's state cannot be changed, but its initial check
            // still comes from isSelected.
            check.setEnabled(i != 0);
            check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The entry changes at once, so the caller's list holds the toggle even if the
                    // user later cancels.
                    entry.setSelected(isChecked);
                }
            });
            list.addView(check);
        }
        ScrollView scroll = new ScrollView(context);
        scroll.addView(list);
        // Zero height with weight 1 makes the scroll area take the space left by the name field
        // and the button row, so a long list scrolls there.
        box.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        Button[] buttons = DialogLayouts.addButtonRow(box, SkinStrings.getString("devicelist_Cancel"),
                SkinStrings.getString("devicelist_Confirm"));
        Button cancel = buttons[0];
        Button confirm = buttons[1];
        setContentView(box);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirm does not dismiss, so closing is left to the callback. A blank field
                // arrives as an empty string after trim.
                if (callback != null)
                    callback.onConfirm(GroupEasylinkDlg.this.entries, nameEdit.getText().toString().trim());
            }
        });
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }
}
