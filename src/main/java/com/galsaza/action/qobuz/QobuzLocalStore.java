/*
 * A singleton over SharedPreferences that keeps a music streaming account's local data: per-device
 * account records, a genre list with checked flags, and a streaming quality setting. The account
 * methods take the current device's UUID from WAApplication and use it as the prefix of the
 * preference file name. When there is no current device or no UUID, the save methods do nothing
 * and the load methods return null. Each nested store reopens its preference file on every call.
 * Each save clears the file before writing and commits synchronously, so a save replaces every key
 * that was stored before.
 */
package com.galsaza.action.qobuz;

import android.app.Activity;
import android.content.SharedPreferences;

import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.qobuz.QobuzBaseItem;
import com.galsaza.model.qobuz.QobuzGetUserInfoItem;
import com.galsaza.model.qobuz.playlist.GenresItem;
import com.galsaza.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class QobuzLocalStore {
    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static final QobuzLocalStore INSTANCE = new QobuzLocalStore();

    private QobuzLocalStore() {
    }

    public static QobuzLocalStore getInstance() {
        return INSTANCE;
    }

    /**
     * 存储用户信息，包括username、password、auth_token等
     * @param item
     * @param deviceUUID
     */
    public void saveUserInfo(QobuzGetUserInfoItem item, String deviceUUID) {
        // The UUID becomes part of the preference file name, so each device UUID has its own
        // separate record.
        AccountStore.saveUserInfo(item, deviceUUID);
    }

    /**
     * 存储用户信息，包括username、password、auth_token等
     * @param item
     */
    public void saveUserInfoForDevice(QobuzGetUserInfoItem item) {
        // A selected device must have a non-null devInfoExt. Without a device or UUID, the save is
        // skipped and the caller is not told.
        DeviceItem deviceItem = WAApplication.instance.currentDevice;
        if (deviceItem == null) {
            return;
        }
        String uuid = deviceItem.devInfoExt.getDeviceUUID();
        if (uuid == null || uuid.length() == 0) {
            return;
        }
        saveUserInfo(item, uuid);
    }

    /**
     * 加载此设备对应的用户实体
     * @return
     */
    public QobuzGetUserInfoItem getUserInfoForDevice() {
        // Returns null only when there is no device or UUID. Otherwise it always returns an
        // object, filled with default values if nothing was saved.
        DeviceItem deviceItem = WAApplication.instance.currentDevice;
        if (deviceItem == null) {
            return null;
        }
        String uuid = deviceItem.devInfoExt.getDeviceUUID();
        if (uuid == null || uuid.length() == 0) {
            return null;
        }
        return getUserInfo(uuid);
    }

    /**
     * 加载用户实体
     * @param deviceUUID
     * @return
     */
    public QobuzGetUserInfoItem getUserInfo(String deviceUUID) {
        // Never returns null. A UUID with no saved file gives the placeholder defaults set in
        // AccountStore.loadUserInfo.
        return AccountStore.loadUserInfo(deviceUUID);
    }

    /**
     * 保存用户登录信息、username, password
     * @param item
     */
    public void saveLoginInfoForDevice(QobuzGetUserInfoItem item) {
        // The login info lives in a separate file from the user info and holds only the username
        // and password.
        DeviceItem deviceItem = WAApplication.instance.currentDevice;
        if (deviceItem == null) {
            return;
        }
        String uuid = deviceItem.devInfoExt.getDeviceUUID();
        if (uuid == null || uuid.length() == 0) {
            return;
        }
        AccountStore.saveLoginInfo(item, uuid);
    }

    /**
     * 加载用户登录信息、username, password
     * @return
     */
    public QobuzGetUserInfoItem getLoginInfoForDevice() {
        DeviceItem deviceItem = WAApplication.instance.currentDevice;
        if (deviceItem == null) {
            return null;
        }
        String uuid = deviceItem.devInfoExt.getDeviceUUID();
        if (uuid == null || uuid.length() == 0) {
            return null;
        }
        // When nothing was saved, both fields come back as empty strings.
        return AccountStore.loadLoginInfo(uuid);
    }

    //======================================================================== genres ========================================================================
    /**
     * 获取流派列表
     * @return
     */
    public List<QobuzBaseItem> getGenres() {
        // Returns null, not an empty list, when no genres have been stored or the stored count is
        // 0.
        return GenreStore.loadGenres();
    }

    /**
     * 获取genre_id
     * @return
     */
    public String getGenreIds() {
        // Returns the comma-separated ids of the checked genres. It returns "" when none are
        // checked or when all of them are.
        return GenreStore.getGenreIds();
    }

    /**
     * 存储流派
     * @param genres
     */
    public void saveGenres(List<QobuzBaseItem> genres) {
        GenreStore.saveGenres(genres);
    }

    /**
     * 获取Streaming Quality
     * @return
     */
    public int getStreamingQuality() {
        // Returns 2 when no value has ever been saved.
        return StreamingQualityStore.loadStreamingQuality();
    }

    /**
     * 存储Streaming Quality
     * @param streamingQuality
     */
    public void setStreamingQuality(int streamingQuality) {
        StreamingQualityStore.saveStreamingQuality(streamingQuality);
    }

    /**
     * 存储用户信息SharedPreferences，包括username、password、auth_token等
     */
    private static class AccountStore {
        /**
         * A single static field that each method reassigns to whichever file it has just opened.
         */
        private static SharedPreferences prefs;

        public static QobuzGetUserInfoItem loadLoginInfo(String deviceUUID) {
            // The UUID is joined directly to a fixed suffix with no separator, and that string is
            // used as the file name.
            String name = deviceUUID + "local qobuz login info";
            prefs = WAApplication.instance.getSharedPreferences(name, Activity.MODE_PRIVATE);
            QobuzGetUserInfoItem userItem = new QobuzGetUserInfoItem();
            userItem.username = prefs.getString("username", "");
            userItem.password = prefs.getString("password", "");
            return userItem;
        }

        public static void saveLoginInfo(QobuzGetUserInfoItem userItem, String deviceUUID) {
            String name = deviceUUID + "local qobuz login info";
            prefs = WAApplication.instance.getSharedPreferences(name, Activity.MODE_PRIVATE);
            SharedPreferences.Editor ed = prefs.edit();
            // Clearing first removes any key that this save does not rewrite.
            ed.clear();
            ed.putString("username", userItem.username);
            ed.putString("password", userItem.password);
            ed.commit();
        }

        public static QobuzGetUserInfoItem loadUserInfo(String deviceUUID) {
            String name = deviceUUID + "local qobuz user info";
            prefs = WAApplication.instance.getSharedPreferences(name, Activity.MODE_PRIVATE);
            QobuzGetUserInfoItem userItem = new QobuzGetUserInfoItem();
            // The username, login and user id default to a fixed placeholder, while the password,
            // token and guid default to empty.
            userItem.username = prefs.getString("username", "++++++");
            userItem.password = prefs.getString("password", "");
            userItem.auth_token = prefs.getString("auth_token", "");
            userItem.guid = prefs.getString("guid", "");
            userItem.login = prefs.getString("login", "++++++");
            // The stored key is "user_id", but it is read into the id field.
            userItem.id = prefs.getString("user_id", "++++++");
            userItem.credentialItem.parameters_hires_purchases_streaming = prefs.getBoolean("hires_purchases_streaming", false);
            return userItem;
        }

        public static void saveUserInfo(QobuzGetUserInfoItem userItem, String deviceUUID) {
            String name = deviceUUID + "local qobuz user info";
            prefs = WAApplication.instance.getSharedPreferences(name, Activity.MODE_PRIVATE);
            SharedPreferences.Editor ed = prefs.edit();
            ed.clear();
            ed.putString("username", userItem.username);
            // The login field is stored only here; loadLoginInfo does not read it.
            ed.putString("login", userItem.login);
            ed.putString("password", userItem.password);
            ed.putString("auth_token", userItem.auth_token);
            ed.putString("guid", userItem.guid);
            ed.putString("user_id", userItem.id);
            ed.putBoolean("hires_purchases_streaming", userItem.credentialItem.parameters_hires_purchases_streaming);
            ed.commit();
        }
    }

    /**
     * 存储流派信息
     */
    private static class GenreStore {
        private static SharedPreferences prefs;

        /**
         * The layout is a count under "genreids_size" plus name, id, checked and path keys for
         * each index. A path such as [3, 12] is stored as "3,12". A path value that is not a
         * number makes Integer.parseInt throw NumberFormatException.
         */
        public static List<QobuzBaseItem> loadGenres() {
            prefs = WAApplication.instance.getSharedPreferences("genres", Activity.MODE_PRIVATE);
            List<QobuzBaseItem> genres = new ArrayList<>();
            int size = prefs.getInt("genreids_size", 0);
            if (size <= 0) {
                return null;
            }
            for (int i = 0; i < size; i++) {
                GenresItem genreItem = new GenresItem();
                genreItem.name = prefs.getString("genre_name_" + i, "");
                genreItem.id = prefs.getString("genre_id_" + i, "");
                // A missing checked flag defaults to true here but to false in loadCheckedGenres.
                // Such a genre therefore shows as checked in the full list yet is left out of the
                // id filter.
                genreItem.bChecked = prefs.getBoolean("genre_checked_" + i, true);
                String pathStrs = prefs.getString("genre_path_" + i, "");
                // Splitting "" gives [""], and that empty element is skipped, so an empty path
                // becomes an empty list. Because split always returns at least one element, every
                // index is added.
                String[] arr = pathStrs.split(",");
                if (arr != null && arr.length > 0) {
                    for (int ii = 0; ii < arr.length; ii++) {
                        if (!StringUtils.isEmpty(arr[ii])) {
                            int pathI = Integer.parseInt(arr[ii]);
                            genreItem.path.add(pathI);
                        }
                    }
                    genres.add(genreItem);
                }
            }
            return genres;
        }

        /**
         * Example: 5 stored genres with ids "10" and "20" checked gives "10,20". All 5 checked, or
         * none checked, gives "".
         */
        public static String getGenreIds() {
            prefs = WAApplication.instance.getSharedPreferences("genres", Activity.MODE_PRIVATE);
            int size = prefs.getInt("genreids_size", 0);
            StringBuffer genre_ids = new StringBuffer();
            List<QobuzBaseItem> genres = loadCheckedGenres();
            if (genres == null || genres.size() == 0) {
                return "";
            }
            int gsize = genres.size();
            // loadCheckedGenres can never return more entries than the stored count, so this test
            // is true only when every genre is checked.
            if (gsize >= size) {
                return "";
            }
            for (int i = 0; i < gsize; i++) {
                GenresItem genres_item_item = (GenresItem) genres.get(i);
                genre_ids.append(genres_item_item.id);
                if (i < gsize - 1) {
                    genre_ids.append(",");
                }
            }
            return genre_ids.toString();
        }

        /**
         * Returns null when nothing is stored. Otherwise it returns only the checked entries, in
         * their stored order.
         */
        private static List<QobuzBaseItem> loadCheckedGenres() {
            prefs = WAApplication.instance.getSharedPreferences("genres", Activity.MODE_PRIVATE);
            List<QobuzBaseItem> genres = new ArrayList<>();
            int size = prefs.getInt("genreids_size", 0);
            if (size <= 0) {
                return null;
            }
            for (int i = 0; i < size; i++) {
                GenresItem genreItem = new GenresItem();
                genreItem.bChecked = prefs.getBoolean("genre_checked_" + i, false);
                if (genreItem.bChecked) {
                    genreItem.name = prefs.getString("genre_name_" + i, "");
                    genreItem.id = prefs.getString("genre_id_" + i, "");
                    String pathStrs = prefs.getString("genre_path_" + i, "");
                    String[] arr = pathStrs.split(",");
                    if (arr != null && arr.length > 0) {
                        for (int ii = 0; ii < arr.length; ii++) {
                            if (!StringUtils.isEmpty(arr[ii])) {
                                int pathI = Integer.parseInt(arr[ii]);
                                genreItem.path.add(pathI);
                            }
                        }
                        genres.add(genreItem);
                    }
                }
            }
            return genres;
        }

        /**
         * genres must not be null, and each entry must be a GenresItem or the cast throws
         * ClassCastException.
         */
        public static void saveGenres(List<QobuzBaseItem> genres) {
            prefs = WAApplication.instance.getSharedPreferences("genres", Activity.MODE_PRIVATE);
            SharedPreferences.Editor ed = prefs.edit();
            // Clearing first drops index keys left over from a longer earlier list. For example,
            // saving 10 genres and then 6 leaves no keys for indexes 6 to 9.
            ed.clear();
            ed.putInt("genreids_size", genres.size());
            for (int i = 0; i < genres.size(); i++) {
                GenresItem genresItem = (GenresItem) genres.get(i);
                ed.putString("genre_name_" + i, genresItem.name);
                ed.putString("genre_id_" + i, genresItem.id);
                ed.putBoolean("genre_checked_" + i, genresItem.bChecked);
                StringBuffer pathStrs = new StringBuffer();
                List<Integer> pathArr = genresItem.path;
                for (int ii = 0; ii < pathArr.size(); ii++) {
                    int pathI = pathArr.get(ii);
                    pathStrs.append(pathI);
                    if (ii < pathArr.size() - 1) {
                        pathStrs.append(",");
                    }
                }
                ed.putString("genre_path_" + i, pathStrs.toString());
            }
            ed.commit();
        }
    }

    private static class StreamingQualityStore {
        private static SharedPreferences prefs;

        public static int loadStreamingQuality() {
            prefs = WAApplication.instance.getSharedPreferences("Qobuz_Streaming_Quality", Activity.MODE_PRIVATE);
            return prefs.getInt("streaming_quality", 2);
        }

        public static void saveStreamingQuality(int streamingQuality) {
            prefs = WAApplication.instance.getSharedPreferences("Qobuz_Streaming_Quality", Activity.MODE_PRIVATE);
            SharedPreferences.Editor ed = prefs.edit();
            // This is the file's only key, so clearing it only drops stray entries before the new
            // value is written.
            ed.clear();
            ed.putInt("streaming_quality", streamingQuality);
            ed.commit();
        }
    }
}
