/*
 * Maps a reading and its type string to a level, and then maps that level to a colour, a localized
 * word or advice. bounds picks the threshold table for the type, choosing the US or Chinese
 * pollutant tables by PhoneManager's standard on every call. level counts how many thresholds the
 * value exceeds, and the colour and text tables are indexed by that count. The advice methods
 * combine levels into keys, which adviceText and adviceIcon resolve to resources. The rest builds
 * chart axis labels, weather icons and wind texts, and parses a Snow reading from JSON.
 */
package unnamed;

import com.brarilor.app.air.R;
import com.brarilor.app.air.device.City;
import com.brarilor.app.air.device.HourlyValue;
import com.brarilor.app.air.device.Snow;
import com.brarilor.app.air.manager.PhoneManager;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Level, colour and label tables for the readings the screens show.
 *
 * A reading's level is found from the upper bounds of its type: level i holds values up to
 * bounds[i], the last level everything above. The type names the unit too, as the callers pass
 * it: "temperature" and "humidity" in hundredths, "temp" in °C and "humi" in %, "tvoc" in mg/m³,
 * "co2" in ppm, "co" in mg/m³, the other pollutants in µg/m³, "aqi", "ultraviolet" and "pollen" as
 * indexes. The pollutant bounds follow the standard PhoneManager holds: "cn" (HJ 633-2012) or
 * "us" (US EPA AQI breakpoints, gas ppb/ppm converted to µg/m³ and mg/m³ at 25 °C).
 */
public class ChartUtils {

    /**
     * Every bounds table ascends, and its levels run from 0 to its length, so each colour or text
     * table used with it needs length + 1 entries: the 5 AQI bounds give levels 0 to 5 for the 6
     * colours.
     */
    private static final double[] AQI = {50, 100, 150, 200, 300};
    private static final double[] CN_PM25 = {35, 75, 115, 150, 250};
    private static final double[] CN_PM10 = {50, 150, 250, 350, 420};
    private static final double[] CN_O3 = {160, 200, 300, 400, 800};
    private static final double[] CN_NO2 = {100, 200, 700, 1200, 2340};
    private static final double[] CN_SO2 = {150, 500, 650, 800, 1600};
    private static final double[] CN_CO = {5, 10, 35, 60, 90};
    private static final double[] US_PM25 = {9.0, 35.4, 55.4, 125.4, 225.4};
    private static final double[] US_PM10 = {54, 154, 254, 354, 424};
    private static final double[] US_O3 = {106, 137, 167, 206, 392};
    private static final double[] US_NO2 = {100, 188, 677, 1220, 2348};
    private static final double[] US_SO2 = {92, 196, 485, 796, 1582};
    private static final double[] US_CO = {5.0, 10.8, 14.2, 17.6, 34.8};
    private static final double[] TVOC = {0.2, 0.3, 0.6, 3.0};
    private static final double[] CO2 = {1000, 2000, 3000};
    private static final double[] ULTRAVIOLET = {2, 5, 7, 10};
    private static final double[] POLLEN = {50, 100, 300, 500, 800};
    /**
     * Two bounds give three levels: below, inside and above the comfort band. TEMPERATURE and
     * HUMIDITY are the same bands in hundredths.
     */
    private static final double[] TEMP = {18, 26};
    private static final double[] TEMPERATURE = {1800, 2600};
    private static final double[] HUMI = {30, 70};
    private static final double[] HUMIDITY = {3000, 7000};

    /** Green, yellow, orange, red, purple, maroon: the AQI colours, also used for the other scales. */
    private static final int[] LEVEL_COLORS = {0xFF00E400, 0xFFFFFF00, 0xFFFF7E00, 0xFFFF0000, 0xFF99004C, 0xFF7E0023};
    /** Cold, comfortable, hot. */
    private static final int[] TEMP_COLORS = {0xFF2196F3, 0xFF00E400, 0xFFFF7E00};
    /** Dry, comfortable, humid. */
    private static final int[] HUMI_COLORS = {0xFFFF7E00, 0xFF00E400, 0xFF2196F3};

    /**
     * The AQI and pollutant types share these six words; getLevel picks this table or the US one
     * by the standard.
     */
    private static final int[] CN_LEVEL_TEXTS = {R.string.aqi_level_1, R.string.aqi_level_2, R.string.aqi_level_3,
            R.string.aqi_level_4, R.string.aqi_level_5, R.string.aqi_level_6};
    private static final int[] US_LEVEL_TEXTS = {R.string.chart_us_level_1, R.string.chart_us_level_2, R.string.chart_us_level_3,
            R.string.chart_us_level_4, R.string.chart_us_level_5, R.string.chart_us_level_6};
    private static final int[] TVOC_TEXTS = {R.string.tvoc_level_1, R.string.tvoc_level_2, R.string.tvoc_level_3,
            R.string.tvoc_level_4, R.string.tvoc_level_5};
    private static final int[] CO2_TEXTS = {R.string.co2_level_1, R.string.co2_level_2, R.string.co2_level_3, R.string.co2_level_4};
    private static final int[] ULTRAVIOLET_TEXTS = {R.string.ultraviolet_level_1, R.string.ultraviolet_level_2,
            R.string.ultraviolet_level_3, R.string.ultraviolet_level_4, R.string.ultraviolet_level_5};
    private static final int[] POLLEN_TEXTS = {R.string.pollen_level_1, R.string.pollen_level_2, R.string.pollen_level_3,
            R.string.pollen_level_4, R.string.pollen_level_5, R.string.pollen_level_6};
    private static final int[] TEMP_TEXTS = {R.string.chart_temp_cold, R.string.chart_temp_comfortable, R.string.chart_temp_hot};
    private static final int[] HUMI_TEXTS = {R.string.chart_humi_dry, R.string.chart_humi_comfortable, R.string.chart_humi_humid};

    /**
     * The order matches WIND_DIR_TEXTS and the 45-degree sectors that getWindDirectionText
     * computes: index 0 is north, and the points run clockwise.
     */
    private static final List<String> WIND_DIRS = Arrays.asList("N", "NE", "E", "SE", "S", "SW", "W", "NW");
    private static final int[] WIND_DIR_TEXTS = {R.string.chart_wind_n, R.string.chart_wind_ne, R.string.chart_wind_e,
            R.string.chart_wind_se, R.string.chart_wind_s, R.string.chart_wind_sw, R.string.chart_wind_w, R.string.chart_wind_nw};

    /** Advice key to {text, icon}. */
    private static final Map<String, int[]> ADVICE = new HashMap<>();

    static {
        // Keys that share an icon differ only in their text; both window keys use advice_window,
        // for example.
        ADVICE.put("mask", new int[]{R.string.chart_advice_mask, R.drawable.advice_mask});
        ADVICE.put("window_open", new int[]{R.string.chart_advice_window_open, R.drawable.advice_window});
        ADVICE.put("window_close", new int[]{R.string.chart_advice_window_close, R.drawable.advice_window});
        ADVICE.put("sport_outdoor", new int[]{R.string.chart_advice_sport_outdoor, R.drawable.advice_sport});
        ADVICE.put("sport_indoor", new int[]{R.string.chart_advice_sport_indoor, R.drawable.advice_sport});
        ADVICE.put("clothes_warm", new int[]{R.string.chart_advice_clothes_warm, R.drawable.advice_clothes});
        ADVICE.put("clothes_light", new int[]{R.string.chart_advice_clothes_light, R.drawable.advice_clothes});
        ADVICE.put("humidifier", new int[]{R.string.chart_advice_humidifier, R.drawable.advice_humidifier});
        ADVICE.put("dehumidify", new int[]{R.string.chart_advice_dehumidify, R.drawable.advice_humidifier});
        ADVICE.put("purifier", new int[]{R.string.chart_advice_purifier, R.drawable.advice_purifier});
    }

    private static boolean isUs() {
        // The standard is read on every lookup, so a change of standard affects the next colour or
        // word without any reset; the stored value's case does not matter.
        return PhoneManager.getInstance(ContextHolder.getContext()).getStandard().equalsIgnoreCase("us");
    }

    private static double[] bounds(String type) {
        switch (type) {
            case "aqi": return AQI;
            case "pm25": return isUs() ? US_PM25 : CN_PM25;
            case "pm10": return isUs() ? US_PM10 : CN_PM10;
            case "o3": return isUs() ? US_O3 : CN_O3;
            case "no2": return isUs() ? US_NO2 : CN_NO2;
            case "so2": return isUs() ? US_SO2 : CN_SO2;
            case "co": return isUs() ? US_CO : CN_CO;
            case "tvoc": return TVOC;
            case "co2": return CO2;
            case "ultraviolet": return ULTRAVIOLET;
            case "pollen": return POLLEN;
            case "temp": return TEMP;
            case "temperature": return TEMPERATURE;
            case "humi": return HUMI;
            case "humidity": return HUMIDITY;
            // Types are matched exactly and case-sensitively; any other type throws, and so does
            // every public method that reaches level.
            default: throw new IllegalArgumentException("unknown reading type " + type);
        }
    }

    private static int level(double value, String type) {
        double[] bounds = bounds(type);
        int level = 0;
        // A value equal to a bound stays in the lower level: AQI 100 is level 1 and AQI 101 is
        // level 2. Values above the last bound get level bounds.length, and negative values and
        // NaN stay at level 0.
        while (level < bounds.length && value > bounds[level]) {
            level++;
        }
        return level;
    }

    /** ARGB colour of the value's level. */
    public static int getLevelColor(double value, String type) {
        // The prefix test sends "temp" and "temperature" to the temperature colours and "humi" and
        // "humidity" to the humidity colours; every other type uses the six AQI colours.
        int[] colors = type.startsWith("temp") ? TEMP_COLORS : type.startsWith("humi") ? HUMI_COLORS : LEVEL_COLORS;
        return colors[level(value, type)];
    }

    public static int valueFor(double value, String type) {
        return getLevelColor(value, type);
    }

    public static int getDetailLevelColor(double value, String type) {
        return getLevelColor(value, type);
    }

    /** The colour DetailValueView.setProgress takes. */
    public static int getProgress(double value, String type) {
        return getLevelColor(value, type);
    }

    public static int progressFor(double value, String type) {
        return getLevelColor(value, type);
    }

    /** The charts' colour (ChartItemView, DailyChartView): their "tvoc" history is in ppb. */
    public static int getValueColor(double value, String type) {
        return getLevelColor(chartValue(value, type), type);
    }

    /** The charts' level word: their "tvoc" history is in ppb, as ChartItemView reads it. */
    public static String getLevelText(double value, String type) {
        return getLevel(chartValue(value, type), type);
    }

    /** TVOC history in ppb to mg/m³, the unit of the tables (ChartItemView divides so too). */
    private static double chartValue(double value, String type) {
        // Only "tvoc" is converted; every other type passes through as it is.
        return type.equals("tvoc") ? value / 218.77 : value;
    }

    /** Level word of the value, e.g. "Good". */
    public static String getLevel(double value, String type) {
        int[] texts;
        switch (type) {
            case "tvoc": texts = TVOC_TEXTS; break;
            case "co2": texts = CO2_TEXTS; break;
            case "ultraviolet": texts = ULTRAVIOLET_TEXTS; break;
            case "pollen": texts = POLLEN_TEXTS; break;
            case "temp": case "temperature": texts = TEMP_TEXTS; break;
            case "humi": case "humidity": texts = HUMI_TEXTS; break;
            // The AQI and pollutant types fall here; an unknown type still throws in level.
            default: texts = isUs() ? US_LEVEL_TEXTS : CN_LEVEL_TEXTS;
        }
        // The word is fetched through the holder's context, so it follows the app's current
        // locale.
        return ContextHolder.getContext().getString(texts[level(value, type)]);
    }

    public static String levelDescription(double value, String type) {
        return getLevel(value, type);
    }

    /** Level word of an AQI. */
    public static String formatAqi(int aqi) {
        // getLevelText converts only "tvoc", so an AQI reaches getLevel unchanged.
        return getLevelText(aqi, "aqi");
    }

    public static String levelText(int aqi) {
        return formatAqi(aqi);
    }

    public static List<Integer> getBarColors(List<HourlyValue> values, String type) {
        List<Integer> colors = new ArrayList<>();
        for (HourlyValue value : values) {
            // Goes through getValueColor, so a "tvoc" series is read as ppb, as in the charts.
            colors.add(getValueColor(value.value, type));
        }
        return colors;
    }

    public static List<Integer> getAqiColors(List<Integer> aqis) {
        List<Integer> colors = new ArrayList<>();
        for (Integer aqi : aqis) {
            colors.add(getLevelColor(aqi, "aqi"));
        }
        return colors;
    }

    /** One method for Double and Integer lists: overloads on both would erase to the same signature. */
    public static <T extends Comparable<? super T>> T getMax(List<T> values) {
        // Collections.max throws NoSuchElementException on an empty list; getMin behaves the same
        // way.
        return Collections.max(values);
    }

    public static <T extends Comparable<? super T>> T getMin(List<T> values) {
        return Collections.min(values);
    }

    /** Weather icon for a skycon such as "CLEAR_DAY", "PARTLY_CLOUDY_NIGHT", "RAIN", "HAZE". */
    public static int getSkyconIcon(String skycon) {
        // String.valueOf turns null into "null", which matches no word and gives the cloudy icon;
        // Locale.US keeps the upper-casing independent of the device language.
        String s = String.valueOf(skycon).toUpperCase(Locale.US);
        // The order of the tests decides mixed names: snow and sleet win over rain, and wind wins
        // over clear. A name with none of the listed words, such as "PARTLY_CLOUDY_NIGHT", falls
        // to cloudy.
        if (s.contains("SNOW") || s.contains("SLEET")) return R.drawable.skycon_snow;
        if (s.contains("RAIN") || s.contains("STORM")) return R.drawable.skycon_rain;
        if (s.contains("FOG") || s.contains("HAZE") || s.contains("DUST") || s.contains("SAND")) return R.drawable.skycon_fog;
        if (s.contains("WIND")) return R.drawable.skycon_wind;
        if (s.contains("CLEAR")) return R.drawable.skycon_clear;
        return R.drawable.skycon_cloudy;
    }

    public static int skyconIcon(String skycon) {
        return getSkyconIcon(skycon);
    }

    public static int getSkyconImage(String skycon) {
        return getSkyconIcon(skycon);
    }

    /** Text of a wind direction given in degrees ("135") or as a compass point ("SE"). */
    public static int getWindDirectionText(String windDir) {
        if (windDir == null) return R.string.chart_wind_unknown;
        int index;
        try {
            // Degrees are rounded to the nearest 45-degree sector and wrapped into 0 to 7: "135"
            // gives 3 (SE), "350" rounds to 8 and wraps to 0 (N), and "-45" gives -1, which
            // becomes 7 (NW).
            index = (int) ((Math.round(Double.parseDouble(windDir) / 45) % 8 + 8) % 8);
        } catch (NumberFormatException e) {
            // Text that is not a number is looked up as a compass point, ignoring case and
            // surrounding spaces; an unknown word gives -1.
            index = WIND_DIRS.indexOf(windDir.trim().toUpperCase(Locale.US));
        }
        return index < 0 ? R.string.chart_wind_unknown : WIND_DIR_TEXTS[index];
    }

    public static int getWindDirRes(String windDir) {
        return getWindDirectionText(windDir);
    }

    /** Advice keys (see adviceText/adviceIcon) for a city's weather; null when there is none. */
    public static ArrayList<String> getAdvice(City.Weather weather) {
        ArrayList<String> advice = new ArrayList<>();
        // An AQI over 150 adds the mask on top of the window and sport advice from the over-100
        // branch.
        if (weather.aqi > 150) advice.add("mask");
        if (weather.aqi > 100) {
            advice.add("window_close");
            advice.add("sport_indoor");
        } else {
            advice.add("window_open");
            advice.add("sport_outdoor");
        }
        // The temperature here is in °C, hence "temp". The humidity level is fixed at 1, so city
        // advice never includes the humidifier or dehumidify keys.
        addComfortAdvice(advice, level(weather.temperature, "temp"), 1);
        return advice.isEmpty() ? null : advice;
    }

    public static ArrayList<String> cityAdviceList(City.Weather weather) {
        return getAdvice(weather);
    }

    /** Advice for a Snow's indoor reading; weather is the outdoor one, or null. */
    public static ArrayList<String> getAdvice(City.Weather weather, Snow.SnowData data) {
        ArrayList<String> advice = new ArrayList<>();
        // A level above 1 means PM2.5 is past the second bound, which is 75 µg/m³ under the
        // Chinese standard. Opening windows is advised only when the outdoor PM2.5 is known and
        // lower than indoors; otherwise the purifier is advised.
        if (level(data.pm25, "pm25") > 1) {
            advice.add(weather != null && weather.pm25 < data.pm25 ? "window_open" : "purifier");
        }
        // CO2 over 1000 ppm or TVOC over 0.3 mg/m³ asks for fresh air, but window_open is never
        // added twice.
        if ((data.co2 > CO2[0] || data.tvoc > TVOC[1]) && !advice.contains("window_open")) {
            advice.add("window_open");
        }
        // Snow readings are taken in hundredths, hence the "temperature" and "humidity" tables.
        addComfortAdvice(advice, level(data.temp, "temperature"), level(data.humi, "humidity"));
        return advice.isEmpty() ? null : advice;
    }

    /** Advice for a Goose reading, temperature and humidity in tenths. */
    public static ArrayList<String> getAdvice(int temp, int humi) {
        ArrayList<String> advice = new ArrayList<>();
        // Tenths times 10 give hundredths: 235 (23.5 °C) becomes 2350, which lies between 1800 and
        // 2600, so it is level 1 and gets no clothes advice.
        addComfortAdvice(advice, level(temp * 10, "temperature"), level(humi * 10, "humidity"));
        return advice.isEmpty() ? null : advice;
    }

    public static ArrayList<String> gooseAdviceList(int temp, int humi) {
        return getAdvice(temp, humi);
    }

    private static void addComfortAdvice(List<String> advice, int tempLevel, int humiLevel) {
        // Only the extreme levels add advice; level 1 of either reading adds nothing.
        if (tempLevel == 0) advice.add("clothes_warm");
        if (tempLevel == 2) advice.add("clothes_light");
        if (humiLevel == 0) advice.add("humidifier");
        if (humiLevel == 2) advice.add("dehumidify");
    }

    public static int adviceText(String key) {
        // An unknown key finds no entry, and the lookup throws NullPointerException.
        return ADVICE.get(key)[0];
    }

    public static int adviceIcon(String key) {
        return ADVICE.get(key)[1];
    }

    /** The 25 hours up to now, "HH:00"; index 24 is the current hour, as the hourly charts place it. */
    public static String[] getHourLabels() {
        String[] labels = new String[25];
        Calendar calendar = Calendar.getInstance();
        // Starting 24 hours back and stepping one hour at a time gives 25 labels; at 14:37, both
        // labels[0] and labels[24] read "14:00". Calendar carries the day over midnight.
        calendar.add(Calendar.HOUR_OF_DAY, -24);
        for (int i = 0; i < labels.length; i++) {
            labels[i] = String.format(Locale.US, "%02d:00", calendar.get(Calendar.HOUR_OF_DAY));
            calendar.add(Calendar.HOUR_OF_DAY, 1);
        }
        return labels;
    }

    /** The n days up to today, "MM/dd"; the last one is today. */
    public static String[] getDayLabels(int n) {
        // n = 7 starts 6 days back, so the 7 labels end on today.
        return dayLabels(1 - n, n, "MM/dd");
    }

    /**
     * Today and the n days after it, "MM/dd": n + 1 labels, as the forecast chart reads index n
     * (getDateLabels(7)[value % 8]).
     */
    public static String[] getDateLabels(int n) {
        return dayLabels(0, n + 1, "MM/dd");
    }

    /** Weekday names of today and the n days after it, like getDateLabels. */
    public static String[] getWeekLabels(int n) {
        return dayLabels(0, n + 1, "EEE");
    }

    private static String[] dayLabels(int firstDay, int count, String pattern) {
        // The default locale makes "EEE" give weekday names in the device language.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, firstDay);
        String[] labels = new String[count];
        for (int i = 0; i < count; i++) {
            labels[i] = format.format(calendar.getTime());
            calendar.add(Calendar.DAY_OF_YEAR, 1);
        }
        return labels;
    }

    /** Local time as HourlyValue.TIME_PATTERN; t in seconds or milliseconds, told apart as FreshTime does. */
    public static String formatTime(long t) {
        // Values below 9999999999 are taken as seconds and scaled to milliseconds, so a 10-digit
        // timestamp is multiplied by 1000 while a 13-digit one is used as it is.
        long millis = t < 9999999999L ? t * 1000L : t;
        return new SimpleDateFormat(HourlyValue.TIME_PATTERN, Locale.US).format(new Date(millis));
    }

    public static String formatTimestamp(long seconds) {
        return formatTime(seconds);
    }

    /** A Snow reading from the device JSON, whose keys are SnowData's field names. */
    public static Snow.SnowData parseSnowData(JSONObject json) {
        Snow.SnowData data = new Snow.SnowData();
        // A missing or non-numeric key gives 0 from optInt and optDouble, and a missing key gives
        // "" from optString, so an incomplete reading still parses; only version stays null when
        // absent.
        data.pm25 = json.optInt("pm25");
        data.tvoc = json.optDouble("tvoc", 0);
        data.co2 = json.optInt("co2");
        data.temp = json.optInt("temp");
        data.humi = json.optInt("humi");
        data.pm_state = json.optString("pm_state");
        data.co2_state = json.optString("co2_state");
        data.tvoc_state = json.optString("tvoc_state");
        data.temp_state = json.optString("temp_state");
        data.version = json.optString("version", null);
        return data;
    }
}
