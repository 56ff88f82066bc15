package com.galsaza.view.pagesdevconfig.alexa_alarm.model;

/**
 * Posted on the EventBus when the speaker reports a rendering-control change the alarm pages
 * should reload for.
 */
public class AlexaAlarmItem {
}
