/*
 * Drives AddCityActivity from the main screen's add dialog through every way of adding a city.
 * openFromMain fills the main and screen fields that every test relies on, so it must run first.
 * names turns any adapter's items into comparable strings. clickRow and the sub-screen helpers
 * select rows by those strings. assertAddedToMainList ends most tests by polling until the add
 * screen closes and the main list shows the new card. Screens opened for a result are built from
 * the requested intent, and their result is handed back by hand.
 */
package com.brarilor.app.air.activity.add;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brarilor.app.air.R;
import com.brarilor.app.air.activity.MainActivity;
import com.brarilor.app.air.device.Card;
import com.brarilor.app.air.device.City;
import com.brarilor.app.air.manager.PhoneManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.List;

import standin.AppHost;

/** J11: each way of adding a city, started from the main screen's add dialog. */
@RunWith(RobolectricTestRunner.class)
public class AddCityActivityTest {
    private MainActivity main;
    private AddCityActivity screen;

    /** Main screen, footer add button, "city" in the add dialog; waits for the hot cities. */
    private void openFromMain() throws Exception {
        AppHost.start();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.idleUntil(() -> PhoneManager.getInstance(main).hasPhoneId(), 10000);
        main.findViewById(R.id.footer_add_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.add_device_city).performClick();
        screen = Robolectric.buildActivity(AddCityActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // A non-empty head1 text is taken as the sign that the hot cities have arrived from the
        // server.
        AppHost.idleUntil(() -> text(R.id.head1).length() > 0, 10000);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Each item becomes a string according to its type. An unnamed.City gives its English
            // name, a City.Hope gives "located " plus its city's name, a Card gives its name, and
            // anything else goes through String.valueOf. This is why the locate test expects
            // "located Shenzhen".
            names.add(item instanceof unnamed.City ? ((unnamed.City) item).getName("en")
                    : item instanceof City.Hope ? "located " + ((City.Hope) item).city.name
                    : item instanceof Card ? ((Card) item).name : String.valueOf(item));
        }
        return names;
    }

    private void clickRow(ListView list, String name) {
        int position = names(list).indexOf(name);
        // The found index serves as both the position and the id. The row view comes from
        // getChildAt, which counts only laid-out children, so the named row must be among the rows
        // on screen.
        list.performItemClick(list.getChildAt(position), position, position);
    }

    /** The screen closes and, after the "AddCity" broadcast, the main list shows the card. */
    private void assertAddedToMainList(String card) throws Exception {
        ListView mainList = main.findViewById(R.id.main_list_view);
        // Both conditions are polled together, because the screen finishing does not yet mean the
        // main list has reloaded after the broadcast.
        AppHost.idleUntil(() -> screen.isFinishing() && names(mainList).contains(card), 10000);
    }

    @Test
    public void hotCityTapAddsIt() throws Exception {
        openFromMain();
        assertEquals("Locate my city", text(R.id.head_loc_text));
        assertEquals("Guangzhou", text(R.id.head3));
        screen.findViewById(R.id.head3).performClick();
        assertAddedToMainList("Guangzhou");
    }

    @Test
    public void provinceWithSubCitiesOpensTheirListWhosePickAddsIt() throws Exception {
        openFromMain();
        clickRow(screen.findViewById(R.id.total_city_lv), "Guangdong");
        // Guangdong has sub-cities, so it starts AddCity2Activity for a result. The test builds
        // that screen from the requested intent and passes its result back to the first screen
        // itself.
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        AddCity2Activity second = Robolectric.buildActivity(AddCity2Activity.class, request).setup().get();
        ListView subCities = second.findViewById(R.id.sub_city_lv);
        assertEquals("[Guangdong, Guangzhou, Shenzhen, Foshan]", names(subCities).toString());
        // The province itself has no card on the server: the error shows and the screen stays.
        subCities.performItemClick(null, 0, 0);
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, shadowOf(second).getResultIntent());
        AppHost.idleUntil(() -> ShadowToast.getLatestToast() != null, 10000);
        assertEquals("Http Error: code 1004", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        // Position 2 of [Guangdong, Guangzhou, Shenzhen, Foshan] is Shenzhen, and picking it
        // finishes the sub-city screen.
        subCities.performItemClick(null, 2, 2);
        assertTrue(second.isFinishing());
        // The sub-city screen's result intent now carries the second pick, which is passed back to
        // the first screen in the same way.
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, shadowOf(second).getResultIntent());
        assertAddedToMainList("Shenzhen");
    }

    @Test
    public void provinceWithoutSubCitiesAddsDirectly() throws Exception {
        openFromMain();
        clickRow(screen.findViewById(R.id.total_city_lv), "Beijing");
        assertAddedToMainList("Beijing");
    }

    @Test
    public void searchListsSortedMatchesOrSaysNoneAndItsRowAdds() throws Exception {
        openFromMain();
        EditText search = screen.findViewById(R.id.search_locate_content_et);
        ListView results = screen.findViewById(R.id.search_city_lv);
        // A text with no match shows the no-result label and hides the results list.
        search.setText("xyz");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.no_search_result_tv).getVisibility());
        assertEquals(View.GONE, results.getVisibility());
        // Surrounding spaces and upper case still match. " ZHOU " lists the four cities containing
        // "zhou" in alphabetical order and hides the full province list.
        search.setText(" ZHOU ");
        assertEquals(View.GONE, screen.findViewById(R.id.no_search_result_tv).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.total_city_lv).getVisibility());
        assertEquals("[Fuzhou, Guangzhou, Hangzhou, Suzhou]", names(results).toString());
        // Index 2 of [Fuzhou, Guangzhou, Hangzhou, Suzhou] is Hangzhou.
        shadowOf(results).performItemClick(2);
        assertAddedToMainList("Hangzhou");
    }

    @Test
    public void letterBarJumpsToTheFirstProvinceOfThatLetter() throws Exception {
        openFromMain();
        View bar = screen.findViewById(R.id.total_city_letters_lv);
        ListView list = screen.findViewById(R.id.total_city_lv);
        long now = SystemClock.uptimeMillis();
        // "G" is the 7th of 26 letters.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, bar.getHeight() * 6.5f / 26, 0));
        // Idling the main looper runs the scroll that the touch posted before the first visible
        // row is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Guangdong", names(list).get(list.getFirstVisiblePosition()));
        TextView overlay = null;
        // The letter overlay is added straight to the window manager. The last TextView among the
        // window's views is taken as the overlay.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(screen.getWindowManager())).getViews()) {
            if (view instanceof TextView) overlay = (TextView) view;
        }
        assertEquals("G", overlay.getText().toString());
    }

    @Test
    public void locateFillsTheSlotWhoseTapTurnsLocalWeatherOn() throws Exception {
        openFromMain();
        Location shenzhen = new Location(LocationManager.NETWORK_PROVIDER);
        shenzhen.setLatitude(22.54);
        shenzhen.setLongitude(114.06);
        shenzhen.setTime(System.currentTimeMillis());
        // The fix near Shenzhen is simulated before the permission result is delivered, so it is
        // already in place when the screen reacts to the grant.
        shadowOf((LocationManager) screen.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(shenzhen);
        // The system's answer to the permission prompt made in onCreate.
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        screen.onRequestPermissionsResult(100, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        AppHost.idleUntil(() -> text(R.id.head_loc_text).equals("Shenzhen"), 10000);
        // Finding the location alone leaves local weather off; only tapping the slot turns it on.
        assertFalse(PhoneManager.getInstance(screen).isShowLocalWeather());
        ((View) screen.findViewById(R.id.head_loc_text).getParent()).performClick();
        assertAddedToMainList("located Shenzhen");
        assertTrue(PhoneManager.getInstance(screen).isShowLocalWeather());
    }
}
