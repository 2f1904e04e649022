/*
 * Shows a grid of toggle buttons, one per discovered meter plus a "Home" button, and switches
 * meter relays over the network after a confirmation dialog. onCreate runs initNodes, which fills
 * WifiCommon.mMeterDevices from the ConnectWifiOperation lists and measures the screen and a
 * button. It then runs createGroups for the Home button and createNodes for the device buttons. A
 * tap is first reverted, then confirmed in a dialog, then the relay command is sent and the button
 * is set from the reply. The static flags mInitState, mResponse and mDeviceChecked tell the
 * listener which setChecked calls come from code rather than from the user.
 */
package com.callefen.android.wifismartmeter.lan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.CompoundButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.ToggleButton;

import com.callefen.android.wifismartmeter.R;
import com.callefen.android.wifismartmeter.common.FunctionCommon;
import com.callefen.android.wifismartmeter.common.WifiCommon;
import com.callefen.android.wifismartmeter.utils.SupportTools;

public class LanGroupActivity extends Activity implements CompoundButton.OnCheckedChangeListener {

    private static final String TAG = LanGroupActivity.class.getSimpleName();

    /**
     * Set in initNodes to the number of buttons that fit across the screen; both grid builders
     * stop a row when x reaches it.
     */
    private static int mDevNumPerRow;

    /**
     * When true, the next device toggle is put back to its old state before the dialog opens; it
     * is cleared after that revert and set back by the dialog buttons.
     */
    private static boolean mDeviceChecked = true;
    /**
     * True while onCreate builds the buttons, so setChecked calls in createNodes do not open
     * dialogs.
     */
    private static boolean mInitState = true;

    /**
     * Set true just before setChecked calls driven by a relay reply, so the callback they cause
     * only resets flags and returns.
     */
    private static boolean mResponse;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_device_group);

        // These are static and keep their values across activity instances, so they are reset on
        // every create.
        mDeviceChecked = true;
        mResponse = false;
        mInitState = true;

        initNodes();
        createGroups();
        createNodes();

        // From here on, toggles are treated as user input.
        mInitState = false;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    /**
     * Places the single Home button in its own table; i only reaches 1 after the button is added.
     */
    private void createGroups() {
        TableLayout buttonTable = findViewById(R.id.meter_group_layout);
        buttonTable.removeAllViews();

        for(int i=0; i<1; ) {
            TableRow currentRow = new TableRow(getApplicationContext());
            int x = 0;
            int sumW = 0;

            for ( ; i<1; ) {

                // Row is full
                if (x >= mDevNumPerRow) {
                    break;
                }

                TableRow.LayoutParams lp = new TableRow.LayoutParams();
                lp.leftMargin = 15;
                lp.rightMargin = 15;
                lp.topMargin = 15;
                lp.bottomMargin = 15;

                // Each button takes its width plus 30 px for its left and right margins. With a
                // 1080 px screen and 300 px buttons, the sums are 330, 660, 990, then 1320, which
                // exceeds 1080, so a row holds 3 buttons.
                sumW += WifiCommon.mButtonWidth + 30;
                if (sumW > WifiCommon.mScreenWidth) {
                    break;
                }

                int id = WifiCommon.mHomeID;

                // mBtnView is shared and overwritten on each inflate; the button reference is kept
                // in mMeterDevices instead.
                WifiCommon.mBtnView = getLayoutInflater().inflate(R.layout.home_group_widget, null, false);

                // Assign the button
                WifiCommon.mMeterDevices[id].button = WifiCommon.mBtnView.findViewById(R.id.home_group_button);
                // The tag holds the array index that onCheckedChanged uses to find the device and
                // its IP.
                WifiCommon.mMeterDevices[id].button.setTag(id);
                // Init button content
                WifiCommon.mMeterDevices[id].button.setText(WifiCommon.mMeterDevices[id].node.name);
                WifiCommon.mMeterDevices[id].button.setTextOff(WifiCommon.mMeterDevices[id].node.name);
                WifiCommon.mMeterDevices[id].button.setTextOn(WifiCommon.mMeterDevices[id].node.name);

                WifiCommon.mMeterDevices[id].button.setEnabled(true);
                // The Home button is never setChecked here, so it starts unchecked.
                WifiCommon.mMeterDevices[id].button.setOnCheckedChangeListener(this);

                currentRow.addView(WifiCommon.mBtnView, lp);

                i++;
                x++;
            }
            buttonTable.addView(currentRow);
        }
    }

    /**
     * Lays out device buttons row by row; i advances only in the inner loop, so when a row fills,
     * the next row continues from the same device.
     */
    private void createNodes() {

        TableLayout tableLayout = findViewById(R.id.meter_device_layout);
        tableLayout.removeAllViews();

        for(int i=0; i<WifiCommon.mDeviceCounts; ) {
            TableRow currentRow = new TableRow(getApplicationContext());
            int x = 0;
            int sumW = 0;

            for ( ; i<WifiCommon.mDeviceCounts; ) {

                // Row is full
                if(x >= mDevNumPerRow) {
                    break;
                }

                TableRow.LayoutParams lp = new TableRow.LayoutParams();
                lp.leftMargin = 15;
                lp.rightMargin = 15;
                lp.topMargin = 15;
                lp.bottomMargin = 15;

                sumW += WifiCommon.mButtonWidth + 30;
                if(sumW > WifiCommon.mScreenWidth) {
                    break;
                }

                int id = i;

                WifiCommon.mBtnView = getLayoutInflater().inflate(R.layout.node_widget, null, false);

                // Assign the button
                WifiCommon.mMeterDevices[id].button = WifiCommon.mBtnView.findViewById(R.id.node_button);
                WifiCommon.mMeterDevices[id].button.setTag(id);
                // Init button content
                WifiCommon.mMeterDevices[id].button.setText(WifiCommon.mMeterDevices[id].node.name);
                WifiCommon.mMeterDevices[id].button.setTextOff(WifiCommon.mMeterDevices[id].node.name);
                WifiCommon.mMeterDevices[id].button.setTextOn(WifiCommon.mMeterDevices[id].node.name);

                WifiCommon.mMeterDevices[id].button.setEnabled(true);
                WifiCommon.mMeterDevices[id].button.setOnCheckedChangeListener(this);
                // The start state mirrors the relay: only 1 shows as on, any other value as off.
                // mInitState keeps these calls from reaching the dialog logic.
                if(WifiCommon.mMeterDevices[id].relayOn == 1) {
                    WifiCommon.mMeterDevices[id].button.setChecked(true);
                }
                else {
                    WifiCommon.mMeterDevices[id].button.setChecked(false);
                }

                currentRow.addView(WifiCommon.mBtnView, lp);

                i++;
                x++;
            }
            tableLayout.addView(currentRow);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {

        // The tag is either a device index from createNodes or mHomeID from createGroups.
        final int tagId = (Integer)buttonView.getTag();
        Log.i(TAG, "onCheckedChanged("+tagId+"): isChecked = "+isChecked);

        if(mInitState == true) {
            return;
        }

        // A setChecked made after a relay reply lands here and only restores the flags.
        if(mResponse == true) {
            mDeviceChecked = true;
            mResponse = false;
            return;
        }

        if(tagId == WifiCommon.mHomeID) {
            allDevicesChecked(isChecked);
            return;
        }

        // Remain original state
        if(mDeviceChecked == true) {
            mDeviceChecked = false;
            WifiCommon.mMeterDevices[tagId].button.setChecked(!isChecked);
        }

        // Because the button was just reverted, !isChecked is the state still in force. Tapping to
        // turn on gives isChecked true, so the message reads "Current state is OFF".
        final String onOff = (!isChecked) ? "ON" : "OFF";
        new AlertDialog.Builder(this)
                .setMessage("Current state is " + onOff + ", are you sure to change the state?")
                .setTitle("Turn power switch on/off")
                .setCancelable(false)
                .setPositiveButton(R.string.yes,
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int id) {
                                // The request uses 1 for on and 0 for off. The reply overwrites
                                // it: 0 or 1 is the relay's new state, and any other value means
                                // another IP holds the lock.
                                byte status = 0;

                                if(isChecked) {
                                    status = 1;
                                }
                                // relayOnOff sends to the static mTargetIP, so it must be set
                                // first; mTargetIPs is indexed in the same order as the buttons
                                // built in initNodes.
                                ConnectWifiOperation.mTargetIP = ConnectWifiOperation.mTargetIPs.get(tagId);
                                status = ConnectWifiOperation.relayOnOff(status, (byte) 0);
                                // Makes the setChecked below resolve in the mResponse branch
                                // instead of opening another dialog.
                                mResponse = true;

                                if(status == 0) {
                                    WifiCommon.mMeterDevices[tagId].button.setChecked(false);
                                }
                                else if(status == 1) {
                                    WifiCommon.mMeterDevices[tagId].button.setChecked(true);
                                }
                                else {
                                    SupportTools.showShortToast("Relay is locked by IP: "+ConnectWifiOperation.mLockedIP, 0);
                                }

                                // Delay 100ms
                                SupportTools.delayMilliSeconds(100);

                                // Restored here too, because the locked-relay branch calls no
                                // setChecked and leaves mResponse true.
                                mDeviceChecked = true;
                                mResponse = false;

                            }
                        })
                .setNegativeButton(R.string.no,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Nothing is sent, so the next tap is put back again.
                                mDeviceChecked = true;
                            }
                        }).show();
    }

    /**
     * mDeviceCounts comes from mDeviceNames. mRelay1Status, mDeviceAddrs and mTargetIPs are read
     * at the same indexes, so they need at least as many entries.
     */
    private void initNodes() {

        WifiCommon.mDeviceCounts = ConnectWifiOperation.mDeviceNames.size();

        for(int i=0; i<WifiCommon.mDeviceCounts; i++) {
            WifiCommon.mMeterDevices[i] = new WifiCommon.MeterDevice();
            WifiCommon.mMeterDevices[i].node = new WifiCommon.MeterDeviceNodes();
            // Only a value of 1 later shows the button as checked.
            WifiCommon.mMeterDevices[i].relayOn = ConnectWifiOperation.mRelay1Status.get(i);
            // id is from 0~N
            WifiCommon.mMeterDevices[i].node.id = i;

            // Get device name
            WifiCommon.mDeviceName = FunctionCommon.getDeviceName(ConnectWifiOperation.mDeviceAddrs.get(i), ConnectWifiOperation.mDeviceNames.get(i));
            WifiCommon.mMeterDevices[i].node.name = WifiCommon.mDeviceName;
        }

        // Create "Home" to control all node
        WifiCommon.mHomeID = WifiCommon.METER_MAX_NODES-1;
        // Home takes the last slot of mMeterDevices, so device indexes must stay below
        // METER_MAX_NODES - 1 or the last device is replaced.
        WifiCommon.mMeterDevices[WifiCommon.mHomeID] = new WifiCommon.MeterDevice();
        WifiCommon.mMeterDevices[WifiCommon.mHomeID].node = new WifiCommon.MeterDeviceNodes();
        WifiCommon.mMeterDevices[WifiCommon.mHomeID].relayOn = 0;

        WifiCommon.mMeterDevices[WifiCommon.mHomeID].node.id = WifiCommon.mHomeID;
        WifiCommon.mMeterDevices[WifiCommon.mHomeID].node.name = WifiCommon.DEVICES_HOME;

        // Check screen width
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        Log.i(TAG, "Screen with = "+width+", Height = "+height);
        WifiCommon.mScreenWidth = width;

        // Check button size
        WifiCommon.mBtnView = getLayoutInflater().inflate(R.layout.home_group_widget, null, false);
        // measure(0,0) passes an UNSPECIFIED MeasureSpec of size 0, so getMeasuredWidth returns
        // the button's natural width.
        WifiCommon.mBtnView.measure(0,0);
        int mButtonW = WifiCommon.mBtnView.getMeasuredWidth();
        Log.i(TAG, "Button with = "+mButtonW);
        WifiCommon.mButtonWidth = mButtonW;

        // Set the devices counts in each row
        mDevNumPerRow = (width-15)/(mButtonW+15);
        Log.i(TAG, "Devices in each row: "+mDevNumPerRow);
    }

    private void allDevicesChecked(final boolean isChecked) {

        // Puts the Home toggle back until the dialog is answered.
        WifiCommon.mMeterDevices[WifiCommon.mHomeID].button.setChecked(!isChecked);

        final String onOff = (!isChecked) ? "ON" : "OFF";
        new AlertDialog.Builder(this)
                .setMessage("Current state is " + onOff + ", are you sure to change the state?")
                .setTitle("Turn power switch on/off")
                .setCancelable(false)
                .setPositiveButton(R.string.yes,
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int id) {

                                byte status = 0;

                                if(isChecked) {
                                    status = 1;
                                }
                                // Sends the same command to every device in turn. Replies are
                                // ignored, and each button is set to the requested state whatever
                                // the relay answers.
                                for(int i=0; i<WifiCommon.mDeviceCounts; i++) {
                                    ConnectWifiOperation.mTargetIP = ConnectWifiOperation.mTargetIPs.get(i);
                                    ConnectWifiOperation.relayOnOff(status, (byte) 0);
                                    // Set before setChecked so the resulting callback is absorbed.
                                    // setChecked fires no callback if the state is unchanged, so
                                    // the flag is also cleared below.
                                    mResponse = true;

                                    WifiCommon.mMeterDevices[i].button.setChecked(isChecked);

                                    // Delay 100ms
                                    SupportTools.delayMilliSeconds(100);

                                    mDeviceChecked = true;
                                    mResponse = false;
                                }

                                // Home's relayOn only records the last group command; no relay is
                                // read back.
                                WifiCommon.mMeterDevices[WifiCommon.mHomeID].relayOn = status;
                                mResponse = true;

                                WifiCommon.mMeterDevices[WifiCommon.mHomeID].button.setChecked(isChecked);

                                // Delay 100ms
                                SupportTools.delayMilliSeconds(100);

                                mDeviceChecked = true;
                                mResponse = false;
                            }
                        })
                .setNegativeButton(R.string.no,
                        new DialogInterface.OnClickListener() {
                            // Cancelling leaves every device untouched and Home at its reverted
                            // state.
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        }).show();
    }
}
