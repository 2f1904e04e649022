package com.callefen.android.wifismartmeter.utils;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.callefen.android.wifismartmeter.MyApplication;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class SupportTools {
    private static final String TAG = "SupportTools";

    // configSoftAp sets it to 100 when it ends; the launcher's progress bar waits for it.
    public static int mProgressBarStatus = 0;

    // result is 1 after a success and 0 after a fault.
    public static void showShortToast(String message, int result) {
        showToast(message, Toast.LENGTH_SHORT, result);
    }

    public static void showLongToast(String message, int result) {
        showToast(message, Toast.LENGTH_LONG, result);
    }

    // Callers run on worker threads too, so the toast is posted to the main looper.
    private static void showToast(final String message, final int duration, int result) {
        if (result == 1) Log.i(TAG, message);
        else Log.w(TAG, message);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MyApplication.getAppContext(), message, duration).show();
            }
        });
    }

    public static int byteArrayToIntLittle(byte[] bytes) {
        return (bytes[0] & 0xFF) | (bytes[1] & 0xFF) << 8 | (bytes[2] & 0xFF) << 16 | (bytes[3] & 0xFF) << 24;
    }

    public static String hexToBdAddress(byte[] address) {
        return String.format("%02X:%02X:%02X:%02X:%02X:%02X",
                address[0], address[1], address[2], address[3], address[4], address[5]);
    }

    public static void delayMilliSeconds(int milliSeconds) {
        try {
            Thread.sleep(milliSeconds);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    // The phone's date and time: year since 2000, month, day, hour, minute, second.
    public static byte[] getSystemTime() {
        Calendar now = Calendar.getInstance();
        return new byte[]{(byte) (now.get(Calendar.YEAR) - 2000), (byte) (now.get(Calendar.MONTH) + 1),
                (byte) now.get(Calendar.DAY_OF_MONTH), (byte) now.get(Calendar.HOUR_OF_DAY),
                (byte) now.get(Calendar.MINUTE), (byte) now.get(Calendar.SECOND)};
    }

    // The phone's offset from UTC in hours.
    public static float getTimeZoneHour() {
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000f;
    }

    public static String formattedTime(int hour, int minute) {
        return String.format(Locale.US, "%02d:%02d", hour, minute);
    }

    public static void showIntData(int[] data) {
        Log.i(TAG, "Data: " + Arrays.toString(data));
    }
}
