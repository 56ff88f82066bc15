/*
 * Shows a list of saved custom radio URLs, lets the user type a URL to play and bookmark it, and
 * in edit mode lets the user check entries to rename or delete them. Entries come from
 * CustomRadioStore into the items field. That list is shared by the adapter, the click listeners
 * and the handler. Each change to the list is saved back to the store and then posted to the
 * handler, which refreshes the adapter and the bottom buttons. Edit mode is a flag toggled by the
 * header button; applyEditMode copies it into each entry's bEdit and clears all checks.
 */
package com.galsaza.view.pagesmsccontent.radiotune;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.DeviceActions;
import com.galsaza.action.tune.CustomRadioStore;
import com.galsaza.action.tune.TuneCustomRadioAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.tunein.TuneCustomRadioItem;
import com.galsaza.utils.StringUtils;
import com.galsaza.utils.IotResponses.ResultCallback;
import com.galsaza.view.dlg.NameInputDialog;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import config.ThemeColors;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Fragment for the custom URL page; view fields are filled by initViews, and items holds the
 * entries the list shows.
 */
public class FragCustomRadioTuneIn extends FragTabTuneInBase {

    View rootView;
    View headerView;

    Button backButton = null;
    Button editButton = null;
    TextView titleView = null;

    Button playButton, renameButton, deleteButton;
    ListView historyListView;
    EditText urlEditText;
    LinearLayout normalLayout, editLayout;
    RelativeLayout urlLayout;

    TuneCustomRadioAdapter radioAdapter;
    /**
     * Replaced by loadItems with the store's list on each initViews, so indices from the adapter
     * refer to this list.
     */
    List<TuneCustomRadioItem> items = new ArrayList<>();
    /**
     * Set by the header button before its message is posted, so the handler reads the new value
     * when it runs.
     */
    boolean editMode = false;

    // List and button updates for edit, rename and remove actions are posted through this handler
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Each message carries its action name under "Key"; only "Item_Edit" also carries
            // "Curr_Index".
            Bundle bd = msg.getData();
            String key = bd.getString("Key");
            if (key == "More_Edit") {
                if (editMode)
                {
                    editButton.setText(SkinStrings.getString("Done"));

                    // applyEditMode clears every check, so the count below is always 0 here and
                    // the rename/delete bar is shown on entering edit mode.
                    applyEditMode();
                    int nCheckedCount = countCheckedEdits();
                    updateBottomButtons(nCheckedCount);
                    if (radioAdapter != null)
                        radioAdapter.notifyDataSetChanged();
                } else {
                    editButton.setText(SkinStrings.getString("Edit"));
                    applyEditMode();
                    if (radioAdapter != null)
                        radioAdapter.notifyDataSetChanged();
                    updateBottomButtons(0);
                }
            } else if (key == "Item_Edit") {
                // Position from the adapter click; an out-of-range index would throw from
                // items.get.
                int nIndex = bd.getInt("Curr_Index");

                if (items == null || items.size() == 0)
                    return;

                TuneCustomRadioItem curr = items.get(nIndex);
                // Tapping an entry toggles its check; a checked entry's link is shown in the URL
                // field so the user sees what is selected.
                curr.bChecked = !curr.bChecked;
                items.set(nIndex, curr);
                if (curr.bChecked)
                    urlEditText.setText(curr.link);
                else
                    urlEditText.setText("");

                int nCheckedCount = countCheckedEdits();
                // Example: with two entries checked the count is 2, so the normal bar returns with
                // the play button reading "Delete".
                updateBottomButtons(nCheckedCount);
                updateEditButton();
                if (radioAdapter != null) {
                    radioAdapter.setItems(items);
                    radioAdapter.notifyDataSetChanged();
                }
            } else if (key == "Rename_Edit") {
                updateEditButton();
                if (radioAdapter != null) {
                    radioAdapter.setItems(items);
                    radioAdapter.notifyDataSetChanged();
                }
            } else if (key == "Remove_Click") {
                // Entries were already removed from items by deleteChecked; this persists the
                // shorter list.
                saveItems(items);
                updateEditButton();
                if (radioAdapter != null) {
                    radioAdapter.setItems(items);
                    radioAdapter.notifyDataSetChanged();
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept across view re-creation; it must be detached from its old
        // parent first, because Android refuses to add a view that already has a parent.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_custom_radio_tunein, container, false);
        } else {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }

        // initViews must run before bindListeners, because bindListeners attaches a listener to
        // the adapter that initViews creates.
        initViews();
        bindListeners();
        applyTheme();
        return rootView;
    }

    @Override
    public void initViews() {
        // Looks up views, resets edit mode and the URL field, then builds a new adapter from the
        // stored entries; edit state is never carried over into a new view.
        headerView = rootView.findViewById(R.id.custom_radio_header);
        backButton = headerView.findViewById(R.id.vback);
        titleView = headerView.findViewById(R.id.vtitle);
        SkinStrings.applyTextStyle(titleView);

        urlLayout = rootView.findViewById(R.id.url_layout);

        playButton = rootView.findViewById(R.id.btn_play);
        renameButton = rootView.findViewById(R.id.btn_rename);
        deleteButton = rootView.findViewById(R.id.btn_delete);
        normalLayout = rootView.findViewById(R.id.layout_1);
        editLayout = rootView.findViewById(R.id.layout_2);
        historyListView = rootView.findViewById(R.id.list_history);
        urlEditText = rootView.findViewById(R.id.edit_uri);

        editButton = headerView.findViewById(R.id.vmore);
        // Each new view starts outside edit mode, matching loadItems, which clears every bEdit and
        // bChecked.
        editMode = false;
        editButton.setVisibility(View.VISIBLE);
        urlEditText.setText("");
        editButton.setBackground(null);
        editButton.setText(SkinStrings.getString("Edit"));
        normalLayout.setVisibility(View.VISIBLE);
        editLayout.setVisibility(View.GONE);
        titleView.setText(SkinStrings.getString("Custom URL").toUpperCase());

        initPageView(rootView);

        playButton.setText(SkinStrings.getString("Play"));
        renameButton.setText(SkinStrings.getString("Rename"));
        deleteButton.setText(SkinStrings.getString("Delete"));

        radioAdapter = new TuneCustomRadioAdapter(getActivity());
        // The adapter gets the same list object that loadItems assigns to items.
        radioAdapter.setItems(loadItems());
        historyListView.setAdapter(radioAdapter);

        // Hides the edit button when there is nothing to edit.
        updateEditButton();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void bindListeners() {

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Keyboard is hidden before leaving so it does not stay open over the previous
                // page.
                hideKeyboard(urlEditText);
                FragmentSwitcher.popBackStack(getActivity());
            }
        });

        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 编辑模式
                editMode = !editMode;
                // The layout and list refresh are posted to the handler rather than done here; the
                // handler reads the already toggled editMode.
                Message msg = Message.obtain();
                Bundle bd = new Bundle();
                bd.putString("Key", "More_Edit");
                msg.setData(bd);
                handler.sendMessage(msg);
            }
        });

        urlEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Re-evaluates the play button on every keystroke, so it is enabled only while the
                // text forms a valid URL outside edit mode.
                updatePlayButtonState();
            }
        });

        radioAdapter.setListener(new TuneCustomRadioAdapter.OnItemClickListener2() {
            @Override
            public void onItemClick(int position) {
                // In edit mode a tap toggles selection through the handler; otherwise it fills the
                // URL field and plays the entry at once.
                if (editMode) {
                    Message msg = Message.obtain();
                    Bundle bd = new Bundle();
                    bd.putString("Key", "Item_Edit");
                    bd.putInt("Curr_Index", position);
                    msg.setData(bd);
                    handler.sendMessage(msg);
                } else {
                    // Setting the text also fires the text watcher, which updates the play button.
                    urlEditText.setText(items.get(position).link);
                    playItem(items.get(position));
                }
            }
        });

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The play button reads "Delete" when two or more entries are checked in edit
                // mode, so here it deletes the checked entries.
                if (editMode) {
                    deleteChecked();
                } else {
                    // Trimmed before validation so surrounding spaces do not make a pasted URL
                    // fail the check.
                    String url = urlEditText.getText().toString().trim();

                    if (!StringUtils.isValidUrl(url)) {
                        WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString("Invalid URL"));
                        return;
                    }

                    // The new entry is played at once but not stored until a name is confirmed in
                    // the dialog. Cancelling leaves it unstored.
                    TuneCustomRadioItem item = new TuneCustomRadioItem();
                    item.link = url;
                    item.bEdit = false;
                    item.bChecked = false;
                    playItem(item);
                    showBookmarkDialog(item);
                }
            }
        });

        renameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRenameDialog();
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteChecked();
            }
        });
    }

    /**
     * Sends the entry's link to the current device and calls onPlayStarted without waiting for the
     * result; both callbacks only defer to the base class.
     */
    private void playItem(TuneCustomRadioItem item) {
        if (item == null)
            return;

        DeviceActions.requestInfoWithParam(WAApplication.instance.currentDevice, item.link, new ResultCallback() {
            @Override
            public void onSuccess(Object o) {
                super.onSuccess(o);
            }

            @Override
            public void onFailure(Exception e) {
                super.onFailure(e);
            }
        });

        onPlayStarted();
    }

    private void updateEditButton() {
        // INVISIBLE keeps the button's space in the header, so the title does not shift when the
        // list becomes empty.
        if (items != null && items.size() != 0) {
            editButton.setVisibility(View.VISIBLE);
        } else {
            editButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Asks for a name for a URL already playing; on a valid name the entry is appended and saved.
     */
    private void showBookmarkDialog(TuneCustomRadioItem item) {
        if (item == null)
            return;

        showNameDialog(SkinStrings.getString("Playing your music\nDo you want to bookmark it?"), item, new NameInputDialog.Callback2() {
            @Override
            public void onConfirm(String content) {
                // Empty and duplicate names show a toast and return without adding the entry.
                if (StringUtils.isEmpty(content)) {
                    WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString("The name cannot be empty"));
                    return;
                }

                if (nameExists(content)) {
                    WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString("The name already exists"));
                    return;
                }

                item.name = content;
                // The new entry, already playing, is appended and persisted, and the URL field is
                // cleared.
                items.add(item);
                saveItems(items);
                // Clearing the field fires the text watcher, which disables the play button until
                // a new URL is typed.
                urlEditText.setText("");
                Message msg = Message.obtain();
                Bundle bd = new Bundle();
                // Reuses the "Rename_Edit" message because both paths only need the edit button
                // and the list refreshed.
                bd.putString("Key", "Rename_Edit");
                msg.setData(bd);
                handler.sendMessage(msg);
            }

            public void onCancel() {
            }
        });
    }

    private void showRenameDialog() {
        // Rename needs exactly one checked entry; with none or several, -1 makes the button do
        // nothing.
        int nIndex = findEditedCheckedIndex();
        if (nIndex < 0)
            return;

        TuneCustomRadioItem item = items.get(nIndex);

        showNameDialog(SkinStrings.getString("Rename"), item, new NameInputDialog.Callback2() {
            @Override
            public void onConfirm(String content) {
                if (StringUtils.isEmpty(content)) {
                    WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString("The name cannot be empty"));
                    return;
                }

                if (nameExists(content)) {
                    WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString("The name already exists"));
                    return;
                }

                // The dialog callback closes over nIndex, so it assumes the list is not reordered
                // while the dialog is open.
                item.name = content;
                items.set(nIndex, item);
                saveItems(items);
                Message msg = Message.obtain();
                Bundle bd = new Bundle();
                bd.putString("Key", "Rename_Edit");
                msg.setData(bd);
                handler.sendMessage(msg);
            }

            public void onCancel() {
            }
        });
    }

    /**
     * Compares names with String.equals, so matching is exact and case-sensitive: "Jazz" and
     * "jazz" may both be saved.
     */
    private boolean nameExists(String name) {
        if (items == null || items.size() == 0)
            return false;

        int nCount = items.size();
        for (int i = 0; i < nCount; ++i) {
            TuneCustomRadioItem item = items.get(i);
            if (item.name.equals(name))
                return true;
        }

        return false;
    }

    /**
     * The dialog is shown before its texts are set, and it shows the entry's link as its content.
     * Outside taps do not dismiss it, so it closes only through Cancel or Done.
     */
    private void showNameDialog(String title, TuneCustomRadioItem item, NameInputDialog.Callback2 cb) {
        if (item == null)
            return;

        NameInputDialog dlg = new NameInputDialog(getActivity(), R.style.CustomDialog);
        dlg.show();
        dlg.setTitleText(title);
        dlg.setContentText(item.link);
        dlg.setContentTextColor(Color.parseColor("#b0efdc"));
        dlg.setCancelText(SkinStrings.getString("devicelist_Cancel"));
        dlg.setCancelTextColor(ThemeColors.colorSecondary);
        dlg.setConfirmText(SkinStrings.getString("devicelist_Done"));
        dlg.setConfirmTextColor(ThemeColors.colorOverlay);
        dlg.setCallback(cb);
        dlg.setCanceledOnTouchOutside(false);
    }

    @Override
    public void applyTheme() {
        // updatePlayButtonState picks the play button's look from the current mode and URL text.
        SkinStrings.tintDrawable(WAApplication.appResources.getDrawable(R.drawable.btn_background), ThemeColors.colorAccent);
        updatePlayButtonState();

        renameButton.setBackgroundResource(R.drawable.selector_tunein_custom_btn_rename_bg);
        ColorStateList renameTextColor = SkinStrings.colorStateList(Color.parseColor("#BBBBBB"), Color.parseColor("#66BBBBBB"));

        renameButton.setTextColor(renameTextColor);

        ColorStateList deleteTextColor = SkinStrings.colorStateList(Color.parseColor("#000000"), Color.parseColor("#66000000"));
        deleteButton.setBackgroundResource(R.drawable.selector_tunein_custom_btn_bg);
        deleteButton.setTextColor(deleteTextColor);

        if (urlLayout != null) {
            Drawable drawable = SkinStrings.getDrawable("icon_music_search_bg");

            if (drawable != null)
                urlLayout.setBackground(drawable);
        }
    }

    /**
     * Replaces the items field with the store's list, or an empty list when the store returns
     * null, and clears any leftover edit or check flags.
     */
    private List<TuneCustomRadioItem> loadItems() {
        items = CustomRadioStore.getInstance().getItems();

        if (items == null)
            items = new ArrayList<>();

        int nCount = items.size();
        for (int i = 0; i < nCount; ++i) {
            TuneCustomRadioItem item = items.get(i);
            item.bEdit = false;
            item.bChecked = false;
            items.set(i, item);
        }

        return items;
    }

    /**
     * Returns the index of the single checked entry in edit mode. Example: with three entries and
     * only index 1 checked it returns 1; with indices 0 and 2 checked the count is 2 and it
     * returns -1.
     */
    private int findEditedCheckedIndex() {
        if (items == null || items.size() == 0)
            return -1;

        int nCheckedCount = countCheckedEdits();

        if (nCheckedCount > 1)
            return -1;

        int nCount = items.size();
        for (int i = 0; i < nCount; ++i) {
            TuneCustomRadioItem item = items.get(i);

            if (item.bEdit && item.bChecked)
                return i;
        }

        return -1;
    }

    /**
     * Removes every entry with bChecked set, using the iterator so removal does not skip the next
     * element; saving and the refresh happen in the handler.
     */
    private void deleteChecked() {
        if (items == null || items.size() == 0)
            return;

        Iterator<TuneCustomRadioItem> iter = items.iterator();
        while (iter.hasNext()) {
            TuneCustomRadioItem item = iter.next();
            if (item.bChecked)
                iter.remove();
        }

        Message msg = Message.obtain();
        Bundle bd = new Bundle();
        bd.putString("Key", "Remove_Click");
        msg.setData(bd);
        handler.sendMessage(msg);
    }

    private void saveItems(List<TuneCustomRadioItem> items) {
        CustomRadioStore.getInstance().saveItems(items);
    }

    /**
     * Counts entries that are both in edit mode and checked; outside edit mode it is 0 even if a
     * stale check remains.
     */
    private int countCheckedEdits() {
        int nRet = 0;
        if (items == null || items.size() == 0)
            return nRet;

        int nCount = items.size();
        for (int i = 0; i < nCount; ++i) {
            TuneCustomRadioItem item = items.get(i);
            if (item.bEdit && item.bChecked)
                ++nRet;
        }

        return nRet;
    }

    /**
     * Puts every entry into or out of edit mode and clears its check either way, so leaving edit
     * mode also drops any selection.
     */
    private void applyEditMode() {
        if (items == null || items.size() == 0)
            return;

        int nCount = items.size();
        for (int i = 0; i < nCount; ++i) {
            TuneCustomRadioItem item = items.get(i);
            if (editMode)
            {
                item.bEdit = true;
                item.bChecked = false;
            }
            else
            {
                item.bEdit = false;
                item.bChecked = false;
            }
        }
    }

    /**
     * In edit mode, 0 or 1 checked entries show the rename/delete bar. Two or more show the normal
     * bar, whose play button becomes a multi-delete. Outside edit mode the normal bar always shows
     * with "Play".
     */
    private void updateBottomButtons(int nCheckedCount) {
        if (editMode) {
            if (nCheckedCount == 0 || nCheckedCount == 1) {
                normalLayout.setVisibility(View.GONE);
                editLayout.setVisibility(View.VISIBLE);
            } else if (nCheckedCount >= 2) {
                updatePlayButtonText();

                editLayout.setVisibility(View.GONE);
                normalLayout.setVisibility(View.VISIBLE);
            }
        } else {
            updatePlayButtonText();

            editLayout.setVisibility(View.GONE);
            normalLayout.setVisibility(View.VISIBLE);
        }
    }

    private void updatePlayButtonText() {
        if (editMode)
            playButton.setText(SkinStrings.getString("Delete"));
        else
            playButton.setText(SkinStrings.getString("Play"));

        updatePlayButtonState();
    }

    /**
     * In edit mode the button is always enabled, since there it deletes; otherwise it is enabled
     * only for a valid URL. The disabled state gets a grey tinted background and grey text.
     */
    private void updatePlayButtonState() {
        boolean bEnable = false;
        if (editMode)
            bEnable = true;
        else
            bEnable = StringUtils.isValidUrl(urlEditText.getText().toString());

        playButton.setEnabled(bEnable);
        if (bEnable)
        {
            ColorStateList textColor = SkinStrings.colorStateList(Color.parseColor("#000000"), Color.parseColor("#66000000"));
            playButton.setBackgroundResource(R.drawable.selector_tunein_custom_btn_bg);
            playButton.setTextColor(textColor);
        } else {
            Drawable drawableNormal = SkinStrings.getTintedDrawable("selector_tunein_custom_btn_bg", Color.parseColor("#979797"));
            if (drawableNormal != null)
                playButton.setBackground(drawableNormal);
            playButton.setTextColor(Color.parseColor("#555555"));
        }
    }

    /**
     * Clears focus first so the field does not reopen the keyboard, then hides the soft input only
     * when the input method manager reports it is active.
     */
    private void hideKeyboard(View view) {
        view.clearFocus();
        InputMethodManager imm =
                (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && imm.isActive())
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
