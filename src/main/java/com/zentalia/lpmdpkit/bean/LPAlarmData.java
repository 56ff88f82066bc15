/*
 * Carries three string settings for an alarm (a backup queue, a key mapping and a queue name)
 * through plain setters and getters, with no checks on what they hold.
 */
package com.zentalia.lpmdpkit.bean;

public class LPAlarmData {

    private String backupQueue;
    private String keyMapping;
    private String queueName;

    /**
     * Starts every field as an empty string, so getters return "" rather than null until a setter
     * runs; setters store null unchanged.
     */
    public LPAlarmData() {
        backupQueue="";
        keyMapping="";
        queueName="";
    }
    public void setBackupQueue(String backupQueue) {
        this.backupQueue = backupQueue;
    }
    public void setKeyMapping(String keyMapping) {
        this.keyMapping = keyMapping;
    }
    public void setQueueName(String queueName) {
        this.queueName = queueName;
    }
    public String getBackupQueue() {
        return backupQueue;
    }
    public String getKeyMapping() {
        return keyMapping;
    }
    public String getQueueName() {
        return queueName;
    }

    @Override
    public String toString() {
        return "LPAlarmData{" +
                "backupQueue='" + backupQueue + '\'' +
                ", keyMapping='" + keyMapping + '\'' +
                ", queueName='" + queueName + '\'' +
                '}';
    }
}
