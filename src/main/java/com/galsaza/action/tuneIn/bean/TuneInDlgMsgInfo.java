/*
 * Holds the title, message and button text of a one-button dialog; each starts as "", so an unset
 * field reads as empty rather than null.
 */
package com.galsaza.action.tuneIn.bean;

/**
 * A one-button TuneIn message: its title, text and button word.
 */
public class TuneInDlgMsgInfo {
    private String title = "";
    private String msg = "";
    private String option = "";

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getOption() {
        return option;
    }

    public void setOption(String option) {
        this.option = option;
    }
}
