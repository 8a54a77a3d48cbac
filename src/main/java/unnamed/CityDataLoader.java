/*
 * Reads the whole asset into memory, parses it as a JSON array and builds one City per element;
 * each call returns a new list.
 */
package unnamed;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/** Reads the shipped city list, assets/cities.json: provinces (parent "0") and their cities. */
public class CityDataLoader {

    public static List<City> loadCities(Context context) {
        List<City> cities = new ArrayList<>();
        try (InputStream in = context.getAssets().open("cities.json")) {
            // The bytes are gathered before decoding, so UTF-8 characters split across 4096-byte
            // reads are decoded whole.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            JSONArray array = new JSONArray(out.toString("UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                City city = new City();
                city.id = item.getString("id");
                city.parentId = item.getString("parent");
                city.level = item.getInt("level");
                city.indexKey = item.getString("key");
                city.names.put("zh_CN", item.getString("zh_CN"));
                city.names.put("en", item.getString("en"));
                cities.add(city);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cities;
    }
}
