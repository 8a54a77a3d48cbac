/*
 * Holds one sensor's hourly value with its time label, and works out from that label how many
 * hours ago it was taken.
 */
package com.brarilor.app.air.device;

import android.text.format.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/** One hourly reading of one sensor; its time is a label as ChartUtils.formatTime writes it. */
public class HourlyValue {
    public static final String TIME_PATTERN = "yyyy-MM-dd HH:mm";

    public double value;
    public String time;
    public String type;

    public HourlyValue(double value, String time, String type) {
        this.value = value;
        this.time = time;
        this.type = type;
    }

    public double getValue() {
        return value;
    }

    /** Whole hours between the reading and now, 0 (this hour) to 24. */
    public int getTime() {
        try {
            // Parsed in the phone's default time zone; integer division drops partial hours, so a
            // reading 3 h 50 min old gives 3, a future one gives 0 and one over a day old gives
            // 24.
            long millis = new SimpleDateFormat(TIME_PATTERN, Locale.US).parse(time).getTime();
            long hours = (System.currentTimeMillis() - millis) / DateUtils.HOUR_IN_MILLIS;
            return (int) Math.max(0, Math.min(24, hours));
        } catch (ParseException e) {
            // An unparsable label counts as the oldest hour, 24.
            return 24;
        }
    }
}
