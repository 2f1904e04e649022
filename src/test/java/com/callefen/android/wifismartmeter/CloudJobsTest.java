/*
 * Robolectric tests that drive the app through Phone, from the launcher into the cloud screens,
 * against the meters held by Phone.cloud(). Each test gets a new Phone and closes it afterwards.
 * openTwo loads the cloud settings, starts the launcher and opens the second meter, so most tests
 * begin on its control screen. The assertions check both what the screen shows and what reached
 * the meter or the cloud: relay arrays, timer words, alert settings and subscriptions. Cloud
 * replies arrive on other threads, so results are awaited with phone.until or with settle loops.
 */
package com.callefen.android.wifismartmeter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.callefen.android.wifismartmeter.awsiot.AwsIotCommon;
import com.callefen.android.wifismartmeter.awsiot.CloudControlActivity;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Calendar;

import standin.CloudStandIn;
import standin.Meter;

/** The cloud jobs, from the launcher on, through the real AWS SDK to the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CloudJobsTest {
    private Phone phone;
    /**
     * The second cloud meter. Several tests change its fields before opening it, to set what the
     * screens will show.
     */
    private Meter two;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
        // Index 1 is Meter-0002, whose address ends in :02, as cloudScanListsTheShadowsMeters
        // asserts.
        two = Phone.cloud().meters[1];
    }

    @After
    public void tearDown() {
        phone.close();
    }

    private void openTwo() {
        // Loads the settings, starts the launcher, scans the cloud and taps Meter-0002 in that
        // order.
        phone.cloudSettings().start().open("Scan Cloud", "Meter-0002");
    }

    @Test
    public void cloudSettingsAreSavedOnlyWhole() {
        // Started without cloudSettings(), so all three values are still unset and the scan is
        // refused.
        phone.start();
        phone.click("Scan Cloud");
        assertEquals("Please set the cloud settings first!", phone.toast());
        phone.click("Cloud Setting");
        phone.type("customer_endpoint_edit", CloudStandIn.ENDPOINT);
        phone.type("cognito_id_edit", "us-east-1:pool");
        // With no thing name the Set is refused and the settings screen stays on top.
        phone.click("Set");
        assertEquals("Please input correct data.", phone.toast());
        assertEquals("CloudSettingActivity", phone.top().getClass().getSimpleName());
        phone.type("thing_name_edit", "SmartMeter");
        phone.click("Set");
        // The full Set returns to the launcher. Its onResume then loads the saved values into
        // AwsIotCommon, which the next assertions read.
        assertEquals("WifiSmartMeterActivity", phone.top().getClass().getSimpleName());
        assertEquals(CloudStandIn.ENDPOINT, AwsIotCommon.mCustomerEndpointID);
        assertEquals("us-east-1:pool", AwsIotCommon.mCognitoPoolID);
        assertEquals("SmartMeter", AwsIotCommon.mThingName);
    }

    @Test
    public void cloudScanListsTheShadowsMeters() throws Exception {
        phone.cloudSettings().start();
        phone.click("Scan Cloud");
        // The list fills only after the shadow arrives, so the test waits up to 15 seconds.
        assertTrue(phone.until("Meter-0002", 15));
        assertTrue(phone.texts().containsAll(Arrays.asList("Meter-0001", "Meter-0002")));
        assertEquals("11:22:33:44:55:02", CloudControlActivity.mDeviceAddrs.get(1));

        // An account with no meters yet lists none.
        Phone.cloud().shadows.put("SmartMeter", JsonParser.parseString("{\"state\":{\"desired\":{\"deviceList\":{}}}}").getAsJsonObject());
        // This second scan reads the replaced shadow, whose deviceList is empty.
        phone.click("Scan Cloud");
        // Waits up to 80 × 0.1 s for the shadow flag, then 0.3 s more for the posted UI update to
        // fill the list.
        for (int i = 0; i < 80 && !CloudControlActivity.mShadowConnection; i++) phone.settle(0.1);
        phone.settle(0.3);
        assertFalse(phone.texts().contains("Meter-0001"));
        // A reply that lists no meters still counts as a response, so the timeout toast must not
        // appear.
        assertNotEquals("Cloud has no response.", phone.toast());
    }

    @Test
    public void openAuthenticatesAndShowsRelaysAndFirmware() {
        // The relay state is set on the meter before opening, to show the screen reads it from the
        // cloud.
        two.relays[0] = 1;
        openTwo();
        assertEquals("Device is ready.", phone.toast());
        assertEquals("CLOUD: Meter-0002 is ready", phone.title());
        assertTrue(phone.texts().containsAll(Arrays.asList("Relay 1 [relay_on]", "Relay 2 [relay_off]")));
        assertTrue(phone.until("Firmware version: 1.2.3", 5));
    }

    @Test
    public void relaySwitchesThroughTheCloud() {
        openTwo();
        phone.click("relay2_onoff");
        phone.answer("Yes");
        assertTrue(phone.until("Relay 2 [relay_on]", 5));
        // The second relay turned on and the first was left off.
        assertArrayEquals(new int[]{0, 1}, two.relays);
    }

    @Test
    public void liveViewShowsTheCloudReadings() {
        openTwo();
        phone.click("Real View");
        assertTrue(phone.until("220.00 V", 9));
        assertTrue(phone.texts().containsAll(Arrays.asList("685.00 mA", "60.00 Hz", "7.60", "[digital_5]")));
    }

    @Test
    public void historyComesFromTheDeviceOrTheShadow() {
        openTwo();
        phone.click("History Data");
        // Device makes the history come from the meter itself; Cloud, later, reads it from the
        // shadow.
        phone.answer("Device");
        assertTrue(phone.until("Data from: Device", 8));
        phone.click("Week Line Chart");
        // 168 points are a full week of hourly samples, 7 × 24.
        assertEquals(168, phone.texts().get(0).split(",").length);
        phone.back();
        phone.back();
        phone.click("History Data");
        phone.answer("Cloud");
        assertTrue(phone.until("Data from: Cloud", 8));
        phone.click("Week Cost Chart");
        // 10.8359995 is the float result for 10.836, the first day's cost as ColumnChartActivity
        // computes it.
        assertTrue(phone.texts().get(0).startsWith("columns [10.8359995,"));
    }

    @Test
    public void latestSixtyMinutesOpenTheirChart() {
        openTwo();
        phone.click("Latest 60 Minutes");
        assertTrue(phone.until("line [20.0, 21.0", 8));
        assertEquals("LineChartActivity", phone.top().getClass().getSimpleName());
    }

    @Test
    public void resetMarksTheShadowEmptyAndRestoreBringsTheDeviceBack() {
        openTwo();
        phone.click("Reset Data");
        phone.answer("Yes");
        // After the reset the cloud holds no history, so asking the Cloud source shows No data to
        // show.
        assertTrue(phone.until("Data reset is OK.", 8));
        phone.click("History Data");
        phone.answer("Cloud");
        assertTrue(phone.until("No data to show!", 8));
        phone.click("Restore Data");
        assertTrue(phone.until("Data restore is OK.", 8));
        phone.click("History Data");
        phone.answer("Device");
        assertTrue(phone.until("Data from: Device", 8));
    }

    @Test
    public void anEmptyDeviceHistoryHasNoDataToShow() {
        // An empty device history leaves the app on the control screen instead of opening the
        // selection screen.
        two.history = new int[0];
        openTwo();
        phone.click("History Data");
        phone.answer("Device");
        assertTrue(phone.until("No data to show!", 8));
        assertEquals("CloudControlActivity", phone.top().getClass().getSimpleName());
    }

    @Test
    public void settingsCheckWattsAndMailThenSubscribe() throws Exception {
        openTwo();
        phone.click("Device Setting");
        // 1701 is refused as the warning watt value; 500 is accepted further down.
        phone.type("wattET", "1701");
        phone.type("mailET", "user@example.com");
        phone.click("Save");
        assertEquals("Please input correct number.", phone.toast());
        phone.type("wattET", "500");
        phone.type("mailET", "user.example.com");
        phone.click("Save");
        assertEquals("Please input correct mail address.", phone.toast());
        phone.type("mailET", "user@example.com");
        phone.click("Save");
        assertTrue(phone.until("Warning watt setting is successful.", 8));
        // The meter keeps the alert as three strings: "1", the watt value and the mail address.
        assertArrayEquals(new String[]{"1", "500", "user@example.com"}, two.alert);
        // The subscription is made after the save toast, so the test polls up to 5 seconds for it.
        for (int i = 0; i < 50 && Phone.cloud().subscriptions.isEmpty(); i++) phone.settle(0.1);
        assertEquals("[email:user@example.com -> " + CloudStandIn.TOPIC_ARN + "]", Phone.cloud().subscriptions.toString());
    }

    @Test
    public void timerSetAndCancelReachTheMeter() {
        openTwo();
        phone.click("Timer Setting");
        phone.click("Relay 1");
        phone.click("sunday");
        phone.click("open_check1");
        phone.click("open_time1");
        phone.time(7, 15);
        phone.click("OK");
        phone.menu("action_timer_set");
        assertTrue(phone.until("Timer SETTING is OK.", 8));
        int[] timer = two.cloudTimer;
        // 58 words: a count of 56 (7 days × 8 words), the day blocks, and a last word equal to the
        // chosen relay, 1.
        assertEquals(58, timer.length);
        assertEquals(56, timer[0]);
        assertEquals(1, timer[57]);
        // Blocks start from today. Sunday lies (7 − today) % 7 days ahead, with today counted 0
        // for Sunday, and each day takes 8 words.
        int sunday = 1 + (7 - (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1)) % 7 * 8;
        // 435 is 7 × 60 + 15, the 07:15 on-time in minutes; unset times read 0xFFFF.
        assertArrayEquals(new int[]{1, 435, 0, 0xFFFF, 1, 0xFFFF, 0, 0xFFFF}, Arrays.copyOfRange(timer, sunday, sunday + 8));

        phone.menu("action_timer_cancel");
        assertTrue(phone.until("Timer CANCEL is OK!", 8));
        // After a cancel the meter holds the single word 0.
        assertArrayEquals(new int[]{0}, two.cloudTimer);
    }

    @Test
    public void restartClosesTheMeterScreen() {
        openTwo();
        phone.menu("action_device_restart");
        phone.answer("Yes");
        assertTrue(phone.until("Device is restarting. please wait a minute.", 8));
        // The meter was restarted once, and the app fell back to the launcher.
        assertEquals(1, two.restarts);
        assertEquals("WifiSmartMeterActivity", phone.top().getClass().getSimpleName());
    }

    @Test
    public void groupSwitchesEveryMeterAndOne() throws Exception {
        phone.cloudSettings().start();
        // The group screen opens only after the fingerprint check has passed.
        phone.finger(true);
        phone.click("Scan Cloud");
        assertTrue(phone.until("Meter-0002", 15));
        phone.click("Cloud Group");
        // Polls up to 10 seconds for the group screen's dialog to close before tapping.
        for (int i = 0; i < 100 && phone.openDialog() != null; i++) phone.settle(0.1);
        phone.click("Home");
        phone.answer("Yes");
        assertTrue(phone.until("Meter-0002 [on]", 8));
        assertArrayEquals(new int[]{1}, Phone.cloud().meters[0].relays);
        // Home switched on every relay: the single relay of Meter-0001 and both relays of
        // Meter-0002.
        assertArrayEquals(new int[]{1, 1}, two.relays);
        phone.click("Meter-0001");
        // After No, the second tap shows the state is still on before Yes switches it off.
        phone.answer("No");
        phone.click("Meter-0001");
        assertTrue(phone.texts().contains("Meter-0001 [on]"));
        phone.answer("Yes");
        assertTrue(phone.until("Meter-0001 [off]", 8));
        assertArrayEquals(new int[]{0}, Phone.cloud().meters[0].relays);
    }
}
