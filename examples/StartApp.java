/*
 * Boots the app from its manifest launcher entry, waits for the phone to get its id, and then
 * seeds the server with a city, a paired Snow and a Goose tied to that id. After a pull-to-refresh
 * fills the main list, the whole window is laid out at a fixed size, drawn into a bitmap and
 * written as a PNG, and every visible text is printed. Each step waits on the one before: the
 * server calls need the phone id, and the screenshot needs the refreshed list.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.brarilor.app.air.R;
import com.brarilor.app.air.manager.PhoneManager;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import standin.AppHost;
import standin.snow.SnowDevice;

/**
 * Starts the app as a phone would: the launcher activity the manifest names, against the
 * stand-ins, then saves the screen as target/start.png and prints the texts it shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // Must run before the activity is built, so the app starts against the prepared host.
        AppHost.start();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The launcher class name is loaded by reflection, so changing the start screen in the
        // manifest needs no edit here.
        Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // The server calls below need the phone id, so the test idles until one exists, giving up
        // at the 10000 limit.
        AppHost.idleUntil(() -> PhoneManager.getInstance(activity).hasPhoneId(), 10000);
        // The server gets a city, a Snow (a device stand-in that pairs and reports a reading) and a
        // Goose for this phone; then the list is pulled to refresh.
        JSONObject phone = new JSONObject().put("phone_id", PhoneManager.getInstance(activity).getPhoneId());
        AppHost.release.call("city/add", new JSONObject(phone.toString()).put("city_id", "110000"));
        SnowDevice snow = new SnowDevice("snow-start", "246810", "2.0.0");
        snow.start(activity.getString(R.string.mqtt_broker_url), AppHost.release.baseUrl());
        snow.publishReading(35, 0.32, 620, 2350, 4800);
        // Pairing comes only after the device is running and has published a reading.
        AppHost.release.call("snow/pair", new JSONObject(phone.toString()).put("pair_code", "246810"));
        AppHost.release.call("goose/query", new JSONObject(phone.toString()).put("mac", "C0FFEE000001"));
        ((SmartRefreshLayout) activity.findViewById(R.id.main_refresh_layout)).autoRefresh();
        ListView list = activity.findViewById(R.id.main_list_view);
        AppHost.idleUntil(() -> list.getAdapter().getCount() >= 5, 10000);  // header, 3 cards, footer
        snow.stop();
        View root = activity.getWindow().getDecorView();
        // A fixed 1080 by 1920 layout that matches the bitmap below, so the image has known bounds
        // whatever size the window had.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(System.getProperty("basedir") + "/target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        printTexts(root);
    }

    /**
     * Walks the tree depth first in child order; an invisible or gone view is skipped together
     * with all its children, and any TextView subclass with non-empty text is printed.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
