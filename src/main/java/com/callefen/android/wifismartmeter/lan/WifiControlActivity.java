/*
 * Runs the control screen for a meter reached over the local network. On creation it connects to
 * the selected meter and shows the state of one or two relays. Each onClick button handler then
 * runs only if the static mConnected flag is set, which happens once relay 1 reports a state.
 * Relay, restart, OTA, AP-mode, reset and restore actions are calls into ConnectWifiOperation, and
 * their return codes decide icons, toasts and whether the screen finishes. History and
 * latest-60-minute downloads share WifiCommon download flags and counters with other code: a
 * request sets a flag, worker threads poll it once a second, and parsers decode a 4-byte
 * little-endian record count plus that many 4-byte records into SharedPreferences. A
 * progress-dialog thread watches the same remaining-record counter.
 */
package com.callefen.android.wifismartmeter.lan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.callefen.android.wifismartmeter.R;
import com.callefen.android.wifismartmeter.charts.LineChartActivity;
import com.callefen.android.wifismartmeter.common.FunctionCommon;
import com.callefen.android.wifismartmeter.common.RealViewActivity;
import com.callefen.android.wifismartmeter.common.SaveSettingsActivity;
import com.callefen.android.wifismartmeter.common.WifiCommon;
import com.callefen.android.wifismartmeter.timer.SelectRelayActivity;
import com.callefen.android.wifismartmeter.utils.SupportTools;

public class WifiControlActivity extends Activity {

    private static final String TAG = "WifiControlActivity";

    /**
     * Static so it outlives this instance; it is set true only in showRelay1Status, and every
     * onClick handler checks it before contacting the meter.
     */
    public static boolean mConnected;

    /**
     * Replaced by the live instance in onCreate, so code reaching the screen through this field
     * sees the one the system created.
     */
    public static WifiControlActivity mWifiControlActivity = new WifiControlActivity();

    private Button mRelay1Btn, mRelay2Btn;
    /**
     * Relay 1 state as returned by the meter: 0 off, 1 on, and -1 before a connection or when
     * connecting failed.
     */
    private static byte mRelay1Data = -1;
    private static byte mRelay2Data = -1;

    /**
     * Holds the disconnectMeter result, where 0 means the disconnect failed.
     */
    private byte mResult = 0x00;

    private static boolean mOtaEnable = false;
    private static boolean mAPModeEnable = false;
    /**
     * Counts home presses; at exactly seven the OTA and AP-mode menu items are unlocked.
     */
    private static int mMenuEnable = 0x00;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.image_button_text);

        // The unlock flags are static, so they are cleared here and each new screen starts with
        // OTA and AP mode locked.
        mOtaEnable = false;
        mAPModeEnable = false;
        mMenuEnable = 0;

        // From here on the static reference points at this running instance.
        mWifiControlActivity = this;
        // Marks no history download in progress; waitDownload refuses to start while this is above
        // 0.
        WifiCommon.mPMHistoryDownload = 0;

        // Settings are kept per meter in a preferences file named after the device address, while
        // the temporary store is shared by all meters.
        WifiCommon.mDeviceSettingFile = this.getSharedPreferences(WifiCommon.mDeviceAddress,
                Context.MODE_PRIVATE);
        WifiCommon.mTempDataStore = this.getSharedPreferences("TEMP_DATA_STORE", Context
                .MODE_PRIVATE);

        // Falls back to currency "NTD" and price 2.1 when this meter has no saved values.
        WifiCommon.mCurrency = WifiCommon.mDeviceSettingFile.getString(WifiCommon.CURRENCY, "NTD");
        WifiCommon.mPrice = WifiCommon.mDeviceSettingFile.getFloat(WifiCommon.PRICE, 2.1f);

        mRelay1Btn = findViewById(R.id.relay1_onoff);
        mRelay2Btn = findViewById(R.id.relay2_onoff);

        // Relay 2 stays hidden unless the meter reports two relays, in which case showRelay2Status
        // makes it visible.
        mRelay2Btn.setVisibility(View.INVISIBLE);

        // The connect call returns relay 1's state, or -1 when no connection was made, which
        // showRelay1Status treats as a reason to close the screen.
        mRelay1Data = ConnectWifiOperation.connectSelectedMeter();

        // If the relay count is neither 1 nor 2, neither status method runs, so mConnected is not
        // set here.
        if(WifiCommon.mRelayNumbersOnDevice == 0x1) {

            showRelay1Status();

        } else if(WifiCommon.mRelayNumbersOnDevice == 0x2) {

            showRelay1Status();
            showRelay2Status();
        }
    }

    /**
     * Closes the screen on -1; otherwise it picks the off icon for 0 and the on icon for any other
     * value, then marks the meter as connected.
     */
    private void showRelay1Status() {

        if(mRelay1Data == -1) {
        /*No connection.*/
            finish();

        } else {
        /*Already connect to device, will display relay1 status.*/

            if(mRelay1Data == 0x0) {

                mRelay1Btn.setCompoundDrawablesWithIntrinsicBounds(null,
                        this.getDrawable(R.drawable.relay_off), null, null);

            } else {
                mRelay1Btn.setCompoundDrawablesWithIntrinsicBounds(null,
                        this.getDrawable(R.drawable.relay_on), null, null);
            }

            mConnected = true;
            SupportTools.showShortToast("Device is ready.", 1);
        }
    }

    /**
     * Reads relay 2's state from the value ConnectWifiOperation stored during the connect, so it
     * must run after connectSelectedMeter; 0 shows off and anything else shows on.
     */
    private void showRelay2Status() {
        mRelay2Btn.setVisibility(View.VISIBLE);
        mRelay2Data = ConnectWifiOperation.mReportRelay2Status;

        if(mRelay2Data == 0x0) {

            mRelay2Btn.setCompoundDrawablesWithIntrinsicBounds(null,
                    this.getDrawable(R.drawable.relay_off), null, null);

        } else {
            mRelay2Btn.setCompoundDrawablesWithIntrinsicBounds(null,
                    this.getDrawable(R.drawable.relay_on), null, null);
        }
    }

    @Override
    protected void onResume() {
        // The title is the LAN connection prefix followed by the device name, for example the
        // prefix plus "Meter A is ready".
        String title = WifiCommon.LAN_CONNECTION_METHOD + WifiCommon.mDeviceName + " is ready";

        if(getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setTitle(title);
        }

        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onBackPressed() {

        // Only tries to disconnect when connected; the back press does nothing else in either
        // case.
        if(mConnected) {

            mResult = ConnectWifiOperation.disconnectMeter();

            if(mResult == 0x0) {
                // A failed disconnect asks the user to retry once or exit; both choices end by
                // closing the screen.
                new AlertDialog.Builder(this).setMessage("Disconnect failed, try again or " +
                        "exit anyway?").setTitle("Disconnect meter").setCancelable(false).setPositiveButton("Try again", new DialogInterface
                        .OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        // The retry makes one more attempt, then finishes whether or not it
                        // succeeded, with a toast only on a second failure.
                        mResult = ConnectWifiOperation.disconnectMeter();

                        if(mResult == 0x0) {
                            SupportTools.showLongToast("Disconnect meter is still failed, " +
                                    "force to exit connection screen.", 0);
                        }

                        finish();
                    }
                }).setNegativeButton("Exit", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                    }
                }).show();

            } else {

                // A non-zero result means the disconnect worked, so the screen closes without
                // asking.
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_lan_control, menu);

        if(mConnected) {
            // The firmware version is refreshed from this meter's settings file, keeping the value
            // already in memory as the default.
            WifiCommon.mDeviceFirmwareVersion = WifiCommon.mDeviceSettingFile.getString
                    (WifiCommon.DEVICE_FIRMWARE_VERSION, WifiCommon.mDeviceFirmwareVersion);

            menu.findItem(R.id.action_device_fw_version).setTitle(getString(R.string
                    .menu_fw_version)
                    + " " + WifiCommon.mDeviceFirmwareVersion);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:

                // Pressing home seven times unlocks the OTA and AP mode items.
                mMenuEnable++;

                // Only the seventh press sets the flags; later presses push the counter past 7 and
                // change nothing, and the flags stay set until onCreate clears them.
                if(mMenuEnable == 0x7) {
                    mOtaEnable = true;
                    mAPModeEnable = true;
                }

                break;

            case R.id.action_device_restart:

                new AlertDialog.Builder(this).setMessage("Restored data? Are you sure to restart " +
                        "device?").setTitle("Device Restart").setCancelable(false).setPositiveButton(R
                        .string.yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        // The screen closes with RESULT_OK only when the restart call reports
                        // success; on failure the dialog just closes.
                        if(ConnectWifiOperation.deviceRestart()) {
                            SupportTools.showLongToast("Device is restarting. please wait a minute.", 1);
                            setResult(RESULT_OK);
                            finish();
                        }
                    }
                }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // do nothing.
                    }
                }).show();
                break;

            case R.id.action_ota:

                // The OTA command is sent and the screen finishes with RESULT_OK regardless of the
                // outcome.
                ConnectWifiOperation.Ota();
                SupportTools.showLongToast("OTA command sent", 1);
                setResult(RESULT_OK);
                finish();
                break;

            case R.id.action_ap_mode:

                // As with restart, the screen closes only when the AP-mode switch call returns
                // true.
                if(ConnectWifiOperation.apModeSwitch()) {
                    SupportTools.showLongToast("AP mode switch command sent", 1);
                    setResult(RESULT_OK);
                    finish();
                }
                break;

        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Both items are enabled or disabled from the static unlock flags set by seven home
        // presses.
        MenuItem mOta = menu.findItem(R.id.action_ota);
        MenuItem mAPMode = menu.findItem(R.id.action_ap_mode);

        mOta.setEnabled(mOtaEnable);
        mAPMode.setEnabled(mAPModeEnable);

        invalidateOptionsMenu();

        return super.onPrepareOptionsMenu(menu);
    }

    public void onClickRealView(View view) {

        if(mConnected) {

            Intent intent2RealView = new Intent(this, RealViewActivity.class);

            startActivity(intent2RealView);

        } else {
            connectWifiRemind();
        }
    }

    public void onClickHistoryDataSelection(View view) {

        if(mConnected) {
            // Tags the history as coming from the device before the download begins.
            WifiCommon.mDataFrom = "Device";
            waitDownload();

        } else {
            connectWifiRemind();
        }
    }

    /**
     * Sets the history flag to 1, sends the request, then a worker thread polls once a second for
     * the flag to reach 2 (device responded) and parses the response on the UI thread. After five
     * polls without that, the flag is reset to 0 so a new request can start.
     */
    public void waitDownload() {
        // A value above 0 means a download is already running, so a second tap only shows a toast.
        if(WifiCommon.mPMHistoryDownload > 0) {
            SupportTools.showShortToast("History is retrieving, please wait!", 1);

        } else {
            WifiCommon.mPMHistoryDownload = 1;
            // The response array is captured here, before the wait, and handed unchanged to
            // retrieveHistoryData once the flag reaches 2.
            final byte[] response = ConnectWifiOperation.getPMHistoryData();

            // The wait runs off the UI thread, and the records are handled back on it.
            new Thread() {
                @Override
                public void run() {
                    int i = 0;

                    while(WifiCommon.mPMHistoryDownload > 0) {

                        try {
                            Thread.sleep(1000);

                            // The value 2 is set outside this class; this loop only reads it.
                            if (WifiCommon.mPMHistoryDownload == 2) {
                                //Device responds.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        retrieveHistoryData(response);
                                    }
                                });
                                // Leaves the loop after handing off, because retrieveHistoryData
                                // and storeHistoryData take the flag back to 0 themselves.
                                break;

                            } else {

                                i++;
                                // Five one-second polls without a response give up, for example
                                // roughly five seconds after the request.
                                if (i == 5) {
                                    WifiCommon.mPMHistoryDownload = 0;
                                    SupportTools.showShortToast("Not got data, please re-try or re-" +
                                            "connect device!", 0);

                                    break;
                                }
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }.start();
        }
    }

    /**
     * Runs only when the flag is 2. A response that is null, shorter than 4 bytes, or whose count
     * is out of range resets the flag to 0 and stops. Otherwise it sets the total and remaining
     * counters, shows progress for a non-zero count, stores the count, and hands the records to
     * storeHistoryData.
     */
    private void retrieveHistoryData(byte[] response) {

        final byte[] countsBuffer = new byte[4];
        byte[] responseBuffer;

        if (WifiCommon.mPMHistoryDownload == 2) {
        /*Got response, the first 4 bytes hold the record count.*/
            if (response == null || response.length < 4) {
                WifiCommon.mPMHistoryDownload = 0;
                return;
            }

            System.arraycopy(response, 0, countsBuffer, 0, 4);

            // The count is the first 4 bytes read little-endian, so bytes 03 00 00 00 give 3.
            int counts = SupportTools.byteArrayToIntLittle(countsBuffer);

            if (!isRecordCountInRange(response, counts)) {
                SupportTools.showShortToast("Not got data, please re-try or re-" +
                        "connect device!", 0);

                WifiCommon.mPMHistoryDownload = 0;
                return;
            }

            // Both the total and the remaining counter are set here, because storeHistoryData
            // builds its indexes from the gap between them.
            WifiCommon.mTotalCounts = counts;
            System.out.println("+++mTotalCounts: " + WifiCommon.mTotalCounts);

            // showProgressBar divides by the total, so it is started only when the total is above
            // 0.
            if(WifiCommon.mTotalCounts > 0) {
                showProgressBar();
            }

            WifiCommon.mTempCounts = WifiCommon.mTotalCounts;

            if(WifiCommon.mTotalCounts == 0x0) {
                SupportTools.showShortToast("No data to show!", 0);

                WifiCommon.mPMHistoryDownload = 0;
                return;
            }

            //Store the record count.
            WifiCommon.mTempDataStore.edit().putInt(WifiCommon.PM_HISTORY_RECORD_COUNTS, WifiCommon.mTotalCounts)
                    .apply();

            // The range check above guarantees response holds 4 * counts bytes after the count. For
            // example, counts 3 gives a 12-byte buffer copied from offset 4 to 15.
            responseBuffer = new byte[4 * (WifiCommon.mTotalCounts)];
            System.arraycopy(response, 4, responseBuffer, 0, responseBuffer.length);

            storeHistoryData(responseBuffer);
        }
    }

    /**
     * Decodes each 4-byte record and stores it under the record key plus its position. That
     * position is total minus remaining, which starts at 0 and rises by one as the remaining
     * counter falls. Once the remaining counter reaches 0, it saves the time, calls
     * FunctionCommon.saveCurrentData and clears the download flag.
     */
    private static void storeHistoryData(byte[] data) {

        byte[] bytesBuffer = new byte[4];

        // The caller sizes the buffer at 4 bytes per record, so this division equals the record
        // count with no remainder.
        int total = data.length / 4;

        //Collect each one data array to convert bytes to interger.
        for (int i = 0; i < total; i++) {

            System.arraycopy(data, (i * 4), bytesBuffer, 0, 4);

            // Example: with total 3, the remaining counter goes 3, 2, 1, so the indexes come out
            // 0, 1, 2.
            int listIndex = WifiCommon.mTotalCounts - WifiCommon.mTempCounts;
            // Each record is a 4-byte little-endian integer.
            int value = SupportTools.byteArrayToIntLittle(bytesBuffer);
            // The value is divided by the hourly scale constant and rounded to a whole number, so
            // any fraction is lost before the float is stored.
            float count = Math.round(value / (float) WifiCommon.ADJUST_POWER_HOUR);
            WifiCommon.mTempDataStore.edit().putFloat(WifiCommon.PM_HISTORY_RECORD + listIndex, count).apply();

            WifiCommon.mTempCounts--;
        }

        // The remaining counter reaches 0 here only if every record was stored; this is also what
        // ends the progress thread's loop.
        if (WifiCommon.mTempCounts == 0x0) {

        /*Record current time and date on saving interval.*/
            long currentTime = System.currentTimeMillis();

            WifiCommon.mTempDataStore.edit().putLong("CURRENT_TIME", currentTime).apply();

            FunctionCommon.saveCurrentData();

            WifiCommon.mPMHistoryDownload = 0;
        }
    }

    /**
     * waitDownload60m blocks for up to ten seconds, so it runs on a worker thread, and the chart
     * opens on the UI thread only after it reports success.
     */
    public void onClickLatest60min(View view) {
        if(mConnected) {
            // The download and its wait run off the UI thread; the chart opens back on it.
            new Thread() {
                @Override
                public void run() {
                    if(!waitDownload60m()) {
                        return;
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent2Latest60m = new Intent(WifiControlActivity.this, LineChartActivity.class);

                            startActivity(intent2Latest60m);
                        }
                    });
                }
            }.start();

        } else {
            connectWifiRemind();
        }
    }

    /**
     * Static and blocking. It sets the 60-minute flag to 1, sends the request and sleeps one
     * second per poll until other code clears the flag. After ten polls it gives up, resets the
     * flag and returns false. A run already in progress also returns false at once.
     */
    public static boolean waitDownload60m() {
        if(WifiCommon.mPMLatest60mDownload > 0) {
            SupportTools.showShortToast("It is running. . . .!", 1);
            return false;

        } else {
            WifiCommon.mPMLatest60mDownload = 1;
            ConnectWifiOperation.getPMLatest60mData();

            int i = 0;

            // The flag is cleared by store60mData once every record is stored, which ends this
            // loop.
            while(WifiCommon.mPMLatest60mDownload > 0) {
                try {
                    Thread.sleep(1000);

                    i++;
                    // An interrupted sleep skips the increment, so the ten-poll limit counts only
                    // completed sleeps.
                    if(i == 10) {
                        WifiCommon.mPMLatest60mDownload = 0;
                        SupportTools.showShortToast("Not got data, please re-try or re-" +
                                "connect device!", 0);

                        return false;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Tells the chart that the latest-60-minute set is the one to draw.
            WifiCommon.PM_DATA_FLAG = WifiCommon.LATEST60M;

            return true;
        }
    }

    /**
     * Parses a latest-60-minute response in the same count-plus-records layout, but only while the
     * flag is 1. On a null, short, out-of-range or zero-count response it returns without clearing
     * the flag, so waitDownload60m runs out its ten polls and reports failure.
     */
    public static void retrieveLatest60mData(byte[] response) {

        final byte[] countsBuffer = new byte[4];
        byte[] responseBuffer;

        if (WifiCommon.mPMLatest60mDownload == 1) {
            if (response == null || response.length < 4) {
                return;
            }

            System.arraycopy(response, 0, countsBuffer, 0, 4);
            int counts = SupportTools.byteArrayToIntLittle(countsBuffer);

            if (!isRecordCountInRange(response, counts)) {
                return;
            }

            // The remaining counter is set first and copied into the total only when it is
            // non-zero.
            WifiCommon.m60mTempCounts = counts;

            if(WifiCommon.m60mTempCounts == 0) {
                return;
            }

            WifiCommon.m60mTotalCounts = WifiCommon.m60mTempCounts;
            // Unlike the history data, the 60-minute count and records go into this meter's
            // settings file, not the temporary store.
            WifiCommon.mDeviceSettingFile.edit().putInt(WifiCommon.PM_LATEST60M_RECORD_COUNTS, WifiCommon
                    .m60mTotalCounts).apply();

            System.out.println("+++m60mTotalCounts: " + WifiCommon.m60mTotalCounts);


            // The range check guarantees 4 * count bytes after the 4-byte header, so the copy
            // stays inside the response.
            responseBuffer = new byte[4 * (WifiCommon.m60mTotalCounts)];
            System.arraycopy(response, 4, responseBuffer, 0, responseBuffer.length);

            store60mData(responseBuffer);
        }
    }

    // The response holds a 4-byte count followed by that many 4-byte records.
    private static boolean isRecordCountInRange(byte[] response, int counts) {
        // The count must fit in the bytes after the header: for a 16-byte response, (16 - 4) / 4 =
        // 3, so counts 0 to 3 pass and 4 fails. A negative count, as when the top byte is 0x80 or
        // above, also fails.
        return counts >= 0 && counts <= (response.length - 4) / 4;
    }

    /**
     * Mirrors storeHistoryData: positions run from 0 upward as the remaining counter falls, each
     * value is divided by the per-minute scale and rounded, and the flag is cleared when the
     * counter reaches 0.
     */
    private static void store60mData(byte[] data) {

        byte[] bytesBuffer = new byte[4];

        int total = data.length / 4;

        //Collect each one data array to convert bytes to interger.
        for (int i = 0; i < total; i++) {

            System.arraycopy(data, (i * 4), bytesBuffer, 0, 4);

            int listIndex = WifiCommon.m60mTotalCounts - WifiCommon.m60mTempCounts;
            // Each record is a 4-byte little-endian integer.
            int value = SupportTools.byteArrayToIntLittle(bytesBuffer);
            float count = Math.round(value / (float) WifiCommon.ADJUST_POWER_MINUTE);
            WifiCommon.mDeviceSettingFile.edit().putFloat(WifiCommon.PM_LATEST60M_RECORD + listIndex, count)
                    .apply();

            WifiCommon.m60mTempCounts--;
        }

        if (WifiCommon.m60mTempCounts == 0x0) {
            WifiCommon.mPMLatest60mDownload = 0;
        }
    }

    public void onClickResetData(View view) {

        if(mConnected) {

            // The reset runs only after the user confirms; the call's result is not used here.
            new AlertDialog.Builder(this).setMessage("Are you sure to reset data?").setTitle
                    ("Data Reset").setCancelable(false).setPositiveButton(R.string.yes, new
                    DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                    ConnectWifiOperation.deviceDataReset();
                }
            }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    //do nothing.
                }
            }).show();

        } else {
            connectWifiRemind();
        }
    }

    public void onClickDeviceSetting(View view) {
        if(mConnected) {
            Intent intent2DeviceSetting = new Intent(this, SaveSettingsActivity.class);
            startActivity(intent2DeviceSetting);

        } else {
            connectWifiRemind();
        }
    }

    public void onClickDeviceTimerSetting(View view) {
        if(mConnected) {

            Intent intent2DeviceTimerSetting = new Intent(this, SelectRelayActivity.class);
            startActivity(intent2DeviceTimerSetting);

        } else {
            connectWifiRemind();
        }
    }

    /**
     * Shows the current state in a confirmation dialog; on yes it asks the meter for the opposite
     * state and handles the meter's reply.
     */
    public void onClickRelay1OnOff(View view) {

        if(mConnected) {
            String status = "OFF";

            if(mRelay1Data == 0x1) {
                status = "ON";
            }

            new AlertDialog.Builder(this).setMessage("Current state is " + status + ", are you " +
                    "sure to change the state?").setTitle("Turn power switch on/off")
                    .setCancelable(false)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                            byte status = mRelay1Data;

                            /*If current state is ON, will it turn OFF, else reverse.*/
                            mRelay1Data = (byte) ((mRelay1Data == 0x01) ? 0x00 : 0x01);

                            // The reply replaces the stored state: 0 or 1 is the new state, and
                            // any other value is handled below.
                            mRelay1Data = ConnectWifiOperation.relayOnOff(mRelay1Data, (byte) 0x01);

                            if(mRelay1Data == 0x0) {

                                mRelay1Btn.setCompoundDrawablesWithIntrinsicBounds(null,
                                        getDrawable(R.drawable.relay_off), null, null);

                            } else if(mRelay1Data == 0x1) {
                                mRelay1Btn.setCompoundDrawablesWithIntrinsicBounds(null,
                                        getDrawable(R.drawable.relay_on), null, null);

                            } else {
                                // A reply of 2 means another client holds the relay, and the toast
                                // names that client's IP. Every other unexpected reply restores
                                // the state saved before the request, with no message. For
                                // example, requesting off from on and getting 2 leaves the state
                                // at 1.
                                if(mRelay1Data == 0x2) {
                                    SupportTools.showShortToast("Relay is locked by IP: " +
                                            ConnectWifiOperation.mLockedIP, 0);
                                }

                                mRelay1Data = status;
                            }
                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            //do nothing.
                        }
                    }).show();

        } else {
            connectWifiRemind();
        }
    }

    /**
     * Same flow as relay 1, but it sends relay number 2 and updates the second button.
     */
    public void onClickRelay2OnOff(View view) {

        if(mConnected) {
            String status = "OFF";

            if(mRelay2Data == 0x1) {
                status = "ON";
            }

            new AlertDialog.Builder(this)
                    .setMessage("Current state is " + status + ", are you sure to change the state?")
                    .setTitle("Turn power switch on/off")
                    .setCancelable(false)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                            byte status = mRelay2Data;

                            /*If current state is ON, will it turn OFF, else reverse.*/
                            mRelay2Data = (byte) ((mRelay2Data == 0x01) ? 0x00 : 0x01);

                            // The reply replaces the stored state: 0 or 1 is the new state, and
                            // any other value is handled below.
                            mRelay2Data = ConnectWifiOperation.relayOnOff(mRelay2Data, (byte) 0x02);

                            if (mRelay2Data == 0x0) {

                                mRelay2Btn.setCompoundDrawablesWithIntrinsicBounds(null,
                                        getDrawable(R.drawable.relay_off), null, null);

                            } else if (mRelay2Data == 0x1) {
                                mRelay2Btn.setCompoundDrawablesWithIntrinsicBounds(null,
                                        getDrawable(R.drawable.relay_on), null, null);

                            } else {
                                // A reply of 2 means another client holds the relay, and the toast
                                // names that client's IP. Every other unexpected reply restores
                                // the state saved before the request, with no message. For
                                // example, requesting off from on and getting 2 leaves the state
                                // at 1.
                                if (mRelay2Data == 0x2) {
                                    SupportTools.showShortToast("Relay is locked by IP: " +
                                            ConnectWifiOperation.mLockedIP, 0);
                                }

                                mRelay2Data = status;
                            }
                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            //do nothing.
                        }
                    }).show();

        } else {
            connectWifiRemind();
        }
    }

    public void onClickDataRestore(View view) {

        if(mConnected) {
            // Unlike reset, the restore is sent without a confirmation dialog.
            ConnectWifiOperation.deviceDataRestore();
        } else {
            connectWifiRemind();
        }
    }

    /**
     * Static percent-complete value shared between the progress thread and the next run; it is
     * reset to 0 after each dialog closes so the next loop starts again.
     */
    private static int mProgressBarStatus = 0x0;

    // Setup progressbar.
    private void showProgressBar() {

        // Created on the UI thread, because retrieveHistoryData runs there, so updates posted to
        // it change the dialog on that thread.
        final Handler progressBarHandler = new Handler();
        final ProgressDialog progressBar = new ProgressDialog(this);

        progressBar.setCancelable(true);
        progressBar.setCanceledOnTouchOutside(false);
        progressBar.setMessage("Retrieving history data...");
        progressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressBar.setProgress(0);
        progressBar.setMax(100);
        progressBar.setProgressDrawable(getDrawable(R.drawable.progress));
        progressBar.show();

        new Thread(new Runnable() {

            @Override
            public void run() {

                while (mProgressBarStatus < 100) {

                    // Percent is stored records times 100 divided by the total. For example, total
                    // 40 with 10 remaining gives 30 * 100 / 40 = 75. The total is above 0 here
                    // because the caller checks it.
                    mProgressBarStatus = (WifiCommon.mTotalCounts - WifiCommon.mTempCounts) * 100
                            / WifiCommon.mTotalCounts;
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Update the progress bar
                    progressBarHandler.post(new Runnable() {

                        @Override
                        public void run() {

                            progressBar.setProgress(mProgressBarStatus);
                        }
                    });

                    // Forces 100 once every record is stored, so integer rounding cannot keep the
                    // loop running.
                    if (WifiCommon.mTempCounts == 0x0) {
                        //if download is finished will close the progress bar
                        mProgressBarStatus = 100;
                    }
                }

                //if download is finished will close the progress bar
                if (mProgressBarStatus >= 100) {
                    try {
                        // Wait 1s before closing the progress bar.
                        Thread.sleep(1000);
                        progressBar.dismiss();

                        //reset progress bar status
                        mProgressBarStatus = 0;

                        // After the dialog closes, the user is shown the history selection for the
                        // data just stored.
                        FunctionCommon.showHistorySelection(WifiControlActivity.this);

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    private void connectWifiRemind() {
        // Shared reminder used by every button handler when the meter is not connected.
        SupportTools.showShortToast("Please first connect to meter device!", 0);
    }
}
