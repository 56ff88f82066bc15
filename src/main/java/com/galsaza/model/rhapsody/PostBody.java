package com.galsaza.model.rhapsody;

/**
 * One body of an editorial post: its text and the format it is written in ("text", "html").
 */
public class PostBody {
    public String format = "";
    public String text = "";
}
