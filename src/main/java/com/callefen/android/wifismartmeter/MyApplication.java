package com.callefen.android.wifismartmeter;

import android.app.Application;
import android.content.Context;

/**
 * The application: it keeps the application context for code that has no activity at hand.
 */
public class MyApplication extends Application {
    private static Context mContext;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();
    }

    public static Context getAppContext() {
        return mContext;
    }
}
