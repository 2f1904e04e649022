package com.callefen.android.wifismartmeter.timer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.callefen.android.wifismartmeter.R;
import com.callefen.android.wifismartmeter.common.WifiCommon;

/**
 * Chooses the relay whose timer is set. TimerSettingActivity names its preference file after
 * mSelectRelay and sends relay 1 or 2 for "Relay_1" or "Relay_2".
 */
public class SelectRelayActivity extends Activity {
    public static String mSelectRelay = "Relay_1";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_relay);

        // Relay 2 is offered only on a meter with two relays.
        if (WifiCommon.mRelayNumbersOnDevice != 2) {
            findViewById(R.id.select_relay2).setVisibility(View.GONE);
        }
    }

    public void onClickSelectRelay1(View view) {
        openTimerSetting("Relay_1");
    }

    public void onClickSelectRelay2(View view) {
        openTimerSetting("Relay_2");
    }

    private void openTimerSetting(String relay) {
        mSelectRelay = relay;
        startActivity(new Intent(this, TimerSettingActivity.class));
    }
}
