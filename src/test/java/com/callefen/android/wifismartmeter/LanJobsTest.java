/*
 * Robolectric tests that drive the LAN screens through Phone against the meters of Phone.lan().
 * They check screen text, toasts, preference files and what each meter received, including
 * per-command request counts indexed by command code. app() returns the Robolectric application,
 * so a test can seed a meter's preference file, named by its address, before the app reads it.
 * Some tests time a click with System.nanoTime to show that a wait runs off the UI thread, and
 * read the result later with phone.until.
 */
package com.callefen.android.wifismartmeter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.callefen.android.wifismartmeter.awsiot.AwsIotCommon;
import com.callefen.android.wifismartmeter.common.WifiCommon;
import com.callefen.android.wifismartmeter.lan.ConnectWifiOperation;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.Calendar;

import standin.Meter;

/** The LAN jobs, from the launcher on, against the meter stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LanJobsTest {
    private Phone phone;
    private Meter two;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
        // The second LAN meter, Meter-0002, with two relays. Tests change its fields to shape
        // replies.
        two = Phone.lan().meters[1];
    }

    @After
    public void tearDown() {
        phone.close();
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    @Test
    public void startLoadsCloudSettingsAndHoldsMetersBehindTheFingerprint() {
        // The cloud settings are loaded at start even when only the LAN is used.
        phone.cloudSettings().start();
        assertEquals("a1standin.iot.us-east-1.amazonaws.com", AwsIotCommon.mCustomerEndpointID);
        assertEquals("SmartMeter", AwsIotCommon.mThingName);

        phone.click("Scan LAN");
        phone.pick("Meter-0002");
        // The fingerprint has not passed yet, so picking a meter is refused.
        assertEquals("Please pass the fingerprint check first!", phone.toast());
        // A failed print leaves the check unpassed, so LAN Group also keeps the launcher on top.
        phone.finger(false);
        assertEquals("Authentication failed!", phone.toast());
        phone.click("LAN Group");
        assertEquals("WifiSmartMeterActivity", phone.top().getClass().getSimpleName());

        phone.finger(true);
        assertEquals("Pass!", phone.toast());
        // After a passing print, the same pick opens the meter.
        phone.pick("Meter-0002");
        assertEquals("LAN: Meter-0002 is ready", phone.title());
    }

    @Test
    public void scanListsMetersBySavedName() {
        // Both the file name and the key are the meter's address. The saved name then replaces the
        // meter's own name in the scan list.
        app().getSharedPreferences("11:22:33:44:55:01", 0).edit().putString("11:22:33:44:55:01", "Kitchen").apply();
        phone.start().click("Scan LAN");
        assertTrue(phone.texts().containsAll(Arrays.asList("Kitchen", "Meter-0002")));
    }

    @Test
    public void newMeterGetsTheHomeWifi() throws Exception {
        phone.start();
        // A non-ASCII SSID shows that the text reaches the meter unchanged.
        phone.type("ssid_edit", "Café");
        phone.type("password_edit", "secret99");
        phone.click("Configure New Meter");
        // Configuration runs on worker threads, so the test waits for its toast.
        assertTrue(phone.until("Configure smart meter successfully.", 8));
        assertEquals("Café", Phone.lan().meters[0].ssid);
        assertEquals("secret99", Phone.lan().meters[0].password);
        // After configuring, the new meter's name is left in WifiCommon.mDeviceName.
        assertEquals("Meter-0001", WifiCommon.mDeviceName);
    }

    @Test
    public void openShowsRelaysAndFirmwareAndBackDisconnects() {
        two.relays[0] = 1;
        phone.start().open("Scan LAN", "Meter-0002");
        assertTrue(phone.texts().containsAll(Arrays.asList("Relay 1 [relay_on]", "Relay 2 [relay_off]")));
        // On the LAN the firmware version shows up among the menu titles.
        assertTrue(phone.menuTitles().contains("Firmware version: 1.2.3"));
        phone.back();
        // The address text is InetAddress's toString form. Meter-0002 answers at 127.0.0.3.
        assertEquals("Disconnected meter IP = /127.0.0.3", phone.toast());
        assertEquals("WifiSmartMeterActivity", phone.top().getClass().getSimpleName());
    }

    @Test
    public void relaySwitchesAndALockedRelayStays() throws Exception {
        phone.start().open("Scan LAN", "Meter-0002");
        phone.click("relay2_onoff");
        phone.answer("Yes");
        // LAN switching is checked right after the answer, with no wait.
        assertEquals(1, two.relays[1]);
        assertTrue(phone.texts().contains("Relay 2 [relay_on]"));

        // A lock held by another IP makes the meter refuse; the toast names that IP and relay 1
        // stays off.
        two.lockedBy = "127.0.0.9";
        phone.click("relay1_onoff");
        phone.answer("Yes");
        assertEquals("Relay is locked by IP: 127.0.0.9", phone.toast());
        assertEquals(0, two.relays[0]);
        assertTrue(phone.texts().contains("Relay 1 [relay_off]"));

        // No answer at all: the state is kept.
        ConnectWifiOperation.mTargetIP = InetAddress.getByName("127.0.0.9");
        // mTargetIP was pointed at an address with no meter, so this command goes unanswered.
        phone.click("relay2_onoff");
        phone.answer("Yes");
        assertEquals("Timeout!", phone.toast());
        assertTrue(phone.texts().contains("Relay 2 [relay_on]"));
    }

    @Test
    public void liveViewShowsReadingsAndCostAtTheSavedPrice() {
        // The key "Price " keeps its trailing space, as the app stores it. 3.0 is the price for a
        // kWh.
        app().getSharedPreferences("11:22:33:44:55:02", 0).edit().putFloat("Price ", 3.0f).apply();
        phone.start().open("Scan LAN", "Meter-0002");
        phone.click("Real View");
        // 150.70 W at 3.0 a kWh: 0.45 an hour, 10.85 a day; under 1 A the current is in mA.
        assertTrue(phone.screen(), phone.texts().containsAll(Arrays.asList("220.00 V", "685.00 mA", "1.00", "60.00 Hz",
                "0.45 per kWh", "10.85", "75.95", "325.51", "3960.40", "[digital_1]", "[digital_5]", "[digital_7]")));

        // Covered for a moment and back: still one refresh a period, not two.
        phone.away();
        // The new readings show only after the next refresh asks the meter again.
        two.live = new int[]{2300, 15000, 900, 50000, 31050};
        // The 0x21 count is taken before the wait, so the difference counts only the refreshes
        // made during it.
        int asked = two.requests[0x21];
        phone.settle(6);
        assertEquals(1, two.requests[0x21] - asked);
        assertTrue(phone.texts().containsAll(Arrays.asList("1.50 A", "230.00 V", "50.00 Hz", "[power_led_lv1]")));
    }

    @Test
    public void historyOpensTheSelectionAndItsCharts() {
        phone.start().open("Scan LAN", "Meter-0002");
        // The download is waited for off the screen's thread.
        long start = System.nanoTime();
        phone.find("History Data").performClick();
        // The click must return within 0.5 s even though the download takes longer.
        assertTrue(System.nanoTime() - start < 500_000_000L);
        assertTrue(phone.until("Data from: Device", 8));
        phone.click("Week Line Chart");
        // The week chart starts with the first hourly samples, 100 and 110.
        assertTrue(phone.texts().get(0).startsWith("line [100.0, 110.0"));
        phone.back();
        phone.click("Week Cost Chart");
        // One day: 100 + 110 + ... + 330 Wh at 2.1 a kWh.
        assertEquals("columns [10.836, 10.836, 10.836, 10.836, 10.836, 10.836, 10.836]",
                phone.texts().get(0).replace("10.8359995", "10.836"));
        phone.back();
        phone.click("Two Days Chart");
        // 48 points: the two-day chart keeps the last 48 hourly samples.
        assertEquals(48, phone.texts().get(0).split(",").length);
    }

    @Test
    public void historyUnderADayIsNotEnoughForTwoDays() {
        // 23 samples, under one day, so the two-day chart is refused and the selection screen
        // stays.
        two.history = Arrays.copyOf(two.history, 23);
        phone.start().open("Scan LAN", "Meter-0002");
        phone.click("History Data");
        assertTrue(phone.until("Data from: Device", 8));
        phone.click("Two Days Chart");
        assertEquals("History data is not enough for viewing", phone.toast());
        assertEquals("HistoryDataSelectionActivity", phone.top().getClass().getSimpleName());
    }

    @Test
    public void historyTheReplyCannotHoldIsNotGot() {
        // 200 samples are more than one reply holds, so the download ends in the failure toast.
        two.history = new int[200];
        phone.start().open("Scan LAN", "Meter-0002");
        phone.click("History Data");
        assertTrue(phone.until("Not got data, please re-try or re-connect device!", 8));
    }

    @Test
    public void latestSixtyMinutesOpenTheirChart() {
        phone.start().open("Scan LAN", "Meter-0002");
        phone.click("Latest 60 Minutes");
        assertEquals("LineChartActivity", phone.top().getClass().getSimpleName());
        assertTrue(phone.texts().get(0).startsWith("line [20.0, 21.0"));
        // 60 points, one for each minute.
        assertEquals(60, phone.texts().get(0).split(",").length);

        // A meter with no samples: the screen is not held while the app waits for them.
        phone.back();
        two.latest60 = new int[0];
        long start = System.nanoTime();
        phone.find("Latest 60 Minutes").performClick();
        // With no samples, the click still returns within 1 second; the failure toast comes within
        // 12 seconds.
        assertTrue(System.nanoTime() - start < 1_000_000_000L);
        assertTrue(phone.until("Not got data, please re-try or re-connect device!", 12));
        assertEquals("WifiControlActivity", phone.top().getClass().getSimpleName());
    }

    @Test
    public void resetEmptiesTheHistoryAndRestoreBringsItBack() {
        phone.start().open("Scan LAN", "Meter-0002");
        phone.click("Reset Data");
        phone.answer("Yes");
        // The LAN reset answers at once, with no wait.
        assertEquals("Device data reset OK!", phone.toast());
        phone.click("History Data");
        assertTrue(phone.until("No data to show!", 8));
        phone.click("Restore Data");
        assertEquals("Device data restore OK!", phone.toast());
        phone.click("History Data");
        assertTrue(phone.until("Data from: Device", 8));
    }

    @Test
    public void settingsSaveNameCurrencyAndPrice() {
        phone.start().open("Scan LAN", "Meter-0002");
        phone.click("Device Setting");
        phone.type("et_device_name", "Kitchen");
        // With User Define picked, an empty currency is refused.
        phone.pick("User Define");
        phone.type("currencyET", "");
        phone.click("Save");
        assertEquals("Please input your currency!", phone.toast());
        phone.type("currencyET", "EUR");
        // An empty price is refused as a number.
        phone.type("priceET", "");
        phone.click("Save");
        assertEquals("Please input correct number.", phone.toast());
        phone.type("priceET", "3.5");
        phone.click("Save");
        // The saved name shows in the title right away.
        assertEquals("LAN: Kitchen is ready", phone.title());
        android.content.SharedPreferences file = app().getSharedPreferences("11:22:33:44:55:02", 0);
        // The keys "Currency " and "Price " both end with a space.
        assertEquals("EUR", file.getString("Currency ", null));
        assertEquals(3.5f, file.getFloat("Price ", 0), 0);
    }

    @Test
    public void timerSetReachesTheMeterAndStays() {
        phone.start().open("Scan LAN", "Meter-0002");
        phone.click("Timer Setting");
        phone.click("Relay 2");
        phone.click("monday");
        phone.click("open_check1");
        phone.click("close_check1");
        // The off time is set first. The on time set after it comes later in the day, so it is
        // refused.
        phone.click("close_time1");
        phone.time(6, 0);
        phone.click("OK");
        phone.click("open_time1");
        phone.time(8, 30);
        phone.click("OK");
        // An off time before the on time is refused.
        assertEquals("Timer setting is illegal, please reset!", phone.toast());
        phone.click("close_time1");
        phone.time(18, 0);
        phone.click("OK");
        phone.click("open_time1");
        phone.time(8, 30);
        phone.click("OK");
        phone.menu("action_timer_set");
        assertEquals("Timer SETTING is OK.", phone.toast());

        // The week starts today; Monday holds on 08:30 (510), off 18:00 (1080), two unset slots.
        byte[] timer = two.timer;
        // 86 bytes: a count of 84 (7 days × 12), the day blocks, and a last byte equal to the
        // chosen relay, 2.
        assertEquals(86, timer.length);
        assertEquals(84, timer[0]);
        assertEquals(2, timer[85]);
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
        // Monday lies (1 − today + 7) % 7 days from today. For example, on a Wednesday (3) it is 5
        // days ahead, so its block starts at 1 + 5 × 12 = 61.
        int monday = 1 + (1 - today + 7) % 7 * 12;
        // Times are little-endian byte pairs: 510 is 0xFE, 0x01 and 1080 is 0x38, 0x04. Unset
        // slots read −1, −1.
        assertArrayEquals(new byte[]{1, (byte) 0xFE, 1, 0, 0x38, 4, 1, -1, -1, 0, -1, -1},
                Arrays.copyOfRange(timer, monday, monday + 12));
        int tuesday = 1 + (2 - today + 7) % 7 * 12;
        // A day with no timer keeps the same flag pattern with every time unset.
        assertArrayEquals(new byte[]{1, -1, -1, 0, -1, -1, 1, -1, -1, 0, -1, -1},
                Arrays.copyOfRange(timer, tuesday, tuesday + 12));

        phone.back();
        phone.click("Relay 2");
        // Selecting the relay again shows the times saved for it.
        assertTrue(phone.texts().containsAll(Arrays.asList("On Time: 08:30", "Off Time: 18:00")));

        // A meter that refuses is asked once more, and so again on the next press.
        two.refusesTimer = true;
        int asked = two.requests[0x26];
        phone.menu("action_timer_cancel");
        // Each refused cancel is sent twice, so two presses make four requests.
        assertEquals(2, two.requests[0x26] - asked);
        phone.menu("action_timer_cancel");
        assertEquals(4, two.requests[0x26] - asked);
    }

    @Test
    public void deviceMenuRestartsAndUnlocksOtaAndApMode() throws Exception {
        phone.start().open("Scan LAN", "Meter-0002");
        // Seven presses of home come before each OTA or AP-mode command.
        for (int i = 0; i < 7; i++) phone.menu("home");
        phone.menu("action_ota");
        assertEquals("OTA command sent", phone.toast());
        // The toast comes before the OTA start reaches the meter, so the test waits 0.5 s before
        // counting.
        phone.settle(0.5);
        assertEquals(1, two.otaStarts);

        phone.open("Scan LAN", "Meter-0002");
        for (int i = 0; i < 7; i++) phone.menu("home");
        phone.menu("action_ap_mode");
        assertEquals("AP mode switch command sent", phone.toast());
        assertEquals(1, two.apModes);

        phone.open("Scan LAN", "Meter-0002");
        phone.menu("action_device_restart");
        phone.answer("Yes");
        assertEquals("Device is restarting. please wait a minute.", phone.toast());
        assertEquals(1, two.restarts);
        // After a restart the control screen closes and the launcher is on top.
        assertEquals("WifiSmartMeterActivity", phone.top().getClass().getSimpleName());
    }

    @Test
    public void groupHomeSwitchesEveryMeter() throws Exception {
        phone.start();
        // The group screen needs the fingerprint check passed first.
        phone.finger(true);
        phone.click("Scan LAN");
        phone.click("LAN Group");
        phone.click("Home");
        phone.answer("Yes");
        assertEquals(1, Phone.lan().meters[0].relays[0]);
        // Home switched on every relay: the single relay of Meter-0001 and both relays of
        // Meter-0002.
        assertArrayEquals(new int[]{1, 1}, two.relays);
        assertTrue(phone.texts().containsAll(Arrays.asList("Home [on]", "Meter-0001 [on]", "Meter-0002 [on]")));

        // Answered No: the next tap still shows the relay's state until it is answered.
        phone.click("Meter-0002");
        phone.answer("No");
        phone.click("Meter-0002");
        assertTrue(phone.texts().contains("Meter-0002 [on]"));
        phone.answer("No");
        // Answering No twice leaves both relays of Meter-0002 on.
        assertArrayEquals(new int[]{1, 1}, two.relays);
    }
}
