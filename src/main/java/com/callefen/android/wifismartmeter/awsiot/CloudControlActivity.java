/*
 * Drives a smart meter through AWS IoT. onCreate builds Cognito credentials, an IoT data client
 * and an auto-reconnecting MQTT connection; on Connected it subscribes to the device's host topic
 * and publishes an authentication notify. Button handlers publish JSON "desired" notify documents
 * to the device topic, usually after waitResponse has shown a blocking progress dialog. Each reply
 * arrives on the UI thread through subscribe and is routed by getMessageData, gated by static
 * per-action flags that the sender sets and the handler clears. Shadow reads go through
 * GetShadowTask into meterDataUpdated, and shadow writes go through UpdateShadowTask.
 * checkCloudReady and waitResponse poll shared static state once a second from background threads,
 * while history and latest-60-minute readings are scaled, rounded and saved in SharedPreferences.
 */
package com.callefen.android.wifismartmeter.awsiot;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.callefen.android.wifismartmeter.MyApplication;
import com.callefen.android.wifismartmeter.R;
import com.callefen.android.wifismartmeter.charts.LineChartActivity;
import com.callefen.android.wifismartmeter.common.FunctionCommon;
import com.callefen.android.wifismartmeter.common.RealViewActivity;
import com.callefen.android.wifismartmeter.common.SaveSettingsActivity;
import com.callefen.android.wifismartmeter.common.WifiCommon;
import com.callefen.android.wifismartmeter.timer.SelectRelayActivity;
import com.callefen.android.wifismartmeter.timer.TimerSettingActivity;
import com.callefen.android.wifismartmeter.utils.SupportTools;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttClientStatusCallback;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttManager;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttNewMessageCallback;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttQos;
import com.amazonaws.services.iotdata.AWSIotDataClient;
import com.amazonaws.services.iotdata.model.GetThingShadowRequest;
import com.amazonaws.services.iotdata.model.GetThingShadowResult;
import com.amazonaws.services.iotdata.model.UpdateThingShadowRequest;
import com.amazonaws.services.iotdata.model.UpdateThingShadowResult;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps its connection and request state in static fields, so that state outlives a single
 * instance. It is shared with the static methods publish, init, disconnectAWS and
 * retrieveLatest60mData, and with the public flags other classes can read.
 */
public class CloudControlActivity extends Activity {
    private static final String TAG = "CloudControlActivity";
    /**
     * Shadow JSON keys. A shadow document is read along state.desired.deviceList, then the device
     * name, then a key such as deviceAddress, firmwareVersion or historyData.
     */
    private static final String DEVICE_LIST = "deviceList";
    private static final String DEVICE_ADDRESS = "deviceAddress";
    private static final String MAIL_ADDRESS = "mailAddress";
    private static final String WARNING_WATT = "warningWatt";
    /**
     * Keys that getMessageData looks for as plain substrings. A message is routed by the first key
     * it contains in that method's order, not by where the key appears in the text.
     */
    private static final String DEVICE_RESTART = "restart";
    private static final String RESTORE     = "restore";
    private static final String TIMER       = "timer";
    private static final String AUTHENTICATION = "authentication";
    private static final String RESET       = "reset";
    private static final String FIRMWARE_VERSION = "firmwareVersion";
    /**
     * Request bodies published over MQTT. Each sets state.desired.<key>.notify to "yes", and a
     * reply handled for it carries the same key.
     */
    private static final String RESET_NOTIFY = "{\"state\":{\"desired\":{\"reset\":{\"notify\":\"yes\"}}}}";
    private static final String RESTORE_NOTIFY = "{\"state\":{\"desired\":{\"restore\":{\"notify\":\"yes\"}}}}";
    private static final String RELAY_ON    = "relayOn";
    public static final String REAL_VIEW   = "realView";
    public static final String REAL_VIEW_NOTIFY = "{\"state\":{\"desired\":{\"realView\":{\"notify\":\"yes\"}}}}";
    public static final String LATEST_60MINUTES = "latest60min";
    public static final String LATEST_60MINUTES_NOTIFY = "{\"state\":{\"desired\":{\"latest60min\":{\"notify\":\"yes\"}}}}";
    public static final String HISTORY_DATA   = "historyData";
    public static final String HISTORY_DATA_NOTIFY = "{\"state\":{\"desired\":{\"historyData\":{\"notify\":\"yes\"}}}}";
    public static final String DEVICE_RESTART_NOTIFY = "{\"state\":{\"desired\":{\"restart\":{\"notify\":\"yes\"}}}}";
    /**
     * Includes its own double quotes so meterAuth can drop it into the JSON through %s as a string
     * value.
     */
    private static final String HELLO_METER = "\"hello meter!\"";

    /**
     * Number of one-second polls checkCloudReady makes before giving up, so roughly 15 seconds.
     */
    public static final int CONNECTION_TIME_OUT = 15; // Seconds
    /**
     * One counter shared by the checkCloudReady and waitResponse polling loops; each resets it to
     * 0 before polling.
     */
    private static int mTimeOut = 0;
    /**
     * True while onCreate's status callback reports Reconnecting. publish drops every message
     * while it is set, and the next Connected status clears it.
     */
    private static boolean mCheckReconnect = false;
    // The list to keep all items data
    public static ArrayList<String> mDeviceNames = new ArrayList<>();
    /**
     * Filled by the device-list branch of meterDataUpdated as parallel lists. They are public and
     * static, so other classes can read them once scanMeter's shadow read has filled them.
     */
    public static ArrayList<String> mDeviceAddrs = new ArrayList<>();
    /**
     * Becomes true only when getMessageData handles the first relayOn message. It ends the
     * checkCloudReady wait, makes onCreate skip subscribing again on a later Connected status, and
     * is cleared by init.
     */
    private static boolean mConnected;

    /********************************************************************************/
    /* The Logic of Button Selection                                                */
    /********************************************************************************/

    public static boolean mShadowConnection = false;
    /**
     * Per-action request flags. For history, real view, reset, latest 60 minutes, restore and
     * timer, getMessageData drops a reply unless the matching flag is set, then clears it, so one
     * request accepts one reply. The relay flags are set by the click handlers, but relay replies
     * are handled whether or not they are set.
     */
    private static boolean mRelay1ButtonCheck = false;
    private static boolean mRelay2ButtonCheck = false;
    public static boolean mRealViewButtonCheck = false;
    public static boolean mLatest60ButtonCheck = false;
    public static boolean mHistoryButtonCheck = false;
    private static boolean mTimerButtonCheck = false;
    private static boolean mRestoreButtonCheck = false;
    private static boolean mResetButtonCheck = false;

    /**
     * Last known relay state codes. -1 makes showRelay1Status or showRelay2Status finish the
     * activity, 0 is drawn as off, and 1, 3, 4 and 5 are drawn as on with different drawables.
     */
    private static int mRelay1Data=-1;
    private static int mRelay2Data=-1;
    /**
     * mRelay2Btn is shown only when a relayOn status or report message indicates a second relay.
     */
    private Button mRelay1Btn;
    private Button mRelay2Btn;

    /**
     * When true, a latest-60-minute reply stores its data without starting LineChartActivity
     * again; this class only reads the flag.
     */
    public static boolean mLatest60MinChartFresh=false;

    /**
     * onCreate replaces this with the live instance. From then on, instance methods reached
     * through this field, such as updateTimer, warningMailSetting or scanMeter, act on the
     * on-screen activity.
     */
    public static CloudControlActivity mCloudControlActivity = new CloudControlActivity();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_button_text);

        mRelay1Btn = findViewById(R.id.relay1_onoff);
        mRelay2Btn = findViewById(R.id.relay2_onoff);
        // Stays hidden until a relayOn message shows the device has two relays.
        mRelay2Btn.setVisibility(View.INVISIBLE);

        mCloudControlActivity = this;
        // init resets the static relay count to 1, mConnected and the request flags before a new
        // connection starts, since those statics keep their values from any earlier instance.
        init();

        // This store is where retrieveHistoryData stages history values before saveCurrentData
        // copies them.
        WifiCommon.mTempDataStore =
                getSharedPreferences("TEMP_DATA_STORE", Context.MODE_PRIVATE);

        // Wait until the meter device answers
        checkCloudReady();

        // Initialize the AWS Cognito credentials provider
        AwsIotCommon.credentialsProvider = new CognitoCachingCredentialsProvider(
                MyApplication.getAppContext(), // context
                AwsIotCommon.mCognitoPoolID,   // Identity Pool ID
                AwsIotCommon.MY_REGION         // Region
        );

        // The data client serves the REST shadow reads and writes of GetShadowTask and
        // UpdateShadowTask; MQTT traffic goes through mqttManager instead.
        AwsIotCommon.iotDataClient = new AWSIotDataClient(AwsIotCommon.credentialsProvider);
        AwsIotCommon.iotDataClient.setEndpoint(AwsIotCommon.mCustomerEndpointID);
        // A new random UUID on each creation, since an MQTT broker drops an earlier session that
        // connects with the same client id.
        AwsIotCommon.clientId = UUID.randomUUID().toString();

        // Set MQTT Client
        AwsIotCommon.mqttManager = new AWSIotMqttManager(AwsIotCommon.clientId, AwsIotCommon.mCustomerEndpointID);
        // With auto-reconnect on, the status callback can report Reconnecting and then Connected
        // again; mCheckReconnect tracks that window.
        AwsIotCommon.mqttManager.setAutoReconnect(true);

        // Fetch the temporary credentials from the Cognito service
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs off the UI thread because fetching Cognito credentials is a network call.
                // The result is stored in AwsIotCommon, while connect below is given the provider
                // itself.
                AwsIotCommon.awsCredentials = AwsIotCommon.credentialsProvider.getCredentials();
            }
        }).start();

        Log.d(TAG, "clientId = " + AwsIotCommon.clientId);
        // Cleared before connecting, so publish is not blocked by a reconnect state left over from
        // an earlier instance.
        mCheckReconnect = false;
        try {
            // Connect to AWS IoT
            AwsIotCommon.mqttManager.connect(AwsIotCommon.credentialsProvider, new AWSIotMqttClientStatusCallback() {
                @Override
                public void onStatusChanged(final AWSIotMqttClientStatus status,
                                            final Throwable throwable) {
                    Log.d(TAG, "Status = " + String.valueOf(status));
                    // Status handling is posted to the UI thread, so subscribe and meterAuth run
                    // there, one after the other.
                    CloudControlActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (status == AWSIotMqttClientStatus.Connecting) {
                                Log.d(TAG, "Connecting...");
                            } else if (status == AWSIotMqttClientStatus.Connected) {
                                Log.d(TAG, "Connected");
                                // Subscribing first lets the host topic receive the device's
                                // answer to the authentication notify. Once mConnected is true, a
                                // Connected status after a reconnect skips both steps.
                                if (!mConnected) {
                                    subscribe();
                                    meterAuth();
                                }

                                mCheckReconnect = false;
                            } else if (status == AWSIotMqttClientStatus.Reconnecting) {
                                if (throwable != null) {
                                    Log.e(TAG, "Connection error.", throwable);
                                }
                                Log.d(TAG, "Reconnecting");
                                // While this is set, publish drops messages; the next Connected
                                // status clears it.
                                mCheckReconnect = true;
                            } else if (status == AWSIotMqttClientStatus.ConnectionLost) {
                                if (throwable != null) {
                                    Log.e(TAG, "Connection error.", throwable);
                                    throwable.printStackTrace();
                                }
                                Log.d(TAG, "Disconnected");
                            } else {
                                Log.d(TAG, "Disconnected");
                            }
                        }
                    });
                }
            });
        } catch (final Exception e) {
            Log.e(TAG, "Connection error.", e);
        }
    }

    @Override
    protected void onResume() {
        // Restores the ready title when returning from another screen. On first start, the title
        // is set in getMessageData when the device first answers.
        if(mConnected) {
            Log.i(TAG, "---WifiCommon.mDeviceName: " + WifiCommon.mDeviceName);
            String title = WifiCommon.CLOUD_CONNECTION_METHOD + WifiCommon.mDeviceName + " is ready";
            if (getActionBar() != null) {
                getActionBar().setDisplayHomeAsUpEnabled(true);
                getActionBar().setTitle(title);
            }
        }
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unsubscribes the host topic and disconnects the MQTT manager held in AwsIotCommon.
        disconnectAWS();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Only the restart item is handled here, and it publishes without waitResponse. The
        // device's reply goes to the restart branch of getMessageData, which finishes the activity
        // on success.
        if (id == R.id.action_device_restart) {
            new AlertDialog.Builder(this).setMessage("Restored data? Are you sure to restart device?")
                    .setTitle("Device Restart")
                    .setCancelable(false)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            publish(DEVICE_RESTART_NOTIFY);
                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    })
                    .show();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_cloud_control, menu);
        // The firmware version is shown only after mConnected. meterDataUpdated stores the version
        // and calls invalidateOptionsMenu, which rebuilds this menu with the version in the title.
        if(mConnected) {
            MenuItem mitem = menu.findItem(R.id.action_device_fw_version);
            mitem.setTitle(getString(R.string.menu_fw_version) + " " + WifiCommon.mDeviceFirmwareVersion);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Handles a shadow document fetched by GetShadowTask. The specify argument picks the branch by
     * substring, checked in the order firmware version, device list, history data. Each branch
     * walks state.desired.deviceList, and a JSON error is only logged.
     */
    public void meterDataUpdated(String result, String specify) {
        // Display specific data in log
        if (specify.contains(FIRMWARE_VERSION)) {
            try {
                // Parses only when the shadow text mentions the device's real name. The version is
                // then kept in WifiCommon and in the preferences file named by the device address.
                if(result.contains(WifiCommon.mRealDeviceName)) {
                    JSONObject allObject = new JSONObject(result);
                    JSONObject stateObject = allObject.getJSONObject("state");
                    JSONObject desiredObject = stateObject.getJSONObject("desired");
                    JSONObject deviceListObject = desiredObject.getJSONObject(DEVICE_LIST);
                    JSONObject deviceObject = deviceListObject.getJSONObject(WifiCommon.mRealDeviceName);
                    WifiCommon.mDeviceFirmwareVersion = deviceObject.getString(FIRMWARE_VERSION);
                    // This also points WifiCommon.mDeviceSettingFile at that device's file, which
                    // retrieveLatest60mData later writes through.
                    WifiCommon.mDeviceSettingFile = getSharedPreferences(WifiCommon.mDeviceAddress, Context.MODE_PRIVATE);
                    WifiCommon.mDeviceSettingFile.edit().putString(WifiCommon.DEVICE_FIRMWARE_VERSION, WifiCommon.mDeviceFirmwareVersion).apply();
                    Log.i(TAG, String.format("Specified data: %s", WifiCommon.mDeviceFirmwareVersion));
                    // In order to update menu item title.
                    invalidateOptionsMenu();
                }
            } catch (JSONException e) {
                Log.e(TAG, "JSON format is illegal");
            }
        } else if (specify.contains(DEVICE_LIST)) {
            // Both lists are emptied before parsing, so they hold only this shadow's devices. If
            // parsing throws partway, they keep the entries added so far and mShadowConnection
            // stays unchanged.
            mDeviceNames.clear();
            mDeviceAddrs.clear();
            try {
                if(result.contains(DEVICE_LIST)) {
                    JSONObject allObject = new JSONObject(result);
                    JSONObject stateObject = allObject.getJSONObject("state");
                    JSONObject desiredObject = stateObject.getJSONObject("desired");
                    JSONObject deviceListObject = desiredObject.getJSONObject(DEVICE_LIST);
                    Log.i(TAG, "+++deviceListObject: " + deviceListObject.toString());
                    JSONArray deviceNames = deviceListObject.names();

                    // Names and addresses are appended together, so index i refers to the same
                    // device in both lists. An empty device list has no names and adds none.
                    for(int i=0; deviceNames != null && i<deviceNames.length(); i++) {
                        Log.i(TAG, String.format("Specified data: %s", deviceNames.get(i).toString()));
                        mDeviceNames.add(deviceNames.get(i).toString());
                        Log.i(TAG, String.format("Specified data: %s",
                                deviceListObject.getJSONObject(deviceNames.get(i).toString()).getString(DEVICE_ADDRESS)));
                        mDeviceAddrs.add(deviceListObject.getJSONObject(deviceNames.get(i).toString()).getString(DEVICE_ADDRESS));
                    }
                    // Marks that the device list has been read from the shadow; a successful
                    // restart reply clears it.
                    mShadowConnection = true;
                }
            } catch (JSONException e) {
                Log.e(TAG, "JSON format is illegal");
            }
        } else if (specify.contains(HISTORY_DATA)) {
            try {
                // Only the entry whose name equals WifiCommon.mRealDeviceName is used, and the
                // loop stops after it. Unlike the MQTT path, this branch does not check
                // mHistoryButtonCheck.
                if(result.contains(DEVICE_LIST)) {
                    JSONObject allObject = new JSONObject(result);
                    JSONObject stateObject = allObject.getJSONObject("state");
                    JSONObject desiredObject = stateObject.getJSONObject("desired");
                    JSONObject deviceListObject = desiredObject.getJSONObject(DEVICE_LIST);
                    Log.i(TAG, "+++deviceListObject: " + deviceListObject.toString());
                    JSONArray deviceNames = deviceListObject.names();

                    for(int i=0; deviceNames != null && i<deviceNames.length(); i++) {
                        if(deviceNames.get(i).toString().equals(WifiCommon.mRealDeviceName)) {
                            JSONArray jsonArray = deviceListObject.getJSONObject(deviceNames.get(i).toString()).getJSONArray(HISTORY_DATA);
                            int[] data = new int[jsonArray.length()];

                            // An array of exactly [-1] is the no-data marker that onClickResetData
                            // writes to the shadow, so it shows a toast instead of saving. Any
                            // other array is copied element by element; for example, [12, 7]
                            // becomes data {12, 7}.
                            if( (data.length == 1) && (jsonArray.getInt(0) == -1)) {
                                SupportTools.showShortToast("No data to show!", Toast.LENGTH_SHORT);
                                return;
                            }

                            for (int j = 0; j < data.length; j++) {
                                data[j] = jsonArray.getInt(j);
                            }

                            SupportTools.showIntData(data);
                            // Save history data
                            retrieveHistoryData(data);
                            break;
                        }
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, "JSON format is illegal");
            }
        }
    }

    /**
     * Parses every MQTT reply with Gson into MeterJSONFormat, then takes one branch by the first
     * key the raw text contains, in the order historyData, realView, reset, latest60min, relayOn,
     * restore, timer, restart, mailAddress, warningWatt. Because the test is a plain substring
     * match, a message that mentions an earlier key is handled only by that earlier branch.
     */
    private void getMessageData(String message) {
        MeterJSONFormat parser = new Gson().fromJson(message, MeterJSONFormat.class);

        if(message.contains(HISTORY_DATA)) {
            if(!mHistoryButtonCheck) return;
            mHistoryButtonCheck = false;

            // A first element of -1 is the device's no-data marker. Otherwise the array is shown
            // and saved through retrieveHistoryData.
            int[] aryData = parser.state.desired.historyData.reply.data;
            if (aryData[0]==-1) {
                SupportTools.showShortToast("No data to show!", Toast.LENGTH_SHORT);
            } else {
                SupportTools.showIntData(aryData);
                retrieveHistoryData(aryData);
            }
        } else if(message.contains(REAL_VIEW)) {
            if(!mRealViewButtonCheck) return;
            mRealViewButtonCheck = false;

            // Copies exactly WifiCommon.mIotRealData.length values, so the reply must carry at
            // least that many or arraycopy throws. The log line below reads indexes 0 to 4.
            System.arraycopy(parser.state.desired.realView.reply.data, 0, WifiCommon.mIotRealData, 0, WifiCommon.mIotRealData.length);

            Log.i(TAG, String.format("Specified data: %d, %d, %d, %d, %d", WifiCommon.mIotRealData[0], WifiCommon.mIotRealData[1], WifiCommon.mIotRealData[2], WifiCommon.mIotRealData[3], WifiCommon.mIotRealData[4]));

        } else if(message.contains(RESET)) {
            if(!mResetButtonCheck) return;
            mResetButtonCheck = false;

            int result = parser.state.desired.reset.reply;
            Log.i(TAG, String.format("Specified data: %d", result));
            if(result == 1) {
                SupportTools.showLongToast("Data reset is OK.", Toast.LENGTH_LONG);
            } else {
                SupportTools.showLongToast("Data reset is failed!", Toast.LENGTH_LONG);
            }
        } else if(message.contains(LATEST_60MINUTES)) {
            if(!mLatest60ButtonCheck) return;
            mLatest60ButtonCheck = false;
            // The reply is copied into a new array of its own length, then checked for the -1
            // no-data marker in the first slot.
            int length = parser.state.desired.latest60min.reply.data.length;
            int[] data = new int[length];

            System.arraycopy(parser.state.desired.latest60min.reply.data, 0, data, 0, length);

            if (data[0]==-1) {
                SupportTools.showShortToast("No data to show!", Toast.LENGTH_SHORT);
            } else {
                SupportTools.showIntData(data);
                // retrieveLatest60mData is static and writes through
                // WifiCommon.mDeviceSettingFile, which must already be assigned; in this class
                // that happens in meterDataUpdated or saveCurrentData.
                retrieveLatest60mData(data);
                // Draw power data of latest 60 minutes
                if(!mLatest60MinChartFresh)
                    startActivity(new Intent(this, LineChartActivity.class));
            }
        } else if(message.contains(RELAY_ON)) {
            // Three relayOn forms are handled. reply answers a toggle, status lists every relay's
            // state with its length giving the relay count, and report carries a state together
            // with a relay selector.
            if(message.contains("reply")) {
                mRelay1ButtonCheck = false;
                // The byte cast keeps only the low 8 bits, so a reply of 1 stays 1, while 255
                // would become -1 and make showRelay1Status finish the activity.
                mRelay1Data = (byte)parser.state.desired.relayOn.reply;

                Log.i(TAG, String.format("mRelay1ButtonCheck data: %d", mRelay1Data));

                showRelay1Status();
            } else if(message.contains("status")) {
                //relay 1 AND 2
                WifiCommon.mRelayNumbersOnDevice= parser.state.desired.relayOn.status.length;
                // For example, status [1, 0] sets the count to 2, shows the second button, and
                // draws relay 1 on and relay 2 off. Any length other than 1 or 2 only updates the
                // count.
                int data [] = new int[WifiCommon.mRelayNumbersOnDevice];
                System.arraycopy(parser.state.desired.relayOn.status, 0, data, 0, WifiCommon.mRelayNumbersOnDevice);
                //relay = 1
                if(WifiCommon.mRelayNumbersOnDevice == 1) {
                    mRelay1Data = data[0];
                    showRelay1Status();
                } else if(WifiCommon.mRelayNumbersOnDevice == 2){
                    mRelay2Btn.setVisibility(View.VISIBLE);
                    mRelay1Data = data[0];
                    showRelay1Status();
                    mRelay2Data = data[1];
                    showRelay2Status();
                }
            } else if(message.contains("report")) {
                //relay 1 AND 2
                int[] status = parser.state.desired.relayOn.report;

                // status[0] is the state and status[1] selects the relay: 1 or 2 updates that
                // relay, and 0 applies the same state to both. For example, [0, 2] turns only
                // relay 2's icon off.
                if(status[1] == 1) {
                    mRelay1Data = status[0];
                    showRelay1Status();
                } else if(status[1] == 2){
                    mRelay2Btn.setVisibility(View.VISIBLE);
                    mRelay2Data = status[0];
                    showRelay2Status();
                } else if(status[1] == 0) {
                    mRelay2Btn.setVisibility(View.VISIBLE);
                    mRelay1Data = status[0];
                    showRelay1Status();
                    mRelay2Data = status[0];
                    showRelay2Status();
                }
            }

            // Display the results
            if(!mConnected) {
                // The first relayOn message of any form marks the device ready. It ends
                // checkCloudReady's wait, requests the firmware version from the shadow, and sets
                // the title once.
                mConnected = true;
                getShadowData(FIRMWARE_VERSION);
                SupportTools.showShortToast("Device is ready.", Toast.LENGTH_LONG);
                String title = WifiCommon.CLOUD_CONNECTION_METHOD + WifiCommon.mDeviceName + " is ready";
                if (getActionBar() != null) {
                    getActionBar().setDisplayHomeAsUpEnabled(true);
                    getActionBar().setTitle(title);
                }
            }
        } else if(message.contains(RESTORE)) {
            if(!mRestoreButtonCheck) return;
            mRestoreButtonCheck = false;

            int result = parser.state.desired.restore.reply;
            Log.i(TAG, String.format("Specified data: %d", result));
            if(result == 1) {
                SupportTools.showLongToast("Data restore is OK.", Toast.LENGTH_LONG);
            } else {
                SupportTools.showLongToast("Data restore is failed!", Toast.LENGTH_LONG);
            }
        } else if(message.contains(TIMER)) {
            if(!mTimerButtonCheck) return;
            mTimerButtonCheck = false;

            int result = parser.state.desired.timer.reply;
            Log.i(TAG, String.format("Specified data: %d", result));
            if(result == 1) {
                // Set and cancel share the same reply code; TimerSettingActivity.mCancelTimer,
                // read here, decides which success message appears.
                if(TimerSettingActivity.mCancelTimer)
                    SupportTools.showLongToast("Timer CANCEL is OK!", Toast.LENGTH_LONG);
                else
                    SupportTools.showLongToast("Timer SETTING is OK.", Toast.LENGTH_LONG);
            } else {
                SupportTools.showLongToast("Timer SETTING is FAILED!", Toast.LENGTH_LONG);
            }
        } else if(message.contains(DEVICE_RESTART)) {
            // Restart replies are not gated by a flag, and codes other than 1 are ignored. On 1,
            // the activity returns RESULT_OK to its caller and finishes, which disconnects in
            // onDestroy.
            int result = parser.state.desired.restart.reply;
            if(result == 1 ) {
                SupportTools.showLongToast("Device is restarting. please wait a minute.", Toast.LENGTH_LONG);
                mShadowConnection=false; //Shadow will re-get device name
                this.setResult(RESULT_OK);
                finish();
            }
        } else if(message.contains(MAIL_ADDRESS)) {
            // Mail address and warning watt replies are not gated either. Only a success code of 1
            // is reported; other codes produce no message.
            int result = parser.state.desired.mailAddress.reply;
            Log.i(TAG, String.format("Specified data: %d", result));
            if(result == 1) {
                SupportTools.showLongToast("Mail address setting is successful.", Toast.LENGTH_LONG);
            }
        } else if(message.contains(WARNING_WATT)) {
            int result = parser.state.desired.warningWatt.reply;
            Log.i(TAG, String.format("Specified data: %d", result));
            if(result == 1) {
                SupportTools.showLongToast("Warning watt setting is successful.", Toast.LENGTH_LONG);
            }
        }
    }

    /**
     * Maps the relay 1 code to an icon: 0 is off, and 3, 4 and 5 are the yellow, orange and red on
     * icons. -1 finishes the activity, and 2 or any other unlisted code leaves the current icon.
     */
    private void showRelay1Status() {
        if (mRelay1Data==-1 ) {
            finish();
        } else if (mRelay1Data==0) {
            mRelay1Btn.setCompoundDrawablesWithIntrinsicBounds(
                    null, getDrawable(R.drawable.relay_off), null, null);
        } else if (mRelay1Data==1) {
            mRelay1Btn.setCompoundDrawablesWithIntrinsicBounds(
                    null, getDrawable(R.drawable.relay_on), null, null);
        } else if (mRelay1Data==3) {
            mRelay1Btn.setCompoundDrawablesWithIntrinsicBounds(
                    null, getDrawable(R.drawable.relay_on_yellow), null, null);
        } else if (mRelay1Data==4) {
            mRelay1Btn.setCompoundDrawablesWithIntrinsicBounds(
                    null, getDrawable(R.drawable.relay_on_orange), null, null);
        } else if (mRelay1Data==5) {
            mRelay1Btn.setCompoundDrawablesWithIntrinsicBounds(
                    null, getDrawable(R.drawable.relay_on_red), null, null);
        }
    }

    /**
     * Same mapping as showRelay1Status, applied to the second button and mRelay2Data.
     */
    private void showRelay2Status() {
        if (mRelay2Data==-1 ) {
            finish();
        } else if (mRelay2Data==0) {
            mRelay2Btn.setCompoundDrawablesWithIntrinsicBounds(
                    null, getDrawable(R.drawable.relay_off), null, null);
        } else if (mRelay2Data==1) {
            mRelay2Btn.setCompoundDrawablesWithIntrinsicBounds(
                    null, getDrawable(R.drawable.relay_on), null, null);
        } else if (mRelay2Data==3) {
            mRelay2Btn.setCompoundDrawablesWithIntrinsicBounds(
                    null, getDrawable(R.drawable.relay_on_yellow), null, null);
        } else if (mRelay2Data==4) {
            mRelay2Btn.setCompoundDrawablesWithIntrinsicBounds(
                    null, getDrawable(R.drawable.relay_on_orange), null, null);
        } else if (mRelay2Data==5) {
            mRelay2Btn.setCompoundDrawablesWithIntrinsicBounds(
                    null, getDrawable(R.drawable.relay_on_red), null, null);
        }
    }

    /**
     * Publishes authentication.notify with the quoted greeting to the device topic, right after
     * subscribing. In this class the device counts as ready only when a relayOn message follows.
     */
    private void meterAuth() {
        String update = String.format("{\"state\":{\"desired\":{\"authentication\":{\"notify\":%s}}}}",
                HELLO_METER);
        Log.i(TAG, update);
        publish(update);
    }

    public void updateTimer(int[] data) {
        // The reply is accepted only while this flag is set. TimerSettingActivity.mCancelTimer
        // chooses between the cancel and set messages.
        mTimerButtonCheck = true;
        try {
            // JSONArray of an int[] produces plain array text; for example, {8, 30} becomes
            // [8,30], which is placed under timer.notify.data.
            JSONArray jsonAry = new JSONArray(data);
            //{"state":{"desired":{"timer":{"notify":{"data":[]}}}}}
            String update = String.format("{\"state\":{\"desired\":{\"timer\":{\"notify\":{\"data\":%s}}}}}", jsonAry.toString());
            Log.i(TAG, update);
            // waitResponse runs before publish, as in every waiting sender here, so its dialog and
            // cleared response flag are in place before any reply can arrive.
            waitResponse();
            publish(update);
        } catch (JSONException e) {
            Log.e(TAG, "JSON format is illegal");
        }
    }

    /**
     * Starts an asynchronous REST write of a full shadow state document for the current thing. The
     * outcome is only logged, and nothing waits for it.
     */
    private void updateThingData(String update) {
        UpdateShadowTask task = new UpdateShadowTask();
        task.setThingName(AwsIotCommon.mThingName);
        task.setState(update);
        task.execute();
    }

    /**
     * Starts an asynchronous shadow read. The document reaches meterDataUpdated with specify only
     * if AwsIotCommon.mThingName still matches when it returns.
     */
    public void getShadowData(String specify) {
        new GetShadowTask(AwsIotCommon.mThingName, specify).execute();
    }

    private void subscribe() {
        // Replies are read from "<real name>: publish to host" and requests go to "<real name>:
        // publish to device" (see publish). Both topics therefore depend on
        // WifiCommon.mRealDeviceName being set before connecting.
        final String topic = WifiCommon.mRealDeviceName + ": publish to host";
        Log.d(TAG, "topic = " + topic);

        try {
            AwsIotCommon.mqttManager.subscribeToTopic(topic, AWSIotMqttQos.QOS0,
                    new AWSIotMqttNewMessageCallback() {
                        @Override
                        public void onMessageArrived(final String topic, final byte[] data) {
                            CloudControlActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        String message = new String(data, "UTF-8");
                                        Log.d(TAG, "Message arrived:");
                                        Log.d(TAG, "   Topic: " + topic);
                                        Log.d(TAG, " Message: " + message);
                                        // Any message on this topic, whatever its kind or flag,
                                        // sets the response flag that ends a running waitResponse
                                        // poll.
                                        WifiCommon.mCheckResponse = true;

                                        checkReplyMessage(message);
                                    } catch (UnsupportedEncodingException e) {
                                        Log.e(TAG, "Message encoding error.", e);
                                    }
                                }
                            });
                        }
                    });
        } catch (Exception e) {
            Log.e(TAG, "Subscription error.", e);
        }
    }

    private void checkReplyMessage(String message) {
        getMessageData(message);
    }

    /**
     * Being static, it can be called without an instance. Messages are dropped while a reconnect
     * is in progress, and QoS 0 means at most one delivery with no acknowledgement, so a lost
     * request shows up only as a waitResponse time-out.
     */
    public static void publish(String msg) {
        if(mCheckReconnect) {
            Log.i(TAG, "Reconnecting, ignore publish: ");
            return;
        }
        Log.i(TAG, "publish message: " + msg);
        String topic = WifiCommon.mRealDeviceName + ": publish to device";
        try {
            AwsIotCommon.mqttManager.publishString(msg, topic, AWSIotMqttQos.QOS0);
        } catch (Exception e) {
            Log.e(TAG, "Publish error.", e);
        }
    }

    /** Real View */
    public void onClickRealView(View view) {
        // The request is published and RealViewActivity starts straight away without waitResponse;
        // the reply later fills WifiCommon.mIotRealData.
        mRealViewButtonCheck = true;
        Log.i(TAG, REAL_VIEW_NOTIFY);
        publish(REAL_VIEW_NOTIFY);

        // Start RealViewActivity
        startActivity(new Intent(this, RealViewActivity.class));
    }

    /**
     * The flag is set before the source is chosen. Only the Device path has its reply gated by it;
     * the Cloud path reads the shadow through meterDataUpdated, which does not check it.
     */
    public void onClickHistoryDataSelection(View view) {
        // Show Select History data from where?
        mHistoryButtonCheck = true;

        new AlertDialog.Builder(this).setMessage("Please select history data com from")
                .setTitle("History data")
                .setCancelable(true)
                .setPositiveButton("Device", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // mDataFrom records the chosen source in shared WifiCommon state.
                        WifiCommon.mDataFrom = "Device";
                        Log.i(TAG, HISTORY_DATA_NOTIFY);
                        waitResponse();
                        publish(HISTORY_DATA_NOTIFY);
                    }
                })
                .setNegativeButton("Cloud", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        WifiCommon.mDataFrom = "Cloud";
                        getShadowData(HISTORY_DATA);
                    }
                })
                .show();
    }

    /**
     * Stages history values in TEMP_DATA_STORE under PM_HISTORY_RECORD plus an index, together
     * with the count and the current time, then has saveCurrentData copy them. The index starts at
     * 0 and rises by one per element, because mTempCounts starts equal to mTotalCounts and drops
     * by one each pass; three values use indexes 0, 1 and 2.
     */
    private void retrieveHistoryData(int[] historyData) {
        int i;
        float power;

        WifiCommon.mTotalCounts = historyData.length;
        System.out.println("+++WifiCommon.mTotalCounts = " + WifiCommon.mTotalCounts);

        // Initially, both are identical
        WifiCommon.mTempCounts = WifiCommon.mTotalCounts;

        // An empty array stores nothing, leaving earlier counts and records in place, and skips
        // saveCurrentData and its selection dialog.
        if(WifiCommon.mTotalCounts == 0) return;

        WifiCommon.mTempDataStore.edit().putInt(WifiCommon.PM_HISTORY_RECORD_COUNTS, WifiCommon.mTotalCounts).apply();

        for(i=0; i<historyData.length; i++) {
            int index = WifiCommon.mTotalCounts - WifiCommon.mTempCounts;
            // Math.round returns a whole number, so the stored float has no fraction; a quotient
            // of 2.6 is stored as 3.0 and 2.4 as 2.0.
            power = Math.round((float) historyData[i] / WifiCommon.ADJUST_POWER_HOUR);
            WifiCommon.mTempDataStore.edit().putFloat(WifiCommon.PM_HISTORY_RECORD + index, power).apply();
            WifiCommon.mTempCounts--;
        }

        // The save time is kept under CURRENT_TIME so saveCurrentData can copy it to the device's
        // file.
        long currentTime = System.currentTimeMillis();
        WifiCommon.mTempDataStore.edit().putLong("CURRENT_TIME", currentTime).apply();

        // Store data permanently
        saveCurrentData();
    }

    /**
     * Copies mTotalCounts history records, their count and the saved time from TEMP_DATA_STORE
     * into the preferences file named by WifiCommon.mDeviceAddress, then opens the history
     * selection. A record missing from the store reads as 0. Both files are reopened through the
     * application context, and each value is written with its own apply.
     */
    private void saveCurrentData() {
        WifiCommon.mDeviceSettingFile = MyApplication.getAppContext()
                .getSharedPreferences(WifiCommon.mDeviceAddress, Context.MODE_PRIVATE);
        WifiCommon.mTempDataStore =
                MyApplication.getAppContext().getSharedPreferences("TEMP_DATA_STORE", Context.MODE_PRIVATE);

        for(int i=0; i<WifiCommon.mTotalCounts; i++) {
            float tempPower = WifiCommon.mTempDataStore.getFloat(WifiCommon.PM_HISTORY_RECORD + i, 0);
            WifiCommon.mDeviceSettingFile.edit().putFloat(WifiCommon.PM_HISTORY_RECORD + i, tempPower).apply();
        }
        WifiCommon.mDeviceSettingFile.edit().putInt(WifiCommon.PM_HISTORY_RECORD_COUNTS, WifiCommon.mTotalCounts).apply();

        long currentTime = WifiCommon.mTempDataStore.getLong("CURRENT_TIME", 0);
        WifiCommon.mDeviceSettingFile.edit().putLong("CURRENT_TIME", currentTime).apply();

        // Show selecting history time types
        FunctionCommon.showHistorySelection(this);
    }

    /** Latest 60 minutes */
    public void onClickLatest60min(View view) {
        // PM_DATA_FLAG is set after publish but still before any reply is handled, since replies
        // run on the UI thread only once this click handler returns.
        mLatest60ButtonCheck = true;
        Log.i(TAG, LATEST_60MINUTES_NOTIFY);
        waitResponse();
        publish(LATEST_60MINUTES_NOTIFY);

        // 3: latest 60 minute graph
        WifiCommon.PM_DATA_FLAG = WifiCommon.LATEST60M;
    }

    /**
     * Stores each latest-60-minute value directly in the device's preferences file, under
     * PM_LATEST60M_RECORD plus an index, after writing the count. Values are divided by
     * WifiCommon.ADJUST_POWER_MINUTE and rounded like history values, and indexes run 0, 1, 2 as
     * m60mTempCounts counts down. An empty array returns before any write and leaves
     * m60mTotalCounts unchanged.
     */
    public static void retrieveLatest60mData(int[] tempData) {
        int i;
        float power;

        WifiCommon.m60mTempCounts = tempData.length;
        if(WifiCommon.m60mTempCounts == 0) return;
        WifiCommon.m60mTotalCounts = WifiCommon.m60mTempCounts;
        WifiCommon.mDeviceSettingFile.edit().putInt(WifiCommon.PM_LATEST60M_RECORD_COUNTS, WifiCommon.m60mTotalCounts).apply();
        System.out.println("+++m60mTotalCounts: " + WifiCommon.m60mTotalCounts);

        for(i=0; i<tempData.length; i++) {
            int index = WifiCommon.m60mTotalCounts - WifiCommon.m60mTempCounts;
            power = Math.round((float) tempData[i] / WifiCommon.ADJUST_POWER_MINUTE);
            WifiCommon.mDeviceSettingFile.edit().putFloat(WifiCommon.PM_LATEST60M_RECORD + index, power).apply();
            WifiCommon.m60mTempCounts--;
        }
    }

    /**
     * On Yes, writes the no-data marker [-1] into this device's historyData in the shadow, so a
     * later Cloud history read shows no data, then sends the reset notify to the device.
     * updateThingData only starts a background task, so the 200 ms pause runs while that write may
     * still be in progress.
     */
    public void onClickResetData(View view) {
        mResetButtonCheck = true;
        new AlertDialog.Builder(this).setMessage("Are you sure to reset data?")
                .setTitle("Data Reset")
                .setCancelable(false)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        waitResponse();
                        String resetAll = String.format(
                                "{\"state\":{\"desired\":{\"deviceList\":{\"%s\":{\"historyData\":[-1]}}}}}",
                                WifiCommon.mRealDeviceName);
                        Log.i(TAG, resetAll);
                        updateThingData(resetAll);
                        SupportTools.delayMilliSeconds(200);
                        Log.i(TAG, RESET_NOTIFY);
                        publish(RESET_NOTIFY);
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                })
                .show();
    }

    public void onClickDeviceSetting(View view) {
        // Open the data setting for the device
        startActivity(new Intent(this, SaveSettingsActivity.class));
    }

    public void onClickDeviceTimerSetting(View view) {
        // Go to SelectRelayActivity
        startActivity(new Intent(this, SelectRelayActivity.class));
    }

    public void onClickRelay1OnOff(View view) {
        mRelay1ButtonCheck = true;
        String state = "OFF";

        // Any code of 1 or more counts as on, so relay codes 3, 4 and 5 are also switched off.
        if (mRelay1Data>=1) {
            state = "ON";
        }

        new AlertDialog.Builder(this).setMessage("Current state is " + state +
                ", are you sure to change the state?")
                .setTitle("Turn power switch on/off")
                .setCancelable(false)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        int toggleRelay = 0;
                        String relayOnOff = null;

                        if (mRelay1Data>=1) {
                            toggleRelay = 0;
                        } else {
                            toggleRelay = 1;
                        }

                        // A one-relay device takes relayOn.notify with the target state, for
                        // example 0. A two-relay device takes relayOn.action as [state, relay],
                        // here [0, 1] or [1, 1].
                        if(WifiCommon.mRelayNumbersOnDevice==1) {
                            relayOnOff = String.format(Locale.US, "{\"state\":{\"desired\":{\"relayOn\":{\"notify\":%d}}}}", toggleRelay);
                            Log.i(TAG, relayOnOff);
                        } else if(WifiCommon.mRelayNumbersOnDevice==2) {
                            int[] relayData = {toggleRelay, 1};
                            try {
                                JSONArray jsonAry = new JSONArray(relayData);

                                relayOnOff = String.format(Locale.US, "{\"state\":{\"desired\":{\"relayOn\":{\"action\":%s}}}}", jsonAry.toString());
                                Log.i(TAG, relayOnOff);
                            } catch (JSONException e) {
                                Log.e(TAG, "JSON format is illegal");
                            }
                        }

                        waitResponse();
                        publish(relayOnOff);
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .show();
    }

    public void onClickRelay2OnOff(View view) {
        mRelay2ButtonCheck = true;
        String state = "OFF";

        if (mRelay2Data>=1) {
            state = "ON";
        }

        new AlertDialog.Builder(this).setMessage("Current state is " + state +
                ", are you sure to change the state?")
                .setTitle("Turn power switch on/off")
                .setCancelable(false)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        int toggleRelay = 0;
                        String relayOnOff = null;

                        if (mRelay2Data>=1) {
                            toggleRelay = 0;
                        } else {
                            toggleRelay = 1;
                        }

                        if(WifiCommon.mRelayNumbersOnDevice==1) {
                            relayOnOff = String.format(Locale.US, "{\"state\":{\"desired\":{\"relayOn\":{\"notify\":%d}}}}", toggleRelay);
                            Log.i(TAG, relayOnOff);
                        } else if(WifiCommon.mRelayNumbersOnDevice==2) {
                            // Relay 2 uses the same message forms with selector 2; for example,
                            // [1, 2] switches it on.
                            int[] relayData = {toggleRelay, 2};
                            try {
                                JSONArray jsonAry = new JSONArray(relayData);

                                relayOnOff = String.format(Locale.US, "{\"state\":{\"desired\":{\"relayOn\":{\"action\":%s}}}}", jsonAry.toString());
                                Log.i(TAG, relayOnOff);
                            } catch (JSONException e) {
                                Log.e(TAG, "JSON format is illegal");
                            }
                        }
                        waitResponse();
                        publish(relayOnOff);
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .show();
    }

    public void onClickDataRestore(View view) {
        // The restore reply is accepted once through this flag and reported as a toast.
        mRestoreButtonCheck = true;
        Log.i(TAG, RESTORE_NOTIFY);
        waitResponse();
        publish(RESTORE_NOTIFY);
    }

    /**
     * The same settings array goes under mailAddress on a one-relay device and under warningWatt
     * on a two-relay device. The reply is handled in the matching branch of getMessageData.
     */
    public void warningMailSetting(String[] alertSetting) {
        try {
            JSONArray jsonAry = new JSONArray(alertSetting);
            String update = null;

            if(WifiCommon.mRelayNumbersOnDevice==1) {
                update = String.format("{\"state\":{\"desired\":{\"mailAddress\":{\"notify\":%s}}}}", jsonAry.toString());
            } else if(WifiCommon.mRelayNumbersOnDevice==2) {
                update = String.format("{\"state\":{\"desired\":{\"warningWatt\":{\"notify\":%s}}}}", jsonAry.toString());
            }

            Log.i(TAG, update);
            waitResponse();
            publish(update);
        } catch (JSONException e) {
            Log.e(TAG, "JSON format is illegal");
        }
    }

    /**
     * Polls mConnected once a second on a background thread, up to CONNECTION_TIME_OUT tries;
     * mConnected becomes true when getMessageData handles the first relayOn message. The thread
     * clears mConnected and mTimeOut when it starts. On time-out it dismisses the dialog, shows a
     * toast and finishes; on success it only dismisses the dialog.
     */
    private void checkCloudReady() {
        // Wait until the meter device reports it is connected
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("Cloud service");
        progressDialog.setIcon(R.drawable.allteklogo);
        progressDialog.setMessage("Connecting to meter device...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        new Thread() {
            @Override
            public void run() {
                mTimeOut = 0;
                mConnected = false;
                try {
                    // Check the connection status
                    while(!mConnected && mTimeOut < CONNECTION_TIME_OUT) {
                        // 1000ms
                        Thread.sleep(1*1000);
                        mTimeOut++;
                    }
                    progressDialog.dismiss();
                    if (mTimeOut >= CONNECTION_TIME_OUT) {
                        SupportTools.showLongToast("Meter Device is not ready! Please re-try.",
                                Toast.LENGTH_SHORT);
                        // Go back now
                        finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Shows a non-cancellable dialog and polls WifiCommon.mCheckResponse once a second, up to
     * WifiCommon.RESPONSE_TIME_OUT tries; subscribe sets that flag for any incoming message. On
     * time-out, init also resets the relay count to 1, so mConnected must be set again by a
     * relayOn message.
     */
    private void waitResponse() {
        // Wait for a reply message from the device or cloud
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("Cloud service");
        progressDialog.setIcon(R.drawable.allteklogo);
        progressDialog.setMessage("Waiting cloud service response...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        // The counter and the response flag are reset here, before the caller publishes, so a
        // quick reply is not cleared again by the polling thread.
        mTimeOut = 0;
        WifiCommon.mCheckResponse = false;
        new Thread() {
            @Override
            public void run() {
                try {
                    // Check the feedback message status
                    while(!WifiCommon.mCheckResponse
                            && mTimeOut < WifiCommon.RESPONSE_TIME_OUT) {
                        // 1000ms
                        Thread.sleep(1*1000);
                        mTimeOut++;
                    }
                    progressDialog.dismiss();
                    Log.i(TAG, "WifiCommon.mCheckResponse = " + WifiCommon.mCheckResponse);
                    Log.i(TAG, "mTimeOut = " + mTimeOut);
                    // 7 * 1000 ms = 7 seconds time out
                    if (mTimeOut >= WifiCommon.RESPONSE_TIME_OUT) {
                        // Reset connection status and button flags
                        CloudControlActivity.init();
                        SupportTools.showShortToast("Device or Cloud has no response.", Toast.LENGTH_SHORT);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Builds an AWS setup like onCreate's, but with auto-reconnect off and no subscription. On
     * each Connected status it only reads the shadow's device list, which meterDataUpdated turns
     * into mDeviceNames, mDeviceAddrs and mShadowConnection. It replaces the client id, data
     * client and MQTT manager held in AwsIotCommon, so whichever of onCreate and scanMeter ran
     * last owns them.
     */
    public void scanMeter() {
        // Initialize the AWS Cognito credentials provider
        AwsIotCommon.credentialsProvider = new CognitoCachingCredentialsProvider(
                MyApplication.getAppContext(), // context
                AwsIotCommon.mCognitoPoolID,   // Identity Pool ID
                AwsIotCommon.MY_REGION         // Region
        );

        AwsIotCommon.iotDataClient = new AWSIotDataClient(AwsIotCommon.credentialsProvider);
        AwsIotCommon.iotDataClient.setEndpoint(AwsIotCommon.mCustomerEndpointID);
        AwsIotCommon.clientId = UUID.randomUUID().toString();

        // MQTT Client
        AwsIotCommon.mqttManager = new AWSIotMqttManager(AwsIotCommon.clientId, AwsIotCommon.mCustomerEndpointID);

        // Without auto-reconnect, a lost connection stays down, and this callback never touches
        // mCheckReconnect.
        AwsIotCommon.mqttManager.setAutoReconnect(false);

        // Fetch the temporary credentials from the Cognito service
        new Thread(new Runnable() {
            @Override
            public void run() {
                AwsIotCommon.awsCredentials = AwsIotCommon.credentialsProvider.getCredentials();
            }
        }).start();

        Log.d(TAG, "clientId = " + AwsIotCommon.clientId);

        try {
            // Connect to AWS IoT
            AwsIotCommon.mqttManager.connect(AwsIotCommon.credentialsProvider, new AWSIotMqttClientStatusCallback() {
                @Override
                public void onStatusChanged(final AWSIotMqttClientStatus status,
                                            final Throwable throwable) {
                    Log.d(TAG, "Status = " + String.valueOf(status));
                    CloudControlActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (status == AWSIotMqttClientStatus.Connecting) {
                                Log.d(TAG, "Connecting...");
                            } else if (status == AWSIotMqttClientStatus.Connected) {
                                Log.d(TAG, "Connected");
                                getShadowData(DEVICE_LIST);
                            } else if (status == AWSIotMqttClientStatus.Reconnecting) {
                                if (throwable != null) {
                                    Log.e(TAG, "Connection error.", throwable);
                                }
                                Log.d(TAG, "Reconnecting");
                            } else if (status == AWSIotMqttClientStatus.ConnectionLost) {
                                if (throwable != null) {
                                    Log.e(TAG, "Connection error.", throwable);
                                    throwable.printStackTrace();
                                }
                                Log.d(TAG, "Disconnected");
                            } else {
                                Log.d(TAG, "Disconnected");
                            }
                        }
                    });
                }
            });
        } catch (final Exception e) {
            Log.e(TAG, "Connection error.", e);
        }
    }

    /**
     * Static, so it acts on whatever MQTT manager AwsIotCommon holds. It unsubscribes the host
     * topic built from the current real device name, so that name must match the one used in
     * subscribe. Any failure is only logged.
     */
    public static void disconnectAWS() {
        try {
            String topic = WifiCommon.mRealDeviceName + ": publish to host";
            AwsIotCommon.mqttManager.unsubscribeTopic(topic);
            AwsIotCommon.mqttManager.disconnect();
        } catch (Exception e) {
            Log.e(TAG, "Disconnect error.", e);
        }
    }

    /**
     * Does not reset mRelay1Data, mRelay2Data or mCheckReconnect. The relay count returns to 1
     * until a status message says otherwise.
     */
    public static void init() {
        WifiCommon.mRelayNumbersOnDevice = 1;
        // Update the device connection status
        mConnected = false;

        // Initialize Buttons
        mRelay1ButtonCheck = false;
        mRelay2ButtonCheck = false;
        mRealViewButtonCheck = false;
        mLatest60ButtonCheck = false;
        mHistoryButtonCheck = false;
        mTimerButtonCheck = false;
        mRestoreButtonCheck = false;
        mResetButtonCheck = false;
    }

    /**
     * Reads the whole shadow of a thing off the UI thread and returns either its text or the
     * caught exception, so onPostExecute can branch on getError.
     */
    private class GetShadowTask extends AsyncTask<Void, Void, AsyncTaskResult<String>> {
        private final String thingName;
        private final String specify;

        public GetShadowTask(String thingName, String specify) {
            this.thingName = thingName;
            this.specify = specify;
        }

        @Override
        protected AsyncTaskResult<String> doInBackground(Void... voids) {
            try {
                GetThingShadowRequest getThingShadowRequest = new GetThingShadowRequest()
                        .withThingName(thingName);
                GetThingShadowResult result = AwsIotCommon.iotDataClient.getThingShadow(getThingShadowRequest);
                // The payload is a ByteBuffer; its remaining bytes are copied out and decoded with
                // the platform default charset.
                byte[] bytes = new byte[result.getPayload().remaining()];
                result.getPayload().get(bytes);
                String resultString = new String(bytes);
                return new AsyncTaskResult<String>(resultString);
            } catch (Exception e) {
                Log.e("E", "getShadowTask", e);
                return new AsyncTaskResult<String>(e);
            }
        }

        @Override
        protected void onPostExecute(AsyncTaskResult<String> asyncTaskResult) {
            if (asyncTaskResult.getError() == null) {
                Log.i(GetShadowTask.class.getCanonicalName(), asyncTaskResult.getResult());
                // Results for a thing other than the current AwsIotCommon.mThingName are logged
                // but not passed on.
                if(AwsIotCommon.mThingName.equals(thingName)) {
                    CloudControlActivity.this.meterDataUpdated(asyncTaskResult.getResult(), specify);
                }
            } else {
                Log.e(GetShadowTask.class.getCanonicalName(), "getShadowTask", asyncTaskResult.getError());
            }
        }
    }

    /**
     * setThingName and setState must be called before execute, because doInBackground reads both;
     * a missing state fails inside the try and is returned as an error.
     */
    private class UpdateShadowTask extends AsyncTask<Void, Void, AsyncTaskResult<String>> {
        private String thingName;
        private String updateState;

        private void setThingName(String thingName) {
            this.thingName = thingName;
        }
        private void setState(String updateState) { this.updateState = updateState; }

        @Override
        protected AsyncTaskResult<String> doInBackground(Void... voids) {
            try {
                UpdateThingShadowRequest updateThingShadowRequest = new UpdateThingShadowRequest();
                updateThingShadowRequest.setThingName(thingName);

                updateThingShadowRequest.setPayload(
                        ByteBuffer.wrap(updateState.getBytes())
                );
                UpdateThingShadowResult result = AwsIotCommon.iotDataClient.updateThingShadow(updateThingShadowRequest);
                byte[] bytes = new byte[result.getPayload().remaining()];
                result.getPayload().get(bytes);
                String resultString = new String(bytes);
                return new AsyncTaskResult<String>(resultString);
            } catch (Exception e) {
                Log.e(UpdateShadowTask.class.getCanonicalName(), "updateShadowTask", e);
                return new AsyncTaskResult<String>(e);
            }
        }

        @Override
        protected void onPostExecute(AsyncTaskResult<String> asyncTaskResult) {
            // The update result is only logged; callers such as onClickResetData neither wait for
            // it nor read it.
            if (asyncTaskResult.getError() == null) {
                Log.i(UpdateShadowTask.class.getCanonicalName(), asyncTaskResult.getResult());
            } else {
                Log.e(UpdateShadowTask.class.getCanonicalName(), "Error in Update Shadow", asyncTaskResult.getError());
            }
        }
    }
}
