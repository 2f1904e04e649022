/*
 * Lets the user build a weekly on/off schedule for the relay picked in SelectRelayActivity and
 * send it to the meter, either over the LAN or through the cloud. Day toggles, four time slots
 * (two on, two off) and a per-slot enable toggle are each written to a SharedPreferences file
 * named after the relay as soon as they change, and onPostResume reads them back and repaints the
 * buttons. Times come back from TimerPickerActivity through onActivityResult, which only shows and
 * saves a time that fits the order on1 < off1 < on2 < off2, skipping unset slots. The set action
 * expands the choices into 28 minute counts with timerSetCheck, packs them in fillData into a byte
 * or int payload that begins at today's entries, and hands it to ConnectWifiOperation or
 * CloudControlActivity. The cancel action sends a one-element zero payload instead.
 */
package com.callefen.android.wifismartmeter.timer;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.callefen.android.wifismartmeter.R;
import com.callefen.android.wifismartmeter.awsiot.CloudControlActivity;
import com.callefen.android.wifismartmeter.common.WifiCommon;
import com.callefen.android.wifismartmeter.lan.ConnectWifiOperation;
import com.callefen.android.wifismartmeter.lan.WifiControlActivity;
import com.callefen.android.wifismartmeter.utils.SupportTools;

import java.util.Calendar;

public class TimerSettingActivity extends AppCompatActivity
{
    /**
     * Opaque ARGB green used for the off-time slots and their toggles, where the on-time slots use
     * Color.BLUE.
     */
    private final static int DARK_GREEN = 0xff008000;
    /**
     * Request codes passed to startActivityForResult so that onActivityResult can tell which of
     * the four slots a picked time belongs to.
     */
    private final static int OPEN_TIME1_PICKER = 1;
    private final static int OPEN_TIME2_PICKER = 2;
    private final static int CLOSE_TIME1_PICKER = 3;
    private final static int CLOSE_TIME2_PICKER = 4;
    /**
     * Marker values meaning no time was chosen. A clock time from 00:00 to 23:59 gives a count of
     * 0 to 1439, so -1 for the first on-time and 1441 for the rest sit below and above every real
     * count. An unset slot therefore passes most of the ordering checks in onActivityResult: for
     * example, an unset off1 of 1441 is greater than any chosen on1.
     */
    private static int OPEN_TIME1_CHECK_VALUE = -1;
    private static int OPEN_TIME2_CHECK_VALUE = 1441;
    private static int CLOSE_TIME1_CHECK_VALUE = 1441;
    private static int CLOSE_TIME2_CHECK_VALUE = 1441;
    /**
     * Chosen times as minutes since midnight (09:30 is 570). They are static, so they outlive the
     * activity, but onPostResume reloads them from the relay's file on each resume.
     */
    private static int mOpenTime1MinutesCount = OPEN_TIME1_CHECK_VALUE;
    private static int mOpenTime2MinutesCount = OPEN_TIME2_CHECK_VALUE;
    private static int mCloseTime1MinutesCount = CLOSE_TIME1_CHECK_VALUE;
    private static int mCloseTime2MinutesCount = CLOSE_TIME2_CHECK_VALUE;
    /**
     * Four entries per weekday, Sunday first: on1, off1, on2, off2 at dayIndex to dayIndex+3. Any
     * slot that is unset, disabled or on an unchecked day holds 0xFFFF.
     */
    private final static int[] mMinuteCount = new int[28];
    /**
     * LAN payload filled by fillData: a length byte of 84, then 28 three-byte entries, then the
     * relay number at index 85.
     */
    private final static byte[] mTimerData = new byte[86];
    /**
     * Cloud payload filled by fillData: a count of 56, then 28 state/minutes pairs, then the relay
     * number at index 57.
     */
    private final static int[] mIotTimerData = new int[58];
    /**
     * Public and static, so code outside this class can read it. The set action makes it false and
     * the cancel action makes it true.
     */
    public static boolean mCancelTimer = true;

    /**
     * Per-relay preference file, opened under the relay's name, so each relay keeps its own days,
     * times and enable toggles.
     */
    private SharedPreferences mRelaySaveFile;
    private Button mSundayBtn;
    private Button mMondayBtn;
    private Button mTuesdayBtn;
    private Button mWednesdayBtn;
    private Button mThursdayBtn;
    private Button mFridayBtn;
    private Button mSaturdayBtn;
    private GradientDrawable mSundayShape;
    private GradientDrawable mMondayShape;
    private GradientDrawable mTuesdayShape;
    private GradientDrawable mWednesdayShape;
    private GradientDrawable mThursdayShape;
    private GradientDrawable mFridayShape;
    private GradientDrawable mSaturdayShape;
    /**
     * Day toggles. Each one is saved on every click and restored in onPostResume.
     */
    private boolean mSundayCheck = false;
    private boolean mMondayCheck = false;
    private boolean mTuesdayCheck = false;
    private boolean mWednesdayCheck = false;
    private boolean mThursdayCheck = false;
    private boolean mFridayCheck = false;
    private boolean mSaturdayCheck = false;
    private Button mOpenTime1Btn;
    private Button mOpenTime2Btn;
    private Button mCloseTime1Btn;
    private Button mCloseTime2Btn;
    private Button mOpenCheck1Btn;
    private Button mOpenCheck2Btn;
    private Button mCloseCheck1Btn;
    private Button mCloseCheck2Btn;
    /**
     * Enable toggles for each slot. A disabled slot is sent as 0xFFFF even when a time was chosen
     * for it.
     */
    private boolean mOpenCheck1Check = false;
    private boolean mOpenCheck2Check = false;
    private boolean mCloseCheck1Check = false;
    private boolean mCloseCheck2Check = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.timer_setting);

        // The relay name from SelectRelayActivity is shown in the title and is also used below as
        // the preference file name.
        String current_relay = "Selected relay is: " + SelectRelayActivity.mSelectRelay;
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setTitle(current_relay);
            getSupportActionBar().setBackgroundDrawable(getDrawable(R.drawable.bg_orange));
        }

        // Opened here because onPostResume, which runs after onCreate, reads every saved setting
        // from this file.
        mRelaySaveFile = getSharedPreferences(SelectRelayActivity.mSelectRelay, MODE_PRIVATE);

        mSundayBtn = (Button) findViewById(R.id.sunday);
        mMondayBtn = (Button) findViewById(R.id.monday);
        mTuesdayBtn = (Button) findViewById(R.id.tuesday);
        mWednesdayBtn = (Button) findViewById(R.id.wednesday);
        mThursdayBtn = (Button) findViewById(R.id.thursday);
        mFridayBtn = (Button) findViewById(R.id.friday);
        mSaturdayBtn = (Button) findViewById(R.id.saturday);
        // These casts need the day buttons' backgrounds to be GradientDrawable shapes. The day
        // check methods then change the shape's fill colour to show whether the day is selected.
        mSundayShape = (GradientDrawable) mSundayBtn.getBackground();
        mMondayShape = (GradientDrawable) mMondayBtn.getBackground();
        mTuesdayShape = (GradientDrawable) mTuesdayBtn.getBackground();
        mWednesdayShape = (GradientDrawable) mWednesdayBtn.getBackground();
        mThursdayShape = (GradientDrawable) mThursdayBtn.getBackground();
        mFridayShape = (GradientDrawable) mFridayBtn.getBackground();
        mSaturdayShape = (GradientDrawable) mSaturdayBtn.getBackground();

        mOpenTime1Btn = (Button) findViewById(R.id.open_time1);
        mOpenCheck1Btn = (Button) findViewById(R.id.open_check1);
        mOpenTime2Btn = (Button) findViewById(R.id.open_time2);
        mOpenCheck2Btn = (Button) findViewById(R.id.open_check2);
        mCloseTime1Btn = (Button) findViewById(R.id.close_time1);
        mCloseCheck1Btn = (Button) findViewById(R.id.close_check1);
        mCloseTime2Btn = (Button) findViewById(R.id.close_time2);
        mCloseCheck2Btn = (Button) findViewById(R.id.close_check2);
    }

    @Override
    protected void onPostResume()
    {
        super.onPostResume();

        // restore the saved settings of the selected relay and refresh the buttons
        mSundayCheck = mRelaySaveFile.getBoolean("SUNDAY_CHECK", false);
        sundayCheck();
        mMondayCheck = mRelaySaveFile.getBoolean("MONDAY_CHECK", false);
        mondayCheck();
        mTuesdayCheck = mRelaySaveFile.getBoolean("TUESDAY_CHECK", false);
        tuesdayCheck();
        mWednesdayCheck = mRelaySaveFile.getBoolean("WEDNESDAY_CHECK", false);
        wednesdayCheck();
        mThursdayCheck = mRelaySaveFile.getBoolean("THURSDAY_CHECK", false);
        thursdayCheck();
        mFridayCheck = mRelaySaveFile.getBoolean("FRIDAY_CHECK", false);
        fridayCheck();
        mSaturdayCheck = mRelaySaveFile.getBoolean("SATURDAY_CHECK", false);
        saturdayCheck();

        // A stored count equal to the marker, which is also the default when nothing was saved,
        // leaves the button as laid out. Otherwise the minutes are split back into hours and
        // minutes; for example, 570 gives 9 and 30.
        mOpenTime1MinutesCount = mRelaySaveFile.getInt("OPEN_TIME1_MINUTES_COUNT", OPEN_TIME1_CHECK_VALUE);
        if (mOpenTime1MinutesCount != OPEN_TIME1_CHECK_VALUE)
        {
            String time = SupportTools.formattedTime(mOpenTime1MinutesCount/60, mOpenTime1MinutesCount%60);
            mOpenTime1Btn.setText("On Time: " + time);
            mOpenTime1Btn.setBackgroundColor(Color.BLUE);
            mOpenTime1Btn.setTextColor(Color.WHITE);
        }
        mCloseTime1MinutesCount = mRelaySaveFile.getInt("CLOSE_TIME1_MINUTES_COUNT", CLOSE_TIME1_CHECK_VALUE);
        if (mCloseTime1MinutesCount != CLOSE_TIME1_CHECK_VALUE)
        {
            String time = SupportTools.formattedTime(mCloseTime1MinutesCount/60, mCloseTime1MinutesCount%60);
            mCloseTime1Btn.setText("Off Time: " + time);
            mCloseTime1Btn.setBackgroundColor(DARK_GREEN);
            mCloseTime1Btn.setTextColor(Color.WHITE);
        }
        mOpenTime2MinutesCount = mRelaySaveFile.getInt("OPEN_TIME2_MINUTES_COUNT", OPEN_TIME2_CHECK_VALUE);
        if (mOpenTime2MinutesCount != OPEN_TIME2_CHECK_VALUE)
        {
            String time = SupportTools.formattedTime(mOpenTime2MinutesCount/60, mOpenTime2MinutesCount%60);
            mOpenTime2Btn.setText("On Time: " + time);
            mOpenTime2Btn.setBackgroundColor(Color.BLUE);
            mOpenTime2Btn.setTextColor(Color.WHITE);
        }
        mCloseTime2MinutesCount = mRelaySaveFile.getInt("CLOSE_TIME2_MINUTES_COUNT", CLOSE_TIME2_CHECK_VALUE);
        if (mCloseTime2MinutesCount != CLOSE_TIME2_CHECK_VALUE)
        {
            String time = SupportTools.formattedTime(mCloseTime2MinutesCount/60, mCloseTime2MinutesCount%60);
            mCloseTime2Btn.setText("Off Time: " + time);
            mCloseTime2Btn.setBackgroundColor(DARK_GREEN);
            mCloseTime2Btn.setTextColor(Color.WHITE);
        }

        // The enable toggles are restored last because openCheck1 and the others repaint the time
        // buttons. This way a disabled slot ends up grey with black text even when a time was
        // loaded above.
        mOpenCheck1Check = mRelaySaveFile.getBoolean("OPEN_TIME1_CHECK", false);
        openCheck1();
        mCloseCheck1Check = mRelaySaveFile.getBoolean("CLOSE_TIME1_CHECK", false);
        closeCheck1();
        mOpenCheck2Check = mRelaySaveFile.getBoolean("OPEN_TIME2_CHECK", false);
        openCheck2();
        mCloseCheck2Check = mRelaySaveFile.getBoolean("CLOSE_TIME2_CHECK", false);
        closeCheck2();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_timer_setting, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_timer_set)
        {
            // Recorded as soon as the set action is chosen, ahead of the input checks below.
            mCancelTimer = false;

            // Non-short-circuit OR of all seven days. A result of false means no day is chosen,
            // and nothing is built or sent.
            if ((mSundayCheck | mMondayCheck | mTuesdayCheck | mWednesdayCheck | mThursdayCheck | mFridayCheck | mSaturdayCheck) == false)
            {
                SupportTools.showShortToast("Please select one day at least!", 1);
                return true;
            }

            // All four counts still equal to their markers means no time was ever picked. An
            // enabled slot that is unset still passes when another slot has a time, and
            // timerSetCheck turns it into 0xFFFF.
            if ((mOpenTime1MinutesCount == OPEN_TIME1_CHECK_VALUE) && (mCloseTime1MinutesCount == CLOSE_TIME1_CHECK_VALUE)
                    && (mOpenTime2MinutesCount == OPEN_TIME2_CHECK_VALUE) && (mCloseTime2MinutesCount == CLOSE_TIME2_CHECK_VALUE))
            {
                SupportTools.showShortToast("Please select one time point at least!", 1);
                return true;
            }

            Calendar calendar = Calendar.getInstance();
            // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7. fillData uses it to rotate the
            // payload so that it starts at today.
            int today = calendar.get(Calendar.DAY_OF_WEEK);

            // Day offsets step by four because each day owns four slots in mMinuteCount. Every day
            // is written, checked or not, so no values from an earlier set remain in the shared
            // static array.
            timerSetCheck(mSundayCheck, 0);
            timerSetCheck(mMondayCheck, 4);
            timerSetCheck(mTuesdayCheck, 8);
            timerSetCheck(mWednesdayCheck, 12);
            timerSetCheck(mThursdayCheck, 16);
            timerSetCheck(mFridayCheck, 20);
            timerSetCheck(mSaturdayCheck, 24);

            // fillData reads mMinuteCount, so it must run after all seven timerSetCheck calls.
            fillData(today);

            // fillData only fills the array for the current mode, and that array is the one sent
            // here. In LAN mode nothing is sent unless WifiControlActivity reports a connection; a
            // toast is shown instead.
            if (WifiCommon.mConnectionMode == WifiCommon.LAN_MODE)
            {
                if(WifiControlActivity.mConnected == true)
                {
                    ConnectWifiOperation.timerSet(mTimerData);
                }
                else
                {
                    SupportTools.showShortToast("Please first connect to meter device!", 1);
                }
            }
            else if (WifiCommon.mConnectionMode == WifiCommon.CLOUD_MODE)
            {
                // The cloud path gets the int layout, including the relay number at index 57.
                CloudControlActivity.mCloudControlActivity.updateTimer(mIotTimerData);
            }

            return true;
        }
        else if (id == R.id.action_timer_cancel)
        {
            mCancelTimer = true;

            if (WifiCommon.mConnectionMode == WifiCommon.LAN_MODE)
            {
                if(WifiControlActivity.mConnected == true)
                {
                    // Cancel sends a single zero element in place of a schedule: one byte over the
                    // LAN, or one int through the cloud. The stored settings and counts are left
                    // as they are.
                    byte[] timerData = new byte[1];
                    timerData[0] = 0x00;
                    ConnectWifiOperation.timerSet(timerData);
                }
                else
                {
                    SupportTools.showShortToast("Please first connect to meter device!", 1);
                }
            }
            else if (WifiCommon.mConnectionMode == WifiCommon.CLOUD_MODE)
            {
                int[] timerData = new int[1];
                timerData[0] = 0;
                CloudControlActivity.mCloudControlActivity.updateTimer(timerData);
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Toggles the day, repaints its button and writes the new value with apply, so the choice
     * survives leaving the screen. The other six day handlers follow the same pattern, each with
     * its own preference key.
     */
    public void onClickSunday(View view)
    {
        mSundayCheck = !mSundayCheck;
        sundayCheck();
        mRelaySaveFile.edit().putBoolean("SUNDAY_CHECK", mSundayCheck).apply();
    }

    /**
     * A selected day gets a blue fill with white text; an unselected day gets a white fill with
     * black text.
     */
    private void sundayCheck()
    {
        if (mSundayCheck)
        {
            mSundayShape.setColor(Color.BLUE);
            mSundayBtn.setTextColor(Color.WHITE);
        }
        else
        {
            mSundayShape.setColor(Color.WHITE);
            mSundayBtn.setTextColor(Color.BLACK);
        }
    }

    /**
     * Same toggle, repaint and save sequence as onClickSunday, under MONDAY_CHECK.
     */
    public void onClickMonday(View view)
    {
        mMondayCheck = !mMondayCheck;
        mondayCheck();
        mRelaySaveFile.edit().putBoolean("MONDAY_CHECK", mMondayCheck).apply();
    }

    private void mondayCheck()
    {
        if (mMondayCheck)
        {
            mMondayShape.setColor(Color.BLUE);
            mMondayBtn.setTextColor(Color.WHITE);
        }
        else
        {
            mMondayShape.setColor(Color.WHITE);
            mMondayBtn.setTextColor(Color.BLACK);
        }
    }

    public void onClickTuesday(View view)
    {
        mTuesdayCheck = !mTuesdayCheck;
        tuesdayCheck();
        mRelaySaveFile.edit().putBoolean("TUESDAY_CHECK", mTuesdayCheck).apply();
    }

    private void tuesdayCheck()
    {
        if (mTuesdayCheck)
        {
            mTuesdayShape.setColor(Color.BLUE);
            mTuesdayBtn.setTextColor(Color.WHITE);
        }
        else
        {
            mTuesdayShape.setColor(Color.WHITE);
            mTuesdayBtn.setTextColor(Color.BLACK);
        }
    }

    public void onClickWednesday(View view)
    {
        mWednesdayCheck = !mWednesdayCheck;
        wednesdayCheck();
        mRelaySaveFile.edit().putBoolean("WEDNESDAY_CHECK", mWednesdayCheck).apply();
    }

    private void wednesdayCheck()
    {
        if (mWednesdayCheck)
        {
            mWednesdayShape.setColor(Color.BLUE);
            mWednesdayBtn.setTextColor(Color.WHITE);
        }
        else
        {
            mWednesdayShape.setColor(Color.WHITE);
            mWednesdayBtn.setTextColor(Color.BLACK);
        }
    }

    public void onClickThursday(View view)
    {
        mThursdayCheck = !mThursdayCheck;
        thursdayCheck();
        mRelaySaveFile.edit().putBoolean("THURSDAY_CHECK", mThursdayCheck).apply();
    }

    private void thursdayCheck()
    {
        if (mThursdayCheck)
        {
            mThursdayShape.setColor(Color.BLUE);
            mThursdayBtn.setTextColor(Color.WHITE);
        }
        else
        {
            mThursdayShape.setColor(Color.WHITE);
            mThursdayBtn.setTextColor(Color.BLACK);
        }
    }

    public void onClickFriday(View view)
    {
        mFridayCheck = !mFridayCheck;
        fridayCheck();
        mRelaySaveFile.edit().putBoolean("FRIDAY_CHECK", mFridayCheck).apply();
    }

    private void fridayCheck()
    {
        if (mFridayCheck)
        {
            mFridayShape.setColor(Color.BLUE);
            mFridayBtn.setTextColor(Color.WHITE);
        }
        else
        {
            mFridayShape.setColor(Color.WHITE);
            mFridayBtn.setTextColor(Color.BLACK);
        }
    }

    /**
     * Same pattern as the other day handlers, under SATURDAY_CHECK.
     */
    public void onClickSaturday(View view)
    {
        mSaturdayCheck = !mSaturdayCheck;
        saturdayCheck();
        mRelaySaveFile.edit().putBoolean("SATURDAY_CHECK", mSaturdayCheck).apply();
    }

    private void saturdayCheck()
    {
        if (mSaturdayCheck)
        {
            mSaturdayShape.setColor(Color.BLUE);
            mSaturdayBtn.setTextColor(Color.WHITE);
        }
        else
        {
            mSaturdayShape.setColor(Color.WHITE);
            mSaturdayBtn.setTextColor(Color.BLACK);
        }
    }

    /**
     * All four time buttons open the same picker. Only the request code tells their results apart
     * in onActivityResult.
     */
    public void onClickOpenTime1(View view)
    {
        Intent timer_picker_intent = new Intent(TimerSettingActivity.this, TimerPickerActivity.class);
        startActivityForResult(timer_picker_intent, OPEN_TIME1_PICKER);
    }

    public void onClickOpenTime2(View view)
    {
        Intent timer_picker_intent = new Intent(TimerSettingActivity.this, TimerPickerActivity.class);
        startActivityForResult(timer_picker_intent, OPEN_TIME2_PICKER);
    }

    public void onClickCloseTime1(View view)
    {
        Intent timer_picker_intent = new Intent(TimerSettingActivity.this, TimerPickerActivity.class);
        startActivityForResult(timer_picker_intent, CLOSE_TIME1_PICKER);
    }

    public void onClickCloseTime2(View view)
    {
        Intent timer_picker_intent = new Intent(TimerSettingActivity.this, TimerPickerActivity.class);
        startActivityForResult(timer_picker_intent, CLOSE_TIME2_PICKER);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // A picker closed without RESULT_OK leaves all counts untouched. Otherwise the display
        // text SET_TIME and the values SET_HOUR and SET_MINUTE are read from the result extras,
        // and the two numbers are combined into minutes since midnight; for example, 7:45 gives
        // 465.
        if(resultCode == RESULT_OK)
        {
            Bundle bundle = data.getExtras();
            String set_time_string = bundle.getString("SET_TIME");
            int set_hour = bundle.getInt("SET_HOUR");
            int set_minute = bundle.getInt("SET_MINUTE");
            int set_minutes_count = set_hour*60 + set_minute;
            switch (requestCode)
            {
                case OPEN_TIME1_PICKER:
                    // on1 must come before every other slot. Unset slots hold 1441, so they never
                    // fail this test. Example: with off1 = 720, an on1 of 480 passes, while an on1
                    // of 780 fails and only shows the toast.
                    mOpenTime1MinutesCount = set_minutes_count;

                    if ((mOpenTime1MinutesCount < mCloseTime1MinutesCount) && (mOpenTime1MinutesCount < mOpenTime2MinutesCount)
                            && (mOpenTime1MinutesCount < mCloseTime2MinutesCount))
                    {
                        mOpenTime1Btn.setText("On Time: " + set_time_string);
                        mOpenTime1Btn.setBackgroundColor(Color.BLUE);
                        mOpenTime1Btn.setTextColor(Color.WHITE);
                        mRelaySaveFile.edit().putInt("OPEN_TIME1_MINUTES_COUNT", mOpenTime1MinutesCount).apply();
                    }
                    else
                    {
                        SupportTools.showShortToast("Timer setting is illegal, please reset!", 1);
                    }
                    break;
                case OPEN_TIME2_PICKER:
                    // on2 must be after on1 and before off2, and after off1 unless off1 is unset.
                    // The extra unset test is needed because an unset off1 is 1441, which no real
                    // count exceeds. Example: with on1 = 480, off1 = 720 and off2 unset, an on2 of
                    // 780 passes and 600 fails.
                    mOpenTime2MinutesCount = set_minutes_count;

                    if (((mOpenTime2MinutesCount > mOpenTime1MinutesCount) &&
                            ((mOpenTime2MinutesCount > mCloseTime1MinutesCount) || (mCloseTime1MinutesCount == CLOSE_TIME1_CHECK_VALUE)))
                            && (mOpenTime2MinutesCount < mCloseTime2MinutesCount))
                    {
                        mOpenTime2Btn.setText("On Time: " + set_time_string);
                        mOpenTime2Btn.setBackgroundColor(Color.BLUE);
                        mOpenTime2Btn.setTextColor(Color.WHITE);
                        mRelaySaveFile.edit().putInt("OPEN_TIME2_MINUTES_COUNT", mOpenTime2MinutesCount).apply();
                    }
                    else
                    {
                        SupportTools.showShortToast("Timer setting is illegal, please reset!", 1);
                    }
                    break;
                case CLOSE_TIME1_PICKER:
                    // off1 must lie after on1 and before both second-pair slots. An unset on1 is
                    // -1 and unset second slots are 1441, so none of them can fail this check.
                    mCloseTime1MinutesCount = set_minutes_count;

                    if ((mCloseTime1MinutesCount > mOpenTime1MinutesCount) && (mCloseTime1MinutesCount < mOpenTime2MinutesCount)
                            && (mCloseTime1MinutesCount < mCloseTime2MinutesCount))
                    {
                        mCloseTime1Btn.setText("Off Time: " + set_time_string);
                        mCloseTime1Btn.setBackgroundColor(DARK_GREEN);
                        mCloseTime1Btn.setTextColor(Color.WHITE);
                        mRelaySaveFile.edit().putInt("CLOSE_TIME1_MINUTES_COUNT", mCloseTime1MinutesCount).apply();
                    }
                    else
                    {
                        SupportTools.showShortToast("Timer setting is illegal, please reset!", 1);
                    }
                    break;
                case CLOSE_TIME2_PICKER:
                    // off2 must be the latest slot: after on1, and after off1 and on2 unless those
                    // are unset. Their unset value of 1441 would otherwise fail the greater-than
                    // comparison for any real time.
                    mCloseTime2MinutesCount = set_minutes_count;

                    if (((mCloseTime2MinutesCount > mOpenTime1MinutesCount) &&
                            ((mCloseTime2MinutesCount > mCloseTime1MinutesCount) || (mCloseTime1MinutesCount == CLOSE_TIME1_CHECK_VALUE)))
                            && ((mCloseTime2MinutesCount > mOpenTime2MinutesCount) || (mOpenTime2MinutesCount == OPEN_TIME2_CHECK_VALUE)))
                    {
                        mCloseTime2Btn.setText("Off Time: " + set_time_string);
                        mCloseTime2Btn.setBackgroundColor(DARK_GREEN);
                        mCloseTime2Btn.setTextColor(Color.WHITE);
                        mRelaySaveFile.edit().putInt("CLOSE_TIME2_MINUTES_COUNT", mCloseTime2MinutesCount).apply();
                    }
                    else
                    {
                        SupportTools.showShortToast("Timer setting is illegal, please reset!", 1);
                    }
                    break;
                default:
                    break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Toggles whether on1 is used and saves it under OPEN_TIME1_CHECK, which onPostResume reads
     * back. The other three enable handlers work the same way with their own keys.
     */
    public void onClickOpenCheck1(View view)
    {
        mOpenCheck1Check = !mOpenCheck1Check;
        openCheck1();
        mRelaySaveFile.edit().putBoolean("OPEN_TIME1_CHECK", mOpenCheck1Check).apply();
    }

    /**
     * When enabled, the toggle and time button turn blue and the time button becomes clickable.
     * When disabled, both turn dark grey, the time button stops responding and its text turns
     * black. The time text itself is not changed in either case.
     */
    private void openCheck1()
    {
        if (mOpenCheck1Check)
        {
            mOpenCheck1Btn.setBackgroundColor(Color.BLUE);
            mOpenTime1Btn.setEnabled(true);
            mOpenTime1Btn.setBackgroundColor(Color.BLUE);
            mOpenTime1Btn.setTextColor(Color.WHITE);
        }
        else
        {
            mOpenCheck1Btn.setBackgroundColor(Color.DKGRAY);
            mOpenTime1Btn.setEnabled(false);
            mOpenTime1Btn.setBackgroundColor(Color.DKGRAY);
            mOpenTime1Btn.setTextColor(Color.BLACK);
        }
    }

    public void onClickCloseCheck1(View view)
    {
        mCloseCheck1Check = !mCloseCheck1Check;
        closeCheck1();
        mRelaySaveFile.edit().putBoolean("CLOSE_TIME1_CHECK", mCloseCheck1Check).apply();
    }

    /**
     * Same as openCheck1, but the enabled colour is dark green, to match the off-time styling.
     */
    private void closeCheck1()
    {
        if (mCloseCheck1Check)
        {
            mCloseCheck1Btn.setBackgroundColor(DARK_GREEN);
            mCloseTime1Btn.setEnabled(true);
            mCloseTime1Btn.setBackgroundColor(DARK_GREEN);
            mCloseTime1Btn.setTextColor(Color.WHITE);
        }
        else
        {
            mCloseCheck1Btn.setBackgroundColor(Color.DKGRAY);
            mCloseTime1Btn.setEnabled(false);
            mCloseTime1Btn.setBackgroundColor(Color.DKGRAY);
            mCloseTime1Btn.setTextColor(Color.BLACK);
        }
    }

    public void onClickOpenCheck2(View view)
    {
        mOpenCheck2Check = !mOpenCheck2Check;
        openCheck2();
        mRelaySaveFile.edit().putBoolean("OPEN_TIME2_CHECK", mOpenCheck2Check).apply();
    }

    /**
     * Mirrors openCheck1 for the second on-time slot.
     */
    private void openCheck2()
    {
        if (mOpenCheck2Check)
        {
            mOpenCheck2Btn.setBackgroundColor(Color.BLUE);
            mOpenTime2Btn.setEnabled(true);
            mOpenTime2Btn.setBackgroundColor(Color.BLUE);
            mOpenTime2Btn.setTextColor(Color.WHITE);
        }
        else
        {
            mOpenCheck2Btn.setBackgroundColor(Color.DKGRAY);
            mOpenTime2Btn.setEnabled(false);
            mOpenTime2Btn.setBackgroundColor(Color.DKGRAY);
            mOpenTime2Btn.setTextColor(Color.BLACK);
        }
    }

    public void onClickCloseCheck2(View view)
    {
        mCloseCheck2Check = !mCloseCheck2Check;
        closeCheck2();
        mRelaySaveFile.edit().putBoolean("CLOSE_TIME2_CHECK", mCloseCheck2Check).apply();
    }

    /**
     * Mirrors closeCheck1 for the second off-time slot.
     */
    private void closeCheck2()
    {
        if (mCloseCheck2Check)
        {
            mCloseCheck2Btn.setBackgroundColor(DARK_GREEN);
            mCloseTime2Btn.setEnabled(true);
            mCloseTime2Btn.setBackgroundColor(DARK_GREEN);
            mCloseTime2Btn.setTextColor(Color.WHITE);
        }
        else
        {
            mCloseCheck2Btn.setBackgroundColor(Color.DKGRAY);
            mCloseTime2Btn.setEnabled(false);
            mCloseTime2Btn.setBackgroundColor(Color.DKGRAY);
            mCloseTime2Btn.setTextColor(Color.BLACK);
        }
    }

    /**
     * Writes the four slots of one day into mMinuteCount, starting at dayIndex (Sunday 0, Monday
     * 4, up to Saturday 24). A slot gets its minute count only when the day is checked, the slot
     * is enabled and a time was chosen; otherwise it gets 0xFFFF. Example: if Monday is checked,
     * on1 is enabled at 480 and off1 is enabled but unset, entries 4 and 5 become 480 and 0xFFFF.
     */
    private void timerSetCheck(boolean day_check, int dayIndex)
    {
        if(day_check)
        {
            if(mOpenCheck1Check)
                mMinuteCount[dayIndex] = (mOpenTime1MinutesCount==OPEN_TIME1_CHECK_VALUE)?0xFFFF:mOpenTime1MinutesCount;
            else
                mMinuteCount[dayIndex] = 0xFFFF;

            if(mCloseCheck1Check)
                mMinuteCount[dayIndex+1] = (mCloseTime1MinutesCount==CLOSE_TIME1_CHECK_VALUE)?0xFFFF:mCloseTime1MinutesCount;
            else
                mMinuteCount[dayIndex+1] = 0xFFFF;

            if(mOpenCheck2Check)
                mMinuteCount[dayIndex+2] = (mOpenTime2MinutesCount==OPEN_TIME2_CHECK_VALUE)?0xFFFF:mOpenTime2MinutesCount;
            else
                mMinuteCount[dayIndex+2] = 0xFFFF;

            if(mCloseCheck2Check)
                mMinuteCount[dayIndex+3] = (mCloseTime2MinutesCount==CLOSE_TIME2_CHECK_VALUE)?0xFFFF:mCloseTime2MinutesCount;
            else
                mMinuteCount[dayIndex+3] = 0xFFFF;
        }
        else
        {
            // An unchecked day sets all four of its slots to 0xFFFF, whatever the slot toggles
            // say.
            mMinuteCount[dayIndex] = 0xFFFF;
            mMinuteCount[dayIndex+1] = 0xFFFF;
            mMinuteCount[dayIndex+2] = 0xFFFF;
            mMinuteCount[dayIndex+3] = 0xFFFF;
        }
    }

    // builds the timer payload, rotated so that it starts with today's entries
    private void fillData(int today)
    {
        // Any mode other than cloud gets the LAN byte layout.
        if (WifiCommon.mConnectionMode == WifiCommon.CLOUD_MODE)
        {
            // Index 0 holds the number of value ints (56). Entry i takes two ints at 1+2i: a
            // state, then its minute count.
            int[] timer_tmp_data = new int[57];
            // The state starts at 1 and flips after each entry. So on slots (even i) carry 1 and
            // off slots (odd i) carry 0, matching the on1, off1, on2, off2 order of mMinuteCount.
            int state = 1;
            timer_tmp_data[0] = 56;
            for(int i=0;i<28;i++)
            {
                timer_tmp_data[1+2*i] = state;
                timer_tmp_data[1+2*i+1] = mMinuteCount[i];
                state ^= 1;
            }
            // Each day spans 8 ints, so the rotation moves 8 ints further for each day after
            // Sunday. Example: for Tuesday (3) the offset is 16, so ints 17..56 of the temporary
            // array go to 1..40 and ints 1..16 go to 41..56. The payload then starts with Tuesday
            // and ends with Monday.
            int today_index = today-1;
            int offset = today_index*8;
            // Sunday needs no rotation. The general branch would give the same result, since its
            // second copy would have zero length.
            if(today_index == 0)
                System.arraycopy(timer_tmp_data,1,mIotTimerData,1,56);
            else
            {
                System.arraycopy(timer_tmp_data,1+offset,mIotTimerData,1,56-offset);
                System.arraycopy(timer_tmp_data,1,mIotTimerData,1+56-offset,offset);
            }
            // The count is written separately because the copies above only cover indices 1 to 56.
            mIotTimerData[0] = timer_tmp_data[0];
            // The last element names the relay: 1 or 2 for the two known relay names, and 0 for
            // any other name.
            if(SelectRelayActivity.mSelectRelay.equals("Relay_1"))
                mIotTimerData[57] = 1;
            else if(SelectRelayActivity.mSelectRelay.equals("Relay_2"))
                mIotTimerData[57] = 2;
            else
                mIotTimerData[57] = 0;
        }
        else
        {
            // Byte 0 is the number of entry bytes (84). Entry i takes three bytes at 1+3i: the
            // state, then the minute count low byte first. Example: 570 gives 0x3A then 0x02, and
            // 0xFFFF gives 0xFF, 0xFF.
            byte[] timer_tmp_data = new byte[85];
            int state = 1;
            timer_tmp_data[0] = 84;
            for(int i=0;i<28;i++)
            {
                timer_tmp_data[1+3*i] = (byte) state;
                timer_tmp_data[1+3*i+1] = (byte) (mMinuteCount[i]&0xFF);
                timer_tmp_data[1+3*i+2] = (byte) ((mMinuteCount[i]>>8)&0xFF);
                state ^= 1;
            }
            // Each day spans 12 bytes here. For Tuesday the offset is 24, which moves bytes 25..84
            // to 1..60 and bytes 1..24 to 61..84.
            int today_index = today-1;
            int offset = today_index*12;
            if(today_index == 0)
                System.arraycopy(timer_tmp_data,1,mTimerData,1,84);
            else
            {
                System.arraycopy(timer_tmp_data,1+offset,mTimerData,1,84-offset);
                System.arraycopy(timer_tmp_data,1,mTimerData,1+84-offset,offset);
            }
            // The length byte is set apart from the copies, which only fill indices 1 to 84.
            mTimerData[0] = timer_tmp_data[0];
            // Byte 85 is the relay number, chosen the same way as in the cloud branch.
            if(SelectRelayActivity.mSelectRelay.equals("Relay_1"))
                mTimerData[85] = 1;
            else if(SelectRelayActivity.mSelectRelay.equals("Relay_2"))
                mTimerData[85] = 2;
            else
                mTimerData[85] = 0;
        }
    }
}
