/*
 * Turns fingerprint authentication callbacks from FingerprintManager into toast messages, and sets
 * the static WifiCommon.mFingerPrintCheck flag when a finger is accepted. startAuth creates a new
 * CancellationSignal on each call and starts a scan with this object as the callback. The context
 * given to the constructor is used for the permission check and for two of the four toasts.
 */
package com.callefen.android.wifismartmeter.fingerprint;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.support.v4.app.ActivityCompat;
import android.widget.Toast;

import com.callefen.android.wifismartmeter.common.WifiCommon;
import com.callefen.android.wifismartmeter.utils.SupportTools;

public class FingerprintHandler extends FingerprintManager.AuthenticationCallback {

    private Context context;

    public FingerprintHandler(Context mContext) {
        context = mContext;
    }

    private CancellationSignal cancellationSignal;

    public void startAuth(FingerprintManager manager, FingerprintManager.CryptoObject cryptoObject) {

        cancellationSignal = new CancellationSignal();

        // Without the USE_FINGERPRINT permission it returns silently, so no callback fires and
        // mFingerPrintCheck keeps its value.
        if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        manager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
    }


    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        Toast.makeText(context,"Authentication error\n" + errString, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onAuthenticationFailed() {
        SupportTools.showLongToast("Authentication failed!", 0);
    }


    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        Toast.makeText(context, "Authentication help\n" + helpString, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        SupportTools.showLongToast("Pass!", 1);
        // Nothing in this class sets the flag back to false.
        WifiCommon.mFingerPrintCheck = true;
    }

}
