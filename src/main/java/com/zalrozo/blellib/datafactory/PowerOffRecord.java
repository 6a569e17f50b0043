package com.zalrozo.blellib.datafactory;

import java.io.Serializable;

/**
 * One record read from the lock: its type code as two hex characters ("01" manual unlock,
 * "02" manual lock, "03" auto lock) and its time in minutes since the epoch.
 */
public class PowerOffRecord implements Serializable {
    private String type;
    private long time;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
