/*
 * Holds one shared, eagerly created instance that exposes asset paths for the Poppins and Raleway
 * TTF files under fonts/ as public fields. It also offers read-only name, family and file strings,
 * which this class sets only where they are declared.
 */
package com.zalsabex.font;

import config.AppConfig;

public class FontConfig {

    /**
     * Created during class initialization, so getInstance needs no locking and never returns null.
     */
    private static FontConfig instance = new FontConfig();
    private String fontName = "";
    private String fontFamily = "";
    private String fontStyle = "";
    private String fontPath = "";
    private String fontFile = "";

    /**
     * These fields are public and non-final, so any caller can replace a path for every user of
     * the shared instance.
     */
    public String poppinsBold = "fonts/Poppins-Bold.ttf";
    public String poppinsLight = "fonts/Poppins-Light.ttf";
    public String poppinsMedium = "fonts/Poppins-Medium.ttf";
    public String poppinsRegular = "fonts/Poppins-Regular.ttf";
    public String poppinsSemiBold = "fonts/Poppins-SemiBold.ttf";

    public String ralewayBold = "fonts/Raleway-Bold.ttf";
    public String ralewayLight = "fonts/Raleway-Light.ttf";
    public String ralewayMedium = "fonts/Raleway-Medium.ttf";
    public String ralewayRegular = "fonts/Raleway-Regular.ttf";
    public String ralewaySemiBold = "fonts/Raleway-SemiBold.ttf";

    public String ralewayExtraBold = "fonts/Raleway-ExtraBold.ttf";
    public String ralewayExtraLight = "fonts/Raleway-ExtraLight.ttf";
    public String ralewayHeavy = "fonts/Raleway-Heavy.ttf";
    public String ralewayThin = "fonts/Raleway-Thin.ttf";

    public String ralewayDotsRegular = "fonts/RalewayDots-Regular.ttf";

    /**
     * Private, so the static field holds the only instance.
     */
    private FontConfig() {

    }

    public static FontConfig getInstance() {
        return instance;
    }

    public void checkConfigFlag() {
        if (AppConfig.fontConfigFlag) {

        }
    }

    public String getFontName() {
        return fontName;
    }

    public String getFontFamily() {
        return fontFamily;
    }

    public String getFontFile() {
        return fontFile;
    }

}
