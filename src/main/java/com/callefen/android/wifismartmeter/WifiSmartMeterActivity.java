/*
 * Launcher screen that fills one list from either the LAN scan or the cloud shadow, then opens the
 * chosen meter's control screen. onResume copies the saved cloud settings into AwsIotCommon, and
 * onClickCloudScan checks them before asking the cloud; it then waits on a worker thread for
 * CloudControlActivity.mShadowConnection. WifiCommon.mConnectionMode is set by the last scan or
 * group tap and decides which pair of lists openMeter reads, so a list position only means
 * something for the scan that filled the adapter. Opening a meter or a group screen needs
 * WifiCommon.mFingerPrintCheck, which onCreate sets true when the phone has no fingerprint
 * hardware or no enrolled prints. onClickConfigWifi runs configSoftAp on one thread and watches
 * SupportTools.mProgressBarStatus on another to close its dialog.
 */
package com.callefen.android.wifismartmeter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.callefen.android.wifismartmeter.awsiot.AwsIotCommon;
import com.callefen.android.wifismartmeter.awsiot.CloudControlActivity;
import com.callefen.android.wifismartmeter.awsiot.CloudGroupActivity;
import com.callefen.android.wifismartmeter.awsiot.CloudSettingActivity;
import com.callefen.android.wifismartmeter.common.FunctionCommon;
import com.callefen.android.wifismartmeter.common.WifiCommon;
import com.callefen.android.wifismartmeter.fingerprint.FingerprintHandler;
import com.callefen.android.wifismartmeter.lan.ConnectWifiOperation;
import com.callefen.android.wifismartmeter.lan.LanGroupActivity;
import com.callefen.android.wifismartmeter.lan.WifiControlActivity;
import com.callefen.android.wifismartmeter.utils.SupportTools;

import java.util.List;

/**
 * The launcher: finds meters on the LAN or in the cloud, opens one or the group screens, and gives
 * a new meter the home Wi-Fi.
 */
public class WifiSmartMeterActivity extends Activity {
    // True while configSoftAp runs.
    public static boolean mWifiConfigMode = false;

    /**
     * Holds display names only; an item's position is the index into the address, name and LAN
     * relay/IP lists of the scan that filled it.
     */
    private ArrayAdapter<String> mMeterAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_smart_meter);

        // Only showMeters fills this adapter; onClickCloudScan also clears it before its wait.
        mMeterAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView meterList = findViewById(R.id.meter_list);
        meterList.setAdapter(mMeterAdapter);
        meterList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openMeter(position);
            }
        });

        // A phone with enrolled fingerprints asks for one before any meter opens.
        FingerprintManager manager = getSystemService(FingerprintManager.class);
        // getSystemService can return null where the service does not exist, so all three
        // conditions must hold before authentication starts.
        if (manager != null && manager.isHardwareDetected() && manager.hasEnrolledFingerprints()) {
            new FingerprintHandler(this).startAuth(manager, null);
        } else {
            // With no usable fingerprint setup the check counts as passed, so checkFingerprint
            // lets meters and groups open.
            WifiCommon.mFingerPrintCheck = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The cloud screens read the settings that CloudSettingActivity saves from AwsIotCommon.
        WifiCommon.mCloudDataSetting = getSharedPreferences(WifiCommon.IOT_SETTING_FILE, MODE_PRIVATE);
        SharedPreferences setting = WifiCommon.mCloudDataSetting;
        // A missing key reads as WifiCommon.NOT_YET_SET, which onClickCloudScan treats as unset.
        AwsIotCommon.mCustomerEndpointID = setting.getString(WifiCommon.CUSTOMER_SPECIFIC_ENDPOINT, WifiCommon.NOT_YET_SET);
        AwsIotCommon.mCognitoPoolID = setting.getString(WifiCommon.COGNITO_POOL_ID, WifiCommon.NOT_YET_SET);
        AwsIotCommon.mThingName = setting.getString(WifiCommon.THING_NAME, WifiCommon.NOT_YET_SET);
    }

    public void onClickLanScan(View view) {
        WifiCommon.mConnectionMode = WifiCommon.LAN_MODE;
        // showMeters reads ConnectWifiOperation's lists as soon as scanMeter returns, with no wait
        // in between.
        ConnectWifiOperation.scanMeter();
        showMeters(ConnectWifiOperation.mDeviceAddrs, ConnectWifiOperation.mDeviceNames);
    }

    public void onClickCloudScan(View view) {
        // All three settings must be set. If any one is still NOT_YET_SET, the method returns
        // before the mode or the list changes.
        if (AwsIotCommon.mCustomerEndpointID.equals(WifiCommon.NOT_YET_SET)
                || AwsIotCommon.mCognitoPoolID.equals(WifiCommon.NOT_YET_SET)
                || AwsIotCommon.mThingName.equals(WifiCommon.NOT_YET_SET)) {
            SupportTools.showShortToast("Please set the cloud settings first!", 0);
            return;
        }
        WifiCommon.mConnectionMode = WifiCommon.CLOUD_MODE;
        // The list is emptied before the wait. Otherwise a LAN entry would stay tappable while
        // openMeter already reads the cloud lists.
        mMeterAdapter.clear();
        // The flag is cleared first, so only this scan's shadow can end the wait below.
        CloudControlActivity.mShadowConnection = false;
        CloudControlActivity.mCloudControlActivity.scanMeter();

        // The shadow arrives on the UI thread, so the wait runs beside it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // RESPONSE_TIME_OUT * 10 polls of 100 ms wait about RESPONSE_TIME_OUT seconds. For
                // example, a value of 5 gives 50 polls. The loop ends early once the flag turns
                // true.
                for (int i = 0; i < WifiCommon.RESPONSE_TIME_OUT * 10 && !CloudControlActivity.mShadowConnection; i++) {
                    SupportTools.delayMilliSeconds(100);
                }
                // Adapter changes belong on the UI thread, so the result is posted back there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (CloudControlActivity.mShadowConnection) {
                            showMeters(CloudControlActivity.mDeviceAddrs, CloudControlActivity.mDeviceNames);
                        } else {
                            SupportTools.showShortToast("Cloud has no response.", 0);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Pairs addresses.get(i) with names.get(i), so addresses must be at least as long as names.
     */
    private void showMeters(List<String> addresses, List<String> names) {
        mMeterAdapter.clear();
        for (int i = 0; i < names.size(); i++) {
            mMeterAdapter.add(FunctionCommon.getDeviceName(addresses.get(i), names.get(i)));
        }
    }

    private void openMeter(int position) {
        if (!checkFingerprint()) {
            return;
        }
        boolean lan = WifiCommon.mConnectionMode == WifiCommon.LAN_MODE;
        // The mode comes from the last scan or group tap. If it has changed since the list was
        // filled, position indexes the other source's lists.
        List<String> addresses = lan ? ConnectWifiOperation.mDeviceAddrs : CloudControlActivity.mDeviceAddrs;
        List<String> names = lan ? ConnectWifiOperation.mDeviceNames : CloudControlActivity.mDeviceNames;
        // The selection is passed to the next screen through WifiCommon statics; the Intent
        // carries no extras.
        WifiCommon.mDeviceAddress = addresses.get(position);
        WifiCommon.mRealDeviceName = names.get(position);
        WifiCommon.mDeviceName = FunctionCommon.getDeviceName(WifiCommon.mDeviceAddress, WifiCommon.mRealDeviceName);
        if (lan) {
            // Only the LAN scan keeps relay counts and target IPs, so only this branch copies
            // them.
            WifiCommon.mRelayNumbersOnDevice = ConnectWifiOperation.mRelayCounts.get(position);
            ConnectWifiOperation.mTargetIP = ConnectWifiOperation.mTargetIPs.get(position);
            startActivity(new Intent(this, WifiControlActivity.class));
        } else {
            startActivity(new Intent(this, CloudControlActivity.class));
        }
    }

    public void onClickLanGroup(View view) {
        if (checkFingerprint()) {
            // The group screen sets the mode itself, so no scan has to come first.
            WifiCommon.mConnectionMode = WifiCommon.LAN_MODE;
            startActivity(new Intent(this, LanGroupActivity.class));
        }
    }

    public void onClickCloudGroup(View view) {
        if (checkFingerprint()) {
            WifiCommon.mConnectionMode = WifiCommon.CLOUD_MODE;
            startActivity(new Intent(this, CloudGroupActivity.class));
        }
    }

    public void onClickCloudSetting(View view) {
        startActivity(new Intent(this, CloudSettingActivity.class));
    }

    public void onClickConfigWifi(View view) {
        final String ssid = ((EditText) findViewById(R.id.ssid_edit)).getText().toString();
        final String password = ((EditText) findViewById(R.id.password_edit)).getText().toString();
        final ProgressDialog progressBar = new ProgressDialog(this);
        progressBar.setMessage("Configuring smart meter...");
        // The dialog cannot be cancelled, so it closes only when the watcher thread below sees
        // 100.
        progressBar.setCancelable(false);
        progressBar.show();

        mWifiConfigMode = true;
        // Reset to 0 so the watcher does not see a 100 left from an earlier run and close the
        // dialog at once.
        SupportTools.mProgressBarStatus = 0;
        new Thread(new Runnable() {
            @Override
            public void run() {
                ConnectWifiOperation.configSoftAp(ssid, password);
            }
        }).start();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Polls every 200 ms. If the status never reaches 100, the dialog stays up.
                while (SupportTools.mProgressBarStatus < 100) {
                    SupportTools.delayMilliSeconds(200);
                }
                progressBar.dismiss();
            }
        }).start();
    }

    /**
     * Returns the flag unchanged. The toast is shown only when the check has not passed.
     */
    private boolean checkFingerprint() {
        if (!WifiCommon.mFingerPrintCheck) {
            SupportTools.showShortToast("Please pass the fingerprint check first!", 0);
        }
        return WifiCommon.mFingerPrintCheck;
    }
}
