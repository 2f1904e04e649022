/*
 * Drives the app's activities under Robolectric much as a user on a phone would, while the
 * simulated meters and cloud serve them on this machine. The constructor resets the shared meters
 * and cloud state and sets up permissions, DHCP, fingerprint and the soft-AP address, so build one
 * Phone per test before start(). Activity controllers are kept on a stack whose top is the current
 * screen. settle() is the one place that runs the main looper, opens started activities, closes
 * finishing ones and delivers their results. Every action (click, pick, answer, menu, finger,
 * back) ends in a short settle. screen() joins title, texts, menu, dialog and toast into the text
 * that until() searches and that failures print.
 */
package com.callefen.android.wifismartmeter;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.hardware.fingerprint.FingerprintManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.callefen.android.wifismartmeter.awsiot.CloudControlActivity;
import com.callefen.android.wifismartmeter.common.WifiCommon;
import com.callefen.android.wifismartmeter.lan.ConnectWifiOperation;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

import lecho.lib.hellocharts.model.Column;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.view.ColumnChartView;
import lecho.lib.hellocharts.view.LineChartView;
import standin.CloudStandIn;
import standin.Meter;
import standin.MeterStandIn;

/**
 * The phone's part, in Robolectric: Wi-Fi pointed at this machine (broadcast 127.0.0.1), the
 * manifest's permissions, an enrolled fingerprint, and a user's taps. It follows the activities the
 * app starts and finishes, and tells what the screen shows.
 */
public class Phone {
    /**
     * Activity controllers, newest on top. settle() and close() are the only methods that push or
     * pop, so it mirrors the back stack only while they run.
     */
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Static, so both servers are created once per JVM and shared by every Phone in the run;
     * fresh() makes them look new to each test.
     */
    private static MeterStandIn lan;
    private static CloudStandIn cloud;

    /** The stand-ins of stubs/, started once a run; each phone finds the meters as new. */
    public static synchronized MeterStandIn lan() throws Exception {
        // Both are created together here, which is why cloud() calls lan() before reading the
        // field.
        if (lan == null) {
            lan = new MeterStandIn(Meter.pair());
            cloud = new CloudStandIn(Meter.pair());
        }
        return lan;
    }

    public static CloudStandIn cloud() throws Exception {
        lan();
        return cloud;
    }

    /**
     * Each meter gets the data of a newly made pair, matched by index, and loses any relays,
     * request counts, timers, lock and restarts a previous test left on it. The arrays are reused
     * and their contents refilled.
     */
    private static void fresh(Meter[] meters) {
        Meter[] made = Meter.pair();
        for (int i = 0; i < meters.length; i++) {
            Arrays.fill(meters[i].relays, 0);
            meters[i].history = made[i].history;
            meters[i].live = made[i].live;
            meters[i].latest60 = made[i].latest60;
            Arrays.fill(meters[i].requests, 0);
            meters[i].refusesTimer = false;
            meters[i].lockedBy = null;
            meters[i].timer = null;
            meters[i].cloudTimer = null;
            meters[i].restarts = 0;
        }
    }

    public Phone() throws Exception {
        fresh(lan().meters);
        fresh(cloud().meters);
        // The cloud builds a thing shadow from the meters' history the first time it is read, so
        // clearing it here makes the next read use the history restored just above.
        cloud().shadows.clear();
        cloud().subscriptions.clear();
        // The app starts as a new process would: nothing passed, no chart open.
        WifiCommon.mFingerPrintCheck = false;
        WifiCommon.mHistoryChartFresh = false;
        CloudControlActivity.mLatest60MinChartFresh = false;
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.USE_FINGERPRINT);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007F;
        dhcp.netmask = 0xFFFFFFFF;
        shadowOf(app.getSystemService(WifiManager.class)).setDhcpInfo(dhcp);
        finger().setIsHardwareDetected(true);
        finger().setHasEnrolledFingerprints(true);
        System.setProperty(ConnectWifiOperation.SOFTAP_ADDRESS_SETTING, "127.0.0.1");
    }

    private ShadowFingerprintManager finger() {
        return Shadow.extract(app.getSystemService(FingerprintManager.class));
    }

    /** Cloud settings as CloudSettingActivity saves them, for the stand-in's endpoint. */
    public Phone cloudSettings() {
        // SharedPreferences keeps the edit in memory as soon as apply() is called, so an activity
        // started right after this reads the values. The key strings are written exactly as they
        // appear here.
        app.getSharedPreferences("IotSettingFile", 0).edit()
                .putString("Customer Specific Endpoint ", CloudStandIn.ENDPOINT)
                .putString("Cognito Pool ID ", "us-east-1:pool").putString("Thing name ", "SmartMeter").apply();
        return this;
    }

    /** Opens a meter as a user does: finger, scan, pick it, wait for it. */
    public Phone open(String scan, String meter) {
        // The order follows the app: the fingerprint must pass before scanning, and the meter can
        // only be picked once the scan lists it. until's false result is ignored; pick() then
        // fails with the screen in its message.
        finger(true);
        click(scan);
        until(meter, 15);
        pick(meter);
        until("is ready", 20);
        return this;
    }

    /** Settles until the screen or a toast shows the text, for at most the seconds given. */
    public boolean until(String text, double seconds) {
        // Wall-clock time, because the meters and cloud answer on their own threads. For example,
        // 15 seconds gives a deadline 15000 ms ahead, with a check about every 0.2 s of settling.
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        // A toast that was shown at any point counts, even if it is gone now. Text that is already
        // shown returns true without running the looper at all.
        while (!screen().contains(text) && !ShadowToast.showedToast(text)) {
            if (System.currentTimeMillis() > end) return false;
            settle(0.2);
        }
        return true;
    }

    /** Closes every screen, as leaving the app does. */
    public void close() {
        while (!stack.isEmpty()) {
            ActivityController<? extends Activity> done = stack.pop();
            // An activity that settle() already destroyed is skipped, so each one is destroyed
            // only once.
            if (!done.get().isDestroyed()) done.pause().stop().destroy();
        }
        // Runs whatever the teardown posted to the main looper, so it does not carry over into the
        // next test.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public Phone start() {
        // setup() runs the main activity through create, start and resume, so it is the first and
        // bottom entry of the stack.
        stack.push(Robolectric.buildActivity(WifiSmartMeterActivity.class).setup());
        settle(0.3);
        return this;
    }

    public Activity top() {
        // Before start(), or after close(), the stack is empty, so get() here throws
        // NullPointerException.
        return stack.peek().get();
    }

    /** Runs the main looper for a while of real time, following started and finished screens. */
    public void settle(double seconds) {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        // A do-while, so even settle(0) idles the looper once and handles at most one started or
        // finished screen.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            // Each call takes the next started intent off Robolectric's queue, so every intent is
            // handled only once.
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null) {
                stack.peek().pause();
                stack.push(Robolectric.buildActivity(activityClass(started), started).setup());
                // In a do-while, continue goes on to the deadline check, not back to the top, so a
                // screen opened after the deadline ends the loop without another idle.
                continue;
            }
            // The bottom activity is never popped here, so the root screen stays on top even while
            // it finishes; close() takes it down.
            if (stack.size() > 1 && top().isFinishing()) {
                ActivityController<? extends Activity> done = stack.pop();
                done.pause().stop().destroy();
                Intent result = shadowOf(done.get()).getResultIntent();
                if (result != null) {
                    // The result reaches the screen below before resume(), the same order Android
                    // uses: onActivityResult, then onResume.
                    shadowOf(top()).receiveResult(done.getIntent(), shadowOf(done.get()).getResultCode(), result);
                }
                stack.peek().resume();
                continue;
            }
            // The loop sleeps only when nothing changed, giving background threads time to answer
            // before the next idle.
            sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            // Only explicit intents work: an intent with no component makes getComponent() return
            // null and throws here.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag; settle() still carries on until its deadline.
            Thread.currentThread().interrupt();
        }
    }

    /** A view by its id name, else the first shown view with that text. */
    public View find(String name) {
        // getIdentifier gives 0 for an unknown id name, so any other string goes straight to the
        // text search.
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        View view = id == 0 ? null : top().findViewById(id);
        if (view != null) return view;
        for (View shown : shownViews(root())) {
            // Views are searched depth-first in layout order, and buttons count because Button
            // extends TextView. The text must match exactly, case included.
            if (shown instanceof TextView && name.contentEquals(((TextView) shown).getText())) return shown;
        }
        throw new AssertionError("No view " + name + " on " + screen());
    }

    private View root() {
        return top().getWindow().getDecorView();
    }

    public void click(String name) {
        find(name).performClick();
        settle(0.5);
    }

    /**
     * No settle follows, so any listener reaction shows only after the next action or settle.
     */
    public void type(String name, String text) {
        ((EditText) find(name)).setText(text);
    }

    /** Picks an item of the shown list or spinner by its text. */
    public void pick(String text) {
        for (View view : shownViews(root())) {
            if (!(view instanceof AdapterView)) continue;
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; i < list.getCount(); i++) {
                // Items are matched by their toString(), so an adapter of custom objects must
                // print the shown text.
                if (!text.equals(String.valueOf(list.getItemAtPosition(i)))) continue;
                // A ListView gets an item click with no row view and the position as its id. Other
                // adapter views, such as a Spinner, only change their selection.
                if (list instanceof ListView) list.performItemClick(null, i, i);
                else list.setSelection(i);
                settle(0.5);
                return;
            }
        }
        throw new AssertionError("No list item " + text + " on " + screen());
    }

    /** Presses the open dialog's button with that text. */
    public void answer(String button) {
        AlertDialog dialog = openDialog();
        if (dialog == null) throw new AssertionError("No dialog on " + screen());
        // Positive, negative and neutral are tried in that order; the first button whose label
        // matches, ignoring case, is pressed.
        for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
            Button pressed = dialog.getButton(which);
            if (pressed != null && button.equalsIgnoreCase(pressed.getText().toString())) {
                pressed.performClick();
                settle(0.5);
                return;
            }
        }
        throw new AssertionError("No button " + button + " in " + screen());
    }

    public void menu(String name) {
        // "home" is the action bar's up button; any other name is looked up as an id of the app.
        int id = name.equals("home") ? android.R.id.home
                : app.getResources().getIdentifier(name, "id", app.getPackageName());
        shadowOf(top()).clickMenuItem(id);
        settle(0.5);
    }

    public void time(int hour, int minute) {
        // setHour and setMinute only change the picker; nothing is submitted until a button is
        // clicked.
        TimePicker picker = (TimePicker) find("time_picker");
        picker.setHour(hour);
        picker.setMinute(minute);
    }

    public void finger(boolean ok) {
        // The shadow calls the callback of the app's pending authenticate request with success or
        // failure.
        if (ok) finger().authenticationSucceeds();
        else finger().authenticationFails();
        settle(0.3);
    }

    /** The screen is covered for a moment: paused, then resumed. */
    public void away() {
        // Pause and resume only, without stop, as when a dialog or notification briefly covers the
        // activity.
        stack.peek().pause().resume();
        settle(0.2);
    }

    public void back() {
        // An activity that finishes on back is popped by the settle that follows, and its result,
        // if any, is delivered.
        top().onBackPressed();
        settle(0.5);
    }

    /** The open dialog that asks something, or else the open progress dialog. */
    public AlertDialog openDialog() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        AlertDialog progress = null;
        // Walks from the newest dialog to the oldest. A question dialog always wins over a
        // progress dialog; ProgressDialog extends AlertDialog, so it has to be set aside
        // explicitly.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Dialog dialog = dialogs.get(i);
            if (!dialog.isShowing() || !(dialog instanceof AlertDialog)) continue;
            if (!(dialog instanceof ProgressDialog)) return (AlertDialog) dialog;
            if (progress == null) progress = (AlertDialog) dialog;
        }
        return progress;
    }

    public String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    public String title() {
        Activity activity = top();
        // Takes the first that is available: support action bar title, platform action bar title,
        // then the activity title. String.valueOf prints a null title as "null".
        if (activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null) {
            return String.valueOf(((AppCompatActivity) activity).getSupportActionBar().getTitle());
        }
        ActionBar bar = activity.getActionBar();
        return String.valueOf(bar != null && bar.getTitle() != null ? bar.getTitle() : activity.getTitle());
    }

    /** Shown texts, field contents, images by resource name, toggles and chart values. */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (View view : shownViews(root())) {
            // Checked before TextView, since CompoundButton extends it. Only classes whose simple
            // name is exactly ToggleButton are shown as "Text [on]" or "Text [off]".
            if (view instanceof CompoundButton && view.getClass().getSimpleName().equals("ToggleButton")) {
                texts.add(((TextView) view).getText() + (((CompoundButton) view).isChecked() ? " [on]" : " [off]"));
            } else if (view instanceof TextView) {
                CharSequence text = ((TextView) view).getText();
                // Index 1 of getCompoundDrawables is the top drawable. A label with an icon above
                // it reads "Power [resource name]", and blank labels with no icon are left out.
                Drawable top = ((TextView) view).getCompoundDrawables()[1];
                if (top != null) text = text + " [" + drawableName(top) + "]";
                if (text.length() > 0) texts.add(text.toString());
            } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
                texts.add("[" + drawableName(((ImageView) view).getDrawable()) + "]");
            } else if (view instanceof LineChartView) {
                List<String> values = new ArrayList<>();
                // Only the first line is read. Each Y is a float, so 5 prints as "5.0".
                for (PointValue value : ((LineChartView) view).getLineChartData().getLines().get(0).getValues()) {
                    values.add(String.valueOf(value.getY()));
                }
                texts.add("line " + values);
            } else if (view instanceof ColumnChartView) {
                List<String> values = new ArrayList<>();
                for (Column column : ((ColumnChartView) view).getColumnChartData().getColumns()) {
                    // The first sub-value of each column: two columns of 3 and 5 give "columns
                    // [3.0, 5.0]".
                    values.add(String.valueOf(column.getValues().get(0).getValue()));
                }
                texts.add("columns " + values);
            }
        }
        return texts;
    }

    private String drawableName(Drawable drawable) {
        int id = shadowOf(drawable).getCreatedFromResId();
        // A drawable not created from a resource has no id above 0 and reads as "image".
        return id <= 0 ? "image" : app.getResources().getResourceEntryName(id);
    }

    private static List<View> shownViews(View root) {
        List<View> views = new ArrayList<>();
        // isShown() is false if the view or any ancestor is hidden, so a hidden view's whole
        // subtree is skipped. The list is in pre-order, parents before children.
        if (!root.isShown()) return views;
        views.add(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                views.addAll(shownViews(((ViewGroup) root).getChildAt(i)));
            }
        }
        return views;
    }

    public String menuTitles() {
        Menu menu = shadowOf(top()).getOptionsMenu();
        // An empty string means no options menu; screen() then leaves out the menu line. Otherwise
        // the result reads like "[Settings, Help]".
        if (menu == null) return "";
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) titles.add(String.valueOf(menu.getItem(i).getTitle()));
        return titles.toString();
    }

    /** The whole screen as a user reads it. */
    public String screen() {
        StringBuilder text = new StringBuilder();
        // Every assertion message and every until() poll rebuilds this text from the current top
        // activity.
        text.append("screen: ").append(top().getClass().getSimpleName()).append('\n');
        text.append("title: ").append(title()).append('\n');
        text.append("texts: ").append(texts()).append('\n');
        String menu = menuTitles();
        if (!menu.isEmpty()) text.append("menu: ").append(menu).append('\n');
        AlertDialog dialog = openDialog();
        if (dialog != null) {
            text.append("dialog: ").append(shadowOf(dialog).getTitle()).append(" - ")
                    .append(shadowOf(dialog).getMessage()).append('\n');
        }
        text.append("toast: ").append(toast()).append('\n');
        return text.toString();
    }
}
