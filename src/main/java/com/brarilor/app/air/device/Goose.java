/*
 * Describes a Bluetooth LE sensor card: its identity and pairing fields, an encryption flag and
 * the latest reading. The scanned BluetoothDevice is transient, so it is dropped whenever the card
 * is serialized.
 */
package com.brarilor.app.air.device;

import android.bluetooth.BluetoothDevice;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/** A Goose sensor card, reached over Bluetooth LE by its MAC (12 hex chars). */
public class Goose extends Card implements Serializable {
    public String mac;
    public String version;
    @SerializedName("device_id")
    public String deviceId;
    @SerializedName("pair_id")
    public String pairId;
    @SerializedName("pair_type")
    public String pairType;
    public boolean isAes;
    public GooseData data;
    /** The device last seen by a scan; neither saved nor passed between screens. */
    public transient BluetoothDevice device;

    public Goose() {
        model = "goose";
    }

    public void setDevice(BluetoothDevice device) {
        this.device = device;
    }

    public void setValue(GooseData data) {
        this.data = data;
    }

    /** One reading: temperature and humidity in tenths, and when it was taken. */
    public static class GooseData implements Serializable {
        public int temp;
        public int humi;
        public long time;

        public GooseData(int temp, int humi, long time) {
            this.temp = temp;
            this.humi = humi;
            this.time = time;
        }

        /** In the unit the user chose. */
        public String temp() {
            // Tenths become degrees before the unit conversion: 235 gives 23.5 °C, which is
            // converted to 74.3 before formatting when the unit is Fahrenheit.
            return tempInUnit(temp / 10.0f);
        }

        public String humi() {
            // 456 gives "45.6"; whole values keep a trailing ".0", so 500 gives "50.0".
            return String.valueOf(humi / 10.0f);
        }
    }
}
