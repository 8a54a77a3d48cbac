/*
 * Lists the device manager's cards in rows that each carry an up and a down button. A tap swaps
 * the card with its neighbour in the list held here, renumbers every card's order from its new
 * place, asks the device manager to save, and redraws. The order field written here is what
 * Card.compareTo sorts by.
 */
package com.brarilor.app.air.activity.setting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brarilor.app.air.R;
import com.brarilor.app.air.activity.BaseActivity;
import com.brarilor.app.air.device.Card;
import com.brarilor.app.air.manager.DeviceManager;

import java.util.Collections;
import java.util.List;

/** Lets the user move the cards of the main list up and down; the new order is saved at once. */
public class SortDeviceActivity extends BaseActivity {
    private List<Card> cards;
    private BaseAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sort_device);
        setTitle(R.string.ui_sort_title);
        // The rows, the swap and the renumbering all act on this list, in the order it is
        // returned.
        cards = DeviceManager.getInstance().getDeviceList();
        adapter = new BaseAdapter() {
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
            public View getView(final int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(SortDeviceActivity.this).inflate(R.layout.sort_device_item, parent, false);
                }
                ((TextView) convertView.findViewById(R.id.sort_item_name)).setText(cards.get(position).name);
                // Listeners are set again on every call because a recycled row may now stand for
                // another position; without this, a tap would move the card the row showed before.
                convertView.findViewById(R.id.sort_item_up).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        move(position, position - 1);
                    }
                });
                convertView.findViewById(R.id.sort_item_down).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        move(position, position + 1);
                    }
                });
                return convertView;
            }
        };
        ((ListView) findViewById(R.id.sort_device_list)).setAdapter(adapter);
    }

    /** Swaps two neighbours, numbers every card's order by its place, and saves the list. */
    private void move(int from, int to) {
        // Stops the move at both edges: up on the first card gives -1 and down on the last gives
        // the size, and both are ignored.
        if (to < 0 || to >= cards.size()) return;
        Collections.swap(cards, from, to);
        // Order is rewritten from each card's place rather than swapped, so it stays 0 to n-1 with
        // no gaps; for A, B, C, moving C up gives A, C, B with orders 0, 1, 2.
        for (int i = 0; i < cards.size(); i++) {
            cards.get(i).order = i;
        }
        DeviceManager.getInstance().saveCurrentList();
        adapter.notifyDataSetChanged();
    }
}
