/*
 * Drives the Goose detail screen end to end. A GooseDevice with stored history and a current
 * reading is added through the connect flow and its card is tapped. The test then waits until the
 * screen has drained the device's stored records and filled the charts. It checks the hourly
 * average, the 30-day chart, the feeling screen opened from the temperature tile, and that a
 * destroyed screen unbinds its service. openCard is also used by the settings test to reach this
 * screen.
 */
package com.brarilor.app.air.activity.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brarilor.app.air.R;
import com.brarilor.app.air.activity.MainActivity;
import com.brarilor.app.air.activity.add.GooseConnectActivityTest;
import com.brarilor.app.air.device.Goose;
import com.brarilor.app.air.manager.DeviceManager;

import java.text.DecimalFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.AppHost;
import standin.goose.GooseDevice;

/** J16 from the Goose card: connect, live values, the device's stored history read, uploaded and charted. */
@RunWith(RobolectricTestRunner.class)
public class GooseDetailActivityTest {
    /** Taps the Goose card of the main list and opens the screen it starts. */
    public static GooseDetailActivity openCard(MainActivity main) {
        // getView with a null convertView builds a fresh row for each Goose item, and clicking it
        // starts the detail activity, whose intent is then taken from the main screen's shadow.
        ListView list = main.findViewById(R.id.main_list_view);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof Goose) adapter.getView(i, null, list).performClick();
        }
        return Robolectric.buildActivity(GooseDetailActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /**
     * Looks up the chart item first, because the temperature and humidity chart items contain
     * views with the same ids, such as chart_num_tv.
     */
    private static View in(View root, int chart, int id) {
        return root.findViewById(chart).findViewById(id);
    }

    private static String text(View root, int chart, int id) {
        return ((TextView) in(root, chart, id)).getText().toString();
    }

    @Test
    public void readsTheStoredHistoryUploadsItAndShowsTheCharts() throws Exception {
        GooseDevice goose = new GooseDevice("C4:F1:A2:B3:D4:F1", true, "1.0.3");
        // Rounds the current time in seconds down to a 900-second slot, then goes back 19 slots,
        // so 20 records end at the current slot: for example, 36 500 becomes 36 000, and the start
        // is 18 900.
        long start = System.currentTimeMillis() / 1000 / 900 * 900 - 19 * 900;
        int[][] records = new int[20][];  // two blocks; the third record was missed ("fff")
        // Record i holds a temperature of 200 + i and a humidity of 500 + i, in tenths. Index 2 is
        // null, so it has no values.
        for (int i = 0; i < 20; i++) records[i] = i == 2 ? null : new int[]{200 + i, 500 + i};
        goose.storeHistory(start, records);
        goose.setReading(231, 478);
        MainActivity main = GooseConnectActivityTest.addGoose(goose).get();
        GooseDetailActivity detail = openCard(main);  // the main screen has not met the device since: this screen scans
        goose.advertise();
        View root = detail.getWindow().getDecorView();
        // Waits for both signs: the device has no stored records left, and the humidity chart's
        // number has been filled in.
        AppHost.idleUntil(() -> goose.storedRecords() == 0 && !text(root, R.id.humiChartItem, R.id.chart_num_tv).isEmpty(), 10000);
        AppHost.idleUntilAnswered();  // each type's history, fetched again after the upload
        assertTrue(!detail.hourlyTemps.isEmpty() && !detail.hourlyHumis.isEmpty());
        assertEquals("temperature", detail.dailyTemps.get(0).type);
        assertEquals("humidity", detail.dailyHumis.get(0).type);

        assertEquals("23.1", text(root, R.id.temp_detail_layout, R.id.device_detail_num));
        assertEquals(231, DeviceManager.getInstance().getGooseByMac(goose.mac()).data.temp);
        // Expected current-hour value: the mean of the present temperature records in the same
        // hour as the last record, divided by 10. With a start of 18 900, only i = 19 qualifies,
        // giving 219 / 10 = 21.9.
        double sum = 0;
        int n = 0;
        for (int i = 0; i < 20; i++) {
            if (i != 2 && (start + 900L * i) / 3600 == (start + 900L * 19) / 3600) {
                sum += 200 + i;
                n++;
            }
        }
        assertEquals(new DecimalFormat("###0.0").format(sum / n / 10), text(root, R.id.tempChartItem, R.id.chart_num_tv));
        // Taps the day30 label inside the temperature chart item to switch it to the daily view.
        GooseConnectActivityTest.click(root.findViewById(R.id.tempChartItem), detail.getString(R.string.day30));
        assertEquals(View.VISIBLE, in(root, R.id.tempChartItem, R.id.daily_chart_value_layout).getVisibility());
        assertEquals(View.VISIBLE, in(root, R.id.tempChartItem, R.id.daily_chart_scrollview).getVisibility());
        assertEquals(View.GONE, in(root, R.id.tempChartItem, R.id.daily_chart_no_data_tv).getVisibility());
        assertEquals(31, ((ViewGroup) in(root, R.id.tempChartItem, R.id.daily_chart_layout)).getChildCount());
        // The highest records are the last ones: 219 gives 21.9 and 519 gives 51.9.
        assertEquals("21.9", text(root, R.id.tempChartItem, R.id.chart_max_num_tv));
        assertEquals("51.9", text(root, R.id.humiChartItem, R.id.chart_max_num_tv));

        root.findViewById(R.id.temp_detail_layout).performClick();
        FeelingActivity feeling = Robolectric.buildActivity(FeelingActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
        // The feeling screen receives the current reading set earlier, 231 and 478, shown as
        // 23.1°C and 47.8%.
        assertEquals("Temperature 23.1°C, humidity 47.8%", ((TextView) feeling.findViewById(R.id.feeling_tv)).getText().toString());

        // A second instance is built from the same intent, so that its own serviceConnection can
        // be looked for among the connections unbound after destroy.
        ActivityController<GooseDetailActivity> again = Robolectric.buildActivity(GooseDetailActivity.class, detail.getIntent()).setup();
        again.destroy();  // a closed screen lets go of the service it bound
        assertTrue(shadowOf(detail.getApplication()).getUnboundServiceConnections().contains(again.get().serviceConnection));
    }
}
