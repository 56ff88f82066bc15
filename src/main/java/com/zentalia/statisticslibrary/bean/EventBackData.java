package com.zentalia.statisticslibrary.bean;

import java.util.List;

/**
 * Reply of the stream to a batch of records: how many failed and the result of each record.
 */
public class EventBackData {
    private int FailedPutCount;
    private List<RecordsBean> Records;

    public int getFailedPutCount() {
        return FailedPutCount;
    }

    public List<RecordsBean> getRecords() {
        return Records;
    }

    public static class RecordsBean {
        private String SequenceNumber;
        private String ShardId;
        private String ErrorCode;
        private String ErrorMessage;

        public String getSequenceNumber() {
            return SequenceNumber;
        }

        public String getShardId() {
            return ShardId;
        }

        public String getErrorCode() {
            return ErrorCode;
        }

        public String getErrorMessage() {
            return ErrorMessage;
        }
    }
}
