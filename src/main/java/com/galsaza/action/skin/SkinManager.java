package com.galsaza.action.skin;

/**
 * The app's skin holder, kept by the application as {@code WAApplication.skinManager}.
 */
public class SkinManager {
}
