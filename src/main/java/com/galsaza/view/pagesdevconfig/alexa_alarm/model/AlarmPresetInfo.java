package com.galsaza.view.pagesdevconfig.alexa_alarm.model;

import org.teleal.cling.support.playqueue.callback.browsequeue.total.SourceItemBase;

/**
 * The iHeartRadio station last set as the alarm tone; its Name marks the matching row in the
 * alarm's station lists.
 */
public class AlarmPresetInfo {
    public static SourceItemBase currentSource = new SourceItemBase();
}
