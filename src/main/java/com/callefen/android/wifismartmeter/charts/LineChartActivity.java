/*
 * Plots one series from the meter's preferences file. WifiCommon.PM_DATA_FLAG chooses the record
 * keys, the sample spacing and the first index. Minute samples are timed back from now and hourly
 * ones from the saved CURRENT_TIME. Point x values start at 0 whatever the first index is. While a
 * 60-minute chart is shown, CloudControlActivity.mLatest60MinChartFresh is true; onDestroy clears
 * it again.
 */
package com.callefen.android.wifismartmeter.charts;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.format.DateFormat;

import com.callefen.android.wifismartmeter.awsiot.CloudControlActivity;
import com.callefen.android.wifismartmeter.common.WifiCommon;

import java.util.ArrayList;
import java.util.List;

import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.view.LineChartView;

/**
 * Draws what a download stored in the meter's settings file, by WifiCommon.PM_DATA_FLAG: the
 * latest 60 minutes, the week's hourly history, or its last two days.
 */
public class LineChartActivity extends Activity {
    private static final long MINUTE = 60 * 1000L;
    private static final long HOUR = 60 * MINUTE;

    private LineChartView mChart;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mChart = new LineChartView(this);
        setContentView(mChart);

        // The file is named after the selected meter's address, the same file ColumnChartActivity
        // reads.
        SharedPreferences file = getSharedPreferences(WifiCommon.mDeviceAddress, MODE_PRIVATE);
        int counts;
        // Stays 0 except in the two-day view, which skips the older samples.
        int first = 0;
        String key;
        long step;
        long lastTime;
        String title;
        if (WifiCommon.PM_DATA_FLAG == WifiCommon.LATEST60M) {
            // The flag stays set for as long as this screen lives and is cleared in onDestroy.
            CloudControlActivity.mLatest60MinChartFresh = true;
            counts = file.getInt(WifiCommon.PM_LATEST60M_RECORD_COUNTS, 0);
            key = WifiCommon.PM_LATEST60M_RECORD;
            step = MINUTE;
            // The 60-minute download keeps no time of its own: it has just arrived.
            lastTime = System.currentTimeMillis();
            title = "Latest 60 minutes";
        } else {
            counts = file.getInt(WifiCommon.PM_HISTORY_RECORD_COUNTS, 0);
            key = WifiCommon.PM_HISTORY_RECORD;
            step = HOUR;
            // If CURRENT_TIME was never saved, hourly labels count back from now.
            lastTime = file.getLong("CURRENT_TIME", System.currentTimeMillis());
            title = "History of the week";
            if (WifiCommon.PM_DATA_FLAG == WifiCommon.HISTORY_TWO_DAYS) {
                // Keeps only the last 48 hourly samples. For example, 168 samples give first = 120
                // and 48 points; under 48 samples, all of them are shown.
                first = Math.max(0, counts - 48);
                title = "History of two days";
            }
        }
        if (getActionBar() != null) {
            getActionBar().setTitle(title);
        }

        List<PointValue> values = new ArrayList<>();
        List<AxisValue> labels = new ArrayList<>();
        for (int i = first; i < counts; i++) {
            // x is shifted by first, so the two-day chart also starts at 0.
            values.add(new PointValue(i - first, file.getFloat(key + i, 0)));
            // Time labels count back from the last sample, one every sixth sample.
            if ((counts - 1 - i) % 6 == 0) {
                // Worked example: with 60 minute samples, i = 59 is labelled now, i = 53 six
                // minutes earlier, and so on down to i = 5, which gives 10 labels.
                long time = lastTime - (counts - 1 - i) * step;
                labels.add(new AxisValue(i - first).setLabel(
                        DateFormat.format(step == MINUTE ? "HH:mm" : "E HH:00", time).toString()));
            }
        }
        LineChartData data = new LineChartData();
        List<Line> lines = new ArrayList<>();
        lines.add(new Line(values));
        data.setLines(lines);
        data.setAxisXBottom(new Axis(labels).setName("Time"));
        data.setAxisYLeft(new Axis().setHasLines(true).setName("Power"));
        mChart.setLineChartData(data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the 60-minute mode sets the flag, so only that mode clears it here.
        if (WifiCommon.PM_DATA_FLAG == WifiCommon.LATEST60M) {
            CloudControlActivity.mLatest60MinChartFresh = false;
        }
    }
}
