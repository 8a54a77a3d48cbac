/*
 * Holds what a city card shows: the server's city id, which City returns as its card id, and its
 * current Weather with wind and driving restriction. Weather also turns its raw numbers into
 * display strings by rounding, and the forecast classes are plain holders filled by their callers.
 * Hope is a separate card that wraps the city found for the phone's location.
 */
package com.brarilor.app.air.device;

import android.content.Context;

import com.brarilor.app.air.R;
import com.google.gson.annotations.SerializedName;

import java.util.Locale;

/** A city card: its weather and air readings as the server last gave them. */
public class City extends Card {
    @SerializedName("city_id")
    public String cityId;
    public Weather weather;

    /**
     * Sets the model the saved list uses to rebuild this card as a City.
     */
    public City() {
        model = "city";
    }

    @Override
    public String getId() {
        return cityId;
    }

    public String getCityName(Context context) {
        return name;
    }

    /** The located-city slot: holds the city found for the phone's location, or none yet. */
    public static class Hope extends Card {
        public City city;

        public void setCity(City city) {
            this.city = city;
        }
    }

    /** Driving restriction: plate numbers that may not drive today. */
    public static class VehicleLimit implements java.io.Serializable {
        public int[] number;
        public String type = "limit";
        public String time = "";
    }

    public static class Wind implements java.io.Serializable {
        public double speed;
        public String windDir;
        public String windLevel;
    }

    public static class Weather implements java.io.Serializable {
        public int aqi;
        public int pm25, pm10, o3, no2, so2;
        public double co;
        public double temperature;
        public double humidity;
        /** Chance of rain, 0..1. */
        public double rain;
        public int ultraviolet;
        public Integer pollen;
        public String skycon;
        public long pub_time;
        public Wind wind;
        @SerializedName("vehicle_limit")
        public VehicleLimit vehicleLimit;

        public int aqi() {
            return aqi;
        }

        public String aqiString() {
            return String.valueOf(aqi);
        }

        public boolean hasPollen() {
            return pollen != null;
        }

        /**
         * Rounds half up, so 21.5 gives "22°"; the unit is not converted here.
         */
        public String tempDegree() {
            return Math.round(temperature) + "°";
        }

        public String humiPercent() {
            return Math.round(humidity) + "%";
        }

        /**
         * Turns the 0..1 chance into a whole percent: 0.35 gives "35%".
         */
        public String rainProbability() {
            return Math.round(rain * 100) + "%";
        }

        /**
         * A missing restriction, missing numbers or an empty array all give the no-limit text;
         * otherwise numbers [1, 6] become "1, 6" inside the limit text.
         */
        public String getVehicleLimit(Context context) {
            if (vehicleLimit == null || vehicleLimit.number == null || vehicleLimit.number.length == 0) {
                return context.getString(R.string.vehicle_no_limit);
            }
            StringBuilder numbers = new StringBuilder();
            for (int n : vehicleLimit.number) {
                if (numbers.length() > 0) numbers.append(", ");
                numbers.append(n);
            }
            // Locale.US keeps the formatting independent of the phone's locale.
            return String.format(Locale.US, context.getString(R.string.vehicle_limit_numbers), numbers);
        }
    }

    /** One point of the AQI forecast. */
    public static class AqiData {
        public int AqiMax;
        public int AqiMin;

        public AqiData(int max, int min) {
            AqiMax = max;
            AqiMin = min;
        }
    }

    /** One row of the weather forecast, daily or hourly. */
    public static class ForecastData {
        public String skyconDay;
        public String skyconNight;
        public int tempDay;
        public int tempNight;
        public String windLevel;
        public String windDir;

        public ForecastData(String skyconDay, String skyconNight, int tempDay, int tempNight, String windLevel, String windDir) {
            this.skyconDay = skyconDay;
            this.skyconNight = skyconNight;
            this.tempDay = tempDay;
            this.tempNight = tempNight;
            this.windLevel = windLevel;
            this.windDir = windDir;
        }
    }
}
