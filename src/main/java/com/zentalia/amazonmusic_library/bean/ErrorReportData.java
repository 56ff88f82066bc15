package com.zentalia.amazonmusic_library.bean;

/**
 * An error report of Amazon Music: the explanation shown to the user.
 */
public class ErrorReportData {
    private String explanation;

    public String getExplanation() {
        return explanation;
    }
}
