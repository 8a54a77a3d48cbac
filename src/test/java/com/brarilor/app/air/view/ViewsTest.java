/*
 * Checks BatteryView by recording the rectangles it draws on a canvas that only logs drawRect, and
 * checks SnowItemView's two setters. drawBattery must be called again after each setPower to see
 * the new fill.
 */
package com.brarilor.app.air.view;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.widget.TextView;

import com.brarilor.app.air.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The views that no screen shows. */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /** The rectangles a 100 x 40 battery draws, with their colours. */
    private List<Object[]> drawBattery(BatteryView battery) {
        // Exact 100 x 40 specs fix the size the view draws with, with no layout pass.
        battery.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
        List<Object[]> rects = new ArrayList<>();
        battery.draw(new Canvas() {
            @Override
            public void drawRect(RectF rect, Paint paint) {
                // The rectangle is copied so a later change to the same object leaves the record
                // as drawn.
                rects.add(new Object[]{new RectF(rect), paint.getColor()});
            }
        });
        return rects;
    }

    @Test
    public void batteryOutlineTakesItsColourAndTheFillItsShareOfTheInside() {
        BatteryView battery = new BatteryView(app);
        battery.setColor(Color.BLUE);
        battery.setPower(50);
        List<Object[]> rects = drawBattery(battery);
        // The first rectangle is the outline, in the colour given to setColor.
        assertEquals(Color.BLUE, rects.get(0)[1]);
        // stroke 5: the fill runs from 5 + 3 over half of 100 - 3 * 5 - 2 * 3
        assertEquals(8, ((RectF) rects.get(1)[0]).left, 0.01);
        // The inside is 100 - 15 - 6 = 79 wide, so power 50 fills 39.5 and the fill ends at 47.5.
        assertEquals(8 + 39.5, ((RectF) rects.get(1)[0]).right, 0.01);
        battery.setPower(10);
        // Power 10 fills 10% of 79 = 7.9, ending at 15.9.
        assertEquals(8 + 7.9, ((RectF) drawBattery(battery).get(1)[0]).right, 0.01);
        battery.setPower(100);
        // Power 100 fills all 79, ending at 87, the inside's right edge.
        assertEquals(100 - 2 * 5 - 3, ((RectF) drawBattery(battery).get(1)[0]).right, 0.01);
    }

    @Test
    public void snowItemShowsItsLevelAndRefreshTime() {
        SnowItemView item = new SnowItemView(app);
        item.setLevel("Good");
        item.setRefreshTime("10:00");
        // Each setter fills its own TextView in the inflated item.
        assertEquals("Good", ((TextView) item.findViewById(R.id.sensor_level)).getText().toString());
        assertEquals("10:00", ((TextView) item.findViewById(R.id.sensor_refresh_time)).getText().toString());
    }
}
