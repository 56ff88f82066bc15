/*
 * Holds the same backup queue and key mapping strings as LPAlarmData, with an index string in
 * place of a queue name, plain setters and getters, and a quoted toString.
 */
package com.zentalia.lpmdpkit.bean;

public class LPPresetData {

    private String backupQueue;
    private String keyMapping;
    private String index;

    /**
     * Each field starts empty rather than null, so toString prints '' for unset values; the index
     * stays text and is never parsed here.
     */
    public LPPresetData() {
        backupQueue="";
        keyMapping="";
        index="";
    }
    public void setBackupQueue(String backupQueue) {
        this.backupQueue = backupQueue;
    }
    public void setKeyMapping(String keyMapping) {
        this.keyMapping = keyMapping;
    }
    public void setIndex(String index) {
        this.index = index;
    }
    public String getBackupQueue() {
        return backupQueue;
    }
    public String getKeyMapping() {
        return keyMapping;
    }
    public String getIndex() {
        return index;
    }

    @Override
    public String toString() {
        return "LPPresetData{" +
                "backupQueue='" + backupQueue + '\'' +
                ", keyMapping='" + keyMapping + '\'' +
                ", index='" + index + '\'' +
                '}';
    }
}
