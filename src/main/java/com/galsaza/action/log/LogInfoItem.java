package com.galsaza.action.log;

/**
 * One debug-log report: what the user wrote, what kind of report it is, and where the log files
 * lie. {@link LogUploader} sends it and {@link LogCache} keeps it when sending fails.
 */
public class LogInfoItem {
    /** The report type shown in the mail, e.g. "FeedbackDebug", "App Crash", "Direct NetworkFail". */
    public String feedback_type = "";
    /** The issue type sent to the log server as logType. */
    public String issueType = "";
    public String appName = "";
    public String subject = "";
    public String email = "";
    public String desc = "";
    /** The folder whose files are uploaded. */
    public String filePath = "";
    public String confirmID = "";
    public String zipFileName = "";
}
