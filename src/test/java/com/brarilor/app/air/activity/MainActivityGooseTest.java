/*
 * Drives MainActivity with Goose devices that advertise readings, then reads the main list back as
 * text. rows and texts flatten each adapter row into its visible TextView texts. advertise adds a
 * device, sends one reading and waits until the expected text appears. The tests cover encrypted
 * and plain advertisements, and the redraw of the Goose card while it is the first row on screen.
 */
package com.brarilor.app.air.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brarilor.app.air.R;
import com.brarilor.app.air.activity.add.GooseConnectActivityTest;
import com.brarilor.app.air.device.Goose;
import com.brarilor.app.air.manager.DeviceManager;
import com.brarilor.app.air.manager.PhoneManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.AppHost;
import standin.goose.GooseDevice;

/** J7: the main screen's scan decodes Goose advertisements onto the card with the same MAC. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityGooseTest {
    /** The visible texts of the main list's rows, "|" after each, a line per row. */
    public static String rows(MainActivity main) {
        ListView list = main.findViewById(R.id.main_list_view);
        ListAdapter adapter = list.getAdapter();
        StringBuilder sb = new StringBuilder();
        // Each row is inflated afresh with a null convertView, so no recycled view carries another
        // row's text into the result.
        for (int i = 0; i < adapter.getCount(); i++) texts(adapter.getView(i, null, list), sb.append('\n'));
        return sb.toString();
    }

    private static StringBuilder texts(View view, StringBuilder sb) {
        // A hidden view skips its whole subtree, which keeps the adapter's GONE located label out
        // of the text.
        if (view.getVisibility() != View.VISIBLE) return sb;
        if (view instanceof TextView) sb.append(((TextView) view).getText()).append('|');
        // Depth first in child order, so the texts come out in the order of the row's view tree.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), sb);
        return sb;
    }

    /** The two little-endian values after "0104" are the temperature and humidity in tenths, as the card shows them. */
    private static Goose advertise(GooseDevice goose, int temp, int humi, String shown) throws Exception {
        MainActivity main = GooseConnectActivityTest.addGoose(goose).get();
        goose.setReading(temp, humi);
        goose.advertise();
        AppHost.idleUntil(() -> rows(main).contains(shown), 10000);
        Goose card = DeviceManager.getInstance().getGooseByMac(goose.mac());
        // The card found by MAC must carry the very same device object, not an equal copy.
        assertSame(goose.device, card.device);
        return card;
    }

    @Test
    public void encryptedAdvertisementIsDecryptedWithTheMacKey() throws Exception {
        // 235 and 451 tenths show as 23.5°C and Humidity 45.1 %: the name, the main value, the
        // level label, then the detail line, as the adapter's Goose branch writes them.
        assertTrue(advertise(new GooseDevice("C4:F1:A2:B3:D4:E7", true, "1.0.3"), 235, 451, "Study|23.5°C|Temp|Humidity 45.1 %|").isAes);
    }

    @Test
    public void plainAdvertisementIsReadAsSent() throws Exception {
        assertFalse(advertise(new GooseDevice("C4:F1:A2:B3:D4:E8", false, "1.0.3"), 198, 603, "Study|19.8°C|Temp|Humidity 60.3 %|").isAes);
    }

    @Test
    public void aNewAdvertisementIsDrawnOnTheGooseCardFirstOnScreen() throws Exception {
        GooseDevice goose = new GooseDevice("C4:F1:A2:B3:D4:E9", false, "1.0.3");
        MainActivity main = GooseConnectActivityTest.addGoose(goose).get();
        JSONObject city = new JSONObject().put("phone_id", PhoneManager.getInstance(main).getPhoneId());
        // The same JSON object is reused, each put replacing city_id, so the four cities are added
        // one call at a time.
        for (String id : new String[]{"110000", "310000", "440100", "440300"}) AppHost.release.call("city/add", city.put("city_id", id));
        main.sendBroadcast(new Intent("AddCity"));
        AppHost.idleUntil(() -> main.listAdapter.getCount() == 5, 10000);
        main.listView.setSelection(1);  // the Goose card at the top, the header scrolled away
        goose.setReading(201, 500);
        goose.advertise();
        // Child 0 is the first row on screen, so the check reads the view actually shown, not a
        // freshly inflated one.
        AppHost.idleUntil(() -> texts(main.listView.getChildAt(0), new StringBuilder()).toString().contains("20.1°C"), 10000);
        // A second, different reading checks that the same visible row is redrawn again, not just
        // once.
        goose.setReading(142, 500);
        goose.advertise();
        AppHost.idleUntil(() -> texts(main.listView.getChildAt(0), new StringBuilder()).toString().contains("14.2°C"), 10000);
    }
}
