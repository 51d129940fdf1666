/*
 * Holds an index with a title and description; only the description has a getter, and the other
 * fields are read directly.
 */
package com.alronor.headset.common;

public class DeviceRecord {
    public int index;
    public String title;
    public String description;

    public DeviceRecord(int index, String title, String description) {
        this.index = index;
        this.title = title;
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
