/*
 * Builds a full-screen column with a hidden title, a keyword row and a history list that fills the
 * rest. The search button, the keyboard's search key and a tap on a history row all go through
 * search, which trims the keyword, saves it, closes the popup and then calls the listener.
 * historyItems is the one list the adapter draws, so loadHistory refills it in place from the DAO
 * on each show and after each delete. setTitle, setKeyword and setSearchPopupListener are meant to
 * be called before show.
 */
package com.galsaza.view.dlg;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galsaza.action.SearchHistoryDao;
import com.galsaza.adapter.HistoryAdapter;
import com.galsaza.model.HistoryItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Search box shown over a page: a keyword field, a search button and the earlier searches of this
 * search type (newest first, kept by SearchHistoryDao). Searching saves the keyword in the history
 * and hands it to the listener; tapping a history row searches it again; the row's icon deletes it.
 */
public class SearchPopup extends PopupWindow {

    /**
     * Told the keyword chosen, typed or picked from the history.
     */
    public interface SearchPopupListener {
        /**
         * The item carries the trimmed keyword, this popup's search type and the time of the
         * search in milliseconds.
         */
        void onSearch(HistoryItem item);
    }

    private final String searchType;
    private final SearchHistoryDao historyDao = new SearchHistoryDao();
    /**
     * The adapter is given this same list object, so it is cleared and refilled, never replaced,
     * or the list shown would stop following it.
     */
    private final List<HistoryItem> historyItems = new ArrayList<HistoryItem>();
    private final HistoryAdapter historyAdapter;
    private final TextView titleView;
    private final EditText keywordEdit;
    private SearchPopupListener listener;
    /**
     * Stays "" until the first non-blank search; afterwards it holds the trimmed keyword.
     */
    private String searchKey = "";

    public SearchPopup(Context context, String searchType) {
        super(context);
        this.searchType = searchType;
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setBackgroundColor(Color.WHITE);
        titleView = new TextView(context);
        titleView.setGravity(Gravity.CENTER);
        // Takes no space until setTitle gives it non-empty text.
        titleView.setVisibility(View.GONE);
        LinearLayout row = new LinearLayout(context);
        keywordEdit = new EditText(context);
        keywordEdit.setSingleLine(true);
        // The keyboard then offers a search key, whose action is handled below.
        keywordEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        Button searchButton = new Button(context);
        searchButton.setText("Search");
        // A width of 0 with weight 1 gives the field all the width the button leaves.
        row.addView(keywordEdit, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        row.addView(searchButton);
        ListView historyList = new ListView(context);
        historyAdapter = new HistoryAdapter(context, historyItems, false);
        historyList.setAdapter(historyAdapter);
        box.addView(titleView);
        box.addView(row);
        box.addView(historyList, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(box);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search(keywordEdit.getText().toString());
            }
        });
        keywordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action is consumed; returning false leaves any other action to
                // the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search(keywordEdit.getText().toString());
                    return true;
                }
                return false;
            }
        });
        historyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Searches the stored keyword again, which saves it once more with the current
                // time.
                search(historyItems.get(position).searchKey);
            }
        });
        historyAdapter.setOnIconClickListener(new HistoryAdapter.OnIconClickListener() {
            @Override
            public void onIconClick(int i, List<HistoryItem> list) {
                // The row is deleted in the DAO and the list is reloaded from it, so it shows only
                // what the DAO still keeps.
                historyDao.deleteHistory(list.get(i));
                loadHistory();
            }
        });
    }

    private void loadHistory() {
        historyItems.clear();
        historyItems.addAll(historyDao.getHistory(searchType));
        historyAdapter.notifyDataSetChanged();
    }

    /**
     * A blank keyword does nothing; otherwise it is saved, the popup closes and the listener hears
     * it.
     */
    private void search(String keyword) {
        // For example, "   " trims to "": nothing is saved, the popup stays open and the listener
        // is not called.
        if (keyword == null || keyword.trim().length() == 0)
            return;
        // For example, " jazz " is saved, kept and passed on as "jazz".
        searchKey = keyword.trim();
        HistoryItem item = new HistoryItem();
        item.searchKey = searchKey;
        item.searchType = searchType;
        item.searchDate = System.currentTimeMillis();
        historyDao.saveHistory(item);
        // The popup is already closed when the listener runs.
        dismiss();
        if (listener != null)
            listener.onSearch(item);
    }

    /**
     * Shows the popup over the anchor's window with the history of this search type.
     */
    public void show(View anchor) {
        // Reloading on each show brings in searches saved since the popup was last open.
        loadHistory();
        // With Gravity.TOP and no offsets the popup sits at the top of the anchor's window; the
        // anchor itself is not used as a position.
        showAtLocation(anchor, Gravity.TOP, 0, 0);
    }

    public void setSearchPopupListener(SearchPopupListener listener) {
        this.listener = listener;
    }

    /**
     * The last keyword searched.
     */
    public String getSearchKey() {
        return searchKey;
    }

    public void setTitle(String title) {
        titleView.setText(title);
        // Null or "" hides the title; any other text, even a space, shows it.
        titleView.setVisibility(title == null || title.length() == 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Puts a keyword in the field.
     */
    public void setKeyword(String keyword) {
        // Null clears the field; setting text does not start a search.
        keywordEdit.setText(keyword == null ? "" : keyword);
    }
}
