/*
 * Carries a device name, address and state through an Android Parcel so it can be passed in
 * intents or bundles; CREATOR rebuilds an item by reading the three values back in the order
 * writeToParcel wrote them.
 */
package com.alronor.headset.common;

import android.os.Parcel;
import android.os.Parcelable;

public class CrDeviceItem implements Parcelable {
    public static final Creator<CrDeviceItem> CREATOR = new Creator<CrDeviceItem>() {
        public CrDeviceItem createFromParcel(Parcel inParcel) {
            return new CrDeviceItem(inParcel);
        }

        public CrDeviceItem[] newArray(int size) {
            return new CrDeviceItem[size];
        }
    };
    public static String deviceName;
    public static String deviceAddress;
    public static int state;

    public CrDeviceItem() {
    }

    public CrDeviceItem(Parcel in) {
        this.readFromParcel(in);
    }

    public CrDeviceItem(String deviceName, String deviceAddress, int state) {
        this.deviceName = deviceName;
        this.deviceAddress = deviceAddress;
        this.state = state;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(deviceName);
        dest.writeString(deviceAddress);
        dest.writeInt(state);
    }

    /**
     * Must read in the same order writeToParcel writes: two strings, then one int; changing either
     * side alone shifts every later value.
     */
    public void readFromParcel(Parcel in) {
        deviceName = in.readString();
        deviceAddress = in.readString();
        state = in.readInt();
    }
}
