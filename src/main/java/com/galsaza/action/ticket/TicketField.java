package com.galsaza.action.ticket;

/**
 * One custom field of the support ticket form: its id and the title it is shown under.
 */
public class TicketField {
    private String id;
    private String title;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }
}
