/*
 * Collects three cloud connection strings from text fields and stores them in a private
 * SharedPreferences file, then closes. onCreate binds the three fields and blanks them, and
 * onSetIot, a handler taking a View, saves them only when all three are filled. Home-button
 * presses are counted in a static counter: each of the first four clears the fields, and the fifth
 * opens a password dialog that can fill the fields with preset values.
 */
package com.callefen.android.wifismartmeter.awsiot;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.callefen.android.wifismartmeter.R;
import com.callefen.android.wifismartmeter.common.WifiCommon;
import com.callefen.android.wifismartmeter.utils.SupportTools;

public class CloudSettingActivity extends Activity
{
    private EditText mCustomerID;
    private EditText mCognitoID;
    private EditText mThingName;

    private String  mCustomerIDStr;
    private String  mCognitoIDStr;
    private String  mThingNameStr;
    /**
     * Static, so the count is shared by every instance of this activity in the process and
     * survives recreation; it only goes back to zero on the fifth press.
     */
    private static int mClickCheck = 0;
    private static final String PASSWORD = "<PASSWORD>";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_setting);

        if (getActionBar() != null)
        {
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setTitle(WifiCommon.CLOUD_CONNECTION_METHOD);
        }

        mCustomerID = findViewById(R.id.customer_endpoint_edit);
        mCognitoID = findViewById(R.id.cognito_id_edit);
        mThingName = findViewById(R.id.thing_name_edit);

        mCustomerID.setText("");
        mCognitoID.setText("");
        mThingName.setText("");
    }

    public void onSetIot(View view)
    {
        // Text is not trimmed, so a field holding only spaces still passes the non-empty check
        // below.
        mCustomerIDStr = mCustomerID.getText().toString();
        mCognitoIDStr = mCognitoID.getText().toString();
        mThingNameStr = mThingName.getText().toString();

        if (mCustomerIDStr.length() != 0 && mCognitoIDStr.length() != 0 && mThingNameStr.length() != 0) {
            // Each key ends in a space, so readers must use these same names.
            WifiCommon.mCloudDataSetting = getSharedPreferences(WifiCommon.IOT_SETTING_FILE, MODE_PRIVATE);
            // Assigning the result to WifiCommon.mCloudDataSetting first means any other code
            // reading that shared handle sees this file. Each value then gets its own editor and
            // an asynchronous apply().
            WifiCommon.mCloudDataSetting.edit().putString(WifiCommon.CUSTOMER_SPECIFIC_ENDPOINT, mCustomerIDStr).apply();
            WifiCommon.mCloudDataSetting.edit().putString(WifiCommon.COGNITO_POOL_ID, mCognitoIDStr).apply();
            WifiCommon.mCloudDataSetting.edit().putString(WifiCommon.THING_NAME, mThingNameStr).apply();

            // The activity closes only when all three values were saved; otherwise it stays open
            // with the entered text kept.
            finish();
        } else {
            SupportTools.showLongToast("Please input correct data.", Toast.LENGTH_SHORT);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Five presses of the home button open the password dialog
            mClickCheck++;
            // Example: presses one to four clear the fields and leave the counter at 1 to 4. Press
            // five resets it to 0 and opens the dialog without clearing, so the sixth press counts
            // as 1 again.
            if (mClickCheck == 5) {
                mClickCheck = 0;
                checkPassword();
            } else {
                mCustomerID.setText("");
                mCognitoID.setText("");
                mThingName.setText("");
            }
        }
        // Every item, home included, is still passed to the superclass, and its result is
        // returned.
        return super.onOptionsItemSelected(item);
    }

    private void checkPassword() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("AWS IoT connection data display");
        builder.setMessage("Please input password.");

        // Set up the input
        final EditText input = new EditText(this);
        builder.setView(input);

        // Set up the buttons
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The match is exact and case-sensitive. On success the preset values only fill
                // the fields; nothing is stored until onSetIot runs.
                if (input.getText().toString().equals(PASSWORD)) {
                    mCustomerIDStr = "<AWS_IOT_ENDPOINT>";
                    mCognitoIDStr = "<COGNITO_IDENTITY_POOL_ID>";
                    mThingNameStr = "SmartMeter";

                    mCustomerID.setText(mCustomerIDStr);
                    mCognitoID.setText(mCognitoIDStr);
                    mThingName.setText(mThingNameStr);
                } else {
                    SupportTools.showShortToast("Password incorrection!", Toast.LENGTH_SHORT);
                }
            }
        });
        // Cancel just closes the dialog, leaving the fields and the reset counter as they are.
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //Do nothing;
            }
        });

        builder.show();
    }
}
