/*
 * Holds a headset's settings in public fields; a new instance starts with mode 0, a three-byte
 * zero payload and default levels 9, 7, 7.
 */
package com.alronor.headset.common;

public class DeviceSettings {
    public final int[] defaultLevels = {9, 7, 7};
    public boolean connected;
    public final int mode;
    public String firmwareVersion;
    public String serialNumber;
    public String model;
    public byte[] payload;
    public String manufacturingDate;
    public boolean ledEnabled;

    public DeviceSettings() {
        mode = 0;
        payload = new byte[]{0, 0, 0};
    }
}
