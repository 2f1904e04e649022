/*
 * Shows and saves per-device settings: display name, currency, electricity price and, in cloud
 * mode, an alert on/off flag, a warning wattage and an alert mail address. onCreate binds the
 * views and shows the alert controls only when the shared connection mode is cloud. onResume fills
 * the fields from the device's preference file. onClickSaveSettings checks the input, writes each
 * value back and, in cloud mode, hands the alert settings to the cloud control screen. A changed
 * mail address starts a background thread that finds the alert topic through listTopics and
 * subscribes the address by email; all state is shared through WifiCommon's static fields.
 */
package com.callefen.android.wifismartmeter.common;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.callefen.android.wifismartmeter.R;
import com.callefen.android.wifismartmeter.awsiot.CloudControlActivity;
import com.callefen.android.wifismartmeter.utils.SupportTools;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.sns.AmazonSNS;
import com.amazonaws.services.sns.AmazonSNSClient;
import com.amazonaws.services.sns.model.ListTopicsRequest;
import com.amazonaws.services.sns.model.ListTopicsResult;
import com.amazonaws.services.sns.model.SubscribeRequest;
import com.amazonaws.services.sns.model.SubscribeResult;
import com.amazonaws.services.sns.model.Topic;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SaveSettingsActivity extends Activity {

	/**
	 * Alert values handed to the cloud screen, in order: notify flag, warning wattage text, mail
	 * address; being static, it keeps the last saved values across instances of this screen.
	 */
	private static String[] mAlertSetting = new String[3];
	private EditText mWarningWattET;
	private int mPosition;
	private String mCurrencyStr;
	private Spinner mCurrencySpinner;
	private EditText mPriceET;
	private EditText mMailAddrET;
	private RadioGroup mNotifyRG;
	private EditText mCurrencyET;
	private TextView mMailSettingText;
	private LinearLayout mNotifyLayout;
	private LinearLayout mWattLayout;
	private LinearLayout mMailLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_setting);

		// The preference file is named after the device address, and the device name is stored
		// under that same address as its key; the current static name is the fallback when none
		// was saved.
		WifiCommon.mDeviceSettingFile = this.getSharedPreferences(WifiCommon.mDeviceAddress, Context.MODE_PRIVATE);
		WifiCommon.mDeviceName = WifiCommon.mDeviceSettingFile.getString(WifiCommon.mDeviceAddress, WifiCommon.mDeviceName);
		EditText deviceName = findViewById(R.id.et_device_name);
		deviceName.setText(WifiCommon.mDeviceName);

		mCurrencyET = findViewById(R.id.currencyET);
		mCurrencySpinner = findViewById(R.id.currencySpinner);
		mCurrencyStr = mCurrencySpinner.getSelectedItem().toString();
		// Shows the free-text currency field only while "User Define" is selected, and keeps
		// mCurrencyStr in step with the spinner.
		mCurrencySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				mCurrencyStr = mCurrencySpinner.getSelectedItem().toString();
				if (mCurrencyStr.equals("User Define")) {
					mCurrencyET.setVisibility(View.VISIBLE);
					mCurrencyET.requestFocus();
				}
				else {
					mCurrencyET.setVisibility(View.INVISIBLE);
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {
			
			}
		});
		mPriceET = findViewById(R.id.priceET);

		mMailSettingText = findViewById(R.id.mailSettingText);
		mNotifyLayout = findViewById(R.id.notifyLayout);
		mWattLayout = findViewById(R.id.wattLayout);
		mMailLayout = findViewById(R.id.mailLayout);
		// The notify group, wattage and mail fields are looked up only in cloud mode, and every
		// later use of them sits behind the same cloud-mode check; in any other mode the layouts
		// keep the visibility set in the layout file.
		if (WifiCommon.mConnectionMode == WifiCommon.CLOUD_MODE) {
			mMailSettingText.setVisibility(View.VISIBLE);
			mNotifyLayout.setVisibility(View.VISIBLE);
			mWattLayout.setVisibility(View.VISIBLE);
			mMailLayout.setVisibility(View.VISIBLE);
			mNotifyRG = findViewById(R.id.notifyRG);
			mWarningWattET = findViewById(R.id.wattET);
			mMailAddrET = findViewById(R.id.mailET);
		}
		else if (WifiCommon.mConnectionMode == WifiCommon.LAN_MODE) {
			mMailSettingText.setVisibility(View.INVISIBLE);
			mNotifyLayout.setVisibility(View.INVISIBLE);
			mWattLayout.setVisibility(View.INVISIBLE);
			mMailLayout.setVisibility(View.INVISIBLE);
		}
	   
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		WifiCommon.mCurrency = WifiCommon.mDeviceSettingFile.getString(WifiCommon.CURRENCY, "NTD");
		// The adapter is rebuilt on each resume, so the saved selection is restored only after the
		// adapter is attached.
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
	    		this, R.array.currency_list, R.layout.spinner_currency_text);
	    adapter.setDropDownViewResource(R.layout.spinner_currency_text);
	    mCurrencySpinner.setAdapter(adapter);
	    // A saved currency that is not in the list gives -1; the spinner then selects "User
	    // Define" and the saved text goes into the free field.
	    mPosition = adapter.getPosition(WifiCommon.mCurrency);
	    if (mPosition < 0) {
	    	mPosition = adapter.getPosition("User Define");
	    	mCurrencyET.setVisibility(View.VISIBLE);
	    	mCurrencyET.setText(WifiCommon.mCurrency);
	    	mCurrencyET.requestFocus();
	    }
	    mCurrencySpinner.setSelection(mPosition);
		WifiCommon.mPrice = WifiCommon.mDeviceSettingFile.getFloat(WifiCommon.PRICE, 2.1f);
		// Locale.US keeps a dot as the decimal separator so Float.parseFloat on save can read the
		// text back; 2.1 shows as "2.10".
		mPriceET.setText(String.format(Locale.US, "%.02f", WifiCommon.mPrice));

	    if (WifiCommon.mConnectionMode == WifiCommon.CLOUD_MODE) {
	    	// Each saved value falls back to the current static one, which starts as "1", "100"
	    	// and "" in WifiCommon.
	    	WifiCommon.mNotifyEnable = WifiCommon.mDeviceSettingFile.getString(WifiCommon.NOTIFY_ENABLE, WifiCommon.mNotifyEnable);
	    	if (WifiCommon.mNotifyEnable.equals("1")) {
	    		mNotifyRG.check(R.id.enableRadio);
	    	}
	    	else {
	    		mNotifyRG.check(R.id.disableRadio);
	    	}
			WifiCommon.mWarningWatt = WifiCommon.mDeviceSettingFile.getString(WifiCommon.WARNING_WATT, WifiCommon.mWarningWatt);
			mWarningWattET.setText(WifiCommon.mWarningWatt);
			WifiCommon.mMailAddress = WifiCommon.mDeviceSettingFile.getString(WifiCommon.MAIL_ADDRESS, WifiCommon.mMailAddress);
			mMailAddrET.setText(WifiCommon.mMailAddress);
	    }
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	public void onClickSaveSettings(View v) {
		EditText deviceNameET = findViewById(R.id.et_device_name);
		String deviceName = deviceNameET.getText().toString();
		// With "User Define" selected the currency comes from the text field; otherwise
		// mCurrencyStr already holds the spinner text set by the listener.
		if (mCurrencySpinner.getSelectedItem().toString().equals("User Define")) {
			mCurrencyStr = mCurrencyET.getText().toString();
			if (mCurrencyStr.equals("")) {
	        	Toast.makeText(SaveSettingsActivity.this,
	        			"Please input your currency!", Toast.LENGTH_SHORT).show();
	        	// The spinner still shows the marker, so the next click reads the text field again
	        	// instead of saving an empty currency.
	        	mCurrencyStr = "User Define";
	        	return;
			}
		}
		
		// An empty device name stops the whole save with a prompt, so nothing is written.
		if (deviceName.length() > 0) {
			WifiCommon.mDeviceName = deviceName;
	        System.out.println("+++WifiCommon.mDeviceName: "+WifiCommon.mDeviceName);
	        WifiCommon.mDeviceSettingFile.edit().putString(WifiCommon.mDeviceAddress, WifiCommon.mDeviceName).apply();
	        WifiCommon.mDeviceSettingFile.edit().putString(WifiCommon.CURRENCY, mCurrencyStr).apply();
	        System.out.println("+++mCurrencyStr: "+mCurrencyStr);
	        float price;
	        try {
	        	price = Float.parseFloat(mPriceET.getText().toString());
	        } catch (NumberFormatException nfe) {
	        	Toast.makeText(SaveSettingsActivity.this,
	        			"Please input correct number.", Toast.LENGTH_SHORT).show();
	        	return;
	        }
	        WifiCommon.mDeviceSettingFile.edit().putFloat(WifiCommon.PRICE, price).apply();
	        
		    if (WifiCommon.mConnectionMode == WifiCommon.CLOUD_MODE) {
	    		int checkedRadioButtonId = mNotifyRG.getCheckedRadioButtonId();
	    		View radioButton = mNotifyRG.findViewById(checkedRadioButtonId);
	    		// The first radio button in the group stores "0" and any other stores "1".
	    		final String notifyEnable = (mNotifyRG.indexOfChild(radioButton) == 0) ? "0" : "1";
	    		WifiCommon.mDeviceSettingFile.edit().putString(WifiCommon.NOTIFY_ENABLE, notifyEnable).apply();
	    		mAlertSetting[0] = notifyEnable;
	    		
	    		mWarningWattET = findViewById(R.id.wattET);
	    		String wattValue = mWarningWattET.getText().toString(); 
				// Unparsable text leaves 0, which fails the range check below, so "abc" is
				// rejected the same as "0"; "1700" passes and "1701" does not.
				int warningWatt = 0;
				try {
					warningWatt = Integer.parseInt(wattValue);
				} catch (NumberFormatException nfe) {
					System.out.println("Could not parse " + nfe);
				}
				if ((warningWatt < 1) || (warningWatt > 1700)) {
		        	Toast.makeText(SaveSettingsActivity.this,
		        			"Please input correct number.", Toast.LENGTH_SHORT).show();
		        	return;
				}
				else {
					WifiCommon.mDeviceSettingFile.edit().putString(WifiCommon.WARNING_WATT, wattValue).apply();
		    		mAlertSetting[1] = wattValue;
				}
    			mMailAddrET = findViewById(R.id.mailET);
				final String mailAddress = mMailAddrET.getText().toString();
				if ((mailAddress.length() > 0) && mailAddress.contains("@")) {
					System.out.println("+++Warning mail address: "+mailAddress);
					WifiCommon.mDeviceSettingFile.edit().putString(WifiCommon.MAIL_ADDRESS, mailAddress).apply();
		    		mAlertSetting[2] = mailAddress;
					// Compared with the address loaded in onResume, so the subscription runs only
					// when the user edits the address; it runs off the UI thread because the SNS
					// calls are network requests.
					if (WifiCommon.mMailAddress.equals(mailAddress) == false) {
						new Thread() {
		    	            @Override
		    	            public void run() {
			    				updateSNSEmail(mailAddress);
		    	            }
		    	        }.start();
					}
				}
				else {
		        	Toast.makeText(SaveSettingsActivity.this, "Please input correct mail address.",
		        			Toast.LENGTH_SHORT).show();
		        	return;
				}
	    		// Reached only after all three alert values were checked and stored.
	    		CloudControlActivity.mCloudControlActivity.warningMailSetting(mAlertSetting);
		    }
		    
	        // Every failed check returns early and leaves the screen open, so the screen closes
	        // only when all input was accepted.
	        finish();
		}
		else {
        	Toast.makeText(SaveSettingsActivity.this,
        			"Please input new device name.", Toast.LENGTH_SHORT).show();
		}
	}

    /**
     * Collects every topic across pages: each response's next token is sent with the following
     * request until a response carries none, so two pages cost two calls.
     */
    public static List<Topic> listTopics(AmazonSNS sns) {
        String nextToken = null;
        ListTopicsResult result;
        List<Topic> topicList = new ArrayList<>();
        
        do {
        	ListTopicsRequest request = new ListTopicsRequest();
            if (nextToken != null) {
            	request = request.withNextToken(nextToken);
            }
            result = sns.listTopics(request);
            nextToken= result.getNextToken();
            topicList.addAll(result.getTopics());
        } 
        while (nextToken != null);
        System.out.println("Topics: " + topicList);
        return topicList;
    }

	private void updateSNSEmail(String mail) {
		// Any exception from the SNS calls is printed and dropped; the settings were already saved
		// before this thread started, so they stay as written.
		try {
			// Permits all operations on this thread so that the blocking network calls below are
			// not flagged by strict mode.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
			BasicAWSCredentials awsCredentials = new BasicAWSCredentials(
					WifiCommon.SNS_ACCESS_KEY, WifiCommon.SNS_SECRET_KEY);
			AmazonSNSClient snsClient = new AmazonSNSClient(awsCredentials);
			snsClient.setRegion(Region.getRegion(Regions.US_EAST_1));
			// Get topic ARN list
	        List<Topic> tList = listTopics(snsClient);
	        String topicArn = null;
	        boolean found = false;
	        // The first ARN ending with the alert topic name is taken; topicArn is used only once
	        // found is true.
	        for (Topic t : tList) {
	        	topicArn = t.getTopicArn();
	        	if (topicArn.endsWith(WifiCommon.SNS_TOPIC)) {
	        		found = true;
	        		break;
	        	}
	        }
	        // Nothing to subscribe to when the alert topic is missing
	        if (!found) {
	        	return;
	        }
	        // Subscribe device topic
			SubscribeRequest subscribeRequest = new SubscribeRequest(
					topicArn, WifiCommon.SNS_PROTOCOL_EMAIL, mail);
			SubscribeResult subscribeResult = snsClient.subscribe(subscribeRequest);
			System.out.println("Subscribe result: " + subscribeResult);
			// Email subscriptions stay pending until the recipient confirms them, hence the
			// prompt.
			SupportTools.showLongToast("Please check your email to confirm this subscription.",
					Toast.LENGTH_LONG);
		} catch (Exception e) {e.printStackTrace();}
	}

}
