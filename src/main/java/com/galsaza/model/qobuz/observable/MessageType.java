package com.galsaza.model.qobuz.observable;

/**
 * The kinds of message that the Qobuz pages send each other through MessageCenter.
 */
public enum MessageType {
    /** The speaker's Qobuz account signed in or out; the data is a LoginStatus. */
    Type_Login_Status,
    /** The genre filter of the main pages changed. */
    Type_MainPage_Filter_Genres,
    /** The genre filter of the favourites changed. */
    Type_Favorites_Filter_Genres,
    /** The genre filter of the purchases changed. */
    Type_Purchases_Filter_Genres,
    Type_Add_Albums,
    Type_Delete_Albums,
    Type_Delete_Artist,
    Type_Delete_Playlist,
    Type_Edit_Playlist_Name
}
