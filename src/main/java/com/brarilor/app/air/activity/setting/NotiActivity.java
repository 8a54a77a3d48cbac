/*
 * Lists notification switches in two lists, one for cities and one for devices, built from
 * DeviceManager's cards. onCreate copies the cards and sorts Snow entries into the device list and
 * City entries into the city list. When local weather is shown, it also puts a null placeholder at
 * the top of the city list. Both ListViews use the same CardAdapter type, which labels a null
 * entry with the city_location string and shows every switch as on.
 */
package com.brarilor.app.air.activity.setting;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.brarilor.app.air.R;
import com.brarilor.app.air.activity.BaseActivity;
import com.brarilor.app.air.device.Card;
import com.brarilor.app.air.device.City;
import com.brarilor.app.air.device.Snow;
import com.brarilor.app.air.manager.DeviceManager;
import com.brarilor.app.air.manager.PhoneManager;

import java.util.ArrayList;

public class NotiActivity extends BaseActivity {

    ListView cityListView;
    ListView deviceListView;
    CardAdapter cityAdapter;
    CardAdapter deviceAdapter;
    private ArrayList<Card> cards = new ArrayList<>();
    private ArrayList<Snow> snows = new ArrayList<>();
    private ArrayList<City> cities = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_noti);

        // The list is copied, so sorting here leaves DeviceManager's own list untouched.
        cards = new ArrayList<>(DeviceManager.getInstance().allDevicesAndCitiesIncludeLocated());

        // Snow is tested before City, and cards matching neither type are added to no list.
        if (cards.size() != 0) {
            for (int i = 0; i < cards.size(); i++) {
                if (cards.get(i) instanceof Snow)
                    snows.add((Snow) cards.get(i));
                else if (cards.get(i) instanceof City)
                    cities.add((City) cards.get(i));
                else if (cards.get(i) instanceof City.Hope)
                    continue;
            }
        }

        // a null entry stands for the located city
        if (PhoneManager.getInstance(this).isShowLocalWeather())
            cities.add(0, null);


        cityListView = findViewById(R.id.noti_city_listview);
        deviceListView = findViewById(R.id.noti_device_listview);
        // The adapters keep these very lists rather than copies, so later changes to cities or
        // snows appear after notifyDataSetChanged.
        cityAdapter = new CardAdapter(this, cities);
        deviceAdapter = new CardAdapter(this, snows);
        cityListView.setAdapter(cityAdapter);
        deviceListView.setAdapter(deviceAdapter);
        cityListView.setVerticalScrollBarEnabled(false);
        deviceListView.setVerticalScrollBarEnabled(false);
    }


    /**
     * Adapter over a list of cards, in which a null item stands for the located city.
     */
    public class CardAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        private ArrayList<Card> items;

        /**
         * The raw ArrayList parameter lets both the City list and the Snow list be passed in.
         */
        public CardAdapter(Context context, ArrayList items) {
            inflater = LayoutInflater.from(context);
            this.items = items;
        }

        @Override
        public int getCount() {
            // A null list counts as empty and gives zero rows.
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemViewHolder holder;

            // A new row inflates the layout and caches its three views in a holder stored as the
            // tag. A recycled row reads the holder back instead of calling findViewById again.
            if (convertView == null) {
                holder = new ItemViewHolder();

                convertView = inflater.inflate(R.layout.noti_layout_item, parent, false);
                holder.nameText = convertView.findViewById(R.id.noti_item_name);
                holder.switchView = convertView.findViewById(R.id.noti_item_switch);
                holder.divideLine = convertView.findViewById(R.id.noti_item_divide_line);
                convertView.setTag(holder);
            } else
                holder = (ItemViewHolder) convertView.getTag();

            // The null check must come before reading name, because the located-city placeholder
            // is null.
            if (items.get(position) == null) {
                holder.nameText.setText(NotiActivity.this.getString(R.string.city_location));
            } else {
                holder.nameText.setText(items.get(position).name);
            }
            // Every row is shown switched on. The listener is set on each bind, replacing the one
            // from the row's earlier use.
            holder.switchView.setChecked(true);
            holder.switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                }
            });

            // The divider is hidden on every row.
            holder.divideLine.setVisibility(View.GONE);

            return convertView;
        }

        class ItemViewHolder {
            private TextView nameText;
            private Switch switchView;
            private View divideLine;
        }
    }
}
