/*
 * Draws one column per day of cost from the hourly history stored in the preferences file named
 * after the selected meter's address. Samples are grouped by 24 from index 0, and each sum is
 * scaled by WifiCommon.mPrice / 1000. Each column is labelled with a weekday counted back from the
 * saved CURRENT_TIME, so the last column carries that day's name.
 */
package com.callefen.android.wifismartmeter.charts;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.format.DateFormat;

import com.callefen.android.wifismartmeter.common.WifiCommon;

import java.util.ArrayList;
import java.util.List;

import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Column;
import lecho.lib.hellocharts.model.ColumnChartData;
import lecho.lib.hellocharts.model.SubcolumnValue;
import lecho.lib.hellocharts.view.ColumnChartView;

/**
 * The week's cost: one column a day, the day's 24 hourly values summed, times the price, / 1000.
 */
public class ColumnChartActivity extends Activity {
    /**
     * One day in milliseconds, used only to step the weekday labels back.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private ColumnChartView mChart;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mChart = new ColumnChartView(this);
        setContentView(mChart);
        if (getActionBar() != null) {
            getActionBar().setTitle("Cost of the week (" + WifiCommon.mCurrency + ")");
        }

        SharedPreferences file = getSharedPreferences(WifiCommon.mDeviceAddress, MODE_PRIVATE);
        int counts = file.getInt(WifiCommon.PM_HISTORY_RECORD_COUNTS, 0);
        // If CURRENT_TIME was never saved, the labels count back from now.
        long lastTime = file.getLong("CURRENT_TIME", System.currentTimeMillis());
        // Ceiling division: 168 samples give 7 days, 23 give 1, and 0 gives no columns.
        int days = (counts + 23) / 24;

        List<Column> columns = new ArrayList<>();
        List<AxisValue> labels = new ArrayList<>();
        for (int day = 0; day < days; day++) {
            float sum = 0;
            // Math.min cuts a partial last day short. For example, 30 samples make day 1 sum
            // indexes 24 to 29 only.
            for (int i = day * 24; i < Math.min(counts, day * 24 + 24); i++) {
                sum += file.getFloat(WifiCommon.PM_HISTORY_RECORD + i, 0);
            }
            List<SubcolumnValue> cost = new ArrayList<>();
            // Worked example: 100, 110, … 330 is 24 values summing to 5160. At a price of 2.1 this
            // gives 5160 × 2.1 / 1000 = 10.836.
            cost.add(new SubcolumnValue(sum * WifiCommon.mPrice / 1000));
            columns.add(new Column(cost).setHasLabels(true));
            // With 7 days, column 0 is dated six days before lastTime and column 6 is lastTime
            // itself.
            labels.add(new AxisValue(day).setLabel(
                    DateFormat.format("E", lastTime - (days - 1 - day) * DAY).toString()));
        }
        ColumnChartData data = new ColumnChartData(columns);
        data.setAxisXBottom(new Axis(labels).setName("Day"));
        data.setAxisYLeft(new Axis().setHasLines(true).setName(WifiCommon.mCurrency));
        mChart.setColumnChartData(data);
    }
}
