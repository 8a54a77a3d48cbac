/*
 * Second step of choosing a city. It lists the sub-cities of the city named in the "city_name"
 * extra, which also becomes the screen title. The list comes from two arrays passed in parallel:
 * "sub_city" holds the names and "sub_city_id" the ids. Tapping a row returns that row's id and
 * name with RESULT_OK and closes the screen, so the caller receives them in onActivityResult.
 */
package com.brarilor.app.air.activity.add;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.brarilor.app.air.R;
import com.brarilor.app.air.activity.BaseActivity;

public class AddCity2Activity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_city2);

        String cityName = getIntent().getStringExtra("city_name");
        setTitle(cityName);
        // The two arrays are matched by index, so the ids array must be at least as long as the
        // names array.
        final String[] subCityNames = getIntent().getStringArrayExtra("sub_city");
        final String[] subCityIds = getIntent().getStringArrayExtra("sub_city_id");
        ListView lv = findViewById(R.id.sub_city_lv);
        // Each name is shown in the city_name_tv view of city_list_item_layout; the getView
        // override only calls the default.
        lv.setAdapter(new ArrayAdapter<String>(this,R.layout.city_list_item_layout,R.id.city_name_tv,subCityNames){
            @Override
            public @NonNull View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                return super.getView(position, convertView, parent);
            }

        });
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                // The tapped position indexes both arrays, e.g. position 2 returns subCityIds[2]
                // together with subCityNames[2].
                intent.putExtra("city_id",subCityIds[position]);
                intent.putExtra("city_name",subCityNames[position]);
                // Sets the result before finish() so it reaches the caller.
                AddCity2Activity.this.setResult(Activity.RESULT_OK,intent);
                AddCity2Activity.this.finish();
            }
        });
    }
}
