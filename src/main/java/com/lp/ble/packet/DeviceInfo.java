/*
 * Holds what a BLE scan learned about one device, created only through Builder, whose build()
 * parses the raw advertisement into header fields (tag, platform, version, pid, mac, flags) and
 * copies the other values. isValid() checks the parsed header, and together with isConnectable()
 * it decides which protocol path BleProvisionManager takes for the device. After build, only rssi,
 * connectable and extraData can change.
 */
package com.lp.ble.packet;

import android.bluetooth.BluetoothDevice;

import com.lp.ble.util.ByteUtils;

import java.util.Arrays;

public class DeviceInfo {
    private int tag;
    private int platform;
    private int version;
    private int pid;
    private byte[] mac;
    /**
     * Stays -1 when the advertisement is shorter than 15 bytes, marking that no flags byte was
     * present.
     */
    private int flags = -1;
    private byte[] extraData;
    private int rssi;
    private boolean connectable;
    private BluetoothDevice device;
    private String deviceName;
    private String model;
    private String identification;

    private DeviceInfo() {// build by use Builder
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public void setConnectable(boolean connectable) {
        this.connectable = connectable;
    }

    public boolean isConnectable() {
        return connectable;
    }

    public void setExtraData(byte[] extraData) {
        this.extraData = extraData;
    }

    /**
     * Reads a fixed layout: bytes 0-1 tag, 2-3 platform, 4-5 version, 6-7 pid, 8-13 mac and 14
     * flags. A field is read only if the array reaches its end. A 10-byte array sets tag through
     * pid and leaves mac null and flags -1. A null array leaves every field at its default.
     */
    private void parseAdvertisement(byte[] advertisement) {
        if (null == advertisement) {
            return;
        }
        if (advertisement.length >= 2) {
            tag = ByteUtils.toInt(ByteUtils.subBytes(advertisement, 0, 2));
        }
        if (advertisement.length >= 4) {
            platform = ByteUtils.toInt(ByteUtils.subBytes(advertisement, 2, 2));
        }
        if (advertisement.length >= 6) {
            version = ByteUtils.toInt(ByteUtils.subBytes(advertisement, 4, 2));
        }
        if (advertisement.length >= 8) {
            pid = ByteUtils.toInt(ByteUtils.subBytes(advertisement, 6, 2));
        }
        if (advertisement.length >= 14) {
            mac = ByteUtils.subBytes(advertisement, 8, 6);
        }
        if (advertisement.length >= 15) {
            flags = ByteUtils.toInt(ByteUtils.subBytes(advertisement, 14, 1));
        }
    }

    @Override
    public String toString() {
        if (isValid()) {
            // %4x pads with spaces, which replace() turns into zeros, so a pid of 0x12 prints as
            // 0x0012.
            return "{tag=" + String.format("0x%4x", tag).replace(" ", "0")
                    + ", platform=" + String.format("0x%4x", platform).replace(" ", "0")
                    + ", version=" + String.format("0x%4x", version).replace(" ", "0")
                    + ", pid=" + String.format("0x%4x", pid).replace(" ", "0")
                    + ", mac=" + Arrays.toString(mac) + "}";
        } else {
            // Devices without a valid header are shown only by their identification string.
            return "{identification=" + getIdentification() + "}";
        }
    }

    public byte[] getMac() {
        return mac;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public String getIdentification() {
        return identification;
    }

    /**
     * A null or under-4-byte advertisement leaves platform at 0, so such a device is never valid.
     */
    public boolean isValid() {
        return (tag == 0x4c50)// "LP"
                && (platform > 0);
    }

    public static class Builder {
        private byte[] extraData;
        private byte[] advertisement;
        private int rssi;
        private boolean connectable;
        private BluetoothDevice device;
        private String identification;
        private String deviceName;
        private String model;

        public Builder setDevice(BluetoothDevice device) {
            this.device = device;
            return this;
        }

        public Builder setIdentification(String identification) {
            this.identification = identification;
            return this;
        }

        public Builder setAdvertisement(byte[] advertisement) {
            this.advertisement = advertisement;
            return this;
        }

        public Builder setExtraData(byte[] extraData) {
            this.extraData = extraData;
            return this;
        }

        public Builder setRssi(int rssi) {
            this.rssi = rssi;
            return this;
        }

        public Builder setConnectable(boolean connectable) {
            this.connectable = connectable;
            return this;
        }

        /**
         * parseAdvertisement is private and called only here, so the header fields are fixed once
         * the object is built.
         */
        public DeviceInfo build() {
            DeviceInfo info = new DeviceInfo();
            info.identification = this.identification;
            info.device = this.device;
            info.deviceName = this.deviceName;
            info.model = this.model;
            info.parseAdvertisement(this.advertisement);
            info.setExtraData(this.extraData);
            info.setRssi(this.rssi);
            info.setConnectable(this.connectable);
            return info;
        }
    }
}
