/*
 * Tests ShareCityImageActivity, which renders a city, Snow or Goose card as an image and offers it
 * through a SharePanelDialog. open() starts the screen with the type and "<type>_id" extras as the
 * detail screens do, then advances the main looper 500 ms so the delayed capture runs. Devices are
 * added through ApiClient with ShareFixture.call, and fetchMyDevices loads them into DeviceManager
 * for the screen to read. One test checks the values and bar colours for each type; the other
 * presses every panel button on the captured bitmap.
 */
package com.brarilor.app.air.activity;

import static com.brarilor.app.air.activity.ShareFixture.app;
import static com.brarilor.app.air.activity.ShareFixture.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import com.brarilor.app.air.R;
import com.brarilor.app.air.device.Goose;
import com.brarilor.app.air.manager.DeviceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;

import unnamed.ApiClient;
import unnamed.SharePanelDialog;

@RunWith(RobolectricTestRunner.class)
public class ShareCityImageActivityTest {

    /** Starts the screen as the detail screens do, and lets the delayed capture run. */
    private static ShareCityImageActivity open(String type, String id) {
        // For example, type "city" with id "110000" puts the extras type=city and city_id=110000.
        Intent intent = new Intent(app, ShareCityImageActivity.class).putExtra("type", type).putExtra(type + "_id", id);
        ShareCityImageActivity activity = Robolectric.buildActivity(ShareCityImageActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return activity;
    }

    /**
     * Reads the bar's fill colour; the cast fails if the background is not a GradientDrawable.
     */
    private static int barColor(View bar) {
        return ((GradientDrawable) bar.getBackground()).getColor().getDefaultColor();
    }

    @Test
    public void showsTheCardOfACitySnowAndGooseWithTheirValues() throws Exception {
        String snowId = ShareFixture.startWithSnow();
        ApiClient api = ApiClient.getInstance();
        // ShareFixture.call runs each request and waits for its answer. fetchMyDevices comes last
        // so the stored list includes the city and the Goose.
        call(cb -> api.addCity("110000", null, cb));
        call(cb -> api.queryDevice("A1B2C3D4E5F6", cb));
        call(api::fetchMyDevices);
        // a Goose advertisement as the main screen's scan decodes it: 23.5 °C, 45.5 % (tenths)
        DeviceManager.getInstance().setNewGooseData("A1B2C3D4E5F6", "0", new Goose.GooseData(235, 455, 0), null);

        // The name and the 82 and 61 below are what the server returns for city 110000.
        ShareCityImageActivity city = open("city", "110000");
        assertEquals(View.VISIBLE, city.cityLayout.getVisibility());
        assertEquals("Beijing", city.cityName.getText().toString());
        assertEquals("82", city.aqiView.numText.getText().toString());
        assertEquals("61", city.pm25Detail.numText.getText().toString());

        ShareCityImageActivity snow = open("snow", snowId);
        // Only the layout for the given type is shown; the city layout stays hidden for a Snow.
        assertEquals(View.GONE, snow.cityLayout.getVisibility());
        assertEquals(View.VISIBLE, snow.snowLayout.getVisibility());
        // Both values come from the Snow's stored reading.
        assertEquals("42", snow.snowPm25Detail.numText.getText().toString());
        assertEquals("800", snow.snowCo2Detail.numText.getText().toString());

        ShareCityImageActivity goose = open("goose", "A1B2C3D4E5F6");
        assertEquals(View.VISIBLE, goose.gooseLayout.getVisibility());
        // 235 tenths becomes "23.5".
        assertEquals("23.5", goose.gooseTempDetail.numText.getText().toString());
        assertEquals(app.getString(R.string.chart_temp_comfortable), goose.gooseTempDetail.valueText.getText().toString());
        // the bars take the level colour of the same reading: comfortable (green), not 235 °C / 455 %
        assertEquals(0xFF00E400, barColor(goose.gooseTempDetail.barView));
        assertEquals(0xFF00E400, barColor(goose.gooseHumiDetail.barView));
        // The capture has already drawn into the panel's image view.
        assertNotNull(goose.sharePanelDialog.imageView.getDrawable());
    }

    @Test
    public void panelSharesAndSavesTheCapturedImage() throws Exception {
        ShareFixture.startWithSnow();
        call(cb -> ApiClient.getInstance().addCity("110000", null, cb));
        call(ApiClient.getInstance()::fetchMyDevices);
        ShareCityImageActivity activity = open("city", "110000");
        SharePanelDialog panel = activity.sharePanelDialog;
        // The bitmap exists only after the delayed capture has run.
        assertNotNull(activity.shareBitmap);

        panel.weiboButton.performClick();
        // The Weibo share goes through a chooser, so the real intent sits in EXTRA_INTENT and
        // carries the image stream.
        Intent weibo = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertNotNull(weibo.getParcelableExtra(Intent.EXTRA_STREAM));

        panel.weChatButton.performClick();
        Intent wechat = shadowOf(app).getNextStartedActivity();
        // The WeChat request gets the image as a non-empty byte array.
        assertEquals("com.tencent.mm", wechat.getComponent().getPackageName());
        assertTrue(wechat.getByteArrayExtra("_wximageobject_imageData").length > 0);

        // without the Facebook app the real SDK can't show a photo share
        panel.facebookButton.performClick();
        assertEquals(app.getString(R.string.facebook_not_install), ShadowToast.getTextOfLatestToast());

        panel.twitterButton.performClick();
        // The Twitter intent is started directly. It shares a content URI whose last segment names
        // a non-empty file in the app's external files directory.
        Uri image = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", image.getScheme());
        assertTrue(new File(app.getExternalFilesDir(null), image.getLastPathSegment()).length() > 0);

        panel.emailButton.performClick();
        Intent email = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/html", email.getType());
        // The email text is HTML and names the city.
        assertTrue(email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Beijing"));

        panel.moreButton.performClick();
        Intent more = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(app.getString(R.string.share_msg), more.getStringExtra(Intent.EXTRA_TEXT));

        // save: without storage permission it asks for it; with it, MediaStore gets the JPEG
        panel.saveButton.performClick();
        // The first save has no storage permission, so it only requests it; this test expects
        // request code 1.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // Bytes written to this MediaStore URI are captured in jpeg; the insert is expected to
        // return this first media row.
        shadowOf(app.getContentResolver()).registerOutputStream(Uri.parse("content://media/external/images/media/1"), jpeg);
        panel.saveButton.performClick();
        // A JPEG always begins with the 0xFF byte of its start marker.
        assertEquals((byte) 0xFF, jpeg.toByteArray()[0]);
        try (Cursor row = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("Air", row.getString(row.getColumnIndex(MediaStore.Images.Media.TITLE)));
            // IS_PENDING 0 shows the row was released after writing.
            assertEquals(0, row.getInt(row.getColumnIndex(MediaStore.MediaColumns.IS_PENDING)));
        }
        assertEquals(app.getString(R.string.save_success), ShadowToast.getTextOfLatestToast());
        // The idle lets the panel's dismissal run, and that finishes the activity.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());  // the panel closed, and the screen with it
    }
}
