package com.zentalia.statisticslibrary.bean;

import java.util.List;
import java.util.UUID;

/**
 * Body of a put-records request to the event stream: the stream name and the records, each holding
 * one event as Base64 text under its own partition key.
 */
public class UpEventBean {
    private String StreamName;
    private List<RecordsBean> Records;

    public UpEventBean(String streamName) {
        this.StreamName = streamName;
    }

    public void setRecords(List<RecordsBean> records) {
        this.Records = records;
    }

    public static class RecordsBean {
        private String Data;
        private String PartitionKey = UUID.randomUUID().toString();

        public void setData(String data) {
            this.Data = data;
        }
    }
}
