/*
 * Shows a 24-hour time picker and hands the chosen hour and minute back to the caller as a result
 * Intent. The time goes back both as two ints and as zero-padded text from
 * SupportTools.formattedTime.
 */
package com.callefen.android.wifismartmeter.timer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TimePicker;

import com.callefen.android.wifismartmeter.R;
import com.callefen.android.wifismartmeter.utils.SupportTools;

/**
 * Picks one time for TimerSettingActivity: OK returns SET_TIME ("08:30"), SET_HOUR and SET_MINUTE.
 */
public class TimerPickerActivity extends Activity {
    private TimePicker mTimePicker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.timer_picker);
        mTimePicker = findViewById(R.id.time_picker);
        mTimePicker.setIs24HourView(true);
    }

    public void onClickTimeOk(View view) {
        int hour = mTimePicker.getHour();
        int minute = mTimePicker.getMinute();
        Intent result = new Intent();
        // For example, 7 and 15 give "07:15".
        result.putExtra("SET_TIME", SupportTools.formattedTime(hour, minute));
        result.putExtra("SET_HOUR", hour);
        result.putExtra("SET_MINUTE", minute);
        // The result is set only on OK. Leaving by Back gives the caller RESULT_CANCELED and no
        // extras.
        setResult(RESULT_OK, result);
        finish();
    }
}
