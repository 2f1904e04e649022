/*
 * Holds constants and static state shared by the app's screens: connection-mode codes, chart and
 * history codes, timeouts, preference key strings, alert settings and the current device's values.
 * The fields are plain statics with no locking, so the last writer wins, and screens such as
 * SaveSettingsActivity rely on mDeviceAddress and mConnectionMode being set before they open. The
 * static defaults also serve as fallbacks when a preference is missing.
 */
package com.callefen.android.wifismartmeter.common;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.ToggleButton;

public class WifiCommon {
	// Topology mode
	public static final int UNKNOWN_MODE = -1;
	public static final int LAN_MODE = 1;
	public static final int CLOUD_MODE = 2;
	// Graph view definition
	public static final byte LINE_CHART_VIEW = 0x00;
	public static final byte COLUMN_CHART_VIEW = 0x01;
	// History data action
	public static final byte HISTORY_SPECIFIC_HOUR = 0x01;
	public static final byte HISTORY_WEEK_HOUR = 0x02;
	public static final byte LATEST60M = 0x03;
	public static final byte HISTORY_TWO_DAYS = 0x04;
	public static final byte HISTORY_WEEK_COST = 0x05;
	public static final byte REAL_VIEW = 0x06;
	// Connection method
	public static final String LAN_CONNECTION_METHOD = "LAN: ";
	public static final String CLOUD_CONNECTION_METHOD = "CLOUD: ";
	// Record interval
	public static final int INTERVAL = 15;
	// Adjust PM history data
	public static final int ADJUST_POWER_HOUR = 360000;
	public static final int ADJUST_POWER_MINUTE = 6000;
	// SSID scan
	public static final int SCAN_TIMEOUT = 5000;
	public static final int CONNECT_TIMEOUT = 10000;
	public static final int UDP_RESPONSE_TIMEOUT = 5000;
	public static final int BAR_SCAN_TIMEOUT = 5;
	public static final int BAR_CONNECT_TIMEOUT = 10;
	public static final int RESPONSE_TIME_OUT = 7;
	// Preference
	public static final String DEFAULT_THING_NAME = "SmartMeter";
	public static final String DEFAULT_COGNITO_ID = "YOUR_COGNITO_POOL_ID";
	public static final String DEFAULT_CUSTOMER_ID = "YOUR_IOT_ENDPOINT";
	public static final String IOT_SETTING_FILE = "IotSettingFile";
	public static final String NOT_YET_SET = "NotYetSet";
	public static final String THING_NAME = "Thing name ";
	public static final String COGNITO_POOL_ID = "Cognito Pool ID ";
	public static final String CUSTOMER_SPECIFIC_ENDPOINT = "Customer Specific Endpoint ";
	public static final String PM_LATEST60M_RECORD = "PMLatest60m ";
	public static final String PM_LATEST60M_RECORD_COUNTS = "PMLatest60mCounts ";
	public static final String PM_STOP_HOUR = "PMStopHour ";
	public static final String PM_HISTORY_RECORD = "PMHistory ";
	public static final String PM_HISTORY_RECORD_COUNTS = "PMHistoryCounts ";
	/**
	 * These keys are read and written in each device's own preference file, so one key holds a
	 * separate value per device; the trailing space is part of the key.
	 */
	public static final String PRICE = "Price ";
	public static final String CURRENCY = "Currency ";
	public static final String MAIL_ADDRESS = "Mail_address ";
	public static final String NOTIFY_ENABLE = "Notify_enable ";
	public static final String WARNING_WATT = "Warning_watt ";
	// SNS
	public static final String SNS_ACCESS_KEY = "YOUR_AWS_ACCESS_KEY";
	public static final String SNS_SECRET_KEY = "YOUR_AWS_SECRET_KEY";
	/**
	 * Matched as the ending of topic ARNs when an alert mail address is subscribed.
	 */
	public static final String SNS_TOPIC  = "power_alert_notify";
	public static final String SNS_PROTOCOL_EMAIL = "email";

	/**
	 * Not final, but mMeterDevices is sized from it once at class load, so a later change does not
	 * resize that array.
	 */
	public static int METER_MAX_NODES = 10;
	public static final String DEVICE_FIRMWARE_VERSION = "Firmware version: ";
	public static final String DEVICES_HOME = "Home";

	public static String mDataFrom = "Device";
	public static String mCurrency = "NTD";
	/**
	 * Equal to the fallbacks SaveSettingsActivity passes when it reads currency and price.
	 */
	public static float mPrice = 2.1f;
	public static String mRealDeviceName = "Meter-1234";
	public static String mDeviceFirmwareVersion;
	public static String mDeviceName = "Meter-XXXX";
	public static String mDeviceAddress;
	public static int mConnectionMode = UNKNOWN_MODE;
	public static SharedPreferences mTempDataStore;
	public static SharedPreferences mCloudDataSetting;
	public static SharedPreferences mDeviceSettingFile;
	public static byte mChartView;
	public static int mTempCounts;
	public static int mTotalCounts;
	public static int mScreenWidth;
	public static int mButtonWidth;
	public static int m60mTempCounts;
	public static int m60mTotalCounts;
	public static int mDeviceCounts;
	public static int mHomeID;
	public static View mBtnView;
	public static byte[] mRealData = new byte[20];
	public static int[] mIotRealData = new int[5];
	public static int mRealFlag = 0;
	public static int mPMHistoryDownload;
	public static int mPMLatest60mDownload;
	public static String mMailAddress = "";
	/**
	 * Alert settings kept as text; "1" turns notifications on, matching how SaveSettingsActivity
	 * sets its radio group.
	 */
	public static String mNotifyEnable = "1";
	public static String mWarningWatt = "100";
	public static byte PM_DATA_FLAG = 0x00;
	/**
	 * volatile, so a write from one thread is visible to another thread that polls it.
	 */
	public static volatile boolean mCheckResponse = false;
	public static boolean mHistoryChartFresh = false;
	
	/**
	 * Pairs a device node with its relay state and the toggle button that shows that state.
	 */
	public static class MeterDevice
	{
	    public MeterDeviceNodes node;
	    public int relayOn;
	    public ToggleButton button;
	}
	
	public static class MeterDeviceNodes
	{
	    public int id;
	    public String name;
	}
	
	/**
	 * The slots start as null, so each entry must be created before it is used.
	 */
	public static final MeterDevice[] mMeterDevices = 
	    new MeterDevice[WifiCommon.METER_MAX_NODES];
	
    public static boolean mFingerPrintCheck = false;
    public static int mRelayNumbersOnDevice = 1;

}
