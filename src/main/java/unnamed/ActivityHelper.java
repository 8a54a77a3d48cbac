/*
 * ActivityHelper gathers the unit labels and small display formatters the screens share. Alias
 * constants point at the same few strings, so changing a base unit changes every alias with it.
 * The formatters turn a null value into "--", and onPause closes the keyboard through AppInfo.
 */
package unnamed;

import android.app.Activity;

import java.util.Locale;

/** Unit names and value formatting shared by the screens. */
public class ActivityHelper {
    public static final String UNIT_UG_M3 = "μg/m³";
    /**
     * Several names exist for the same label; each alias is compiled from the base constant, so
     * keep them in step by editing only the base.
     */
    public static final String UNIT_UGM3 = UNIT_UG_M3;
    public static final String PM_UNIT = UNIT_UG_M3;
    public static final String PM25_UNIT = UNIT_UG_M3;
    public static final String UNIT_MG_M3 = "mg/m³";
    public static final String UNIT_MGM3 = UNIT_MG_M3;
    public static final String CO_UNIT = UNIT_MG_M3;
    public static final String UNIT_PPM = "ppm";
    public static final String CO2_UNIT = UNIT_PPM;
    /** TVOC as the Snow reports it; ChartItemView also knows "ppm" and "ppb". */
    public static final String DEFAULT_TVOC_UNIT = UNIT_MG_M3;
    public static final String TVOC_UNIT = DEFAULT_TVOC_UNIT;
    /** Must contain "C": ChartItemView tells Celsius from Fahrenheit that way. */
    public static final String DEFAULT_TEMP_UNIT = "°C";
    public static final String TEMP_UNIT = DEFAULT_TEMP_UNIT;

    /** "--" when there is no value. */
    public static String formatValue(Integer value) {
        // Only null prints "--"; zero prints "0".
        return value == null ? "--" : String.valueOf(value);
    }

    /** One decimal, or "--" when there is no value. */
    public static String formatTemp(Float temp) {
        // Locale.US keeps a decimal point whatever the phone's language; 21.46f prints as "21.5".
        return temp == null ? "--" : String.format(Locale.US, "%.1f", temp);
    }

    /** Closes the soft keyboard a screen may have left open as it goes to the background. */
    public static void onPause(Activity activity) {
        AppInfo.hideKeyboard(activity.getWindow().getDecorView());
    }
}
