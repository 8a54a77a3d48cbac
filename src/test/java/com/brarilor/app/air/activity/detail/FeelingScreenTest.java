/*
 * Opens the feeling screen with a temperature and a humidity passed as intent extras and checks
 * the sentence it shows and where its chart view places the marker. The marker position is read
 * from private float fields of the view through reflection. The unit stored in the shared
 * PhoneManager singleton decides how the temperature extra is read, so each test sets it before
 * building the activity.
 */
package com.brarilor.app.air.activity.detail;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.brarilor.app.air.manager.PhoneManager;
import com.brarilor.app.air.view.FeelingVIew;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FeelingScreenTest {
    /**
     * getDeclaredField finds only fields declared on FeelingVIew itself, so a field moved to a
     * superclass would throw NoSuchFieldException here.
     */
    private static float field(FeelingVIew view, String name) throws Exception {
        Field f = FeelingVIew.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.getFloat(view);
    }

    @Test
    public void showsTheReadingItIsGivenAndMarksItOnTheChart() throws Exception {
        PhoneManager phone = PhoneManager.getInstance(RuntimeEnvironment.getApplication());
        phone.setUnit("°C", phone.getTvocUnit());
        // Extras are in hundredths, as the expected text shows: 2600 becomes 26.0°C and 4000
        // becomes 40.0%.
        FeelingActivity feeling = Robolectric.buildActivity(FeelingActivity.class, new Intent()
                .putExtra("has_value", true).putExtra("temp", 2600f).putExtra("humi", 4000f)).setup().get();
        assertEquals("Temperature 26.0°C, humidity 40.0%", feeling.feelingText.getText().toString());
        // humidity on the vertical axis (40 % between the 50 and 30 lines), temperature across (26 °C just left of 26.5)
        assertEquals(((100 - 40) * 1.58 + 23) * 3, field(feeling.feelingView, "pointY"), 0.01);
        // Worked value: 6 * 22.769… = 136.6, plus 117 is 253.6, times 3 is about 760.8.
        assertEquals(((26 - 20) * 22.76923076923077 + 117) * 3, field(feeling.feelingView, "pointX"), 0.01);
    }

    @Test
    public void fahrenheitBelowTheComfortBandIsMarkedWhereItsCelsiusWouldBe() throws Exception {
        PhoneManager phone = PhoneManager.getInstance(RuntimeEnvironment.getApplication());
        // The unit must be set before setup, because the screen reads it while it is being
        // created.
        phone.setUnit("°F", phone.getTvocUnit());
        FeelingActivity feeling = Robolectric.buildActivity(FeelingActivity.class, new Intent()
                .putExtra("has_value", true).putExtra("temp", 5000f).putExtra("humi", 4000f)).setup().get();
        // 50 °F is 10 °C, which the Celsius scale puts at 10 * 4 + 23
        assertEquals((10 * 4 + 23) * 3, field(feeling.feelingView, "pointX"), 0.01);
        // Puts the shared unit back to Celsius, which the other test and the Goose feeling check
        // expect.
        phone.setUnit("°C", phone.getTvocUnit());
    }
}
