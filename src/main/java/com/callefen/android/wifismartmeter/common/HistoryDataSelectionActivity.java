/*
 * Lets the user pick which history chart to open. Each click handler sets WifiCommon.PM_DATA_FLAG,
 * and for weekly views also mChartView, before starting LineChartActivity or ColumnChartActivity,
 * so these flags are set ahead of each startActivity call.
 */
package com.callefen.android.wifismartmeter.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.callefen.android.wifismartmeter.R;
import com.callefen.android.wifismartmeter.charts.ColumnChartActivity;
import com.callefen.android.wifismartmeter.charts.LineChartActivity;
import com.callefen.android.wifismartmeter.utils.SupportTools;

public class HistoryDataSelectionActivity extends Activity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.data_view_selection);
        String showBar = "Data from: "+ WifiCommon.mDataFrom;

        if(getActionBar() != null)
            getActionBar().setTitle(showBar);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing this flag lets FunctionCommon.showHistorySelection open this screen again.
        WifiCommon.mHistoryChartFresh = false; //History chart view is not fresh now
    }

    public void onClickWeekLineChartView(View view) {

        WifiCommon.mChartView = WifiCommon.LINE_CHART_VIEW; //set to line chart type
        weekHistoryView();

    }
    public void onClickWeekColumnChartView(View view) {
        WifiCommon.mChartView = WifiCommon.COLUMN_CHART_VIEW; //set to column chart type
        weekHistoryView();
    }
    private void weekHistoryView() {

        Intent historyView;
        // The line view gets hourly week data (HISTORY_WEEK_HOUR); any other chart type goes to
        // the column view with HISTORY_WEEK_COST.
        if (WifiCommon.mChartView == WifiCommon.LINE_CHART_VIEW) {
            WifiCommon.PM_DATA_FLAG = WifiCommon.HISTORY_WEEK_HOUR;
            historyView = new Intent(this, LineChartActivity.class);
        } else {
            WifiCommon.PM_DATA_FLAG = WifiCommon.HISTORY_WEEK_COST;
            historyView = new Intent(this, ColumnChartActivity.class);
        }
        startActivity(historyView);
    }

    public void onClickTwoDaysView(View view) {

        // The count is read from TEMP_DATA_STORE rather than the device file, and relies on
        // WifiCommon.mTempDataStore having been assigned beforehand.
        int mPMHistoryCount = WifiCommon.mTempDataStore.getInt(WifiCommon.PM_HISTORY_RECORD_COUNTS, 0);
        // Fewer than 24 stored records, e.g. 23, shows a toast instead of opening the two-day line
        // chart.
        if (mPMHistoryCount < 24) {
           SupportTools.showShortToast("History data is not enough for viewing",0);
        } else {
            Intent historyView = new Intent(this, LineChartActivity.class);
            WifiCommon.PM_DATA_FLAG = WifiCommon.HISTORY_TWO_DAYS;
            startActivity(historyView);
        }

    }



}
