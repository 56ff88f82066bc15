package com.galsaza.model.rhapsody;

/**
 * A sign-in answer with the speaker's raw reply kept for the log.
 */
public class RhapsodyLoginDetail extends RhapsodyLoginResult {
    public String result = "";

    @Override
    public String toString() {
        return "RhapsodyLoginDetail{id=" + id + ", name=" + name + ", result=" + result + "}";
    }
}
