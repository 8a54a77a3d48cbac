/*
 * Shows one device, looked up through the "snow_id" intent extra. The screen has current readings
 * for five sensors, an advice panel and a chart per sensor that switches between an hourly view
 * and a daily view. onCreate resolves the device, reads the unit preferences, sends hourly and
 * daily history requests for each key in sensorKeys, fills the value views, then wires the chart
 * toggles and click handlers. Each history callback parses JSON rows into per-sensor lists held in
 * fields and hands one list to the chart matching the request's position in sensorKeys. The
 * settings screen is started for a result, so a returned name retitles this screen and result code
 * 255 closes it.
 */
package com.brarilor.app.air.activity.detail;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brarilor.app.air.R;
import com.brarilor.app.air.activity.BaseActivity;
import com.brarilor.app.air.activity.ShareCityImageActivity;
import com.brarilor.app.air.device.DailyValue;
import com.brarilor.app.air.device.HourlyValue;
import com.brarilor.app.air.device.Snow;
import com.brarilor.app.air.manager.DeviceManager;
import com.brarilor.app.air.manager.PhoneManager;
import com.brarilor.app.air.view.AdviceView;
import com.brarilor.app.air.view.ChartItemView;
import com.brarilor.app.air.view.DetailValueView;
import com.brarilor.app.air.view.GroupButton;
import com.github.mikephil.charting.charts.BarLineChartBase;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ActivityHelper;
import unnamed.ActivityRegistry;
import unnamed.ApiClient;
import unnamed.ChartUtils;

public class SnowDetailActivity extends BaseActivity implements View.OnClickListener, OnChartValueSelectedListener {

    /**
     * Tiles showing the current reading of each sensor; their click handlers open
     * ValueDetailActivity or FeelingActivity.
     */
    DetailValueView pm25View;
    DetailValueView tvocView;
    DetailValueView co2View;
    DetailValueView tempView;
    DetailValueView humiView;
    /**
     * Formatted current readings, assigned in bindValueViews only when snow.data is present; click
     * handlers forward them, and tempText and humiText are also parsed as floats.
     */
    String  pm25Text,
            tvocText,
            co2Text,
            tempText,
            humiText;

    RelativeLayout returnButton;
    RelativeLayout shareButton;
    RelativeLayout settingButton;

    /**
     * Last hourly value built for each sensor while parsing; each one is also appended to its
     * matching list, which is what the charts read.
     */
    HourlyValue pm25Hourly, tvocHourly, tempHourly, humiHourly, co2Hourly;

    ImageView batteryImage;
    TextView onlineStateText;
    TextView offlineTimeText;
    TextView titleText;
    TextView masterNameText;
    ScrollView scrollView;

    Snow snow;
    String snowId;
    ChartItemView pm25Chart;
    ChartItemView tvocChart;
    ChartItemView co2Chart;
    ChartItemView tempChart;
    ChartItemView humiChart;
    /**
     * Bound to the nullChartItem layout; it is not added to chartItems, and its group button gets
     * labels but a listener that does nothing.
     */
    ChartItemView unusedChart;
    GroupButton pm25Group;
    GroupButton tvocGroup;
    GroupButton co2Group;
    GroupButton tempGroup;
    GroupButton humiGroup;
    GroupButton unusedGroup;

    /**
     * Hourly points per sensor, filled by the loadHourlyHistory callbacks; rows are appended and
     * never cleared in this class.
     */
    final ArrayList<HourlyValue> pm25HourlyList = new ArrayList<HourlyValue>();
    final ArrayList<HourlyValue> co2HourlyList = new ArrayList<HourlyValue>();
    final ArrayList<HourlyValue> tvocHourlyList = new ArrayList<HourlyValue>();
    final ArrayList<HourlyValue> tempHourlyList = new ArrayList<HourlyValue>();
    final ArrayList<HourlyValue> humiHourlyList = new ArrayList<HourlyValue>();

    /**
     * Daily max/min points per sensor, filled by the loadDailyHistory callbacks, with at most 30
     * rows read from each response.
     */
    final ArrayList<DailyValue> pm25DailyList = new ArrayList<DailyValue>();
    final ArrayList<DailyValue> co2DailyList = new ArrayList<DailyValue>();
    final ArrayList<DailyValue> tvocDailyList = new ArrayList<DailyValue>();
    final ArrayList<DailyValue> tempDailyList = new ArrayList<DailyValue>();
    final ArrayList<DailyValue> humiDailyList = new ArrayList<DailyValue>();
    /**
     * Ordered pm25, tvoc, co2, temp, humi so that position i matches chartGroup in onCreate and
     * sensorKeys; the group button listeners look up their chart by that position.
     */
    List<ChartItemView> chartItems = new ArrayList<>();

    RelativeLayout chartTitleBar;
    View adviceLine;
    AdviceView adviceView;

    /**
     * X of the most recent ACTION_DOWN on any bound chart; one field serves all charts because it
     * is reset on every press.
     */
    private float touchStartX;
    /**
     * Sensor keys sent with each history request; a key's position becomes the index that decides
     * which chart a response feeds.
     */
    private String[] sensorKeys = new String[]{ "pm25", "tvoc", "co2", "temperature", "humidity" };

    /**
     * Defaults that onCreate replaces with the units stored through PhoneManager before any view
     * or chart is labelled.
     */
    private String tvocUnit = ActivityHelper.TVOC_UNIT;
    private String tempUnit = ActivityHelper.TEMP_UNIT;

    /**
     * Tells BaseActivity to use a transparent status bar for this screen.
     */
    @Override
    protected boolean isTransparentStatusBar() {
        return true;
    }

    /**
     * Tells BaseActivity to add top padding, presumably so content clears the transparent status
     * bar.
     */
    @Override
    protected boolean hasTopPadding() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_snow_detail);

        //获取snow_id
        Intent intent = getIntent();
        // With no device for this id, the activity finishes and returns before any view lookup, so
        // later code in onCreate can treat snow as non-null.
        String snow_id = intent.getStringExtra("snow_id");
        snow = DeviceManager.getInstance().getSnowById(snow_id);
        if (snow == null) {
            this.finish();
            return;
        }
        // Units are read before bindValueViews and the chart setup so that both show the preferred
        // temperature and tVOC units.
        tempUnit = PhoneManager.getInstance(this).getTempUnit();
        tvocUnit = PhoneManager.getInstance(this).getTvocUnit();

        snowId = snow.getId();
        pm25View = findViewById(R.id.pm25_detail_layout);
        tvocView = findViewById(R.id.tvoc_detail_layout);
        co2View = findViewById(R.id.co2_detail_layout);
        tempView = findViewById(R.id.temp_detail_layout);
        humiView = findViewById(R.id.humi_detail_layout);

        // Registers this instance under the "SnowDetailActivity" key with the app's
        // ActivityRegistry.
        ActivityRegistry.getInstance().addActivity("SnowDetailActivity", this);
        scrollView = findViewById(R.id.detail_scrollView);
        masterNameText = findViewById(R.id.detail_master_name_tv);

        chartTitleBar = findViewById(R.id.chart_title_bar);
        returnButton = findViewById(R.id.top_chart_return);
        shareButton = findViewById(R.id.top_chart_share);
        settingButton = findViewById(R.id.top_chart_setting);

        batteryImage = findViewById(R.id.detail_battery_img);
        onlineStateText = findViewById(R.id.detail_online_state_tv);
        offlineTimeText = findViewById(R.id.detail_offline_time_tv);

        adviceLine = findViewById(R.id.snow_advice_line);
        adviceView = findViewById(R.id.snow_advice_layout);

        titleText = findViewById(R.id.top_chart_title);
        // Always true here because of the early return above; requests go out first, and
        // bindValueViews fills the tiles from the cached device data.
        if (snow != null) {
            loadHourlyHistory(snowId);      //小时数据请求
            loadDailyHistory(snowId);
            bindValueViews();
        }

        returnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               finish();
            }
        });
        titleText.setText(snow.name);

        // The "shared from" label is set only for a device whose isMaster is false and whose
        // master_name is non-empty.
        if (!snow.isMaster && !snow.master_name.equals(""))
            masterNameText.setText(String.format(getString(R.string.shared_from), snow.master_name));


        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SnowDetailActivity.this, ShareCityImageActivity.class);
                intent.putExtra("type", "snow");
                intent.putExtra("snow_id", snow.getId());
                startActivity(intent);
            }
        });


        settingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SnowDetailActivity.this, SnowSettingActivity.class);
                intent.putExtra("snow_id", snow.getId());
                // The request code must match the one checked in onActivityResult, or the returned
                // name and close signal are ignored.
                startActivityForResult(intent, 267391267);//跳转与接收数据代码
            }
        });

        pm25Chart = findViewById(R.id.pmChartItem);
        co2Chart = findViewById(R.id.co2ChartItem);
        tvocChart = findViewById(R.id.tvocChartItem);
        humiChart = findViewById(R.id.humiChartItem);
        tempChart = findViewById(R.id.tempChartItem);
        unusedChart = findViewById(R.id.nullChartItem);
        // Captured separately because this chart is not part of chartItems or the toggle loop
        // below.
        unusedGroup = unusedChart.getGroupBtn();
        // Order here must stay in step with chartGroup and sensorKeys, since listeners and
        // callbacks address charts by position.
        chartItems.add(pm25Chart);
        chartItems.add(tvocChart);
        chartItems.add(co2Chart);
        chartItems.add(tempChart);
        chartItems.add(humiChart);

        pm25Group = pm25Chart.getGroupBtn();
        pm25Chart.setName("PM2.5");
        pm25Chart.setUnit(ActivityHelper.PM25_UNIT);

        tvocGroup = tvocChart.getGroupBtn();
        tvocChart.setName("tVOC");
        tvocChart.setUnit(tvocUnit);

        co2Group = co2Chart.getGroupBtn();
        co2Chart.setName(getString(R.string.co2));
        co2Chart.setUnit(ActivityHelper.CO2_UNIT);

        tempGroup = tempChart.getGroupBtn();
        tempChart.setName(getString(R.string.temp));
        tempChart.setUnit(tempUnit);

        humiGroup = humiChart.getGroupBtn();
        humiChart.setName(getString(R.string.humi));
        humiChart.setUnit("%");

        // Built in the same order as chartItems, so the button group at position i toggles
        // chartItems.get(i).
        final ArrayList<GroupButton> chartGroup = new ArrayList<GroupButton>();
        chartGroup.add(pm25Group);
        chartGroup.add(tvocGroup);
        chartGroup.add(co2Group);
        chartGroup.add(tempGroup);
        chartGroup.add(humiGroup);

        //scrollview的禁用必须写到图表里
        bindChartTouch(pm25Chart.getChart());
        bindChartTouch(tvocChart.getChart());
        bindChartTouch(humiChart.getChart());
        bindChartTouch(tempChart.getChart());
        bindChartTouch(co2Chart.getChart());

        // Two background drawables handed to every group button together with its two labels.
        final ArrayList<Drawable> btn_bgs = new ArrayList<>();
        btn_bgs.add(getResources().getDrawable(R.drawable.group_btn_1));
        btn_bgs.add(getResources().getDrawable(R.drawable.group_btn_3));
        for (int i=0; i<chartGroup.size(); i++) {
            final int index = i;
            // Each group gets the hour24 and day30 labels and the shared backgrounds; 0 is passed
            // as the starting item.
            chartGroup.get(i).setItems(btn_bgs, 0, getString(R.string.hour24), getString(R.string.day30));
            chartGroup.get(i).setTextColor(getResources().getColorStateList(R.color.group_btn_text_color));
            chartGroup.get(i).setOnButtonClickListener(new GroupButton.OnButtonClickListener() {
                @Override
                public void onButtonClick(int which, View view) {
                    // Button 0 shows the hourly chart and its value layout and hides the daily
                    // ones; button 1 does the opposite.
                    if (which == 0) {
                        chartItems.get(index).getChart().setVisibility(View.VISIBLE);
                        chartItems.get(index).getValueLayout().setVisibility(View.VISIBLE);
                        chartItems.get(index).getDailyValueLayout().setVisibility(View.GONE);
                        chartItems.get(index).getDailyChart().setVisibility(View.GONE);
                    } else if (which == 1) {
                        chartItems.get(index).getChart().setVisibility(View.GONE);
                        chartItems.get(index).getValueLayout().setVisibility(View.GONE);
                        chartItems.get(index).getDailyValueLayout().setVisibility(View.VISIBLE);
                        chartItems.get(index).getDailyChart().setVisibility(View.VISIBLE);
                        // scrollToEnd is posted so it runs after the daily chart, just made
                        // visible, has been laid out.
                        chartItems.get(index).getDailyChart().post(new Runnable() {
                            @Override
                            public void run() {
                                chartItems.get(index).scrollToEnd();
                            }
                        });
                    }
                }
            });

        }

        // Tapping a chart's value area opens ValueDetailActivity with the sensor type and the
        // cached text, or "--" when the device has no current data.
        pm25Chart.getValueLayout().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SnowDetailActivity.this, ValueDetailActivity.class);
                intent.putExtra("type", "pm25");
                if (snow.data != null) {
                    intent.putExtra("value", pm25Text);
                } else {
                    intent.putExtra("value", "--");
                }
                startActivity(intent);
            }
        });

        tvocChart.getValueLayout().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SnowDetailActivity.this, ValueDetailActivity.class);
                intent.putExtra("type", "tvoc");
                if (snow.data != null) {
                    intent.putExtra("value", tvocText);
                } else {
                    intent.putExtra("value", "--" );
                }
                startActivity(intent);
            }
        });

        co2Chart.getValueLayout().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SnowDetailActivity.this, ValueDetailActivity.class);
                intent.putExtra("type", "co2");
                if (snow.data != null) {
                    intent.putExtra("value", co2Text);
                } else {
                    intent.putExtra("value", "--" );
                }
                startActivity(intent);
            }
        });

        // Opens FeelingActivity only when current data exists; the displayed text is multiplied by
        // 100, e.g. "23.5" becomes 2350.0, which reverses the /100 that bindValueViews applies to
        // snow.data.temp and snow.data.humi for progress.
        tempChart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(snow.data != null){
                    Intent intent = new Intent(SnowDetailActivity.this, FeelingActivity.class);
                    intent.putExtra("has_value", true);
                    intent.putExtra("temp", Float.parseFloat(tempText) * 100);
                    intent.putExtra("humi", Float.parseFloat(humiText) * 100);
                    startActivity(intent);
                }
            }
        });

        humiChart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(snow.data != null){
                    Intent intent = new Intent(SnowDetailActivity.this, FeelingActivity.class);
                    intent.putExtra("has_value", true);
                    intent.putExtra("temp", Float.parseFloat(tempText) * 100);
                    intent.putExtra("humi", Float.parseFloat(humiText) * 100);
                    startActivity(intent);
                }
            }
        });

        // The value tiles repeat the chart value-area behaviour: pm25, tvoc and co2 go to
        // ValueDetailActivity, and temp and humi go to FeelingActivity.
        pm25View.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SnowDetailActivity.this, ValueDetailActivity.class);
                intent.putExtra("type", "pm25");
                if (snow.data != null) {
                    intent.putExtra("value", pm25Text);
                } else {
                    intent.putExtra("value", "--" );
                }
                startActivity(intent);
            }
        });

        tvocView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SnowDetailActivity.this, ValueDetailActivity.class);
                intent.putExtra("type", "tvoc");
                if (snow.data != null) {
                    intent.putExtra("value", tvocText);
                } else {
                    intent.putExtra("value", "--" );
                }
                startActivity(intent);
            }
        });

        co2View.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SnowDetailActivity.this, ValueDetailActivity.class);
                intent.putExtra("type", "co2");
                if (snow.data != null) {
                    intent.putExtra("value", co2Text);
                } else {
                    intent.putExtra("value", "--" );
                }
                startActivity(intent);
            }
        });

        tempView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (snow.data != null) {
                    Intent intent = new Intent(SnowDetailActivity.this, FeelingActivity.class);
                    intent.putExtra("has_value", true);
                    intent.putExtra("temp", Float.parseFloat(tempText) * 100);
                    intent.putExtra("humi", Float.parseFloat(humiText) * 100);
                    startActivity(intent);
                }
            }
        });

        humiView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (snow.data != null) {
                    Intent intent = new Intent(SnowDetailActivity.this, FeelingActivity.class);
                    intent.putExtra("has_value", true);
                    intent.putExtra("temp", Float.parseFloat(tempText) * 100);
                    intent.putExtra("humi", Float.parseFloat(humiText) * 100);
                    startActivity(intent);
                }
            }
        });


        // This group is labelled hour24 and day7, and its click listener ignores every button.
        unusedGroup.setItems(btn_bgs, 0, getString(R.string.hour24), getString(R.string.day7));
        unusedGroup.setTextColor(getResources().getColorStateList(R.color.group_btn_text_color));
        unusedGroup.setOnButtonClickListener(new GroupButton.OnButtonClickListener() {
            @Override
            public void onButtonClick(int which, View view) {
            }
        });
    }



    //绑定图表touch事件
    private void bindChartTouch(BarLineChartBase chart) {
        // Looks up the same scroll view that onCreate already assigned.
        scrollView = findViewById(R.id.detail_scrollView);
        chart.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                int action = event.getAction();
                // Remembers where the press began so later moves can be measured against it.
                if (action == MotionEvent.ACTION_DOWN) touchStartX = event.getX();
                // A move more than 60 px sideways from the press, e.g. down at 100 and now at 170,
                // stops the scroll view from taking the gesture so the chart can pan.
                if (action == MotionEvent.ACTION_MOVE && Math.abs(event.getX() - touchStartX) > 60) {
                    scrollView.setEnabled(false);
                    scrollView.requestDisallowInterceptTouchEvent(true);
                }
                // Lifting the finger gives scrolling back to the scroll view.
                if (action == MotionEvent.ACTION_UP) {
                    scrollView.setEnabled(true);
                    scrollView.requestDisallowInterceptTouchEvent(false);
                }
                // Returning false lets the chart still handle the event itself.
                return false;
            }
        });
    }
    //24小时历史数据
    public void loadHourlyHistory(final String id) {
        // Sends one request per sensor key; index is captured so each asynchronous response can
        // find its chart.
        for (int i = 0; i < sensorKeys.length; i += 1) {
            final int index = i;
            apiClient.getHourlyHistory(id, sensorKeys[i], new ApiClient.ResponseCallback() {
                @Override
                public void onSuccess(final JSONObject jsonObject) {
                    try {
                        JSONArray list = jsonObject.getJSONArray("data");
                        int size = list.length();

                        for (int d = 0; d < size; d++) {
                            JSONObject obj = list.getJSONObject(d);
                            // Keeps only rows whose timestamp is a whole multiple of 3600, e.g.
                            // 7200 is kept and 7260 is skipped.
                            if (obj.optLong("timestamp") % 3600 != 0)
                                continue;
                            // Rows are routed by their own "type" field, not by the key that was
                            // requested; rows of any other type are dropped.
                            if (obj.getString("type").equals("pm25")) {
                                pm25Hourly = new HourlyValue(obj.optDouble("value"), ChartUtils.formatTimestamp(obj.optLong("timestamp")), "pm25");
                                pm25HourlyList.add(pm25Hourly);
                            } else if (obj.getString("type").equals("co2")) {
                                co2Hourly = new HourlyValue(obj.optDouble("value"), ChartUtils.formatTimestamp(obj.optLong("timestamp")), "co2");
                                co2HourlyList.add(co2Hourly);
                            } else if (obj.getString("type").equals("tvoc")) {
                                tvocHourly = new HourlyValue(obj.optDouble("value"), ChartUtils.formatTimestamp(obj.optLong("timestamp")), "tvoc");
                                tvocHourlyList.add(tvocHourly);
                            } else if (obj.getString("type").equals("humidity")) {
                                humiHourly = new HourlyValue(obj.optDouble("value"), ChartUtils.formatTimestamp(obj.optLong("timestamp")), "humidity");
                                humiHourlyList.add(humiHourly);
                            } else if (obj.getString("type").equals("temperature")) {
                                tempHourly = new HourlyValue(obj.optDouble("value"), ChartUtils.formatTimestamp(obj.optLong("timestamp")), "temperature");
                                tempHourlyList.add(tempHourly);
                            }
                        }

                        // Redraws only the chart for this request's index, passing its full
                        // accumulated list.
                        if (index == 0) pm25Chart.showHourlyChart(pm25HourlyList, "pm25");
                        else if (index == 1) tvocChart.showHourlyChart(tvocHourlyList, "tvoc");
                        else if (index == 2) co2Chart.showHourlyChart(co2HourlyList, "co2");
                        else if (index == 3) tempChart.showHourlyChart(tempHourlyList, "temperature");
                        else if (index ==4) humiChart.showHourlyChart(humiHourlyList, "humidity");

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

                // Failed requests are ignored, so the chart keeps whatever it showed before.
                @Override
                public void onFailure(int responseCode, Object result) {

                }
            });
        }
    }
    //30daily历史数据
    public void loadDailyHistory(final String id) {
        for (int i = 0; i < sensorKeys.length; i += 1) {
            final int index = i;
            apiClient.getDailyHistory(id, sensorKeys[i], new ApiClient.ResponseCallback() {
                @Override
                public void onSuccess(final JSONObject jsonObject) {
                    // Logs the raw daily response under the SnowHistoryDaily tag.
                    Log.d("SnowHistoryDaily", jsonObject.toString());
                    try {
                        JSONArray list = jsonObject.getJSONArray("data");
                        // Reads at most the first 30 rows in response order, e.g. a 45-row
                        // response contributes rows 0 to 29.
                        int size = list.length() > 30 ? 30 : list.length();

                        for (int d = 0; d < size; d++) {
                            JSONObject obj = list.getJSONObject(d);
                            // As in the hourly parse, rows are routed by their type; each one
                            // keeps max, min and the raw timestamp, which is not formatted here.
                            if (obj.getString("type").equals("pm25")) {
                                DailyValue dv = new DailyValue(obj.optDouble("max"), obj.optDouble("min"), obj.optLong("timestamp"), "pm25");
                                pm25DailyList.add(dv);
                            } else if (obj.getString("type").equals("co2")) {
                                DailyValue dv = new DailyValue(obj.optDouble("max"), obj.optDouble("min"), obj.optLong("timestamp"), "co2");
                                co2DailyList.add(dv);
                            } else if (obj.getString("type").equals("tvoc")) {
                                DailyValue dv = new DailyValue(obj.optDouble("max"), obj.optDouble("min"), obj.optLong("timestamp"), "tvoc");
                                tvocDailyList.add(dv);
                            } else if (obj.getString("type").equals("humidity")) {
                                DailyValue dv = new DailyValue(obj.optDouble("max"), obj.optDouble("min"), obj.optLong("timestamp"), "humidity");
                                humiDailyList.add(dv);
                            } else if (obj.getString("type").equals("temperature")) {
                                DailyValue dv = new DailyValue(obj.optDouble("max"), obj.optDouble("min"), obj.optLong("timestamp"), "temperature");
                                tempDailyList.add(dv);
                            }
                        }

                        // Draws the daily chart for this request's index with the application
                        // context, passing 30 as the final argument.
                        if(index==0)
                            pm25Chart.showDailyChart(getApplicationContext(), pm25DailyList, "pm25", 30);
                        else if(index==1)
                            tvocChart.showDailyChart(getApplicationContext(), tvocDailyList, "tvoc", 30);
                        else if (index==2)
                            co2Chart.showDailyChart(getApplicationContext(), co2DailyList, "co2", 30);
                        else if (index==3)
                            tempChart.showDailyChart(getApplicationContext(), tempDailyList, "temperature", 30);
                        else if (index==4)
                            humiChart.showDailyChart(getApplicationContext(), humiDailyList, "humidity", 30);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int responseCode, Object result) {

                }
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 267391267) {
            if (resultCode == RESULT_OK) {
                if (data != null && data.hasExtra("name")) {
                    String name = data.getStringExtra("name");
                    titleText.setText(name);
                    snow.setName(name);
                }
            } else if (resultCode == 255) {
                this.finish();
            }
        }
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onNothingSelected() {

    }

    @Override
    public void onValueSelected(Entry e, Highlight h) {

    }

    /**
     * Name and unit labels are always set; readings, levels, progress and advice are set only when
     * the device has current data, and otherwise the tiles keep their layout defaults.
     */
    private void bindValueViews() {
        pm25View.unitText.setText(ActivityHelper.PM25_UNIT);
        pm25View.nameText.setText("PM2.5");

        tvocView.unitText.setText(tvocUnit);
        tvocView.nameText.setText("tVOC");

        co2View.unitText.setText(ActivityHelper.CO2_UNIT);
        co2View.nameText.setText(getString(R.string.co2));

        tempView.unitText.setText(tempUnit);
        tempView.nameText.setText(getString(R.string.temp));

        humiView.unitText.setText("%");
        humiView.nameText.setText(getString(R.string.humi));

        if (snow != null && snow.data != null){
            pm25Text = snow.data.pm25();
            tvocText = snow.data.tvoc();
            co2Text = snow.data.co2();
            tempText = snow.data.temp();
            humiText = snow.data.humi();

            pm25View.numText.setText(pm25Text);
            // PM2.5 goes through pm25Value(), while the other sensors read their data fields
            // directly.
            pm25View.valueText.setText(ChartUtils.getLevel(snow.data.pm25Value(), "pm25"));
            pm25View.setProgress(ChartUtils.getProgress(snow.data.pm25Value(), "pm25"));

            tvocView.numText.setText(tvocText);
            tvocView.valueText.setText(ChartUtils.getLevel(snow.data.tvoc, "tvoc"));
            tvocView.setProgress(ChartUtils.getProgress(snow.data.tvoc, "tvoc"));

            co2View.numText.setText(co2Text);
            co2View.valueText.setText(ChartUtils.getLevel(snow.data.co2, "co2"));
            co2View.setProgress(ChartUtils.getProgress(snow.data.co2, "co2"));

            tempView.numText.setText(tempText);
            tempView.valueText.setText(ChartUtils.getLevel(snow.data.temp, "temperature"));
            // Temperature and humidity pass their raw value to getLevel but the value divided by
            // 100 to getProgress, using the keys "temp" and "humi" instead of the full names.
            tempView.setProgress(ChartUtils.getProgress(snow.data.temp / 100.0f, "temp"));

            humiView.numText.setText(humiText);
            humiView.valueText.setText(ChartUtils.getLevel(snow.data.humi, "humidity"));
            humiView.setProgress(ChartUtils.getProgress(snow.data.humi / 100.0f, "humi"));

            // Advice is refreshed only here, so it updates only when current data is present.
            updateAdvice();
        }
    }

    /**
     * Builds the advice panel from the current data and the device's weather, and hides it when
     * there is nothing to show.
     */
    private void updateAdvice() {

        ArrayList<String> messages = null;

        // If the pm, co2, tvoc or temp state is "abnormal", no advice is built; the humidity state
        // is not part of this test.
        if (snow.data.pm_state.equals("abnormal") || snow.data.co2_state.equals("abnormal") ||
                snow.data.tvoc_state.equals("abnormal") || snow.data.temp_state.equals("abnormal")) {
            messages = null;
        } else {
            // getAdvice may also return null, which hides the panel in the same way as an abnormal
            // state.
            messages = ChartUtils.getAdvice(snow.weather, snow.data);
        }

        if (messages != null) {
            adviceLine.setVisibility(View.VISIBLE);
            adviceView.setVisibility(View.VISIBLE);

            // Shows the messages with the "black" style argument.
            adviceView.setAdvice(messages, "black");
        } else {
            adviceLine.setVisibility(View.GONE);
            adviceView.setVisibility(View.GONE);
        }
    }
}
