/*
 * Converts a DeezerEntry into the shared AlbumInfo track model. It fills in the title, artist,
 * album, artwork, numeric ids and a wiimu_search play URI. Each numeric id comes from getId, which
 * pulls a number out of a comma-separated id string.
 */
package com.galsaza.model.deezer;

import com.galsaza.model.AlbumInfo;
import com.galsaza.utils.StringUtils;

public class DeezerAlbumInfo extends AlbumInfo {


    public DeezerEntry deezerEntry;
    public static final String PlayUrl = "wiimu_search://";
    public int skiplimit = -1;

    public int quality = -1;


    /**
     * Returns null for a null entry. A missing artist or album gives an empty name and an id of 0.
     */
    public static AlbumInfo convert(DeezerEntry entry) {
        if (entry != null) {
            DeezerAlbumInfo result = new DeezerAlbumInfo();
            result.deezerEntry = entry;
            result.sourceType = "Deezer";
            result.title = entry.title;
            result.artist = entry.artist == null ? "" : entry.artist.name;
            result.album = entry.album == null ? "" : entry.album.name;
            result.playUri = PlayUrl + getId(entry.id);
            result.song_id= getId(entry.id);
            // The entry duration is multiplied by 1000, so 215 becomes 215000.
            result.duration= entry.duration*1000;
            result.Singer_ID = entry.artist==null?0:getId(entry.artist.id);
            result.album_id = entry.album==null?0:getId(entry.album.id);
            result.albumArtURI = DeezerEntry.getImageUrl(entry.picture);
            result.albumArtURI = DeezerEntry.getImageUrl(entry.picture);
            result.title = entry.title;
            result.artist = entry.artist == null ? "" : entry.artist.name;

            return result;
        }
        return null;
    }

    // Takes the third comma-separated part of the id, stripped of quotes and brackets
    private static long getId(String originId) {
        if (StringUtils.isEmpty(originId)) {
            return 0;
        }
        String[] ids = originId.split(",");
        if (ids != null && ids.length >= 3) {
            String lastStr = ids[2];
            lastStr = lastStr.replaceAll("\"", "");
            lastStr = lastStr.replaceAll("\\]", "");
            lastStr = lastStr.replaceAll("\\[]", "");
            // A literal null in the third part yields 0, and so does any text that still fails to
            // parse below.
            if(lastStr.equals("null"))
            {
                return 0;
            }
            try {
                return Long.parseLong(lastStr);
            } catch (NumberFormatException ex) {
                ex.printStackTrace();
            }
            return 0;
        }
        return 0;
    }


}
