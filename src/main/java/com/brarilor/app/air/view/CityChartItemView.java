/*
 * Shows one of four views of a city inside an inflated layout: hourly or daily AQI bars in the
 * chart views, or daily or hourly forecast rows in a horizontally scrolling row container. Each
 * show method resets the row container and sets which of the scroll view and the two charts is
 * visible. The daily AQI path fills dailyMaxValues, then setupDailyChart configures the chart and
 * refreshDailyChart turns that list into bars, so the list must be filled before the refresh. Both
 * charts share one touch handler that takes horizontal drags away from the scroll view.
 */
package com.brarilor.app.air.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brarilor.app.air.R;
import com.brarilor.app.air.device.City;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.BarLineChartBase;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.ArrayList;
import java.util.List;

import unnamed.ChartUtils;

public class CityChartItemView extends RelativeLayout {
    HorizontalScrollView scrollView;
    TextView nameText;
    TextView noDataText;
    LinearLayout chartLayout;
    public GroupButton groupBtn;
    public ForecastChartView forecastChart;
    /**
     * X position where the current gesture went down. One field serves both charts, since
     * setupTouchScroll installs a listener on each and both write it.
     */
    float touchStartX;
    public BarChart dailyChart;
    public LineChart hourlyChart;
    /**
     * AQI values of the last show call. Each list is the input to ChartUtils.getAqiColors for its
     * bars, and refreshDailyChart also reads dailyMaxValues.
     */
    ArrayList<Integer> hourlyMaxValues = new ArrayList<>();
    ArrayList<Integer> hourlyMinValues = new ArrayList<>();
    ArrayList<Integer> dailyMaxValues = new ArrayList<>();

    public CityChartItemView(Context context) {
        super(context);
        initView();
    }

    public CityChartItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public CityChartItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.city_chart_item, this);
        nameText = findViewById(R.id.city_chart_name_tv);
        noDataText = findViewById(R.id.city_chart_no_data_tv);
        scrollView = findViewById(R.id.city_chart_scrollview);
        groupBtn = findViewById(R.id.city_chart_group_btn);
        chartLayout = findViewById(R.id.city_chart_layout);
        forecastChart = findViewById(R.id.city_chart_linechart);
        //graphs
        dailyChart = findViewById(R.id.city_aqi_daily_chart);
        hourlyChart = findViewById(R.id.city_aqi_hourly_chart);

        // Both charts get the drag handler once, at inflation, so later show calls only swap data
        // and visibility.
        setupTouchScroll(hourlyChart);
        setupTouchScroll(dailyChart);

    }

    public GroupButton getGroupBtn() { return groupBtn; }


    /**
     * Each hour i becomes x = i in two single-value bar series, one for AqiMax and one for AqiMin.
     * The three value lists from any earlier call are cleared first, so the colours line up with
     * these entries only.
     */
    public void showHourlyAqi(Context context, ArrayList<City.AqiData> hourlyAqi) {
        hourlyMaxValues.clear();
        hourlyMinValues.clear();
        dailyMaxValues.clear();
        nameText.setText(R.string.aqi_forecast);
        chartLayout.removeAllViews();
        ArrayList<BarEntry> maxEntries = new ArrayList<>(), minEntries = new ArrayList<>();
        for (int i = 0; i < hourlyAqi.size(); i ++) {
            hourlyMaxValues.add(hourlyAqi.get(i).AqiMax);
            hourlyMinValues.add(hourlyAqi.get(i).AqiMin);
            maxEntries.add(new BarEntry(i, new float[]{hourlyAqi.get(i).AqiMax}));
            minEntries.add(new BarEntry(i, new float[]{hourlyAqi.get(i).AqiMin}));
        }
        // Only the hourly chart stays visible; the scroll view with the forecast rows is hidden.
        scrollView.setVisibility(GONE);
        hourlyChart.setVisibility(VISIBLE);
        dailyChart.setVisibility(GONE);
        setupHourlyChart();
        // One line for the highs and one for the lows, each in its first value's level colour.
        BarDataSet maxSet = new BarDataSet(maxEntries, ""), minSet = new BarDataSet(minEntries, "");
        maxSet.setColors(ChartUtils.getAqiColors(hourlyMaxValues));
        minSet.setColors(ChartUtils.getAqiColors(hourlyMinValues));
        ArrayList<IBarDataSet> dataSets = new ArrayList<>();
        dataSets.add(maxSet);
        dataSets.add(minSet);
        BarData data = new BarData(dataSets);
        data.setValueTextColor(getResources().getColor(R.color.white));
        hourlyChart.setData(data);
    }

    /**
     * setupDailyChart runs before refreshDailyChart so the axes and viewport are configured before
     * any data is attached. The data of an earlier call is dropped first, so these values replace it.
     */
    public void showDailyAqi(Context context, ArrayList<City.AqiData> dailyAqi) {
        hourlyMaxValues.clear();
        hourlyMinValues.clear();
        dailyMaxValues.clear();
        dailyMaxValues.clear();
        nameText.setText(R.string.aqi_forecast);
        chartLayout.removeAllViews();
        for (int i = 0; i < dailyAqi.size() ; i ++) {
            dailyMaxValues.add(dailyAqi.get(i).AqiMax);
        }
        scrollView.setVisibility(GONE);
        dailyChart.setVisibility(VISIBLE);
        hourlyChart.setVisibility(GONE);
        setupDailyChart();
        // refreshDailyChart builds data sets only when the chart has none, so without this clear
        // it would keep drawing the previous bars.
        dailyChart.setData(null);
        refreshDailyChart();
    }

    /**
     * Adds one inflated row per day to chartLayout, then sizes the forecast chart to span the
     * rows. Index i must be valid for the arrays that getDateLabels(15) and getWeekLabels(15)
     * return, and both arrays are built again on every pass.
     */
    public void showDailyForecast(Context context, ArrayList<City.ForecastData> dailyForecast) {
        chartLayout.removeAllViews();
        for (int i = 0; i < dailyForecast.size(); i ++) {
            View view = View.inflate(context, R.layout.weather_forecast_daily_item, null);
            ImageView weatherImgDay = view.findViewById(R.id.weather_img_day);
            ImageView weatherImgNight = view.findViewById(R.id.weather_img_night);
            weatherImgDay.setImageResource(ChartUtils.getSkyconImage(dailyForecast.get(i).skyconDay));
            weatherImgNight.setImageResource(ChartUtils.getSkyconImage(dailyForecast.get(i).skyconNight));
            TextView windDirTv = view.findViewById(R.id.weather_wind_dir);
            windDirTv.setText(dailyForecast.get(i).windDir);
            TextView windLevelTv = view.findViewById(R.id.weather_wind_level);
            windLevelTv.setText(dailyForecast.get(i).windLevel + "");
            TextView weekTv = view.findViewById(R.id.weather_week_tv);
            TextView dateTv = view.findViewById(R.id.weather_date_tv);
            dateTv.setText(ChartUtils.getDateLabels(15)[i]);
            weekTv.setText(ChartUtils.getWeekLabels(15)[i]);
            view.setPadding(50, 0, 0, 0);
            chartLayout.addView(view);
        }

        forecastChart.setForecasts(dailyForecast);
        forecastChart.setVisibility(VISIBLE);
        // Width in pixels is a fixed 50 + 90 plus 130 + 30 per day, so 7 days give 140 + 1120 =
        // 1260. The height is fixed at 210. All of these are raw pixels, not density-scaled.
        int width = 50 + 90 + dailyForecast.size() * (130 + 30);
        ViewGroup.LayoutParams layoutParams = forecastChart.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = 210;
        forecastChart.setLayoutParams(layoutParams);

    }

    /**
     * The forecast chart is hidden here, so only the rows show. Row i is the hour i + 1 hours from
     * now, whose "HH:00" label getHourLabels() holds at index i + 1 (24 hours earlier), which
     * limits how many entries can be shown.
     */
    public void showHourlyForecast(Context context, ArrayList<City.ForecastData> hourlyForecast) {
        chartLayout.removeAllViews();
        forecastChart.setVisibility(GONE);
        for (int i = 0; i < hourlyForecast.size() ; i ++) {
            View view = View.inflate(context, R.layout.weather_forecast_hourly_item, null);
            ImageView weatherImgHourly = view.findViewById(R.id.weather_img_hourly);
            weatherImgHourly.setImageResource(ChartUtils.getSkyconImage(hourlyForecast.get(i).skyconDay));
            TextView timeTv = view.findViewById(R.id.weather_time_tv);
            timeTv.setText(ChartUtils.getHourLabels()[i + 1]);
            TextView tempTv = view.findViewById(R.id.weather_temp_tv);
            tempTv.setText(hourlyForecast.get(i).tempDay + "°");
            TextView windDirTv = view.findViewById(R.id.weather_wind_dir);
            // Daily rows show windDir as given, but hourly rows map it through getWindDirRes to a
            // string resource.
            windDirTv.setText(context.getString(ChartUtils.getWindDirRes(hourlyForecast.get(i).windDir)));
            TextView windLevelTv = view.findViewById(R.id.weather_wind_level);
            windLevelTv.setText(hourlyForecast.get(i).windLevel + "\nm/s");
            view.setPadding(40, 0, 0, 0);
            chartLayout.addView(view);
        }
    }



    /**
     * Configures the daily bar chart before any data arrives. It turns off the legend,
     * description, zoom and pinch, draws values inside the bars, and disables both Y axes so only
     * the top X labels show.
     */
    public void setupDailyChart() {
        dailyChart.setNoDataText(getResources().getString(R.string.no_history_data));
        dailyChart.setNoDataTextColor(getResources().getColor(R.color.xAxis_gray));
        dailyChart.getDescription().setEnabled(false);
        dailyChart.getLegend().setEnabled(false);
        dailyChart.setPinchZoom(false);
        dailyChart.setDrawGridBackground(false);
        dailyChart.setDrawBarShadow(false);
        dailyChart.setDrawValueAboveBar(false);
        dailyChart.setHighlightFullBarEnabled(false);
        dailyChart.setBorderWidth(8.0f);
        dailyChart.setPinchZoom(false);
        dailyChart.setScaleEnabled(false);
        // Scaling the viewport matrix 2× along x shows half of the x range at once. Because
        // scaling is disabled, the user can only drag across it. Passing false to refresh applies
        // the matrix without redrawing.
        Matrix m = new Matrix();
        m.postScale(2.0f, 1.0f);
        dailyChart.getViewPortHandler().refresh(m, dailyChart, false);
        dailyChart.setExtraTopOffset(10);

        dailyChart.notifyDataSetChanged();

        YAxis leftAxis = dailyChart.getAxisLeft();
        leftAxis.setEnabled(false);
        leftAxis.setDrawGridLines(false);
        leftAxis.setDrawAxisLine(false);

        YAxis rightAxis = dailyChart.getAxisRight();
        rightAxis.setEnabled(false);
        rightAxis.setDrawAxisLine(false);
        rightAxis.setDrawGridLines(false);

        XAxis xAxis = dailyChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.TOP);
        xAxis.setYOffset(20.0f);
        xAxis.setGridAndAxisLineColor(getResources().getColor(R.color.transparent));
        xAxis.setTextColor(getResources().getColor(R.color.xAxis_gray));
        xAxis.setDrawGridLines(false);
        xAxis.setDrawAxisLine(false);
        xAxis.setTextSize(12.0f);
        xAxis.setValueFormatter(new IAxisValueFormatter(){
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // Bar x is the hour x + 1 hours from now (label x + 1). X values wrap every 13
                // labels. For example, x = 14 shows label 2.
                return ChartUtils.getHourLabels()[(int)value%13 + 1];
            }
        });
    }


    /**
     * Uses the same axis styling as the daily chart, with date labels instead of hour labels, and
     * keeps the first and last labels inside the chart.
     */
    public void setupHourlyChart() {
        hourlyChart.setNoDataText(getResources().getString(R.string.no_history_data));
        hourlyChart.setNoDataTextColor(getResources().getColor(R.color.xAxis_gray));
        hourlyChart.getDescription().setEnabled(false);
        hourlyChart.setScaleEnabled(false);
        hourlyChart.getLegend().setEnabled(false);
        hourlyChart.setExtraTopOffset(10);
        hourlyChart.setExtraLeftOffset(20);



        YAxis leftAxis = hourlyChart.getAxisLeft();
        leftAxis.setEnabled(false);
        leftAxis.setDrawGridLines(false);
        leftAxis.setDrawAxisLine(false);

        YAxis rightAxis = hourlyChart.getAxisRight();
        rightAxis.setEnabled(false);
        rightAxis.setDrawAxisLine(false);
        rightAxis.setDrawGridLines(false);

        XAxis xAxis = hourlyChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.TOP);
        xAxis.setYOffset(20.0f);
        xAxis.setGridAndAxisLineColor(getResources().getColor(R.color.transparent));
        xAxis.setTextColor(getResources().getColor(R.color.xAxis_gray));
        xAxis.setDrawGridLines(false);
        xAxis.setDrawAxisLine(false);
        xAxis.setAvoidFirstLastClipping(true);
        xAxis.setTextSize(12.0f);
        xAxis.setYOffset(20.0f);
        xAxis.setValueFormatter(new IAxisValueFormatter(){
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // The index is x modulo 8, so x = 9 shows entry 1 of getDateLabels(7).
                return ChartUtils.getDateLabels(7)[(int)value%8];
            }
        });

        // As in setupDailyChart, the 2× horizontal scale leaves half of the range visible and
        // draggable.
        Matrix m = new Matrix();
        m.postScale(2.0f, 1.0f);
        hourlyChart.getViewPortHandler().refresh(m, hourlyChart, false);

        hourlyChart.notifyDataSetChanged();
    }



    /**
     * Builds one stacked bar per value, each stack being a zero segment and then the value. It
     * also adds 12 transparent zero bars at x 0 to 11, which hold the x range steady whatever the
     * number of real bars. Data is attached only when the chart has none, so callers clear it
     * first to replace the values.
     */
    public void refreshDailyChart() {
        ArrayList<BarEntry> barValues = new ArrayList<>();
        ArrayList<BarEntry> anotherBarValues = new ArrayList<>();
        ArrayList<BarEntry> whiteBarValues = new ArrayList<>();
        // An empty list returns before any data is attached. After the clear in showDailyAqi, this
        // leaves the no-data text showing.
        if (dailyMaxValues.size() == 0) return;
        int valueTotal;
        // At most 12 bars are drawn, and a shorter list gets one bar fewer than it has values. For
        // 5 values the bars go at x 0 to 3; for 20 they go at x 0 to 11.
        if (dailyMaxValues.size() < 12) {
            valueTotal = dailyMaxValues.size() - 1;
        } else {
            valueTotal = 12;
        }


        for (int i = 0; i < valueTotal; i ++) {
            // small values are drawn with a minimum bar height of 10
            if (dailyMaxValues.get(i) > 10 ) {
                barValues.add(new BarEntry(i, new float[]{0, Float.parseFloat(String.valueOf(dailyMaxValues.get(i)))}));
            } else {
                barValues.add(new BarEntry(i, new float[]{0, 10}));
            }
        }
        // Colours come from the whole list, including values past the bars drawn, and are applied
        // to set1's bars in order.
        List<Integer> mColors = ChartUtils.getAqiColors(dailyMaxValues);

        for (int i = 0; i < 12; i ++) {
            whiteBarValues.add(new BarEntry(i, new float[]{0, 0}));
        }


        if (dailyChart.getData() == null || dailyChart.getData().getDataSetCount() <= 0) {
            //data
            BarDataSet set1, whiteSet;

            set1 = new BarDataSet(barValues, "");
            set1.setColors(mColors);
            set1.setDrawValues(true);
            set1.setValueTextSize(12.0f);
            set1.setValueTextColor(Color.WHITE);
            set1.setHighlightEnabled(false);


            whiteSet = new BarDataSet(whiteBarValues, "");
            whiteSet.setColor(Color.TRANSPARENT);
            whiteSet.setDrawValues(false);
            whiteSet.setHighlightEnabled(false);

            ArrayList<IBarDataSet> dataSets = new ArrayList<>();
            dataSets.add(set1);
            dataSets.add(whiteSet);
            BarData data = new BarData(dataSets);
            data.setBarWidth(0.15f);
            data.setValueTextColor(getResources().getColor(R.color.white));
            //data
            dailyChart.setData(data);
        }
        // setFitBars pads the x range by half a bar width on each side, so the 0.15-wide edge bars
        // are not cut off.
        dailyChart.setFitBars(true);
        dailyChart.invalidate();
    }

    /**
     * Lets a chart keep a horizontal drag. Once the finger has moved more than 60 px along x from
     * where it went down, the scroll view is disabled and told not to intercept; up or cancel
     * restores it. Returning false still lets the chart's own touch handling run.
     */
    private void setupTouchScroll(BarLineChartBase chart) {
        // Looks up the same view that initView already stored; the listener reads this field when
        // it fires.
        scrollView = findViewById(R.id.city_chart_scrollview);
        chart.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final int action = event.getAction();
                if (action == MotionEvent.ACTION_DOWN) {
                    touchStartX = event.getX();
                }

                if (action == MotionEvent.ACTION_MOVE) {
                    if (Math.abs(event.getX() - touchStartX) > 60) {
                        scrollView.setEnabled(false);
                        scrollView.requestDisallowInterceptTouchEvent(true);
                    }
                }

                // Lifting the finger, or a cancelled gesture, hands scrolling back to the scroll view.
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    scrollView.setEnabled(true);
                    scrollView.requestDisallowInterceptTouchEvent(false);
                }
                return false;
            }
        });

    }


}
