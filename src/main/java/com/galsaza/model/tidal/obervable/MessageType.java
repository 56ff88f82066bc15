package com.galsaza.model.tidal.obervable;

/**
 * What a {@link MessageItem} on the {@link MessageBus} tells of: a service's sign-in state, a
 * change to the user's music, or a filter chosen on a page.
 */
public enum MessageType {
    Type_Tidal_Login_Status,
    Type_New_Tidal_Status,
    Type_iHeartRadio_Login_Status,
    Type_Napster_Login_Status,
    Type_Napster_Account_Is_In_Use_In_Another_Location,
    Type_AldiLife_Login_Status,
    Type_Deezer_Login_Status,
    Type_Login_Status,
    Type_MainPage_Filter_Genres,
    Type_Edit_Playlist_Name,
    Type_Delete_Playlist,
    Type_Purchases_Filter_Genres,
    Type_Delete_Artist,
    Type_Favorites_Filter_Genres,
    Type_Delete_Albums,
    Type_Add_Albums,
    Type_My_Music_Playlists,
    Type_My_Music_Artist,
    Type_My_Music_Album,
    Type_My_Music_Tracks
}
