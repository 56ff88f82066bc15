/*
 * Keeps the user's favourite folders in tb_music_folder and can clear the albums filed under a
 * folder in tb_album_info. Folders are matched by name only. The name lists come back newest first
 * by id and leave out two fixed built-in names.
 */
package com.galsaza.action;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galsaza.app.WAApplication;

import java.util.ArrayList;
import java.util.List;

public class MusicFolderDao {

    SQLiteDatabase database;

    public MusicFolderDao() {
        database = WAApplication.instance.database;
    }

    /**
     * No duplicate check is made here. Call folderExists first when a name must be unique.
     */
    public void addFolder(String folderName) {
        database.execSQL("insert into tb_music_folder(folder_name)values(?)", new Object[]{folderName});
    }

    /**
     * Only the folder row is removed. Albums filed under the name stay in tb_album_info until
     * deleteAlbumsInFolder is called for it.
     */
    public void removeFolder(String folderName) {
        database.execSQL("delete from tb_music_folder where folder_name=?", new Object[]{folderName});
    }

    /**
     * @category 移除收藏夹关联的收藏列表
     */
    public void deleteAlbumsInFolder(String folderName){
        database.execSQL("delete from tb_album_info where folder_name=?", new Object[]{folderName});
    }

    /**
     * Deletes and re-inserts instead of updating, so the folder gets a new row. Rows in
     * tb_album_info still carry oldName.
     */
    public void replaceFolder(String oldName, String newName) {
        removeFolder(oldName);
        addFolder(newName);
    }

    public boolean folderExists(String folderName) {
        Cursor cursor = database.rawQuery("select id from tb_music_folder where folder_name=?", new String[]{folderName});
        boolean exists = cursor.getCount() != 0;
        cursor.close();
        return exists;
    }

    /**
     * 排除掉favorite5和tunein5夹
     *
     * @return
     */
    public List<String> getFolderNames() {
        List<String> folderNames = new ArrayList<String>();
        Cursor cursor = database.rawQuery("select folder_name from tb_music_folder where folder_name!=? and folder_name!=? order by id desc ", new String[]{"@Favorite5_@_2_@_0Default", "@TuneInStation5_@_2_@_0Default"});
        while (cursor.moveToNext()) {
            folderNames.add(cursor.getString(cursor.getColumnIndex("folder_name")));
        }
        cursor.close();
        return folderNames;
    }

    /**
     * @category 获得两个最新创建的收藏夹名称
     */
    public List<String> getRecentFolderNames() {
        List<String> folderNames = new ArrayList<String>();
        // Uses the same filter as getFolderNames but keeps only the two rows with the highest id.
        Cursor cursor = database.rawQuery("select folder_name  from tb_music_folder where folder_name!=? and folder_name!=? order by id desc limit 2", new String[]{"@Favorite5_@_2_@_0Default", "@TuneInStation5_@_2_@_0Default"});
        while (cursor.moveToNext()) {
            folderNames.add(cursor.getString(cursor.getColumnIndex("folder_name")));
        }
        cursor.close();
        return folderNames;
    }


}
