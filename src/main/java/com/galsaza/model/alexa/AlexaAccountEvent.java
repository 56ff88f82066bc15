package com.galsaza.model.alexa;

/**
 * Posted when the Alexa account of a speaker changes; names the speaker by its uuid.
 */
public class AlexaAccountEvent {
    public String deviceUuid;
}
