/*
 * Turns a list of Card objects into rows of one shared layout. By each card's runtime kind it
 * picks the name, main value, level badge and detail lines, and which detail screen a tap opens.
 * getView first resets the row, then fills it and builds an Intent; the click listener either
 * starts that Intent or, for a location card without a city, asks for the location permission. The
 * list given to setData is kept as the same object, and nothing here tells the list view to
 * redraw.
 */
package unnamed;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarilor.app.air.R;
import com.brarilor.app.air.activity.detail.CityDetailActivity;
import com.brarilor.app.air.activity.detail.GooseDetailActivity;
import com.brarilor.app.air.activity.detail.SnowDetailActivity;
import com.brarilor.app.air.device.Card;
import com.brarilor.app.air.device.City;
import com.brarilor.app.air.device.Goose;
import com.brarilor.app.air.device.Snow;
import com.brarilor.app.air.manager.PhoneManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The cards of the main list: the located city (or, without one, a prompt to locate), cities, Snow
 * and Goose sensors. Tapping a card opens its detail screen.
 */
public class DeviceListAdapter extends BaseAdapter {
    private final Context context;
    private List<Card> cards = new ArrayList<>();

    public DeviceListAdapter(Context context) {
        this.context = context;
    }

    /**
     * Keeps the caller's list itself, so later changes to it reach the rows; a redraw still needs
     * notifyDataSetChanged from the owner.
     */
    public void setData(List<Card> cards) {
        this.cards = cards;
    }

    @Override
    public int getCount() {
        return cards.size();
    }

    @Override
    public Object getItem(int position) {
        return cards.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled, and a reused view still carries the last card's icon, located mark
        // and badge colour, which the resets below clear.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.device_list_item, parent, false);
        }
        TextView located = convertView.findViewById(R.id.device_item_located);
        TextView name = convertView.findViewById(R.id.device_item_name);
        ImageView icon = convertView.findViewById(R.id.device_item_icon);
        TextView value = convertView.findViewById(R.id.device_item_value);
        TextView level = convertView.findViewById(R.id.device_item_level);
        TextView detail = convertView.findViewById(R.id.device_item_detail);
        located.setVisibility(View.GONE);
        icon.setVisibility(View.GONE);
        value.setText("");
        level.setText("");
        level.setBackgroundColor(Color.TRANSPARENT);
        level.setTextColor(Color.parseColor("#222222"));
        detail.setText("");

        Card card = cards.get(position);
        final Intent intent;
        // A location card with a null city is shown as a prompt; its tap asks for permission
        // instead of opening a screen, and this is the only case where intent stays null.
        if (card instanceof City.Hope && ((City.Hope) card).city == null) {
            name.setText(R.string.ui_hope_location);
            intent = null;
        } else if (card instanceof City.Hope || card instanceof City) {
            // A located city and a plain city share this branch; only the located mark and the
            // is_location extra differ.
            boolean isLocation = card instanceof City.Hope;
            City city = isLocation ? ((City.Hope) card).city : (City) card;
            located.setVisibility(isLocation ? View.VISIBLE : View.GONE);
            name.setText(city.getCityName(context));
            if (city.weather != null) {
                int aqi = city.weather.aqi();
                value.setText(String.valueOf(aqi));
                value.setTextColor(Color.parseColor("#222222"));
                // The level's colour is a badge behind its text, which stays readable on it.
                int levelColor = ChartUtils.getLevelColor(aqi, "aqi");
                level.setBackgroundColor(levelColor);
                // The weights sum to 1000, so this tests for a brightness under 128 on the 0–255
                // scale. Pure red gives 255×299 = 76245, under 128000, and gets white text; yellow
                // gives 76245 + 149685 = 225930 and keeps the dark text.
                if (Color.red(levelColor) * 299 + Color.green(levelColor) * 587 + Color.blue(levelColor) * 114 < 128000) {
                    level.setTextColor(Color.WHITE);
                }
                level.setText(context.getString(R.string.ui_label_aqi) + " " + ChartUtils.levelText(aqi));
                detail.setText(city.weather.tempDegree());
                icon.setImageResource(ChartUtils.getSkyconIcon(city.weather.skycon));
                icon.setVisibility(View.VISIBLE);
            } else {
                // Without weather the icon stays hidden and the badge stays empty, as the resets
                // left them.
                value.setText(R.string.ui_no_value);
                value.setTextColor(Color.parseColor("#222222"));
            }
            intent = new Intent(context, CityDetailActivity.class);
            intent.putExtra("city_id", city.getId());
            intent.putExtra("is_location", isLocation);
        } else if (card instanceof Snow) {
            Snow snow = (Snow) card;
            Snow.SnowData data = snow.data;
            name.setText(snow.name);
            value.setTextColor(Color.parseColor("#222222"));
            value.setText(data != null ? data.pm25() : context.getString(R.string.ui_no_value));
            level.setText(context.getString(R.string.ui_label_pm25) + " µg/m³");
            // Each of the four readings falls back to the no-value text on its own, so a missing
            // data object gives four labelled no-value entries.
            detail.setText(line(R.string.ui_label_tvoc, data != null ? data.tvoc() : null, PhoneManager.getInstance(context).getTvocUnit())
                    + "   " + line(R.string.ui_label_co2, data != null ? data.co2() : null, "ppm")
                    + "\n" + line(R.string.ui_label_temp, data != null ? data.temp() : null, PhoneManager.getInstance(context).getTempUnit())
                    + "   " + line(R.string.ui_label_humi, data != null ? data.humi() : null, "%"));
            intent = new Intent(context, SnowDetailActivity.class);
            intent.putExtra("snow_id", snow.getId());
        } else {
            // Any card that is not a location card, a city or a Snow is cast to Goose; another
            // Card kind would throw a ClassCastException here.
            Goose goose = (Goose) card;
            Goose.GooseData data = goose.data;
            name.setText(goose.name);
            value.setTextColor(Color.parseColor("#222222"));
            // The Goose's main value is its temperature with the phone's unit appended, so a
            // reading of 23.5 with °C shows as 23.5°C.
            value.setText(data != null ? data.temp() + PhoneManager.getInstance(context).getTempUnit() : context.getString(R.string.ui_no_value));
            level.setText(R.string.ui_label_temp);
            detail.setText(line(R.string.ui_label_humi, data != null ? data.humi() : null, "%"));
            intent = new Intent(context, GooseDetailActivity.class);
            intent.putExtra("goose_id", goose.getId());
            intent.putExtra("device", goose.device);
            intent.putExtra("aes", goose.isAes);
        }

        // The listener captures this row's intent, so every getView gives a recycled view a new
        // listener for its new card.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (intent != null) {
                    context.startActivity(intent);
                } else {
                    // MainActivity takes the answer: granted turns local weather on and loads it.
                    ActivityCompat.requestPermissions((Activity) context, new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, LocationHelper.REQUEST_CODE);
                }
            }
        });
        return convertView;
    }

    /** "Label value unit", or "Label --" without a value. */
    private String line(int labelRes, String value, String unit) {
        // With label Humidity, value 45.1 and unit %, this gives "Humidity 45.1 %"; when the value
        // is null the unit is left out too.
        return context.getString(labelRes) + " " + (value != null ? value + " " + unit : context.getString(R.string.ui_no_value));
    }
}
