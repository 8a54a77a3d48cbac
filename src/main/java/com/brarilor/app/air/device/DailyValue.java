/*
 * Holds one sensor's highest and lowest value for a day, with its timestamp and sensor type, all
 * set once in the constructor and read directly.
 */
package com.brarilor.app.air.device;

/** One day's highest and lowest reading of one sensor. */
public class DailyValue {
    public double maxValue;
    public double minValue;
    public long timestamp;
    public String type;

    public DailyValue(double maxValue, double minValue, long timestamp, String type) {
        this.maxValue = maxValue;
        this.minValue = minValue;
        this.timestamp = timestamp;
        this.type = type;
    }
}
