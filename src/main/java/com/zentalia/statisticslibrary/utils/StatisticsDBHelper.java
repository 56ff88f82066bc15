/*
 * Keeps three tables behind one DBHelper: events waiting to be sent, and the steps of BLE and
 * direct-link setup sessions. Every public method is synchronized on the helper, so calls through
 * one instance run one at a time. Both step tables are written by addStep and read by querySteps;
 * the creation time addStep stamps on each row is what queryLastModule compares across the two
 * tables. Each public method fetches the database from the helper on every call, and
 * StatisticCloseDB closes that helper.
 */
package com.zentalia.statisticslibrary.utils;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zentalia.statisticslibrary.bean.ActionMoudleBean;
import com.zentalia.statisticslibrary.bean.BLEConnectModel;
import com.zentalia.statisticslibrary.bean.LocalEventData;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes the statistics tables. Events are kept until sent and removed by their
 * report_date; session steps are kept until the session's result is reported. Lists come back in
 * the order the rows were added.
 */
public class StatisticsDBHelper {

    /**
     * Every method asks this for its database on each call rather than holding one open.
     */
    private final DBHelper dbHelper;

    public StatisticsDBHelper(DBHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    public synchronized void addLocalEventData(LocalEventData data) {
        ContentValues values = new ContentValues();
        values.put("report_content", data.getReport_content());
        values.put("report_type", data.getReport_type());
        values.put("report_date", data.getReport_date());
        // Only the three report columns are set; the id column that reads sort by is left to the
        // table.
        dbHelper.getWritableDatabase().insert(DBHelper.TABLE_EVENT, null, values);
    }

    /**
     * Only rows whose report_type equals reportType are returned; an unknown type gives an empty
     * list, not null.
     */
    public synchronized List<LocalEventData> queryAllLocalEventData(String reportType) {
        List<LocalEventData> list = new ArrayList<>();
        Cursor cursor = dbHelper.getReadableDatabase().query(DBHelper.TABLE_EVENT,
                new String[]{"report_content", "report_type", "report_date"},
                "report_type = ?", new String[]{reportType}, null, null, "id ASC");
        try {
            while (cursor.moveToNext()) {
                LocalEventData data = new LocalEventData();
                data.setReport_content(cursor.getString(0));
                data.setReport_type(cursor.getString(1));
                data.setReport_date(cursor.getString(2));
                list.add(data);
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    /**
     * Every event row with this exact report_date goes, so two events that share a date string are
     * removed together.
     */
    public synchronized void removeLocalEventData(String reportDate) {
        dbHelper.getWritableDatabase().delete(DBHelper.TABLE_EVENT, "report_date = ?", new String[]{reportDate});
    }

    public synchronized void addUploadModel(BLEConnectModel model) {
        addStep(DBHelper.TABLE_BLE_MODEL, model.getModule(), model.getLevel(), model.getPayload());
    }

    /**
     * The row indexes follow querySteps' column order: 0 module, 1 level, 2 payload.
     */
    public synchronized List<BLEConnectModel> queryAllModelData() {
        List<BLEConnectModel> list = new ArrayList<>();
        for (String[] row : querySteps(DBHelper.TABLE_BLE_MODEL)) {
            BLEConnectModel model = new BLEConnectModel();
            model.setModule(row[0]);
            model.setLevel(row[1]);
            model.setPayload(row[2]);
            list.add(model);
        }
        return list;
    }

    /**
     * The level of every cached BLE step, in order.
     */
    public synchronized List<String> queryAllModelLevel() {
        List<String> levels = new ArrayList<>();
        for (String[] row : querySteps(DBHelper.TABLE_BLE_MODEL)) {
            levels.add(row[1]);
        }
        return levels;
    }

    /**
     * A null where clause deletes every BLE step row at once, ending the cached session.
     */
    public synchronized void removeUploadModel() {
        dbHelper.getWritableDatabase().delete(DBHelper.TABLE_BLE_MODEL, null, null);
    }

    public synchronized void addDirectModel(ActionMoudleBean bean) {
        addStep(DBHelper.TABLE_DIRECT_MODEL, bean.getModule(), bean.getLevel(), bean.getPayload());
    }

    public synchronized List<ActionMoudleBean> queryAllDirectModelData() {
        List<ActionMoudleBean> list = new ArrayList<>();
        for (String[] row : querySteps(DBHelper.TABLE_DIRECT_MODEL)) {
            ActionMoudleBean bean = new ActionMoudleBean();
            bean.setModule(row[0]);
            bean.setLevel(row[1]);
            bean.setPayload(row[2]);
            list.add(bean);
        }
        return list;
    }

    public synchronized void removeDirectModel() {
        dbHelper.getWritableDatabase().delete(DBHelper.TABLE_DIRECT_MODEL, null, null);
    }

    /**
     * The module of the step cached last, BLE or direct link, or "" when none is cached.
     */
    public synchronized String queryLastModule() {
        String module = "";
        long latest = -1;
        // Reads the newest row of each table (id DESC, limit 1) and keeps the module with the
        // later created time. For example, BLE last at 1000 ms and direct last at 1500 ms gives
        // the direct module. On equal times the BLE row wins, since it is read first and the test
        // is strictly greater. An empty table leaves module at "".
        for (String table : new String[]{DBHelper.TABLE_BLE_MODEL, DBHelper.TABLE_DIRECT_MODEL}) {
            Cursor cursor = dbHelper.getReadableDatabase().query(table, new String[]{"module", "created"},
                    null, null, null, null, "id DESC", "1");
            try {
                if (cursor.moveToFirst() && cursor.getLong(1) > latest) {
                    latest = cursor.getLong(1);
                    module = cursor.getString(0);
                }
            } finally {
                cursor.close();
            }
        }
        return module;
    }

    public synchronized void StatisticCloseDB() {
        dbHelper.close();
    }

    private void addStep(String table, String module, String level, String payload) {
        ContentValues values = new ContentValues();
        values.put("module", module);
        values.put("level", level);
        values.put("payload", payload);
        // Ids of the two step tables grow separately and cannot be compared, so this time in
        // milliseconds is what queryLastModule orders by.
        values.put("created", System.currentTimeMillis());
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.insert(table, null, values);
    }

    /**
     * Not synchronized itself; it is only reached from synchronized methods. Each row is a String
     * array of module, level and payload, and rows come in id order.
     */
    private List<String[]> querySteps(String table) {
        List<String[]> rows = new ArrayList<>();
        Cursor cursor = dbHelper.getReadableDatabase().query(table, new String[]{"module", "level", "payload"},
                null, null, null, null, "id ASC");
        try {
            while (cursor.moveToNext()) {
                rows.add(new String[]{cursor.getString(0), cursor.getString(1), cursor.getString(2)});
            }
        } finally {
            cursor.close();
        }
        return rows;
    }
}
