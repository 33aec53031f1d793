package com.soldalio.dtmb.nercplayer;

/**
 * Battery level (0-100, negative when unknown) and charging state of the tuner.
 */
public class BatteryStatus {
    private int level = -1;
    private boolean charging = false;

    public void setLevel(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }

    public void setCharging(boolean charging) {
        this.charging = charging;
    }

    public boolean isCharging() {
        return charging;
    }

    public int getCapacity() {
        return level;
    }
}
