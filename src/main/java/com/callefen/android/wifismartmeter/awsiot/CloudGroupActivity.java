/*
 * Shows one button per cloud meter device plus a home button for all of them, and switches their
 * relays over AWS IoT MQTT. onCreate builds the device table from CloudControlActivity's lists,
 * starts a timed connection wait, connects with Cognito credentials, subscribes to each reply
 * topic once connected, then lays out the buttons. A device tap is undone, confirmed in a dialog,
 * published as desired-state JSON and awaited by a polling thread. The reply, matched by topic,
 * sets the relay state and the button. Static flags let the listener tell program-made button
 * changes from user taps.
 */
package com.callefen.android.wifismartmeter.awsiot;

import static com.callefen.android.wifismartmeter.common.WifiCommon.DEVICES_HOME;
import static com.callefen.android.wifismartmeter.common.WifiCommon.METER_MAX_NODES;
import static com.callefen.android.wifismartmeter.common.WifiCommon.mBtnView;
import static com.callefen.android.wifismartmeter.common.WifiCommon.mButtonWidth;
import static com.callefen.android.wifismartmeter.common.WifiCommon.mCheckResponse;
import static com.callefen.android.wifismartmeter.common.WifiCommon.mDeviceCounts;
import static com.callefen.android.wifismartmeter.common.WifiCommon.mDeviceName;
import static com.callefen.android.wifismartmeter.common.WifiCommon.mHomeID;
import static com.callefen.android.wifismartmeter.common.WifiCommon.mMeterDevices;
import static com.callefen.android.wifismartmeter.common.WifiCommon.mRealDeviceName;
import static com.callefen.android.wifismartmeter.common.WifiCommon.RESPONSE_TIME_OUT;
import static com.callefen.android.wifismartmeter.common.WifiCommon.mScreenWidth;
import static com.callefen.android.wifismartmeter.utils.SupportTools.delayMilliSeconds;
import static com.callefen.android.wifismartmeter.utils.SupportTools.showLongToast;
import static com.callefen.android.wifismartmeter.utils.SupportTools.showShortToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TableRow.LayoutParams;
import android.widget.ToggleButton;

import com.callefen.android.wifismartmeter.MyApplication;
import com.callefen.android.wifismartmeter.R;
import com.callefen.android.wifismartmeter.common.FunctionCommon;
import com.callefen.android.wifismartmeter.common.WifiCommon.MeterDevice;
import com.callefen.android.wifismartmeter.common.WifiCommon.MeterDeviceNodes;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttClientStatusCallback;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttManager;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttNewMessageCallback;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttQos;
import com.amazonaws.services.iotdata.AWSIotDataClient;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

public class CloudGroupActivity extends Activity implements OnCheckedChangeListener {
    private static final String TAG=CloudGroupActivity.class.getSimpleName();
    /**
     * Key written into the desired-state JSON, and the text whose presence marks a reply as a
     * relay update in getMessageData.
     */
    private static final String RELAY_ON = "relayOn";

    /**
     * Seconds counted by whichever wait thread is running; checkCloudReady and waitResponse share
     * it and each resets it before counting.
     */
    private static int mTimeOut;
    /**
     * Set true just before code calls setChecked, so the listener call this fires only clears the
     * flags instead of treating it as a tap.
     */
    private static boolean mResponse;
    /**
     * While true, a user tap on a device button is undone at once. It turns false after that, and
     * a reply, a timeout or No sets it back to true.
     */
    private static boolean mDeviceChecked = true;
    /**
     * Device the current exchange refers to: taken from the tapped button's tag, or from the reply
     * topic in subscribe; -1 until either happens.
     */
    private static int mDeviceIndex = -1;
    /**
     * Computed in initNodes from screen and button width; caps how many buttons a table row takes.
     */
    private static int mDevNumPerRow;
    /**
     * Turned true by the Connected callback only after all subscriptions; polled by
     * checkCloudReady.
     */
    private static boolean mConnected;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.activity_device_group);

        // These statics outlive earlier instances, so they are reset here. initNodes must run
        // before createGroups and createNodes, because it fills mMeterDevices and measures the
        // widths they use.
        mDeviceIndex = -1;
        mDeviceChecked = true;
        mResponse = false;
        initNodes();
        // The wait thread starts before connect is called, so its countdown also covers building
        // the clients and the connect call.
        checkCloudReady();
        // Cognito credentials and IoT data client
        AwsIotCommon.credentialsProvider = new CognitoCachingCredentialsProvider(
                MyApplication.getAppContext(),
                AwsIotCommon.mCognitoPoolID,
                AwsIotCommon.MY_REGION);
        // The data client uses the same Cognito provider and endpoint as the MQTT manager below.
        AwsIotCommon.iotDataClient = new AWSIotDataClient(AwsIotCommon.credentialsProvider);
        AwsIotCommon.iotDataClient.setEndpoint(AwsIotCommon.mCustomerEndpointID);
        // MQTT Client
        AwsIotCommon.clientId = UUID.randomUUID().toString();	// MQTT Client ID must be unique, different from others
        AwsIotCommon.mqttManager = new AWSIotMqttManager(AwsIotCommon.clientId, AwsIotCommon.mCustomerEndpointID);
        // The following block uses a Cognito credentials provider for authentication with AWS IoT.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // getCredentials may make network calls, so it runs off the UI thread; the result
                // lands in AwsIotCommon.awsCredentials.
                AwsIotCommon.awsCredentials = AwsIotCommon.credentialsProvider.getCredentials();
            }
        }).start();
        Log.d(TAG, "clientId = " + AwsIotCommon.clientId);
        try {
            // connect returns before the link is up; progress arrives through onStatusChanged, and
            // each status is handled on the UI thread.
            AwsIotCommon.mqttManager.connect(AwsIotCommon.credentialsProvider, new AWSIotMqttClientStatusCallback() {
                @Override
                public void onStatusChanged(final AWSIotMqttClientStatusCallback.AWSIotMqttClientStatus status, final Throwable throwable) {
                    Log.d(TAG, "Status = " + String.valueOf(status));
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (status == AWSIotMqttClientStatusCallback.AWSIotMqttClientStatus.Connecting) {
                                Log.d(TAG, "Connecting...");

                            } else if (status == AWSIotMqttClientStatusCallback.AWSIotMqttClientStatus.Connected) {
                                Log.d(TAG, "Connected");
                                // Subscribes to every device's reply topic, 200 ms apart. Only
                                // after that does mConnected release the wait in checkCloudReady.
                                for(int a = 0; a < mDeviceCounts; a++) {
                                    // Runs on the UI thread, so the 200 ms pauses block it: with 5
                                    // devices, about 1 s.
                                    subscribe(CloudControlActivity.mDeviceNames.get(a));
                                    delayMilliSeconds(200);
                                }
                                mConnected = true;

                            } else if (status == AWSIotMqttClientStatusCallback.AWSIotMqttClientStatus.Reconnecting) {
                                // Reconnecting and lost states are only logged; mConnected keeps
                                // its value.
                                if (throwable != null) {
                                    Log.e(TAG, "Connection error.", throwable);
                                }
                                Log.d(TAG, "Reconnecting");

                            } else if (status == AWSIotMqttClientStatusCallback.AWSIotMqttClientStatus.ConnectionLost) {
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
            // Connection failures are only logged. If mConnected never turns true, checkCloudReady
            // closes the activity after 15 s.
            Log.e(TAG, "Connection error.", e);
        }

        // Buttons are built without waiting for the connection; the connecting dialog stays up
        // meanwhile.
        createGroups();
        createNodes();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unsubscribes the reply topics and closes the MQTT link, also when checkCloudReady
        // finishes the activity on timeout.
        disconnectAWS();
    }

    /**
     * Lays out only the home button: btnCount stops both loops after one button, using the same
     * row-width rules as createNodes.
     */
    private void createGroups() {
        TableLayout meterTable = findViewById(R.id.meter_group_layout);
        meterTable.removeAllViews();
        TableRow rowView;
        LayoutParams layout;
        int btnCount = 0;
        int btnIdx;
        int viewWidth;

        while (btnCount < 1) {
            rowView = new TableRow(getApplicationContext());
            viewWidth = 0;
            for (int a = 0; btnCount < 1; a++, btnCount++) {
                if (a >= mDevNumPerRow) {
                    break;
                }
                layout = new LayoutParams();
                layout.leftMargin = 15;
                layout.rightMargin = 15;
                layout.topMargin = 15;
                layout.bottomMargin = 15;
                viewWidth += (mButtonWidth + 30);
                if(viewWidth > mScreenWidth) {
                    break;
                }
                // The button always sits in the home slot, not at an index taken from btnCount.
                btnIdx = mHomeID;
                mBtnView = getLayoutInflater().inflate(R.layout.home_group_widget, null, false);
                mMeterDevices[btnIdx].button = mBtnView.findViewById(R.id.home_group_button);
                // The tag carries the array index that onCheckedChanged reads back.
                mMeterDevices[btnIdx].button.setTag(btnIdx);
                mMeterDevices[btnIdx].button.setText(mMeterDevices[btnIdx].node.name);
                mMeterDevices[btnIdx].button.setTextOff(mMeterDevices[btnIdx].node.name);
                mMeterDevices[btnIdx].button.setTextOn(mMeterDevices[btnIdx].node.name);
                mMeterDevices[btnIdx].button.setEnabled(true);
                mMeterDevices[btnIdx].button.setOnCheckedChangeListener(this);

                rowView.addView(mBtnView, layout);
            }
            meterTable.addView(rowView);
        }
    }

    private void createNodes() {
        TableLayout meterTable = findViewById(R.id.meter_device_layout);
        meterTable.removeAllViews();
        TableRow rowView;
        LayoutParams layout;
        int viewWidth;

        // btnIdx advances only when a button is placed, so a break leaves the current device for
        // the next row.
        for (int btnIdx = 0; btnIdx < mDeviceCounts; ) {
            rowView = new TableRow(getApplicationContext());
            viewWidth = 0;
            for (int a = 0; btnIdx < mDeviceCounts; a++) {
                if (a >= mDevNumPerRow) {
                    break;
                }
                layout = new LayoutParams();
                layout.leftMargin = 15;
                layout.rightMargin = 15;
                layout.topMargin = 15;
                layout.bottomMargin = 15;
                // Each button takes its width plus 15 px of margin on each side. Screen 1080,
                // button 300: totals 330, 660 and 990 fit, and mDevNumPerRow of 3 ends the row; 5
                // devices give rows of 3 and 2.
                viewWidth += (mButtonWidth + 30);
                if(viewWidth > mScreenWidth) {
                    break;
                }
                mBtnView = getLayoutInflater().inflate(R.layout.node_widget, null, false);
                mMeterDevices[btnIdx].button = mBtnView.findViewById(R.id.node_button);
                mMeterDevices[btnIdx].button.setTag(btnIdx);
                mMeterDevices[btnIdx].button.setText(mMeterDevices[btnIdx].node.name);
                mMeterDevices[btnIdx].button.setTextOff(mMeterDevices[btnIdx].node.name);
                mMeterDevices[btnIdx].button.setTextOn(mMeterDevices[btnIdx].node.name);
                mMeterDevices[btnIdx].button.setEnabled(true);
                mMeterDevices[btnIdx].button.setOnCheckedChangeListener(this);

                rowView.addView(mBtnView, layout);
                btnIdx++;
            }
            meterTable.addView(rowView);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
        // A change made by code under mResponse: only reset the flags and send nothing.
        if (mResponse == true) {
            mDeviceChecked = true;
            mResponse = false;
            return;
        }
        mDeviceIndex = (Integer) buttonView.getTag();
        Log.i(TAG, "onCheckedChanged(" + mDeviceIndex +"): isChecked = " + isChecked);
        // The home button switches every device through its own dialog.
        if (mDeviceIndex == mHomeID) {
            allDevicesChecked(isChecked);
            return;
        }
        // Puts the button back, so it changes only when the device's reply sets it. With the flag
        // false, further taps are not put back until it is restored.
        if (mDeviceChecked) {
            mDeviceChecked = false;
            mMeterDevices[mDeviceIndex].button.setChecked(!isChecked);
        }
        // The raw name from mDeviceNames builds the MQTT topics; node.name is only the display
        // label.
        mRealDeviceName = CloudControlActivity.mDeviceNames.get(mDeviceIndex);
        Log.i(TAG, "WifiCommon.mRealDeviceName = " + mRealDeviceName);
        // The shown state comes from the stored relayOn, which only replies update.
        final String stateName = (mMeterDevices[mDeviceIndex].relayOn == 1) ? "ON" : "OFF";
        new AlertDialog.Builder(this)
                .setMessage("Current state is " + stateName + ", are you sure to change the state?")
                .setTitle("Turn power switch on/off")
                .setCancelable(false)
                .setPositiveButton(R.string.yes, new OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Asks for the opposite of the stored state: relayOn 1 sends
                        // {"state":{"desired":{"relayOn":{"notify":0}}}}, and any other value
                        // sends notify 1.
                        final int relayData = (mMeterDevices[mDeviceIndex].relayOn == 1) ? 0 : 1;

                        String JSONdata = String.format("{\"state\":{\"desired\":{\"%s\":{\"notify\":%d}}}}",
                                RELAY_ON, relayData);
                        Log.i(TAG, JSONdata);

                        // Its non-cancelable progress dialog covers the screen until the reply
                        // arrives or the wait runs out.
                        waitResponse();
                        publish(mRealDeviceName, JSONdata);
                    }
                })
                .setNegativeButton(R.string.no, new OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Nothing is sent, so the next tap is put back again.
                        mDeviceChecked = true;
                    }
                })
                .show();
    }

    private void initNodes() {
        // Devices fill slots 0 to count-1; mDeviceAddrs must hold at least as many entries as
        // mDeviceNames.
        mDeviceCounts = CloudControlActivity.mDeviceNames.size();
        for (int m = 0; m < mDeviceCounts; m++) {
            mMeterDevices[m] = new MeterDevice();
            mMeterDevices[m].node = new MeterDeviceNodes();
            mMeterDevices[m].relayOn = 0;
            mMeterDevices[m].node.id = m;
            mDeviceName = FunctionCommon.getDeviceName(CloudControlActivity.mDeviceAddrs.get(m),
                    CloudControlActivity.mDeviceNames.get(m));
            mMeterDevices[m].node.name = mDeviceName;
        }
        // The home entry takes the last array slot, so device indices must stay below it.
        mHomeID = METER_MAX_NODES - 1;
        mMeterDevices[mHomeID] = new MeterDevice();
        mMeterDevices[mHomeID].node = new MeterDeviceNodes();
        mMeterDevices[mHomeID].relayOn = 0;
        mMeterDevices[mHomeID].node.id = mHomeID;
        mMeterDevices[mHomeID].node.name = DEVICES_HOME;

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;
        Log.i(TAG, "Screen with = "+screenWidth+", Height = "+screenHeight);
        mScreenWidth = screenWidth;
        mBtnView = getLayoutInflater().inflate(R.layout.home_group_widget, null, false);
        // measure(0, 0) passes UNSPECIFIED specs, giving the widget's natural size. The home
        // widget's width is then used for every button.
        mBtnView.measure(0, 0);
        int btnWidth = mBtnView.getMeasuredWidth();
        Log.i(TAG, "Button with = " + btnWidth);
        mButtonWidth = btnWidth;
        // One 15 px margin per button plus one at the edge: screen 1080, button 300 gives (1080 -
        // 15) / 315 = 3 per row.
        mDevNumPerRow = (screenWidth - 15)/(btnWidth + 15);
        Log.i(TAG, "Devices in each row: " + mDevNumPerRow);
    }

    private void waitResponse() {
        final ProgressDialog progressDialog = new ProgressDialog(this);

        progressDialog.setTitle("Cloud service");
        progressDialog.setIcon(R.drawable.allteklogo);
        progressDialog.setMessage("Waiting cloud service response...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        // Reset before the caller publishes, so a quick reply is not cleared again by the thread.
        mTimeOut = 0;
        mCheckResponse = false;
        new Thread() {
            @Override
            public void run() {
                try {
                    // wait up to 7 seconds for the device reply
                    while (mCheckResponse == false && mTimeOut < RESPONSE_TIME_OUT) {
                        // One-second steps, so RESPONSE_TIME_OUT counts seconds.
                        sleep(1000);
                        mTimeOut++;
                    }
                    progressDialog.dismiss();
                    Log.i(TAG, "WifiCommon.mCheckResponse = " + mCheckResponse);
                    Log.i(TAG, "mTimeOut = " + mTimeOut);
                    // On timeout the flags go back so the next tap is put back again; relayOn
                    // stays unchanged. On success, getMessageData resets them instead.
                    if (mTimeOut >= RESPONSE_TIME_OUT) {
                        mDeviceChecked = true;
                        mResponse = false;
                        showShortToast("Device or Cloud has no response.", 0);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    private void getMessageData(String msg) {
        Gson gson = new Gson();
        // Gson maps the reply onto MeterJSONFormat; the value read is state.desired.relayOn.reply.
        MeterJSONFormat data = gson.fromJson(msg, MeterJSONFormat.class);

        // Only the raw text is checked; other messages are parsed but change nothing.
        if (msg.contains(RELAY_ON)) {
            // mDeviceIndex was just set from the reply's topic by the subscribe callback.
            mMeterDevices[mDeviceIndex].relayOn = (byte) (data.state.desired.relayOn.reply);
            Log.i(TAG, String.format("Specified data: %d", mMeterDevices[mDeviceIndex].relayOn));
            // The setChecked below fires onCheckedChanged, which sees mResponse and only resets
            // the flags.
            mResponse = true;
            if (mMeterDevices[mDeviceIndex].relayOn == 0) {
                mMeterDevices[mDeviceIndex].button.setChecked(false);
            } else {
                mMeterDevices[mDeviceIndex].button.setChecked(true);
            }
            delayMilliSeconds(100);
            // Reset here as well, because setChecked notifies no listener when the button already
            // shows that state.
            mDeviceChecked = true;
            mResponse = false;
        }
    }

    private void checkReplyMessage(String msg) {
        getMessageData(msg);
    }

    public static void publish(final String deviceName, String msg) {
        Log.i(TAG, "publish message: " + msg);
        // Commands go to "<name>: publish to device", and replies come back on "<name>: publish to
        // host".
        final String topic = deviceName + ": publish to device";

        try {
            // QoS 0 is sent at most once with no acknowledgement. Failures are only logged, so the
            // waitResponse timeout is the only sign of a lost command.
            AwsIotCommon.mqttManager.publishString(msg, topic, AWSIotMqttQos.QOS0);
        } catch (Exception e) {
            Log.e(TAG, "Publish error.", e);
        }
    }

    private void subscribe(String deviceName) {
        final String topic = deviceName + ": publish to host";
        Log.d(TAG, "topic = " + topic);

        try {
            AwsIotCommon.mqttManager.subscribeToTopic(topic, AWSIotMqttQos.QOS0,
                new AWSIotMqttNewMessageCallback() {
                    @Override
                    public void onMessageArrived(final String topic, final byte[] data) {
                        // The callback arrives on the MQTT client's thread and moves to the UI
                        // thread, because it changes buttons and the shared flags.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    String message = new String(data, "UTF-8");
                                    Log.d(TAG, "Message arrived:");
                                    Log.d(TAG, "   Topic: " + topic);
                                    Log.d(TAG, " Message: " + message);
                                    // Any arriving message ends the waitResponse poll, whichever
                                    // device sent it.
                                    mCheckResponse = true;

                                    // Picks the device whose reply topic this is. If none
                                    // matches, mDeviceIndex keeps its previous value.
                                    for (int a = 0; a < mDeviceCounts; a++) {
                                        if(topic.equals(CloudControlActivity.mDeviceNames.get(a) + ": publish to host")) {
                                            mDeviceIndex = a;
                                            Log.i(TAG, " mDeviceIndex = " + mDeviceIndex);
                                            break;
                                        }
                                    }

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

    private static void disconnectAWS() {
        try {
            // Any exception stops the remaining unsubscribes and skips the disconnect; it is only
            // logged.
            for(int a = 0; a < mDeviceCounts; a++) {
                String topic = CloudControlActivity.mDeviceNames.get(a) + ": publish to host";
                AwsIotCommon.mqttManager.unsubscribeTopic(topic);
                delayMilliSeconds(200);
            }
            AwsIotCommon.mqttManager.disconnect();

        } catch (Exception e) {
            Log.e(TAG, "Disconnect error.", e);
        }
    }

    private void checkCloudReady() {
        final ProgressDialog progressDialog = new ProgressDialog(this);

        progressDialog.setTitle("Cloud service");
        progressDialog.setIcon(R.drawable.allteklogo);
        progressDialog.setMessage("Connecting to meter device...");
        progressDialog.setCancelable(false);
        progressDialog.show();
        new Thread() {
            @Override
            public void run() {
                // Reset inside the thread, before polling; the Connected callback turns mConnected
                // true.
                mTimeOut = 0;
                mConnected = false;
                try {
                    // wait up to 15 seconds for the MQTT connection
                    while (mConnected == false
                            && mTimeOut < CloudControlActivity.CONNECTION_TIME_OUT) {
                        sleep(1000);
                        mTimeOut++;
                    }
                    progressDialog.dismiss();
                    // finish() closes the activity, and onDestroy then tears down the MQTT link.
                    if(mConnected == false
                            && mTimeOut >= CloudControlActivity.CONNECTION_TIME_OUT) {
                        showLongToast("Meter Device is not ready! Please re-try.", 0);
                        finish();
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    private void allDevicesChecked(final boolean isChecked) {
        // Puts the home button back until the user confirms in the dialog.
        mMeterDevices[mHomeID].button.setChecked(!isChecked);
        // isChecked is the new state, so the current one is its opposite: a tap turning it on
        // reports OFF.
        final String stateName = isChecked ? "OFF" : "ON";
        new AlertDialog.Builder(this)
                .setMessage("Current state is " + stateName + ", are you sure to change the state?")
                .setTitle("Turn power switch on/off")
                .setCancelable(false)
                .setPositiveButton(R.string.yes, new OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        final int relayData = isChecked ? 1 : 0;

                        String JSONdata = String.format("{\"state\":{\"desired\":{\"%s\":{\"notify\":%d}}}}",
                                RELAY_ON, relayData);
                        Log.i(TAG, JSONdata);

                        // Publishes to every device 200 ms apart without waiting for replies;
                        // mDeviceIndex ends on the last device.
                        for(int a = 0; a < mDeviceCounts; a++) {
                            mDeviceIndex = a;
                            mRealDeviceName = CloudControlActivity.mDeviceNames.get(a);
                            publish(mRealDeviceName, JSONdata);
                            delayMilliSeconds(200);
                        }
                        boolean changeSwitch = relayData == 1;
                        // The home state is set locally rather than from any reply.
                        mMeterDevices[mHomeID].relayOn = relayData;
                        // The setChecked below fires the listener, which only clears these flags;
                        // they are reset again in case the state did not change.
                        mResponse = true;
                        mMeterDevices[mHomeID].button.setChecked(changeSwitch);
                        delayMilliSeconds(100);
                        mDeviceChecked = true;
                        mResponse = false;
                    }
                })
                .setNegativeButton(R.string.no, new OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                    }
                })
                .show();
    }
}
