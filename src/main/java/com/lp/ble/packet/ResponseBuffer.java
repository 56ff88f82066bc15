/*
 * Reassembles a reply that arrives in chunks. Builder allocates a buffer of the announced total
 * length, append() copies each chunk after the bytes already written, and getStringIfComplete()
 * yields the text once the written count reaches the total.
 */
package com.lp.ble.packet;

public class ResponseBuffer {
    private byte[] buffer;
    private int tag = 0;
    private int command = 0;
    private int totalLength = 0;
    private int writtenLength = 0;

    private ResponseBuffer() {
    }

    public int getCommand() {
        return command;
    }

    public void append(byte[] data) {
        if (null == data) {
            return;
        }
        int length = data.length;
        // A chunk running past the allocated total makes arraycopy throw an index exception.
        System.arraycopy(data, 0, buffer, writtenLength, length);
        writtenLength += length;
    }

    public String getStringIfComplete() {
        // With a total of 10, appending 6 bytes and then 4 bytes gives null after the first append
        // and the string after the second.
        if (totalLength == writtenLength) {
            return new String(buffer);
        }

        return null;
    }

    public static class Builder {

        private int tag = 0;
        private int command;
        private int totalLength;

        public Builder(int tag, int command, int totalLength) {
            this.tag = tag;
            this.command = command;
            this.totalLength = totalLength;
        }

        public ResponseBuffer build() {
            ResponseBuffer response = new ResponseBuffer();
            response.command = command;
            response.tag = tag;
            response.totalLength = totalLength;
            response.buffer = new byte[response.totalLength];
            return response;
        }
    }
}
