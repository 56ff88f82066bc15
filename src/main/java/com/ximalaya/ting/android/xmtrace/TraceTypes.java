/*
 * Groups two small tracing types: a holder whose trace id and payload are only readable through
 * getters, and a key/value provider interface.
 */
package com.ximalaya.ting.android.xmtrace;

public class TraceTypes {

    public static class TraceHolder {
        private Object payload;
        private int traceId;

        public int getTraceId() {
            return this.traceId;
        }

        public Object getPayload() {
            return this.payload;
        }
    }

    public interface TraceProvider {
        Object getKey();

        Object getValue();
    }
}
