/*
 * Static helpers over shared WifiCommon state: opening the history selection screen, copying
 * buffered history records from TEMP_DATA_STORE into the preferences file named after the current
 * device address, and reading a stored device name. Both preference helpers reassign
 * WifiCommon.mDeviceSettingFile as a side effect.
 */
package com.callefen.android.wifismartmeter.common;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.callefen.android.wifismartmeter.MyApplication;

public class FunctionCommon extends Application {



    public static void showHistorySelection(Context context) {
       if (!WifiCommon.mHistoryChartFresh) { //only open when the history chart view is not already fresh
            // Set before launching so a repeat call cannot open a second screen;
            // HistoryDataSelectionActivity.onDestroy clears it.
            WifiCommon.mHistoryChartFresh = true;
            Intent historyView = new Intent(context, HistoryDataSelectionActivity.class);
            context.startActivity(historyView);

        }
    }

    public static void saveCurrentData() {
        WifiCommon.mDeviceSettingFile = MyApplication.getAppContext()
                .getSharedPreferences(WifiCommon.mDeviceAddress, Context.MODE_PRIVATE);

        WifiCommon.mTempDataStore = MyApplication.getAppContext()
                .getSharedPreferences("TEMP_DATA_STORE", Context.MODE_PRIVATE);

        // Copies keys PM_HISTORY_RECORD+0 through +mTotalCounts-1; a missing source key is written
        // as 0.0f.
        for (int i = 0; i < WifiCommon.mTotalCounts; i ++) {
            WifiCommon.mDeviceSettingFile.edit().putFloat(WifiCommon.PM_HISTORY_RECORD+i,
                    WifiCommon.mTempDataStore.getFloat(WifiCommon.PM_HISTORY_RECORD+i,0.0f)).apply();
        }
        WifiCommon.mDeviceSettingFile.edit().putInt(WifiCommon.PM_HISTORY_RECORD_COUNTS,
                WifiCommon.mTotalCounts).apply();
        WifiCommon.mDeviceSettingFile.edit().putLong("CURRENT_TIME", WifiCommon.mTempDataStore.
                getLong("CURRENT_TIME",0)).apply();

    }

    //get reference device names
    public static String getDeviceName(String address, String mDeviceName) {

        WifiCommon.mDeviceSettingFile = MyApplication.getAppContext()
                .getSharedPreferences(address, Context.MODE_PRIVATE);
        // The name is kept under the address as key, in the file also named by the address; the
        // passed name comes back when none is stored.
        mDeviceName = WifiCommon.mDeviceSettingFile.getString(address,mDeviceName);
        return mDeviceName;

    }



}
