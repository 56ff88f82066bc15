/*
 * Keeps search history in tb_search_history, one row per pair of search_key and search_type.
 * Saving an existing pair only moves its search_date, so getHistory, which sorts by date
 * descending, lists a repeated search at the top. Every method filters by search type, so
 * histories for different types never mix.
 */
package com.galsaza.action;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galsaza.app.WAApplication;
import com.galsaza.model.HistoryItem;

import java.util.ArrayList;
import java.util.List;

public class SearchHistoryDao {

    SQLiteDatabase database;

    public SearchHistoryDao(){
        database = WAApplication.instance.database;
    }

    public List<HistoryItem> getHistory(String searchType){
        List<HistoryItem> list = new ArrayList<HistoryItem>();
        Cursor cursor = database.rawQuery("select search_key,search_date ,search_type from tb_search_history where search_type=? order by search_date desc", new String[]{searchType});

        // A read error stops the loop, but the rows read so far are still returned. The cursor is
        // closed after the catch either way.
        try {
            while (cursor.moveToNext()) {
                HistoryItem hisItem = new HistoryItem();
                hisItem.searchKey = cursor.getString(cursor.getColumnIndex("search_key"));
                hisItem.searchDate = cursor.getLong(cursor.getColumnIndex("search_date"));
                hisItem.searchType = cursor.getString(cursor.getColumnIndex("search_type"));
                list.add(hisItem);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        cursor.close();
        return list;
    }

    public boolean isHistorySaved(HistoryItem historyItem){
        // Matching uses both key and type, so the same text searched under two types is two
        // separate entries.
        Cursor cursor = database.rawQuery("select id from tb_search_history where search_key=? and search_type=?", new String[]{historyItem.searchKey, historyItem.searchType});
        boolean saved = (cursor.getCount() != 0);
        cursor.close();
        return saved;
    }

    public void saveHistory(HistoryItem historyItem){
        if (!isHistorySaved(historyItem)){
            database.execSQL("insert into tb_search_history(search_key,search_date,search_type)values(?,?,?)", new Object[]{historyItem.searchKey, historyItem.searchDate, historyItem.searchType});
        }else {
            // The date comes from historyItem, not the clock, so the caller must set searchDate
            // before saving.
            updateHistoryDate(historyItem);
        }
    }

    public void deleteHistory(HistoryItem historyItem){
        database.execSQL("delete from tb_search_history where search_key=? and search_type=?", new Object[]{historyItem.searchKey, historyItem.searchType});
    }

    public void updateHistoryDate(HistoryItem historyItem){
        database.execSQL("update tb_search_history set  search_date=? where search_key=? and search_type=?", new Object[]{historyItem.searchDate, historyItem.searchKey, historyItem.searchType});
    }

    public void clearHistory(String searchType){
        database.execSQL("delete from tb_search_history where search_type=?", new Object[]{searchType});
    }

}
