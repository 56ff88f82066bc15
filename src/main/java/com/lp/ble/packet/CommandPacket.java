/*
 * Frames a text command as 'P','L', then the tag and the payload byte length as two little-endian
 * bytes each, then the payload bytes.
 */
package com.lp.ble.packet;

public class CommandPacket {

    /**
     * @param tag     数据包标识位
     * @param command command payload
     * @return packet data
     */
    public static byte[] build(int tag, String command) {
        int length = command.getBytes().length;
        byte[] data = command.getBytes();
        byte[] buf = new byte[6 + length];
        buf[0] = (byte) 'P';
        buf[1] = (byte) 'L';
        buf[2] = (byte) (tag & 0xFF);
        buf[3] = (byte) ((tag >> 8) & 0xFF);
        // Only the low 16 bits of the length fit; a 300-byte payload gives 0x2C then 0x01.
        buf[4] = (byte) (length & 0xFF);
        buf[5] = (byte) ((length >> 8) & 0xFF);
        System.arraycopy(data, 0, buf, 6, data.length);
        return buf;
    }
}
