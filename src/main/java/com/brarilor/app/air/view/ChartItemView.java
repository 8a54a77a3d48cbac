/*
 * Builds one measurement card: an MPAndroidChart bar chart of up to 25 hourly readings, a
 * horizontal strip of 31 daily min/max cells, and header texts for the selected hour or day.
 * Construction inflates chart_layout, finds the child views and configures the chart once through
 * setupChart. Callers then fill the card with showHourlyChart and showDailyChart, and each
 * rebuilds its own part from scratch; scrollToEnd can then bring the newest day into view. Both
 * display paths, and the listeners they install, convert raw readings through the same type
 * strings (pm25, co2, humi, humidity, tvoc, temp, temperature) and through the temperature and
 * TVOC unit strings read from PhoneManager when the method runs. Colors, level texts and hour or
 * day labels all come from ChartUtils.
 */
package com.brarilor.app.air.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brarilor.app.air.R;
import com.brarilor.app.air.device.DailyValue;
import com.brarilor.app.air.device.HourlyValue;
import com.brarilor.app.air.manager.PhoneManager;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import unnamed.ChartUtils;
import unnamed.ContextHolder;

/**
 * One measurement card. It shows a 25-slot hourly bar chart and a scrollable row of 31 daily
 * cells, with header text for the selected value. Its own OnChartValueSelectedListener callbacks
 * are empty. showHourlyChart swaps in a listener that updates the header.
 */
public class ChartItemView extends RelativeLayout implements
        OnChartValueSelectedListener {

    /**
     * The hourly chart. setupChart configures it once, and each showHourlyChart call with data
     * gives it new data and a new selection listener.
     */
    BarChart barChart;
    HorizontalScrollView dailyChartScrollView;
    /**
     * Row inside dailyChartScrollView that holds the 31 day cells. Every showDailyChart call
     * clears it first.
     */
    LinearLayout dailyChartLayout;
    /**
     * Hourly header area holding numText, valueText and timeText. showHourlyChart makes it visible
     * only when it gets a non-empty list.
     */
    RelativeLayout chartValueLayout;
    RelativeLayout dailyValueLayout;
    TextView noDataText;
    GroupButton groupBtn;
    TextView nameText;
    TextView unitText;
    TextView valueText;
    /**
     * numText, valueText and timeText show the formatted reading, its level text and its hour
     * label for the newest bar or the tapped bar.
     */
    TextView numText;
    TextView timeText;
    /**
     * maxNumText, minNumText and dailyTimeText show a day's max, its min and its day label, first
     * for the newest day and then for the tapped cell.
     */
    TextView maxNumText;
    TextView minNumText;
    TextView dailyTimeText;

    /**
     * Both constructors run initViews, so the card is complete whether it is created in code or
     * inflated from XML.
     */
    public ChartItemView(Context context) {
        super(context);
        initViews();
    }

    public ChartItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public void initViews() {
        // Inflating with this as the root attaches the layout's children directly to this
        // RelativeLayout. The findViewById calls below only work after this line.
        LayoutInflater.from(getContext()).inflate(R.layout.chart_layout, this);
        nameText = findViewById(R.id.chart_name_tv);
        unitText = findViewById(R.id.chart_unit_tv);
        valueText = findViewById(R.id.chart_value_tv);
        numText = findViewById(R.id.chart_num_tv);
        timeText = findViewById(R.id.chart_time_tv);
        groupBtn = findViewById(R.id.chart_group_btn);
        barChart = findViewById(R.id.barchart);
        noDataText = findViewById(R.id.daily_chart_no_data_tv);

        dailyChartLayout = findViewById(R.id.daily_chart_layout);
        chartValueLayout = findViewById(R.id.chart_value_layout);
        dailyValueLayout = findViewById(R.id.daily_chart_value_layout);
        maxNumText = findViewById(R.id.chart_max_num_tv);
        minNumText = findViewById(R.id.chart_min_num_tv);
        dailyTimeText = findViewById(R.id.daily_chart_time_tv);
        dailyChartScrollView = findViewById(R.id.daily_chart_scrollview);
        getContext().getAssets();
        barChart.setBackgroundColor(getResources().getColor(R.color.chart_bg));
        // setupChart needs barChart to be found already. It also registers this view as the
        // chart's listener until showHourlyChart replaces it.
        setupChart(barChart);
    }

    public BarChart getChart()
    {
        return barChart;
    }

    public HorizontalScrollView getDailyChart()
    {
        return dailyChartScrollView;
    }

    public GroupButton getGroupBtn()
    {
        return groupBtn;
    }

    public void setName(String name)
    {
        nameText.setText(name);
    }

    public void setUnit(String unit)
    {
        unitText.setText(unit);
    }

    /**
     * Returns the hourly header area so callers can change its visibility. showHourlyChart itself
     * only ever sets it visible.
     */
    public RelativeLayout getValueLayout()
    {
        return chartValueLayout;
    }

    /**
     * Returns the daily header area. showDailyChart hides it when there is no daily data but never
     * shows it again, so callers must restore it.
     */
    public RelativeLayout getDailyValueLayout()
    {
        return dailyValueLayout;
    }

    /**
     * Turns the chart into a fixed strip of 25 slots that cannot be zoomed. It has no description,
     * legend, grid background, bar shadows or y axes, only hour labels along the bottom.
     */
    public void setupChart(BarChart chart)
    {
        chart.setNoDataText(getResources().getString(R.string.no_history_data));
        chart.setNoDataTextColor(getResources().getColor(R.color.xAxis_gray));
        // listen to value selection events in the chart
        chart.setOnChartValueSelectedListener(this);
        chart.getDescription().setEnabled(false);
        chart.getLegend().setEnabled(false);
        chart.setPinchZoom(false);
        chart.setDrawGridBackground(false);
        chart.setDrawBarShadow(false);
        chart.setDrawValueAboveBar(false);
        // Adds 10 dp of space under the chart so the bottom x labels are not clipped.
        chart.setExtraBottomOffset(10);
        chart.setHighlightFullBarEnabled(false);
        chart.setBorderWidth(7);
        chart.setPinchZoom(false);
        // With scaling and pinch zoom both off, the user always sees all 25 slots at once.
        chart.setScaleEnabled(false);

        YAxis leftAxis = chart.getAxisLeft();
        // Both y axes are disabled, so bar heights have no visible scale. The reading itself
        // appears only in the header texts.
        leftAxis.setEnabled(false);
        leftAxis.setDrawGridLines(false);
        leftAxis.setDrawAxisLine(false);
        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setEnabled(false);
        rightAxis.setDrawAxisLine(false);
        rightAxis.setDrawGridLines(false);
        //customize bottom xAxis style
        XAxis xLabels = chart.getXAxis();
        xLabels.setPosition(XAxis.XAxisPosition.BOTTOM);
        xLabels.setGridAndAxisLineColor(getResources().getColor(R.color.transparent));
        xLabels.setTextColor(getResources().getColor(R.color.xAxis_gray));
        xLabels.setDrawGridLines(false);
        xLabels.setDrawAxisLine(false);
        xLabels.setTextSize(12f);
        xLabels.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // Maps an x slot to its hour label. The modulo keeps the index within 0..24, so
                // getHourLabels must return at least 25 labels; for example, slot 24.0 reads label
                // 24.
                return ChartUtils.getHourLabels()[(int) value%25];
            }
        });
    }

    /**
     * Rebuilds the hourly chart from at most the first 25 entries of hourlyValues and places each
     * entry at slot 24 - getTime(). It then fills the header from hourlyValues.get(0) and installs
     * a selection listener that formats a tapped bar the same way.
     */
    public void showHourlyChart(ArrayList<HourlyValue> hourlyValues, final String type) {
        ArrayList<BarEntry> values = new ArrayList<>();
        ArrayList<HourlyValue> hourlyValueList = new ArrayList<>(25);
        ArrayList<BarEntry> frameValues = new ArrayList<>();
        final DecimalFormat decimalFormat1 = new DecimalFormat("###0.0");
        final DecimalFormat decimalFormat2 = new DecimalFormat("###0.000");
        final DecimalFormat decimalFormat3 = new DecimalFormat("###0");
        final String unit_temp = PhoneManager.getInstance(ContextHolder.getAppContext()).getTempUnit();
        final String unit_tvoc = PhoneManager.getInstance(ContextHolder.getAppContext()).getTvocUnit();
        final ArrayList<HourlyValue> validHourlyValues = new ArrayList<>();

        //没有历史数据
        if (hourlyValues.size() == 0)
        {
            // On an empty list the method returns before touching anything, so the previous chart
            // data, header texts and listener all stay as they were.
            return;
        }

        chartValueLayout.setVisibility(VISIBLE);
        // Caps the number of processed entries at 25. With 30 readings, only indices 0..24 are
        // drawn and the rest are ignored.
        int length;
        if (hourlyValues.size() < 25)
        {
            length = hourlyValues.size();
        }

        else
        {
            length = 25;
        }

        //添加历史数据内容
        if (hourlyValues.size() != 0)
        {
            for (int i = 0; i < 25; i++)
            {
                // Twenty-five zero-height frame entries at x 0..24 keep the chart's x range
                // covering every slot, even when fewer readings arrive.
                frameValues.add(new BarEntry(i, new float[] { 0, 0 }));
                // hourlyValueList starts as 25 copies of the first reading, so getBarColors has a
                // value for every slot, including slots that get no reading below.
                hourlyValueList.add(hourlyValues.get(0));
            }

            // Walks from the last kept entry down to index 0, so values ends with the entry for
            // hourlyValues.get(0), which the header reads. For example, readings with times 0, 1,
            // 2 become entries at x 24, 23, 22, added in the order 22, 23, 24, and the header
            // shows slot 24.
            while (length > 0)
            {
                if (hourlyValues.get(length - 1).value >= 0)
                {
                    // A stacked entry {0, v} reports getY() as the sum of its stack, so getY()
                    // equals the reading v.
                    values.add(new BarEntry(24 - hourlyValues.get(length - 1).getTime(), new float[] { 0,  Float.parseFloat(String.valueOf(hourlyValues.get(length - 1).getValue()))}));
                }

                else
                {
                    // A negative value is drawn as a zero-height bar at its own hour.
                    values.add(new BarEntry(24 - hourlyValues.get(length - 1).getTime(), new float[] { 0, 0}));
                }

                // The slot 24 - getTime() must lie in 0..24, so a getTime() outside 0..24 makes
                // set throw IndexOutOfBoundsException.
                hourlyValueList.set(24 - hourlyValues.get(length - 1).getTime(), hourlyValues.get(length - 1));
                length--;
            }

            // Bar colors are derived per slot from the reading in hourlyValueList and from the
            // type string.
            List<Integer> colors = ChartUtils.getBarColors(hourlyValueList, type);
            BarDataSet set1 = new BarDataSet(values, "");
            set1.setColors(colors);
            set1.setDrawValues(false);
            set1.setHighlightEnabled(true);
            // An alpha of 255 makes the highlight overlay on the selected bar fully opaque.
            set1.setHighLightAlpha(255);

            BarDataSet set3 = new BarDataSet(frameValues,"");
            // Color 0 is fully transparent ARGB and highlighting is off, so frame bars are
            // invisible and cannot be selected. Only set1 entries reach the selection listener.
            set3.setColor(0);
            set3.setDrawValues(false);
            set3.setHighlightEnabled(false);
            ArrayList<IBarDataSet> dataSets = new ArrayList<>();
            dataSets.add(set1);
            dataSets.add(set3);
            BarData barData = new BarData(dataSets);
            // Each bar takes 0.2 of its one-unit slot, leaving wide gaps between the hours.
            barData.setBarWidth(0.2f);
            barData.setValueTextColor(getResources().getColor(R.color.white));

            barChart.setData(barData);
            // setFitBars pads the x range by half a bar width, so the bars at slots 0 and 24 are
            // drawn whole.
            barChart.setFitBars(true);
            barChart.invalidate();
            // Type strings are matched exactly and case-sensitively. For a type that matches no
            // branch, numText keeps whatever text it had before. Example: humidity 4550 is shown
            // as 45.5.
            if (type.equals("pm25") || type.equals("co2") || type.equals("humi"))
            {
                numText.setText(decimalFormat3.format(values.get(values.size() - 1).getY()));
            }
                if (type.equals("humidity"))
                    {
                        numText.setText(decimalFormat1.format(values.get(values.size() - 1).getY() / 100));
                    }
                if(type.equals("tvoc"))
                    {
                        if (unit_tvoc.contains("ppm"))
                        {
                            // TVOC in ppm divides the stored value by 1000 and shows three
                            // decimals, so 1234 becomes 1.234.
                            numText.setText(decimalFormat2.format(values.get(values.size() - 1).getY() / 1000));
                        }
                        else if (unit_tvoc.contains("ppb"))
                        {
                            numText.setText(decimalFormat3.format(values.get(values.size() - 1).getY()));
                        }
                        else
                        {
                            // Any TVOC unit string containing neither ppm nor ppb divides the
                            // value by 218.77 and shows three decimals.
                            numText.setText(decimalFormat2.format(values.get(values.size() - 1).getY() / 218.77));
                        }
                    }
                if (type.equals("temp"))
                    {
                        if (unit_temp.contains("C"))
                        {
                            numText.setText(decimalFormat1.format(values.get(values.size() - 1).getY()));
                        }
                        else
                        {
                            // Fahrenheit uses v * 1.8 + 32, so 20 is shown as 68.0.
                            numText.setText(decimalFormat1.format(values.get(values.size() - 1).getY() * 1.8 + 32));
                        }
                    }
                if (type.equals("temperature"))
                    {
                        if (unit_temp.contains("C"))
                        {
                            numText.setText(decimalFormat1.format(values.get(values.size() - 1).getY() / 100));
                        }
                        else
                        {
                            // The temperature type is stored times 100: 2150 shows 21.5 in Celsius
                            // and 21.5 * 1.8 + 32 = 70.7 in Fahrenheit.
                            numText.setText(decimalFormat1.format(values.get(values.size() - 1).getY() / 100 * 1.8 + 32));
                        }
                    }

                // The color lookup uses the reading truncated toward zero, so 12.9 becomes 12,
                // while the level text below uses the unrounded value.
                numText.setTextColor(ChartUtils.getValueColor((float) (int) values.get(values.size() - 1).getY(), type));
                valueText.setText(ChartUtils.getLevelText(values.get(values.size() - 1).getY(), type));
                // The entry's x is its slot, which doubles as the hour label index, so the newest
                // entry from the example above shows label 24.
                timeText.setText(ChartUtils.getHourLabels()[(int) values.get(values.size() - 1).getX()]);

            // Replaces the listener that setupChart registered. This listener captures type, the
            // formats and both unit strings from this call, so a unit change only shows after
            // showHourlyChart runs again.
            barChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {

                @Override
                public void onValueSelected(Entry e, Highlight h) {
                    if (type.equals("pm25") || type.equals("co2") || type.equals("humi"))
                    {
                        numText.setText(decimalFormat3.format(e.getY()));
                    }
                        if (type.equals("humidity"))
                            {
                                numText.setText(decimalFormat1.format(e.getY() / 100));
                            }
                        if(type.equals("tvoc"))
                            {
                                if (unit_tvoc.contains("ppm"))
                                {
                                    numText.setText(decimalFormat2.format(e.getY() / 1000));
                                }
                                else if (unit_tvoc.contains("ppb"))
                                {
                                    numText.setText(decimalFormat3.format(e.getY()));
                                }
                                else
                                {
                                    numText.setText(decimalFormat2.format(e.getY() / 218.77));
                                }
                            }
                        if (type.equals("temp"))
                            {
                                if (unit_temp.contains("C"))
                                {
                                    numText.setText(decimalFormat1.format(e.getY()));
                                }
                                else
                                {
                                    numText.setText(decimalFormat1.format(e.getY() * 1.8 + 32));
                                }
                            }
                        if (type.equals("temperature"))
                            {
                                if (unit_temp.contains("C"))
                                {
                                    numText.setText(decimalFormat1.format(e.getY() / 100));
                                }
                                else
                                {
                                    numText.setText(decimalFormat1.format(e.getY() / 100 * 1.8 + 32));
                                }
                            }
                        // Same truncation as the initial header: the color uses the integer part
                        // of the tapped bar's value, and the level text uses the full value.
                        numText.setTextColor(ChartUtils.getValueColor((float) (int) e.getY(), type));
                        valueText.setText(ChartUtils.getLevelText(e.getY(), type));
                        timeText.setText(ChartUtils.getHourLabels()[(int) e.getX()]);
                    }

                // When the selection is cleared, the header keeps showing the last tapped or
                // newest bar.
                @Override
                public void onNothingSelected() {

                }
            });
        }

        else
        {
            barChart.setData(null);
        }
    }

    /**
     * HorizontalScrollView clamps scrollTo to its content, so 3000 px lands at the right edge
     * where the newest day sits, as long as the row is at most 3000 px wider than the viewport.
     */
    public void scrollToEnd()
    {
        if (dailyChartScrollView != null)
        {
            dailyChartScrollView.scrollTo(3000, 0);
            dailyChartScrollView.invalidate();
        }
    }

    /**
     * Rebuilds the 31-cell daily strip with the newest day, dailyValues.get(0), in the rightmost
     * cell. It sets the max/min header to that day and makes each filled cell tappable, which
     * shows that cell's values and moves the highlight to it.
     */
    public void showDailyChart(Context context, final ArrayList<DailyValue> dailyValues, final String type, int index) {

        // Clearing first stops repeated calls from appending a second set of cells. With empty
        // input the row is left empty.
        dailyChartLayout.removeAllViews();
        final DecimalFormat decimalFormat1 = new DecimalFormat("###0.0");
        final DecimalFormat decimalFormat2 = new DecimalFormat("###0.000");
        final DecimalFormat decimalFormat3 = new DecimalFormat("###0");
        final String unit_temp = PhoneManager.getInstance(ContextHolder.getAppContext()).getTempUnit();
        final String unit_tvoc = PhoneManager.getInstance(ContextHolder.getAppContext()).getTvocUnit();
        final ArrayList<DailyValue> validDailyValues = new ArrayList<>();
        // reversed copy of the daily values
        for (int i = dailyValues.size(); i > 0; i--)
        {
            validDailyValues.add(dailyValues.get(i - 1));
        }
        final ArrayList<DailyChartView> dailyCharts = new ArrayList<>();
        if (validDailyValues != null && validDailyValues.size() != 0){
            noDataText.setVisibility(GONE);
            // Labels are read at indices 1..31 for the cells and week.length - 1 (today) for the header.
            // Index 0 is not read here.
            final String[] week = ChartUtils.getDayLabels(32);
            // Cell i gets data only when 31 - i < size, so the last size cells are filled and the
            // earlier ones stay blank. With more than 31 days, the oldest extra days are not
            // shown.
            for (int i = 1; i <= 31; i++)
            {
                View dailyItemView = View.inflate(context, R.layout.daily_chart_item, null);
                DailyChartView dailyChartView = dailyItemView.findViewById(R.id.daily_chart_view);

                TextView dailyDateText = dailyItemView.findViewById(R.id.daily_date_tv);
                dailyDateText.setText(week[i]);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(0, 0, 20, 0);
                dailyItemView.setLayoutParams(layoutParams);
                if (31 - i < validDailyValues.size())
                {
                    // Index size - 32 + i selects the cell's day. With 3 days, cells 29, 30 and 31
                    // get indices 0, 1 and 2, which are dailyValues[2], [1] and [0]. With 40 days,
                    // cell 1 gets index 9.
                    dailyChartView.setData(validDailyValues, validDailyValues.size() - 32 + i, type);
                    dailyChartLayout.addView(dailyItemView);

                    // The header is reset to the newest day on every filled cell with identical
                    // values. Cell 31 is always filled once there is any data, so the header is
                    // set at least once.
                    maxNumText.setTextColor(ChartUtils.getValueColor((float) dailyValues.get(0).maxValue, type));
                    minNumText.setTextColor(ChartUtils.getValueColor((float) dailyValues.get(0).minValue, type));
                    dailyTimeText.setText(week[week.length - 1]);
                    if (type.equals("pm25") || type.equals("co2") || type.equals("humi"))
                    {
                        maxNumText.setText(decimalFormat3.format(dailyValues.get(0).maxValue));
                        minNumText.setText(decimalFormat3.format(dailyValues.get(0).minValue));
                    }
                    // Humidity is stored times 100 and is divided by 100.0 to show one decimal, so
                    // 4550 shows 45.5.
                    if (type.equals("humidity"))
                    {
                        maxNumText.setText(decimalFormat1.format(dailyValues.get(0).maxValue / 100.0));
                        minNumText.setText(decimalFormat1.format(dailyValues.get(0).minValue / 100.0));
                    }
                    if (type.equals("tvoc"))
                    {
                        if (unit_tvoc.contains("ppm"))
                        {
                            maxNumText.setText(decimalFormat2.format(dailyValues.get(0).maxValue / 1000.0));
                            minNumText.setText(decimalFormat2.format(dailyValues.get(0).minValue / 1000.0));
                        }
                        else if (unit_tvoc.contains("ppb"))
                        {
                            maxNumText.setText(decimalFormat3.format(dailyValues.get(0).maxValue));
                            minNumText.setText(decimalFormat3.format(dailyValues.get(0).minValue));
                        }
                        else
                        {
                            maxNumText.setText(decimalFormat2.format(dailyValues.get(0).maxValue / 218.77));
                            minNumText.setText(decimalFormat2.format(dailyValues.get(0).minValue / 218.77));
                        }
                    }
                    if (type.equals("temp"))
                    {
                        if (unit_temp.contains("C"))
                        {
                            maxNumText.setText(decimalFormat1.format(dailyValues.get(0).maxValue));
                            minNumText.setText(decimalFormat1.format(dailyValues.get(0).minValue));
                        }
                        else
                        {
                            maxNumText.setText(decimalFormat1.format(dailyValues.get(0).maxValue * 1.8 + 32));
                            minNumText.setText(decimalFormat1.format(dailyValues.get(0).minValue * 1.8 + 32));
                        }
                    }
                    if (type.equals("temperature"))
                    {
                        if (unit_temp.contains("C"))
                        {
                            maxNumText.setText(decimalFormat1.format(dailyValues.get(0).maxValue / 100.0));
                            minNumText.setText(decimalFormat1.format(dailyValues.get(0).minValue / 100.0));
                        }
                        else
                        {
                            // Fahrenheit for the temperature type is shown with no decimals here:
                            // 2150 becomes 21.5 °C, then 70.7 °F, shown as 71.
                            maxNumText.setText(decimalFormat3.format(dailyValues.get(0).maxValue / 100.0 * 1.8 + 32));
                            minNumText.setText(decimalFormat3.format(dailyValues.get(0).minValue / 100.0 * 1.8 + 32));
                        }
                    }

                    // Only filled cells are collected, so a tap clears the highlight on those
                    // cells alone. Blank cells are never highlighted.
                    dailyCharts.add(dailyChartView);
                    // The anonymous click listener needs an effectively final copy of the loop
                    // index to recompute its day index when tapped.
                    final int finalI = i;
                    dailyItemView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Writes the raw values with String.valueOf first. The type branches
                            // below overwrite them, so for a type that matches no branch the
                            // unformatted raw number stays.
                            maxNumText.setText(String.valueOf(validDailyValues.get(validDailyValues.size() - 32 + finalI).maxValue));
                            maxNumText.setTextColor(ChartUtils.getValueColor((float) validDailyValues.get(validDailyValues.size() - 32 + finalI).maxValue, type));
                            minNumText.setText(String.valueOf(validDailyValues.get(validDailyValues.size() - 32 + finalI).minValue));
                            minNumText.setTextColor(ChartUtils.getValueColor((float) validDailyValues.get(validDailyValues.size() - 32 + finalI).minValue, type));
                            dailyTimeText.setText(week[finalI]);
                            if (type.equals("pm25") || type.equals("co2") || type.equals("humi"))
                            {
                                maxNumText.setText(decimalFormat3.format(validDailyValues.get(validDailyValues.size() - 32 + finalI).maxValue));
                                minNumText.setText(decimalFormat3.format(validDailyValues.get(validDailyValues.size() - 32 + finalI).minValue));
                            }
                                if (type.equals("humidity"))
                                    {
                                        maxNumText.setText(decimalFormat1.format(validDailyValues.get(validDailyValues.size() - 32 + finalI).maxValue / 100.0));
                                        minNumText.setText(decimalFormat1.format(validDailyValues.get(validDailyValues.size() - 32 + finalI).minValue / 100.0));
                                    }
                                if(type.equals("tvoc"))
                                    {
                                        if (unit_tvoc.contains("ppm"))
                                        {
                                            maxNumText.setText(decimalFormat2.format(validDailyValues.get(validDailyValues.size() - 32 + finalI).maxValue / 1000.0));
                                            minNumText.setText(decimalFormat2.format(validDailyValues.get(validDailyValues.size() - 32 + finalI).minValue / 1000.0));
                                        }
                                        else if (unit_tvoc.contains("ppb"))
                                        {
                                            maxNumText.setText(decimalFormat3.format(validDailyValues.get(validDailyValues.size() - 32 + finalI).maxValue));
                                            minNumText.setText(decimalFormat3.format(validDailyValues.get(validDailyValues.size() - 32 + finalI).minValue));
                                        }
                                        else
                                        {
                                            maxNumText.setText(decimalFormat2.format(validDailyValues.get(validDailyValues.size() - 32 + finalI).maxValue / 218.77));
                                            minNumText.setText(decimalFormat2.format(validDailyValues.get(validDailyValues.size() - 32 + finalI).minValue / 218.77));
                                        }
                                    }
                                if (type.equals("temp"))
                                    {
                                        if (unit_temp.contains("C"))
                                        {
                                            maxNumText.setText(decimalFormat1.format(validDailyValues.get(validDailyValues.size() - 32 + finalI).maxValue));
                                            minNumText.setText(decimalFormat1.format(validDailyValues.get(validDailyValues.size() - 32 + finalI).minValue));
                                        }
                                        else
                                        {
                                            maxNumText.setText(decimalFormat1.format(validDailyValues.get(validDailyValues.size() - 32 + finalI).maxValue * 1.8 + 32 ));
                                            minNumText.setText(decimalFormat1.format(validDailyValues.get(validDailyValues.size() - 32 + finalI).minValue * 1.8 + 32));
                                        }
                                    }
                                if (type.equals("temperature"))
                                    {
                                        if (unit_temp.contains("C"))
                                        {
                                            maxNumText.setText(decimalFormat1.format(validDailyValues.get(validDailyValues.size() - 32 + finalI).maxValue / 100.0));
                                            minNumText.setText(decimalFormat1.format(validDailyValues.get(validDailyValues.size() - 32 + finalI).minValue / 100.0));
                                        }
                                        else
                                        {
                                            maxNumText.setText(decimalFormat3.format(validDailyValues.get(validDailyValues.size() - 32 + finalI).maxValue / 100.0 * 1.8 + 32));
                                            minNumText.setText(decimalFormat3.format(validDailyValues.get(validDailyValues.size() - 32 + finalI).minValue / 100.0 * 1.8 + 32));
                                        }
                                    }

                            // dailyCharts is read at click time, when it already holds every
                            // filled cell, including those added after this listener was created.
                            for (int k = 0; k < dailyCharts.size(); k++)
                            {
                                dailyCharts.get(k).setHighlighted(false);
                                dailyCharts.get(k).invalidate();
                            }

                            // The tapped cell is highlighted last, so exactly one filled cell ends
                            // up highlighted.
                            dailyChartView.setHighlighted(true);
                            dailyChartView.invalidate();
                        }
                    });
                }
                else
                {
                    // Blank cells get null data and an index of 0. They have no click listener and
                    // are not in dailyCharts, so tapping one changes nothing.
                    dailyChartView.setData(null, 0, type);
                    dailyChartLayout.addView(dailyItemView);
                }
            }
        }

        else
        {
            // With no daily data, the values area is hidden and the no-data text shown. A later
            // call with data hides the text again; the values area is left to the caller.
            dailyValueLayout.setVisibility(INVISIBLE);
            noDataText.setVisibility(VISIBLE);
        }
    }

    /**
     * This callback stays empty: showHourlyChart replaces this listener before any data is shown,
     * so selections only do something after data arrives.
     */
    @Override
    public void onValueSelected(Entry e, Highlight h) {

    }

    @Override
    public void onNothingSelected() {

    }
}
