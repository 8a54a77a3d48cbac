/*
 * Shows the weather and air-quality detail for one city and lets the user open a detail screen for
 * each reading. onCreate resolves the City from the intent extras and starts four chart requests
 * through apiClient. It then binds the views and click listeners, and fills the fixed readings
 * through updateWeatherViews. The request callbacks append into four shared lists, which both the
 * callbacks and the group-button listeners pass to the chart views. updateStandardAndAqi holds the
 * parts that depend on the chosen air-quality standard, so it runs from updateWeatherViews and
 * again when AirStandardActivity returns RESULT_OK under request code 0x000FF003.
 */
package com.brarilor.app.air.activity.detail;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brarilor.app.air.R;
import com.brarilor.app.air.activity.BaseActivity;
import com.brarilor.app.air.activity.ShareCityImageActivity;
import com.brarilor.app.air.activity.setting.AirStandardActivity;
import com.brarilor.app.air.device.City;
import com.brarilor.app.air.manager.DeviceManager;
import com.brarilor.app.air.manager.PhoneManager;
import com.brarilor.app.air.view.AdviceView;
import com.brarilor.app.air.view.AqiValueView;
import com.brarilor.app.air.view.CityChartItemView;
import com.brarilor.app.air.view.DetailValueView;
import com.brarilor.app.air.view.FreshTime;
import com.brarilor.app.air.view.GroupButton;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ActivityHelper;
import unnamed.ChartUtils;
import unnamed.ApiClient;

public class CityDetailActivity extends BaseActivity {

    /**
     * The city being shown, set once in onCreate; the listeners and update methods read it, and
     * none of them is registered or run unless a matching city was found.
     */
    City city;

    RelativeLayout returnLayout, shareLayout, pollenLayout, ultravioletLayout;

    TextView titleText, aqiValueText, tempText, ultravioletNumText, ultravioletValueText, pollenNumText,
            pollenValueText, humidityText, windLevelText, windDirectionText, rainText, carLevelText;
    ImageView tempIcon;
    View ultravioletIcon, pollenIcon, adviceLine;
    FreshTime freshTime;
    TextView standardText;
    AqiValueView aqiView;
    GroupButton aqiGroupButton, forecastGroupButton, nullGroupButton;

    DetailValueView pm10Detail, pm25Detail, o3Detail, coDetail, no2Detail, so2Detail;
    AdviceView adviceLayout;

    CityChartItemView forecastChart, aqiChart, nullChart;

    /**
     * Filled by the fetchChartData callbacks and never cleared, so each list only grows; the
     * group-button listeners pass them to the charts as they stand, which can still be empty if
     * that request has not answered.
     */
    ArrayList<City.ForecastData> dailyForecasts = new ArrayList<>(), hourlyForecasts  = new ArrayList<>();
    /**
     * Daily entries hold a max and a min, while hourly entries hold one value with 0 as the second
     * field.
     */
    ArrayList<City.AqiData> dailyAqis = new ArrayList<>(), hourlyAqis = new ArrayList<>();

    /**
     * Replaced by updateStandardAndAqi with the result of ChartUtils.getAdvice; a null result
     * hides the advice block in updateWeatherViews.
     */
    ArrayList<String> adviceList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_city_detail);

        Intent intent = getIntent();
        String cityId = intent.getStringExtra("city_id");
        // is_location defaults to false, so without that extra the city is looked up by city_id in
        // the device manager.
        boolean isLocation = intent.getBooleanExtra("is_location", false);

        if(isLocation){
            city = DeviceManager.getInstance().getLocationCity();
        }else {
            city = DeviceManager.getInstance().getCityById(cityId,false);
        }

        // Leaves at once if no city is found or its id differs from city_id, so the location path
        // also needs a matching city_id; TextUtils.equals treats two nulls as equal, but a null
        // city already exits first.
        if(city == null || !TextUtils.equals(cityId, city.getId())){
            finish();
            return;
        }

        // Starts the four requests; their callbacks write into the lists above and draw into
        // aqiChart and forecastChart.
        fetchChartData();

        returnLayout = findViewById(R.id.top_city_item_return);
        shareLayout = findViewById(R.id.top_city_item_share);
        titleText = findViewById(R.id.top_city_item_title);

        aqiValueText = findViewById(R.id.city_item_aqi_value);
        aqiView = findViewById(R.id.city_item_aqi_view);
        freshTime = findViewById(R.id.city_item_aqi_time);

        tempText = findViewById(R.id.city_weather_temp_tv);
        tempIcon = findViewById(R.id.city_weather_temp_icon);

        ultravioletNumText = findViewById(R.id.city_weather_ultraviolet_num);
        ultravioletValueText = findViewById(R.id.city_weather_ultraviolet_value);
        ultravioletIcon = findViewById(R.id.city_weather_ultraviolet_icon);

        pollenNumText = findViewById(R.id.city_weather_pollen_num);
        pollenValueText = findViewById(R.id.city_weather_pollen_value);
        pollenIcon = findViewById(R.id.city_weather_pollen_icon);

        humidityText = findViewById(R.id.city_weather_humidity_num);
        windLevelText = findViewById(R.id.city_weather_wind_level);
        windDirectionText = findViewById(R.id.city_weather_wind_direction);
        rainText = findViewById(R.id.city_weather_rain_num);
        carLevelText = findViewById(R.id.city_weather_car_level);

        pm25Detail = findViewById(R.id.pm25_detail_layout);
        pm10Detail = findViewById(R.id.pm10_detail_layout);
        o3Detail = findViewById(R.id.o3_detail_layout);
        coDetail = findViewById(R.id.co_detail_layout);
        no2Detail = findViewById(R.id.no2_detail_layout);
        so2Detail = findViewById(R.id.so2_detail_layout);

        adviceLine = findViewById(R.id.city_advice_line);
        standardText = findViewById(R.id.city_standard_tv);

        forecastChart = findViewById(R.id.forecastChartItem);
        aqiChart = findViewById(R.id.aqiChartItem);

        pollenLayout = findViewById(R.id.city_weather_pollen_layout);
        ultravioletLayout = findViewById(R.id.city_weather_ultraviolet_layout);

        adviceLayout = findViewById(R.id.city_advice_layout);

        aqiGroupButton = aqiChart.getGroupBtn();
        forecastGroupButton = forecastChart.getGroupBtn();
        nullChart = findViewById(R.id.nullChartItem);
        nullGroupButton = nullChart.getGroupBtn();

        // The same two drawables back all three group buttons.
        ArrayList<Drawable> groupDrawables = new ArrayList<>();
        groupDrawables.add(getResources().getDrawable(R.drawable.group_btn_1));
        groupDrawables.add(getResources().getDrawable(R.drawable.group_btn_3));

        forecastGroupButton.setItems(groupDrawables, 0,getString(R.string.hour24), getString(R.string.day15));
        forecastGroupButton.setTextColor(getResources().getColorStateList(R.color.group_btn_text_color));
        forecastGroupButton.setOnButtonClickListener(new GroupButton.OnButtonClickListener() {
            @Override
            public void onButtonClick(int index, View v) {
                // Index 0 matches the first label, hour24, and index 1 matches day15, following
                // the order the labels were passed to setItems.
                if (index == 0) {
                    forecastChart.showHourlyForecast(getApplicationContext(), hourlyForecasts);
                } else if (index == 1) {
                    forecastChart.showDailyForecast(getApplicationContext(), dailyForecasts);
                }
            }
        });

        aqiGroupButton.setItems(groupDrawables, 0,getString(R.string.hour24), getString(R.string.day7));
        aqiGroupButton.setTextColor(getResources().getColorStateList(R.color.group_btn_text_color));
        aqiGroupButton.setOnButtonClickListener(new GroupButton.OnButtonClickListener() {
            @Override
            public void onButtonClick(int index, View v) {
                // Index 0, the 24-hour label, passes hourlyAqis and index 1, the 7-day label,
                // passes dailyAqis, the same lists the two AQI requests fill.
                if (index == 0) {
                    aqiChart.showDailyAqi(getApplicationContext(), hourlyAqis);
                } else if (index == 1) {
                    aqiChart.showHourlyAqi(getApplicationContext(), dailyAqis);
                }

            }
        });


        nullGroupButton.setItems(groupDrawables, 0,getString(R.string.hour24), getString(R.string.day7));
        nullGroupButton.setTextColor(getResources().getColorStateList(R.color.group_btn_text_color));
        nullGroupButton.setOnButtonClickListener(new GroupButton.OnButtonClickListener() {
            @Override
            public void onButtonClick(int index, View v) {

            }
        });

        // Each pollutant card opens ValueDetailActivity with a type key and the current reading,
        // converted to a string, under value.
        pm25Detail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CityDetailActivity.this, ValueDetailActivity.class);
                intent.putExtra("type", "pm25");

                if (city != null) {
                    intent.putExtra("value", String.valueOf(city.weather.pm25));
                }

                startActivity(intent);
            }
        });

        pm10Detail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CityDetailActivity.this, ValueDetailActivity.class);
                intent.putExtra("type", "pm10");

                if (city != null) {
                    intent.putExtra("value", String.valueOf(city.weather.pm10));
                }

                startActivity(intent);
            }
        });

        o3Detail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CityDetailActivity.this, ValueDetailActivity.class);
                intent.putExtra("type", "o3");

                if (city != null) {
                    intent.putExtra("value", String.valueOf(city.weather.o3));
                }

                startActivity(intent);
            }
        });

        coDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CityDetailActivity.this, ValueDetailActivity.class);
                intent.putExtra("type", "co");

                if (city != null) {
                    intent.putExtra("value", String.valueOf(city.weather.co));
                }

                startActivity(intent);
            }
        });

        no2Detail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CityDetailActivity.this, ValueDetailActivity.class);
                intent.putExtra("type", "no2");

                if (city != null) {
                    intent.putExtra("value", String.valueOf(city.weather.no2));
                }

                startActivity(intent);
            }
        });

        so2Detail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CityDetailActivity.this, ValueDetailActivity.class);
                intent.putExtra("type", "so2");

                if (city != null) {
                    intent.putExtra("value", String.valueOf(city.weather.so2));
                }

                startActivity(intent);
            }
        });

        pollenLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps do nothing when there is no pollen reading, the same condition that hides
                // this layout in updateWeatherViews.
                if (!city.weather.hasPollen()) return;
                Intent intent = new Intent(CityDetailActivity.this, ValueDetailActivity.class);
                intent.putExtra("type", "pollen");

                if (city != null) {
                    intent.putExtra("value", String.valueOf(city.weather.pollen));
                }

                startActivity(intent);
            }
        });

        ultravioletLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CityDetailActivity.this, ValueDetailActivity.class);
                intent.putExtra("type", "ultraviolet");

                if (city != null) {
                    intent.putExtra("value", String.valueOf(city.weather.ultraviolet));
                }

                startActivity(intent);
            }
        });

        shareLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The share screen receives only the type city and the city id.
                Intent intent = new Intent(CityDetailActivity.this, ShareCityImageActivity.class);
                intent.putExtra("type", "city");
                intent.putExtra("city_id", city.getId());
                startActivity(intent);
            }
        });

        standardText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CityDetailActivity.this, AirStandardActivity.class);
                // The same request code is checked in onActivityResult to refresh the
                // standard-dependent views.
                startActivityForResult(intent, 0x000FF003);

            }
        });

        // Fills the views from the city's current weather only; the charts are filled later by the
        // request callbacks.
        updateWeatherViews();

        returnLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    /**
     * Writes city.weather into the bound views and into the DetailValueView child texts in one
     * pass, so it needs findViewById to have run first.
     */
    private void updateWeatherViews(){
        titleText.setText(city.getCityName(this));
        tempText.setText(city.weather.tempDegree());
        tempIcon.setImageResource(ChartUtils.getSkyconIcon(city.weather.skycon));
        freshTime.setTime(city.weather.pub_time);

        ultravioletNumText.setText(ActivityHelper.formatValue(city.weather.ultraviolet));
        humidityText.setText(city.weather.humiPercent());
        // The speed is shown as is with m/s appended, e.g. a speed of 3.4 becomes 3.4m/s.
        windLevelText.setText(String.valueOf(city.weather.wind.speed)+"m/s");
        windDirectionText.setText(getString(ChartUtils.getWindDirectionText(city.weather.wind.windDir)));
        rainText.setText(city.weather.rainProbability());

        pm25Detail.unitText.setText(ActivityHelper.UNIT_UG_M3);
        pm25Detail.nameText.setText("PM2.5");
        pm25Detail.numText.setText(String.valueOf(city.weather.pm25));
        // PM2.5 takes its colour from getDetailLevelColor while the other pollutants use
        // getLevelColor; each lookup takes the reading and a type key.
        pm25Detail.setProgress(ChartUtils.getDetailLevelColor(city.weather.pm25, "pm25"));

        pm10Detail.unitText.setText(ActivityHelper.UNIT_UG_M3);
        pm10Detail.nameText.setText("PM10");
        pm10Detail.numText.setText(String.valueOf(city.weather.pm10));
        pm10Detail.setProgress(ChartUtils.getLevelColor(city.weather.pm10, "pm10"));

        o3Detail.unitText.setText(ActivityHelper.UNIT_UG_M3);
        o3Detail.nameText.setText("O3");
        o3Detail.numText.setText(String.valueOf(city.weather.o3));
        o3Detail.setProgress(ChartUtils.getLevelColor(city.weather.o3, "o3"));

        coDetail.unitText.setText(ActivityHelper.UNIT_MG_M3);
        coDetail.nameText.setText("CO");
        coDetail.numText.setText(String.valueOf(city.weather.co));
        // CO is cast to int for the colour lookup, so a reading of 1.8 is coloured as 1, while the
        // number text above keeps the full value.
        coDetail.setProgress(ChartUtils.getLevelColor((int)city.weather.co, "co"));

        no2Detail.unitText.setText(ActivityHelper.UNIT_UG_M3);
        no2Detail.nameText.setText("NO2");
        no2Detail.numText.setText(String.valueOf(city.weather.no2));
        no2Detail.setProgress(ChartUtils.getLevelColor(city.weather.no2, "no2"));

        so2Detail.unitText.setText(ActivityHelper.UNIT_UG_M3);
        so2Detail.nameText.setText("SO2");
        so2Detail.numText.setText(String.valueOf(city.weather.so2));
        so2Detail.setProgress(ChartUtils.getLevelColor(city.weather.so2, "so2"));

        carLevelText.setText(city.weather.getVehicleLimit(this));

        // Kept separate so onActivityResult can redo just the standard-dependent parts. It also
        // fills adviceList, so it runs before the advice block, which is hidden when the list is null.
        updateStandardAndAqi();

        if(adviceList != null){
            adviceLayout.setVisibility(View.VISIBLE);
            adviceLine.setVisibility(View.VISIBLE);
            adviceLayout.setAdvice(adviceList, "black");
        }else {
            adviceLayout.setVisibility(View.GONE);
            adviceLine.setVisibility(View.GONE);
        }

        // The icon backgrounds are cast to GradientDrawable so that only their fill colour
        // changes; this needs the layout to give these views such a background, otherwise the cast
        // throws ClassCastException.
        GradientDrawable myGrad = (GradientDrawable)ultravioletIcon.getBackground();
        myGrad.setColor(ChartUtils.getLevelColor(city.weather.ultraviolet, "ultraviolet"));

        // pollen is a boxed number read through intValue, and hasPollen guards those calls;
        // without pollen the whole layout is hidden.
        if(!city.weather.hasPollen()){
            pollenLayout.setVisibility(View.GONE);
        }else {
            pollenNumText.setText(ActivityHelper.formatValue(city.weather.pollen.intValue()));
            pollenValueText.setText(ChartUtils.getLevelText(city.weather.pollen.intValue(), "pollen"));
            pollenLayout.setVisibility(View.VISIBLE);
            myGrad = (GradientDrawable)pollenIcon.getBackground();
            myGrad.setColor(ChartUtils.getLevelColor(city.weather.pollen.intValue(), "pollen"));
        }
    }

    /**
     * Sends four independent requests for the city; each success handler checks code 0, appends
     * one entry per element of data and skips elements that fail to parse, while failures leave
     * the list as it was.
     */
    private void fetchChartData(){
        apiClient.getDailyAqi(city.getId(), new ApiClient.ResponseCallback(){
            @Override
            public void onSuccess(JSONObject jo) {
                Log.d("Daily AQI", jo.toString());
                // A response with no code field also reads as 0 through optInt, so only a non-zero
                // code stops parsing.
                if(jo.optInt("code") == 0){

                    JSONArray data = jo.optJSONArray("data");
                    for(int i = 0; i<data.length();i++){
                        try {
                            // Missing fields become 0 through optInt, e.g. an element holding only
                            // max 80 becomes AqiData(80, 0).
                            dailyAqis.add(new City.AqiData(data.getJSONObject(i).optInt("max"), data.getJSONObject(i).optInt("min")));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                }
            }

            @Override
            public void onFailure(int code, Object message) {

            }
        });

        apiClient.getHourlyAqi(city.getId(), new ApiClient.ResponseCallback(){
            @Override
            public void onSuccess(JSONObject jo) {
                Log.d("Hourly AQI", jo.toString());
                if(jo.optInt("code") == 0){

                    JSONArray data = jo.optJSONArray("data");
                    for(int i = 0; i<data.length();i++){
                        try {
                            hourlyAqis.add(new City.AqiData(data.getJSONObject(i).optInt("value"),0));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // The 24-hour AQI chart is drawn as soon as hourly data arrives, while daily
                    // AQI is drawn only when the user switches tabs.
                    aqiChart.showDailyAqi(getApplicationContext(), hourlyAqis);

                }
            }

            @Override
            public void onFailure(int code, Object message) {

            }
        });

        apiClient.getDailyWeather(city.getId(), new ApiClient.ResponseCallback(){
            @Override
            public void onSuccess(JSONObject jo) {
                Log.d("Daily Weather", jo.toString());
                if(jo.optInt("code") == 0){
                    JSONArray data = jo.optJSONArray("data");
                    for(int i = 0; i<data.length();i++){
                        JSONObject json = data.optJSONObject(i);
                        try {
                            // The skycon value is passed twice and wind_level and wind_dir stay
                            // strings; a missing skycon, temperature or wind object throws
                            // JSONException and skips that day.
                            dailyForecasts.add(new City.ForecastData(json.getJSONObject("skycon").optString("value"),
                                    json.getJSONObject("skycon").optString("value"),
                                    json.getJSONObject("temperature").optInt("max"),
                                    json.getJSONObject("temperature").optInt("min"),
                                    json.getJSONObject("wind").optString("wind_level"),
                                    json.getJSONObject("wind").optString("wind_dir")
                            ));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }


                }
            }

            @Override
            public void onFailure(int code, Object message) {

            }
        });
        apiClient.getHourlyWeather(city.getId(), new ApiClient.ResponseCallback(){
            @Override
            public void onSuccess(JSONObject jo) {
                Log.d("Hourly Weather", jo.toString());
                if(jo.optInt("code") == 0){

                    JSONArray data = jo.optJSONArray("data");
                    for(int i = 0; i<data.length();i++){

                        JSONObject json = data.optJSONObject(i);
                        try {
                            // Hourly entries carry a single temperature value, with 0 where the
                            // daily parser puts the minimum.
                            hourlyForecasts.add(new City.ForecastData(json.getJSONObject("skycon").optString("value"),
                                    json.getJSONObject("skycon").optString("value"),
                                    json.getJSONObject("temperature").optInt("value"),
                                    0,
                                    json.getJSONObject("wind").optString("wind_level"),
                                    json.getJSONObject("wind").optString("wind_dir")
                            ));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // Only the hourly forecast is drawn on arrival, matching the 24-hour label.
                    forecastChart.showHourlyForecast(getApplicationContext(), hourlyForecasts);

                }
            }

            @Override
            public void onFailure(int code, Object message) {

            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled return from the standard screen leaves the views as they were.
        if(requestCode == 0x000FF003 && resultCode == RESULT_OK){
            updateStandardAndAqi();
        }

    }

    /**
     * Refreshes what depends on the chosen standard: the standard label, the pollutant and
     * ultraviolet level texts, the AQI number and colour, and adviceList.
     */
    private void updateStandardAndAqi(){

        // The stored standard is compared ignoring case, so US and us both show us_standard and
        // any other value shows cn_standard.
        if(PhoneManager.getInstance(this).getStandard().equalsIgnoreCase("us")){
            standardText.setText(getString(R.string.us_standard));

        }else {
            standardText.setText(getString(R.string.cn_standard));

        }

        so2Detail.valueText.setText(ChartUtils.getLevelText(city.weather.so2, "so2"));
        no2Detail.valueText.setText(ChartUtils.getLevelText(city.weather.no2, "no2"));
        coDetail.valueText.setText(ChartUtils.getLevelText(city.weather.co, "co"));
        o3Detail.valueText.setText(ChartUtils.getLevelText(city.weather.o3, "o3"));
        pm10Detail.valueText.setText(ChartUtils.getLevelText(city.weather.pm10, "pm10"));
        pm25Detail.valueText.setText(ChartUtils.getLevelText(city.weather.pm25, "pm25"));
        ultravioletValueText.setText(ChartUtils.getLevelText(city.weather.ultraviolet, "ultraviolet"));
        aqiValueText.setText(ChartUtils.formatAqi(city.weather.aqi()));

        aqiView.numText.setText(city.weather.aqiString());
        aqiView.setAqiColor(ChartUtils.getLevelColor(city.weather.aqi(), "aqi"));

        adviceList = ChartUtils.getAdvice(city.weather);
    }

    @Override
    protected boolean isTransparentStatusBar() {
        return true;
    }

    @Override
    protected boolean hasTopPadding() {
        return true;
    }
}
