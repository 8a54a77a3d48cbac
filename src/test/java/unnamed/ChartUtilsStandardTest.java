/*
 * Sets the air standard through PhoneManager and checks ChartUtils' level texts and colours for
 * pollutant readings and for AQI. The same reading falls in different levels under "cn" and "us",
 * and a value on a bound stays in the lower level.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import com.brarilor.app.air.manager.PhoneManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChartUtilsStandardTest {
    /**
     * ARGB values compared with what getLevelColor returns.
     */
    private static final int GREEN = 0xFF00E400, YELLOW = 0xFFFFFF00;

    @Before
    public void setUp() {
        // Runs before each test so ChartUtils has a context.
        ContextHolder.set(RuntimeEnvironment.getApplication());
    }

    private static void standard(String name) {
        PhoneManager.getInstance(RuntimeEnvironment.getApplication()).setStandard(name);
    }

    @Test
    public void aReadingIsOneLevelUnderCnAndAnotherUnderUs() {
        standard("cn");
        assertEquals("Excellent", ChartUtils.getLevelText(20, "pm25"));
        assertEquals(GREEN, ChartUtils.getLevelColor(20, "pm25"));
        assertEquals("Excellent", ChartUtils.getLevelText(120, "so2"));
        standard("us");
        // Under "us" the same pm25 and so2 readings move up to Moderate.
        assertEquals("Moderate", ChartUtils.getLevelText(20, "pm25"));
        assertEquals(YELLOW, ChartUtils.getLevelColor(20, "pm25"));
        assertEquals("Moderate", ChartUtils.getLevelText(120, "so2"));
        // the AQI scale is the same under both; only its words follow the standard
        assertEquals(YELLOW, ChartUtils.getLevelColor(51, "aqi"));
        standard("cn");
        assertEquals(YELLOW, ChartUtils.getLevelColor(51, "aqi"));
    }

    @Test
    public void aBoundStillBelongsToTheLowerLevel() {
        standard("cn");
        assertEquals("Excellent", ChartUtils.getLevelText(35, "pm25"));
        assertEquals("Good", ChartUtils.getLevelText(35.5, "pm25"));
        // Bounds: under "cn", 35 stays Excellent, 35.5 is Good and 251 is Severe.
        assertEquals("Severe", ChartUtils.getLevelText(251, "pm25"));
    }
}
