/*
 * Shows a smart meter's live readings (voltage, current, power factor, frequency and active power)
 * and estimated costs built from a stored price. In LAN mode each update sends a request through
 * ConnectWifiOperation and polls WifiCommon.mRealFlag for the reply. In cloud mode it publishes a
 * notify through CloudControlActivity and reads WifiCommon.mIotRealData once
 * WifiCommon.mCheckResponse turns true. onCreate shows zeros and then either fetches once or waits
 * behind a progress dialog. onResume starts a background loop that schedules getRealViewData on
 * the UI thread every REFRESH_PERIOD, and onPause stops that loop.
 */
package com.callefen.android.wifismartmeter.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.ImageView;
import android.widget.TextView;

import com.callefen.android.wifismartmeter.R;
import com.callefen.android.wifismartmeter.awsiot.CloudControlActivity;
import com.callefen.android.wifismartmeter.lan.ConnectWifiOperation;
import com.callefen.android.wifismartmeter.utils.SupportTools;

import java.util.Date;
import java.util.Locale;

public class RealViewActivity extends Activity {
	private static final int      REFRESH_PERIOD=5000; //Unit: ms
	/**
	 * Drawable for each decimal digit, indexed by the digit's value 0 to 9.
	 */
	private              int[]    digitalIcon = {R.drawable.digital_0, R.drawable.digital_1, R.drawable.digital_2, R.drawable.digital_3, R.drawable.digital_4,
	                                            R.drawable.digital_5, R.drawable.digital_6, R.drawable.digital_7, R.drawable.digital_8, R.drawable.digital_9 };
	private              boolean  mRefreshFlag;
	private              Thread   mDataThread;
	/**
	 * Set true at the end of every successful getRealViewData; waitCloudResponse polls it to close
	 * its dialog.
	 */
	private              boolean  mCloudDataReady=false;
	/**
	 * Static and shared by getRealViewData's reply wait and waitCloudResponse's poll; each resets
	 * it to 0 before counting.
	 */
	private static       int      mTimeOut;  //Timeout counter
	private TextView              mVoltageText,mPowerFactorText,mFrequencyText;
	private TextView              mCurrentText;
	private TextView              mTariffText,mMoneyUnit;
	private TextView              mDailyText,mWeeklyText,mMonthlyText,mYearlyText;
	private ImageView             mDigital1,mDigital2,mDigital3,mDigital4,mDigital5,mDigital6,mDigital7;
	private ImageView             mActivePowerLevel;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_real_view);

		init();    //Show "0" on APP for avoiding no initialization error

		if(WifiCommon.mConnectionMode==WifiCommon.LAN_MODE) {  //Local Area Network
			getRealViewData();
		}else{  //Cloud Area Network
			waitCloudResponse();
		}

	}

	@Override
	protected void onResume() {
		super.onResume();

		getDataThread();

	}

	private void getDataThread(){
		// Settings are kept per device, in a preferences file named by the device address; without
		// stored values the defaults are "NTD" and 2.1.
		WifiCommon.mDeviceSettingFile = getSharedPreferences(WifiCommon.mDeviceAddress, Context.MODE_PRIVATE);
		WifiCommon.mCurrency= WifiCommon.mDeviceSettingFile.getString(WifiCommon.CURRENCY,"NTD");
		WifiCommon.mPrice= WifiCommon.mDeviceSettingFile.getFloat(WifiCommon.PRICE,2.1F);
		mMoneyUnit.setText(WifiCommon.mCurrency);

		// Set before the thread starts, so a pause that comes first keeps it from running.
		mRefreshFlag=true;
		mDataThread=new Thread(new Runnable() {
			@Override
			public void run() {
				// Cleared in onPause, which also interrupts the sleep, so this thread ends at the
				// pause even when a quick resume has set the flag again for the next thread.
				while (mRefreshFlag) {

					try {
						if(WifiCommon.mConnectionMode==WifiCommon.LAN_MODE){  //Local Area Network
							Thread.sleep(REFRESH_PERIOD);
							if (mRefreshFlag) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										getRealViewData();
									}
								});
							}else{
								break;
							}
						}else{  //Cloud Area Network
							// Cleared before publishing, so only a reply to this round's request
							// can set it true during the sleep that follows.
							WifiCommon.mCheckResponse=false;
							CloudControlActivity.mRealViewButtonCheck=true;
							CloudControlActivity.publish(CloudControlActivity.REAL_VIEW_NOTIFY);
							Thread.sleep(REFRESH_PERIOD);
							if (mRefreshFlag) {
								if(WifiCommon.mCheckResponse) {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											getRealViewData();
										}
									});
									continue;
								}else{
									// With no reply after one period, it waits one more period
									// before reporting a failure. After the toast the loop starts
									// again and publishes a new request.
									Thread.sleep(REFRESH_PERIOD);
									if (mRefreshFlag) {
										if(WifiCommon.mCheckResponse) {
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													getRealViewData();
												}
											});
											continue;
										}else{
											SupportTools.showShortToast("Device or Cloud has no response.",0);
										}
									}else{
										break;
									}
								}
							}else{
								break;
							}
						}
					} catch (InterruptedException e) {
						break;
					}

				}
			}
		});
		mDataThread.start();


	}

	@Override
	protected void onPause() {
		super.onPause();
		//Stop period refresh
		mRefreshFlag=false;
		// Wakes the thread from Thread.sleep, so it reaches the catch and stops without waiting
		// out the period.
		mDataThread.interrupt();

		// Cleared so the next getRealViewData after a resume is not skipped by the positive-flag
		// check.
		WifiCommon.mRealFlag=0;

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void getRealViewData(){
		float mVoltage,mCurrent;
		float mPowerFactor;
		float mFrequency;
		float mActivePower;
		float mTariff;
		float mDailyCost;
		float mWeeklyCost;
		float mMonthlyCost;
		float mYearlyCost;

		//Suspend the new Real View request
		if (WifiCommon.mRealFlag>0){
			return;
		}else{
			// Only LAN mode waits here; in cloud mode the reply is already in mIotRealData and the
			// code goes straight to parsing.
			if(WifiCommon.mConnectionMode==WifiCommon.LAN_MODE) {  //Local Area Network
				WifiCommon.mRealFlag = 0;
				ConnectWifiOperation.getRealViewData();
				//Wait for the device response
				mTimeOut=0;
				// Polls every 500 ms up to ten times (about 5 s) on the calling thread, which is
				// the UI thread when runOnUiThread schedules it. A value of -1 or running out of
				// tries counts as failure.
				while (WifiCommon.mRealFlag==0 && mTimeOut<10){
					try {
						Thread.sleep(500);
						mTimeOut++;
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				if (WifiCommon.mRealFlag==-1 || mTimeOut>=10){
					WifiCommon.mRealFlag = 0;
					SupportTools.showShortToast("No data to show!",0);
					return;
				}
			}
		}

		if(WifiCommon.mConnectionMode==WifiCommon.LAN_MODE) { //Local Area Network
			//Change array to float format
			byte[] tempByte=new byte[4];
			// The reply holds five little-endian 4-byte ints at offsets 0, 4, 8, 12 and 16. For
			// example, raw values 2205, 5000, 950, 60000 and 12345 become 220.5 V, 0.5 A, 0.95, 60
			// Hz and 123.45 W.
			System.arraycopy(WifiCommon.mRealData, 0, tempByte, 0, 4);
			mVoltage=(float) SupportTools.byteArrayToIntLittle(tempByte)/10; //To Volts
			System.arraycopy(WifiCommon.mRealData, 4, tempByte, 0, 4);
			mCurrent=(float) SupportTools.byteArrayToIntLittle(tempByte)/10000; //To Amp
			System.arraycopy(WifiCommon.mRealData, 8, tempByte, 0, 4);
			mPowerFactor=(float) SupportTools.byteArrayToIntLittle(tempByte)/1000;
			System.arraycopy(WifiCommon.mRealData, 12, tempByte, 0, 4);
			mFrequency=(float) SupportTools.byteArrayToIntLittle(tempByte)/1000;
			System.arraycopy(WifiCommon.mRealData, 16, tempByte, 0, 4);
			mActivePower=(float) SupportTools.byteArrayToIntLittle(tempByte)/100; //To Watt
		}else{
			// Same five quantities and scales as the LAN layout, already decoded into ints at
			// indices 0 to 4.
			mVoltage=(float)WifiCommon.mIotRealData[0]/10; //To Volts
			mCurrent=(float)WifiCommon.mIotRealData[1]/10000; //To Amp
			mPowerFactor=(float)WifiCommon.mIotRealData[2]/1000;
			mFrequency=(float)WifiCommon.mIotRealData[3]/1000;
			mActivePower=(float)WifiCommon.mIotRealData[4]/100; //To Watt
		}

		// Price times kilowatts. At price 2.1 and 500 W this gives 1.05, so daily is 25.2, weekly
		// 176.4, monthly (30 days) 756 and yearly 9198.
		mTariff=WifiCommon.mPrice*(mActivePower)/1000;
		mDailyCost=mTariff*24;  //1 day: 24 hours
		mWeeklyCost=mDailyCost*7;
		mMonthlyCost=mDailyCost*30;
		mYearlyCost=mDailyCost*365;


		//Change string's format
		String mVoltageStr=String.format(Locale.US,"%.02f",mVoltage)+" V";
		String mCurrentStr;
		// Under 1 A the shown value is worked out from power, voltage and power factor, not taken
		// from the raw current. For example, 110 W / 220 V / 1.0 × 1000 gives 500.00 mA. Zero
		// power skips the division and shows 0.
		if (mCurrent>=1) {
			mCurrentStr = String.format(Locale.US, "%.02f", mCurrent) + " A";
		}else{
			float currentMilliAmps;
			if(mActivePower==0){
				currentMilliAmps=0;
			}else {
				currentMilliAmps = (mActivePower / mVoltage / mPowerFactor) * 1000;
			}
			mCurrentStr=String.format(Locale.US,"%.02f",currentMilliAmps)+" mA";
		}
		String mPowerFactorStr=String.format(Locale.US,"%.02f",mPowerFactor);
		String mFrequencyStr=String.format(Locale.US,"%.02f",mFrequency)+" Hz";
		String mActivePowerStr=String.format(Locale.US,"%.02f",mActivePower);
		//Update active power digits
		showActivePower(mActivePowerStr);
		String mTariffStr=String.format(Locale.US,"%.02f",mTariff)+" per kWh";
		String mDailyCostStr=String.format(Locale.US,"%.02f",mDailyCost);
		String mWeeklyCostStr=String.format(Locale.US,"%.02f",mWeeklyCost);
		String mMonthlyCostStr=String.format(Locale.US,"%.02f",mMonthlyCost);
		String mYearlyCostStr=String.format(Locale.US,"%.02f",mYearlyCost);

		//Update information
		mVoltageText.setText(mVoltageStr);
		mCurrentText.setText(mCurrentStr);
		mPowerFactorText.setText(mPowerFactorStr);
		mFrequencyText.setText(mFrequencyStr);
		//Update active power level
		if (mActivePower==0){
			mActivePowerLevel.setImageResource(R.drawable.power_led_lv0);
		}else if(mActivePower<400){
			mActivePowerLevel.setImageResource(R.drawable.power_led_lv1);
		}else if(mActivePower>=400 && mActivePower<800){
			mActivePowerLevel.setImageResource(R.drawable.power_led_lv2);
		}else if(mActivePower>=800 && mActivePower<1200){
			mActivePowerLevel.setImageResource(R.drawable.power_led_lv3);
		}else if(mActivePower>=1200){
			mActivePowerLevel.setImageResource(R.drawable.power_led_lv4);
		}
		mTariffText.setText(mTariffStr);
		mDailyText.setText(mDailyCostStr);
		mWeeklyText.setText(mWeeklyCostStr);
		mMonthlyText.setText(mMonthlyCostStr);
		mYearlyText.setText(mYearlyCostStr);
		//Refresh last update time
		final CharSequence mGetDataTime = DateFormat.format("HH:mm:ss",new Date().getTime());
		final TextView mLastUpdate= findViewById(R.id.lastUpdate);
		mLastUpdate.setText("Last Update: "+mGetDataTime);
		//Reset data collect flag
		mCloudDataReady=true;
		// Reset so the next request is not skipped by the positive-flag check at the top.
		WifiCommon.mRealFlag = 0;
	}

	private void waitCloudResponse(){
		// The dialog cannot be cancelled, so it stays up until the thread below dismisses it after
		// data arrives or the timeout passes.
		ProgressDialog mProgressDlg = new ProgressDialog(RealViewActivity.this);
		mProgressDlg.setTitle("Realview service");
		mProgressDlg.setIcon(R.drawable.allteklogo);
		mProgressDlg.setMessage("Getting data please wait...");
		mProgressDlg.setCancelable(false);
		mProgressDlg.show();

		new Thread() {
			public void run() {
				try {
					mTimeOut=0;
					mCloudDataReady=false;
					// Checks once per second, up to WifiCommon.RESPONSE_TIME_OUT tries. Reaching
					// the limit is the only case that resets the cloud component and shows the
					// error toast.
					while((!mCloudDataReady)&&(mTimeOut<WifiCommon.RESPONSE_TIME_OUT)){
						sleep(1000);
						mTimeOut++;
					}
					mProgressDlg.dismiss();
					if(mTimeOut>=WifiCommon.RESPONSE_TIME_OUT){  //If cannot get data from Cloud Server.
						CloudControlActivity.init(); //Init Cloud component
						SupportTools.showShortToast("Device or Cloud has no response.",0);

					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Must run after setContentView, because it looks up every view that later updates write to.
	 * It blanks the seven digit images and sets each text to "0" until the first reading arrives.
	 */
	private void init() {
		mVoltageText= findViewById(R.id.voltageText);
		mCurrentText= findViewById(R.id.currentText);
		mPowerFactorText= findViewById(R.id.powerFactorText);
		mFrequencyText= findViewById(R.id.frequencyText);
		mMoneyUnit= findViewById(R.id.moneyUnit);
		mTariffText= findViewById(R.id.tariffText);
		mDailyText= findViewById(R.id.dailyText);
		mWeeklyText= findViewById(R.id.weeklyText);
		mMonthlyText= findViewById(R.id.monthlyText);
		mYearlyText= findViewById(R.id.yearlyText);
		mDigital1= findViewById(R.id.digital1);
		mDigital2= findViewById(R.id.digital2);
		mDigital3 = findViewById(R.id.digital3);
		mDigital4= findViewById(R.id.digital4);
		mDigital5= findViewById(R.id.digital5);
		mDigital6= findViewById(R.id.digital6);
		mDigital7= findViewById(R.id.digital7);
		mActivePowerLevel= findViewById(R.id.active_power_level);
		//Restore icons
		mDigital1.setImageResource(R.drawable.digital_null);
		mDigital2.setImageResource(R.drawable.digital_null);
		mDigital3.setImageResource(R.drawable.digital_null);
		mDigital4.setImageResource(R.drawable.digital_null);
		mDigital5.setImageResource(R.drawable.digital_null);
		mDigital6.setImageResource(R.drawable.digital_null);
		mDigital7.setImageResource(R.drawable.digital_null);
		mActivePowerLevel.setImageResource(R.drawable.power_led_lv0);
		//Send data to UI
		mVoltageText.setText("0");
		mCurrentText.setText("0");
		mPowerFactorText.setText("0");
		mFrequencyText.setText("0");
		mTariffText.setText("0");
		mDailyText.setText("0");
		mWeeklyText.setText("0");
		mMonthlyText.setText("0");
		mYearlyText.setText("0");

	}

	/**
	 * Gets a "%.02f" string, so the part after the dot always has two digits. Digits 1 to 4 show
	 * the integer part right-aligned with blank images in front; digit 5 is the dot and digits 6
	 * and 7 are the decimals. For example, "123.45" gives blank, 1, 2, 3, dot, 4, 5.
	 */
	private void showActivePower(String activePowerString) {
		String[] activePower = activePowerString.split("\\.");
		int activePwLen = activePower[0].length();
		char[] activePwChar = activePower[0].toCharArray();
		char[] activePwDecChar = activePower[1].toCharArray();
		// If the integer part is longer than four digits, no case matches and digits 1 to 4 keep
		// what they showed before.
		switch (activePwLen) {
			case 1:
				mDigital1.setImageResource(R.drawable.digital_null);
				mDigital2.setImageResource(R.drawable.digital_null);
				mDigital3.setImageResource(R.drawable.digital_null);
				mDigital4.setImageResource(digitalIcon[Character.getNumericValue(activePwChar[0])]);
				break;
			case 2://Max 99.99W
				mDigital1.setImageResource(R.drawable.digital_null);
				mDigital2.setImageResource(R.drawable.digital_null);
				mDigital3.setImageResource(digitalIcon[Character.getNumericValue(activePwChar[0])]);
				mDigital4.setImageResource(digitalIcon[Character.getNumericValue(activePwChar[1])]);
				break;
			case 3://Max 999.99W
				mDigital1.setImageResource(R.drawable.digital_null);
				mDigital2.setImageResource(digitalIcon[Character.getNumericValue(activePwChar[0])]);
				mDigital3.setImageResource(digitalIcon[Character.getNumericValue(activePwChar[1])]);
				mDigital4.setImageResource(digitalIcon[Character.getNumericValue(activePwChar[2])]);
				break;
			case 4://Max 9999.99W
				mDigital1.setImageResource(digitalIcon[Character.getNumericValue(activePwChar[0])]);
				mDigital2.setImageResource(digitalIcon[Character.getNumericValue(activePwChar[1])]);
				mDigital3.setImageResource(digitalIcon[Character.getNumericValue(activePwChar[2])]);
				mDigital4.setImageResource(digitalIcon[Character.getNumericValue(activePwChar[3])]);
				break;
		}
		mDigital5.setImageResource(R.drawable.digital_dot);
		mDigital6.setImageResource(digitalIcon[Character.getNumericValue(activePwDecChar[0])]);
		mDigital7.setImageResource(digitalIcon[Character.getNumericValue(activePwDecChar[1])]);
	}


}
