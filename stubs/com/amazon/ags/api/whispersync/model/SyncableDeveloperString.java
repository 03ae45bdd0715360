/*
 * Stand-in for Amazon's GameCircle Whispersync developer string (see WhispersyncClient). There is one
 * device here, so the cloud holds what this device wrote and no value is ever in conflict.
 */
package com.amazon.ags.api.whispersync.model;

public class SyncableDeveloperString {
    private final Runnable onChange;
    private String value;
    private long timestamp;

    public SyncableDeveloperString(Runnable onChange) {
        this.onChange = onChange;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
        timestamp = System.currentTimeMillis();
        onChange.run();
    }

    public boolean inConflict() {
        return false;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getCloudTimestamp() {
        return timestamp;
    }

    public void markAsResolved() {
    }
}
