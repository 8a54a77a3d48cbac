/*
 * Snow is a Card whose fields Gson fills from the server's JSON; @SerializedName maps the
 * snake_case keys, and unannotated fields keep their own names. Besides pairing details, a card
 * holds the latest SnowData reading, the local weather, a status and a battery level. SnowData
 * keeps readings in raw or scaled units and turns them into display strings when asked. TVOC and
 * temperature follow the user's unit settings, read at call time rather than stored.
 */
package com.brarilor.app.air.device;

import com.brarilor.app.air.manager.PhoneManager;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Locale;

import unnamed.ContextHolder;

/** A Snow sensor card; its id is the device id that MQTT and the server use. */
public class Snow extends Card {
    @SerializedName("device_id")
    public String deviceId;
    @SerializedName("pair_id")
    public String pairId;
    @SerializedName("pair_type")
    public String pairType;
    @SerializedName("is_master")
    public boolean isMaster;
    /**
     * Starts as "" rather than null, so callers can read it before setMaster or before the JSON
     * supplies it.
     */
    public String master_name = "";
    public SnowData data;
    /** The weather where the device stands, when the server knows it. */
    public City.Weather weather;
    public int status;
    public int battery;

    public Snow() {
        // Gson calls a no-argument constructor when one exists, so parsed cards also start with
        // model "snow" unless the JSON gives another value.
        model = "snow";
    }

    public void setMaster(String masterName) {
        master_name = masterName;
    }

    /** One reading: temperature and humidity in hundredths, TVOC in mg/m³, CO2 in ppm. */
    public static class SnowData implements Serializable {
        public int pm25;
        public double tvoc;
        public int co2;
        public int temp;
        public int humi;
        public String pm_state = "";
        public String co2_state = "";
        public String tvoc_state = "";
        public String temp_state = "";
        public String version;

        public int pm25Value() {
            return pm25;
        }

        public String pm25() {
            return String.valueOf(pm25);
        }

        /** In the unit the user chose: ppm counts 218.77 ppb per mg/m³, as the charts do. */
        public String tvoc() {
            boolean ppm = PhoneManager.getInstance(ContextHolder.getContext()).getTvocUnit().contains("ppm");
            // For example, tvoc 0.50 in ppm becomes 0.50 × 218.77 / 1000 = 0.109…, shown as
            // "0.11"; in mg/m³ it stays "0.50".
            return String.format(Locale.US, "%.2f", ppm ? tvoc * 218.77 / 1000 : tvoc);
        }

        public String co2() {
            return String.valueOf(co2);
        }

        /** In the unit the user chose. */
        public String temp() {
            // The raw value is hundredths of a degree Celsius: 2350 becomes 23.5 before
            // tempInUnit.
            return tempInUnit(temp / 100.0f);
        }

        public String humi() {
            // For example, 4567 becomes 45.67 and prints as "45.7"; Locale.US keeps the decimal
            // point a dot.
            return String.format(Locale.US, "%.1f", humi / 100.0f);
        }
    }
}
