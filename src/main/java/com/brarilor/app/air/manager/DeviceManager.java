/*
 * Holds the in-memory list of cards (cities, Snow and Goose devices) and a separate holder for the
 * located city, and persists both as JSON in the "Device" shared preferences. Stored JSON and
 * server JSON both pass through parseJsonArray, which picks a Card subclass from each object's
 * "model" field and hands the object to a Gson built with lenient Integer and VehicleLimit
 * adapters. reload rebuilds the state from preferences, and onGetDevice, setCardList and delete
 * replace or edit the list and write it back at once. Live device readings are applied in place to
 * the matching card and reported through mDataCallback when one is set.
 */
package com.brarilor.app.air.manager;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.brarilor.app.air.R;
import com.brarilor.app.air.device.Card;
import com.brarilor.app.air.device.City;
import com.brarilor.app.air.device.Goose;
import com.brarilor.app.air.device.Snow;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ContextHolder;

public class DeviceManager {
  private static DeviceManager sInstance;
  private final Context mContext;
  public static final  String SP_DEVICE_LIST     = "DeviceList";
  public static final  String SP_LOCATION_DEVICE = "LocationCity";

  /**
   * Kept apart from mCardList; allDevicesAndCitiesIncludeLocated inserts it at index 0 when the
   * located city is shown or a location prompt is due.
   */
  public City.Hope mLocationCity;
  /**
   * Stays null until reload, onGetDevice or setCardList runs; the id and mac lookups iterate it
   * without a null check, so one of those must run first.
   */
  private List<Card> mCardList;
  private DataChangedCallback mDataCallback;

  @SuppressWarnings("All")
  private DeviceManager(Context context) {
    mContext = context;
    jsonParser = new GsonBuilder()
        .registerTypeAdapter(Integer.class, new JsonDeserializer<Integer>() {
          @Override
          public Integer deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // Any Integer field that is not an int-readable primitive becomes null: for example 12
            // or "12" gives 12, while "abc", an object or an array gives null.
            if (json == null) return null;
            if (json.isJsonPrimitive()) {
              try {
                return json.getAsJsonPrimitive().getAsInt();
              } catch (Exception e) {
                return null;
              }
            }
            return null;
          }
        })
        .registerTypeAdapter(City.VehicleLimit.class, new JsonDeserializer<City.VehicleLimit>() {
          @Override
          public City.VehicleLimit deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // 如果是Array. 则它的  limit 为 null
            if (json.isJsonArray() || json.isJsonNull()) {
              return null;
            } else if (json.isJsonPrimitive()) {
              return null;
            } else {
              City.VehicleLimit limit = new City.VehicleLimit();
              JsonElement number = json.getAsJsonObject().get("number");
              // The number field must be an array of ints: for example [1,6] gives {1,6}, while a
              // missing field or any other shape leaves it null. An element that cannot be read as
              // an int makes getAsInt throw.
              if (number == null) {
                limit.number = null;
              } else if (number.isJsonArray()) {
                JsonArray jsonArray = number.getAsJsonArray();
                limit.number = new int[jsonArray.size()];
                for (int i = 0; i < jsonArray.size(); i++) {
                  limit.number[i] = jsonArray.get(i).getAsInt();
                }
              } else {
                limit.number = null;
              }
              // A missing type defaults to "limit" and a missing time defaults to an empty string.
              limit.type = json.getAsJsonObject().get("type") != null ? json.getAsJsonObject().get("type").getAsString() : "limit";
              limit.time = json.getAsJsonObject().get("time") != null ? json.getAsJsonObject().get("time").getAsString() : "";
              return limit;
            }
          }
        })
        .create();
  }

  /**
   * The first call fixes the context taken from ContextHolder, and later calls return the same
   * instance.
   */
  public static DeviceManager getInstance() {
    if (sInstance == null) {
      sInstance = new DeviceManager(ContextHolder.getContext());
    }
    return sInstance;
  }

  /**
   * 重新从 SharedPreference取数据Device&City数据.
   */
  public void reload() {
    // A missing or unparsable stored list leaves tmp empty, so mCardList becomes an empty list
    // rather than null. Because addAll runs only after parseJsonArray returns, an error partway
    // through discards every card, not just the bad one.
    List<Card> tmp = new ArrayList<>();
    SharedPreferences sp = mContext.getSharedPreferences("Device", Context.MODE_PRIVATE);

    //DeviceArray
    String listJson = sp.getString(SP_DEVICE_LIST, null);
    if (listJson != null) {
      try {
        tmp.addAll(parseJsonArray(new JSONArray(listJson)));
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    // Orders the cards by Card's own Comparable ordering, not by the order in which they were
    // stored.
    Collections.sort(tmp);
    mCardList = tmp;
    // A new holder is made on every reload, so it exists even when no located city is stored; in
    // that case its city stays null.
    mLocationCity = new City.Hope();
    //Hope City Data
    String locJson = sp.getString(SP_LOCATION_DEVICE, null);
    if (locJson != null) {
      mLocationCity.setCity(parseOneCard(locJson, City.class));
    }
    if (mDataCallback != null) {
      mDataCallback.onDataReload();
    }
  }

  /**
   * Returns a new list on every call, so callers can change it without affecting mCardList. If
   * local weather is shown and a city is known, the located city goes first. If instead the
   * location prompt is due, the holder is cleared and placed first. Otherwise the result holds
   * only the cards.
   */
  public List<Card> allDevicesAndCitiesIncludeLocated() {
    if (mCardList == null) {
      mCardList = new ArrayList<>();
    }
    if (PhoneManager.getInstance(mContext).isShowLocalWeather()) {
      List<Card> result = new ArrayList<>(mCardList);
      if (getLocationCity() != null) {
        result.add(0, mLocationCity);//本地天气的Model放在第一位
      }
      return result;
    } else if (PhoneManager.getInstance(mContext).shouldShowHopeGetYourLocationItem()) {
      // Clearing the city here also removes SP_LOCATION_DEVICE from preferences, so index 0 is a
      // holder whose city is null.
      setLocationCity(null);
      List<Card> result = new ArrayList<>(mCardList);
      result.add(0, mLocationCity);
      return result;
    } else {
      return new ArrayList<>(mCardList);
    }
  }

  /**
   * Replaces the whole card list with the server's "data" array and saves it. A missing array or a
   * parse error gives an empty list, and that empty list still overwrites the saved one.
   */
  public void onGetDevice(JSONObject json) {
    List<Card> tmp = new ArrayList<>();
    try {
      JSONArray ja = json.optJSONArray("data");
      if (ja != null) {
        tmp = parseJsonArray(ja);
      }

    } catch (JSONException e) {
      Log.e("err", json.toString());
      e.printStackTrace();
    }

    // The server keeps no order: a card already known keeps the place the user gave it, a new one
    // goes after them.
    if (mCardList != null) {
      for (Card card : tmp) {
        int known = mCardList.indexOf(card);
        // Example: with 3 known cards, a returning card keeps its stored order and every new card
        // gets order 3, so new cards tie with one another. When mCardList is null, the orders are
        // left as parsed.
        card.order = known >= 0 ? mCardList.get(known).order : mCardList.size();
      }
    }
    setCardList(tmp);
  }

  @SuppressWarnings("SpellCheckingInspection")
  Gson jsonParser;

  /**
   * Updates the holder and the stored copy together. A null city removes the stored key, so the
   * next reload yields a holder with no city.
   */
  public void setLocationCity(City city) {
    if (mLocationCity == null) {
      mLocationCity = new City.Hope();
    }
    mLocationCity.setCity(city);
    SharedPreferences sp = mContext.getSharedPreferences("Device", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = sp.edit();
    if (city != null) {
      editor.putString(SP_LOCATION_DEVICE, new Gson().toJson(city));
    } else {
      editor.remove(SP_LOCATION_DEVICE);
    }
    editor.apply();
  }

  @Nullable
  public City getLocationCity() {
    // Null both when there is no holder and when the holder has no city.
    return mLocationCity == null ? null : mLocationCity.city;
  }

  /**
   * Chooses the Card subclass from each object's "model", ignoring case; an object with any other
   * or a missing model (optString gives "") is skipped. An element that is not an object throws
   * JSONException and fails the whole array.
   */
  public List<Card> parseJsonArray(JSONArray jsonArray) throws JSONException {
    Log.e("json", "Parsing: " + jsonArray.toString());

    List<Card> result = new ArrayList<>();
    if (jsonArray != null && jsonArray.length() != 0) {
      for (int i = 0; i < jsonArray.length(); i++) {
        JSONObject object = jsonArray.getJSONObject(i);
        Log.d("json", "Parsing at: " + object.toString());
        String model = object.optString("model");
        if (model.equalsIgnoreCase("city")) {
          //获取CityModel信息,创建CityModel
          result.add(parseOneCard(jsonArray.getJSONObject(i), City.class));
        } else if (model.equalsIgnoreCase("snow")) {
          // The default name is put into the caller's array object itself, which is why the later
          // getJSONObject(i) calls see it.
          if (! object.has("name")) object.put("name", mContext.getString(R.string.snow));
          Snow snow = parseOneCard(jsonArray.getJSONObject(i), Snow.class);
          // optString gives an empty string when "master_name" is absent.
          snow.setMaster(jsonArray.getJSONObject(i).optString("master_name"));
          result.add(snow);
        } else if (model.equalsIgnoreCase("goose")) {
          if (! object.has("name")) object.put("name", mContext.getString(R.string.goose));
          result.add(parseOneCard(jsonArray.getJSONObject(i), Goose.class));
        }
      }
    }
    return result;
  }


  /**
   * Returns the live list, not a copy, and it may be null before any load.
   */
  public List<Card> getDeviceList() {
    return mCardList;
  }

  public Card getDevice(int position) {
    return mCardList.get(position);
  }

  /**
   * Keeps the caller's list reference and writes it to preferences immediately.
   */
  public void setCardList(List<Card> cardList) {
    mCardList = cardList;
    saveCurrentList();
  }

  /**
   * Serializes with a plain Gson, not jsonParser. reload reads the result back through
   * parseJsonArray, which drops entries whose "model" is not city, snow or goose.
   */
  public void saveCurrentList() {
    SharedPreferences sharedPreferences = mContext.getSharedPreferences("Device", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = sharedPreferences.edit();
    editor.putString(SP_DEVICE_LIST, new Gson().toJson(mCardList));
    editor.apply();
  }

  /**
   * 删除城市Model,不管是 City 还是 Card
   *
   * @param card The Card
   */
  public void delete(Card card) {
    // Removal depends on Card.equals. A card that is not in the list leaves it unchanged, but the
    // list is still rewritten.
    mCardList.remove(card);
    saveCurrentList();
  }

  /**
   * Listener for reloads and per-card updates; the varargs overloads let a single card be passed
   * directly.
   */
  interface DataChangedCallback {
    void onDataReload();

    void onDataChanged(City... cities);

    void onDataChanged(Goose... gooses);

    void onDataChanged(Snow... snows);
  }

  /**
   * Updates the Goose found by mac in place and does nothing for an unknown mac. A null bleDevice
   * or isAes keeps the previous value; isAes "1" in any case means true and anything else means
   * false. data must be non-null because the log reads its fields.
   */
  public void setNewGooseData(String mac, String isAes, Goose.GooseData data, BluetoothDevice bleDevice) {
    Goose model = getGooseByMac(mac);
    if (model != null) {
      model.data = data;
      if (bleDevice != null) {
        model.setDevice(bleDevice);
      }
      if (isAes != null) {
        model.isAes = isAes.equalsIgnoreCase("1");
      }
      Log.e("GooseData", "" + data.temp + "--" + data.humi);
      if (mDataCallback != null) {
        mDataCallback.onDataChanged(model);
      }
    }
  }

  public void setNewSnowData(String mac, Snow.SnowData data) {
    // getSnowById matches on the card id, so mac here must be the Snow's id.
    Snow model = getSnowById(mac);
    if (model != null) {
      model.data = data;
      if (mDataCallback != null) {
        mDataCallback.onDataChanged(model);
      }
    }
  }

  public void setNewSnowData(String mac, int rssi, int battery) {
    Snow model = getSnowById(mac);
    if (model != null) {
      // The rssi value is stored in the card's status field.
      model.status = rssi;
      model.battery = battery;
      if (mDataCallback != null) {
        mDataCallback.onDataChanged(model);
      }
    }
  }

  public void setCityWeather(String cityId, City.Weather weather) {
    if (mDataCallback != null) {
      // The cast is required: a bare null would fit all three varargs overloads and not compile,
      // whereas here it becomes a one-element City array holding null.
      mDataCallback.onDataChanged(( City ) null);
    }
  }

  /**
   * Only forwards to the callback; the city is not stored in mCardList.
   */
  public void setCity(City city) {
    if (mDataCallback != null) {
      mDataCallback.onDataChanged(city);
    }
  }

  /**
   * 根据Id获取SnowModel
   *
   * @param Id Device cardId
   * @return 返回的SnowModel
   */
  public Snow getSnowById(String Id) {
    // Returns the first Snow whose id equals Id, or null.
    for (Card card : mCardList) {
      if (card instanceof Snow && card.getId().equals(Id)) {
        return ( Snow ) card;
      }
    }
    return null;
  }

  /**
   * Searches the card list first and the located city only when searchLocation is true;
   * TextUtils.equals accepts a null id on either side.
   */
  public City getCityById(String cityId, boolean searchLocation) {
    for (Card card : mCardList) {
      if (card instanceof City && card.getId().equals(cityId)) {
        return ( City ) card;
      }
    }

    City loc = getLocationCity();
    if (searchLocation && loc != null && TextUtils.equals(loc.getId(), cityId)) {
      return loc;
    } else {
      return null;
    }
  }

  /**
   * 根据mac地址获取GooseModel
   *
   * @param mac Device Mac
   * @return 返回的GooseModel
   */
  public Goose getGooseByMac(String mac) {
    // Matches on the Goose's mac field, unlike getGooseById, which uses the card id.
    for (Card card : mCardList) {
      if (card instanceof Goose) {
        Goose goose = ( Goose ) card;
        if (goose.mac.equals(mac)) {
          return goose;
        }
      }
    }
    return null;
  }

  public Goose getGooseById(String Id) {
    for (Card card : mCardList) {
      if (card instanceof Goose && card.getId().equals(Id)) {
        return ( Goose ) card;
      }
    }
    return null;
  }

  /**
   * @return 所有的 SnowModel
   */
  public List<Snow> getAllSnows() {
    // Null-safe and always returns a new list, which is empty before any load.
    List<Snow> result = new ArrayList<>();
    if (mCardList != null) {
      for (Card card : mCardList) {
        if (card instanceof Snow) {
          result.add(( Snow ) card);
        }
      }
    }
    return result;
  }

  /**
   * 用 jsonParser 解析 Card 对象.
   *
   * @param json 待解析的json对象
   * @return json对象对应的Card
   */
  public <T extends Card> T parseOneCard(JSONObject json, Class<T> requireClass) {
    // Converts the object to a string so that both overloads take the same jsonParser path.
    return parseOneCard(json.toString(), requireClass);
  }

  /**
   * 用 jsonParser 解析 Card 对象.
   *
   * @param card 待解析的json str
   * @return json str对应的Card
   */
  public <T extends Card> T parseOneCard(String card, Class<T> requireClass) {
    return jsonParser.fromJson(card, requireClass);
  }


  public void postSubscribeAndGetData() {
  }
}
