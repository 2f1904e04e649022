/*
 * Talks to Wi-Fi smart meters over UDP. scanMeter broadcasts a greeting on the local subnet and
 * records each answering meter in parallel static lists; the other methods then send framed
 * commands to the meter at mTargetIP. A framed request is the "meter" text, a two-byte length at
 * offsets 5–6, a command byte at 7 and any payload. Every method uses one shared socket bound to
 * CLIENT_PORT, blocks for one reply and checks its prefix, its reply command at 7 and usually a
 * status at 8. Results reach callers through return values, these static fields, fields of
 * WifiCommon and toasts. Because the socket and state are shared, one request-reply exchange
 * should finish before the next starts.
 */
package com.callefen.android.wifismartmeter.lan;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.StrictMode;
import android.util.Log;

import com.callefen.android.wifismartmeter.MyApplication;
import com.callefen.android.wifismartmeter.WifiSmartMeterActivity;
import com.callefen.android.wifismartmeter.common.WifiCommon;
import com.callefen.android.wifismartmeter.utils.SupportTools;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;

/**
 * All state is static, so the class acts as one connection shared by every caller.
 */
public class ConnectWifiOperation {
    /**
     * Local UDP port the shared socket is bound to; replies arrive here.
     */
    private static final int CLIENT_PORT = 50000;
    /**
     * Meter-side UDP port every request goes to; scanMeter resets mTargetPort to it and
     * configSoftAp uses it directly.
     */
    private static final int SERVER_PORT = 32099;
    // The address a new meter's soft AP is reached at; a run here points it at this machine.
    public static final String SOFTAP_ADDRESS_SETTING = "wifismartmeter.softap.address";
    /**
     * Created lazily by the first method that needs it, except disconnectMeter, which assumes it
     * already exists; every request and reply passes through this one socket, so a reply is read
     * by whichever call is waiting.
     */
    private static DatagramSocket mSocketUdp = null;
    /**
     * Last reply decoded as a String; it is only used for the startsWith check on the prefix,
     * which is plain ASCII.
     */
    private static String mResponseStr;

    /**
     * Parallel lists filled by scanMeter: the same index across names, addresses, IPs, relay
     * counts and relay statuses refers to one meter, and relayOnOff finds that index by looking up
     * mTargetIP in mTargetIPs.
     */
    public static ArrayList<String> mDeviceNames = new ArrayList<String>();
    public static ArrayList<String> mDeviceAddrs = new ArrayList<String>();
    /**
     * Meter every command targets; scanMeter sets it to each reply's sender and configSoftAp
     * replaces it with the soft AP address.
     */
    public static InetAddress mTargetIP;
    public static ArrayList<InetAddress> mTargetIPs = new ArrayList<InetAddress>();
    /**
     * Relay states hold the signed status byte from a reply; mRelay2Status gets -1 for
     * single-relay meters so the lists stay index-aligned.
     */
    public static ArrayList<Integer> mRelay1Status = new ArrayList<Integer>();
    public static ArrayList<Integer> mRelay2Status = new ArrayList<Integer>();
    public static ArrayList<Integer> mRelayCounts = new ArrayList<Integer>();
    /**
     * Relay states from connectSelectedMeter's last matching reply; they keep earlier values when
     * a reply doesn't update them.
     */
    public static byte mReportRelay1Status = 0;
    public static byte mReportRelay2Status = 0;
    /**
     * Port for framed commands; nothing in this class assigns it anything but SERVER_PORT.
     */
    private static int mTargetPort = SERVER_PORT;
    /**
     * Dotted address taken from bytes 9–12 of a reply whose status is 2, written by timerSet and
     * relayOnOff.
     */
    public static String mLockedIP;

    /**
     * Sizes of the one-byte length fields before the SSID and the password in a soft-AP
     * configuration packet.
     */
    private static final int SSID_LENGTH = 1;
    private static final int PASSWORD_LENGTH = 1;
    /**
     * Keys XORed into each SSID and password byte by configSoftAp.
     */
    private static final byte SSID_XOR_VALUE = 0x5D;
    private static final byte PASSWORD_XOR_VALUE = (byte)0xD5;

    /**
     * Discovery and goodbye messages are sent as bare text, without the framed header.
     */
    private static final String HELLO_METER = "hello meter!";
    private static final String BYE_METER = "bye meter!";
    /**
     * Every framed packet begins with these five ASCII bytes, which puts the length field at
     * offsets 5–6 and the command at 7.
     */
    private static final String PREFIX_STR = "meter";
    private static final byte[] PREFIX_BYTE = PREFIX_STR.getBytes();
    /**
     * Width of the length field; a request's length counts the command byte and payload but not
     * the prefix or this field, so a bare command writes TOTAL_LENGTH - 1 = 1.
     */
    private static final int TOTAL_LENGTH = 2;
    private static final int COMMAND_TYPE_LENGTH = 1;

    /**
     * Command byte a meter's discovery reply carries at offset 7.
     */
    private static final byte COMMAND_TYPE_CONNECT = (byte)0x80;
    private static final byte COMMAND_TYPE_DEVICE_CONNECT = 0x02;

    private static final byte COMMAND_TYPE_DEVICE_REAL_DATA = 0x21;

    private static final byte COMMAND_TYPE_DEVICE_RELAY_ONOFF = 0x24;
    /**
     * Several reply codes are the request code with the top bit set: 0x24 gives 0xA4, 0x22 gives
     * 0xA2, 0x25 gives 0xA5, 0x26 gives 0xA6 and 0x02 gives 0x82, while the AP-mode, restart and
     * soft-AP replies echo the request code.
     */
    private static final byte COMMAND_TYPE_DEVICE_RELAY_REPLY = (byte)0xA4;
    private static final byte COMMAND_TYPE_DEVICE_RESET = 0x22;
    private static final byte COMMAND_TYPE_DEVICE_LATEST60MIN = 0x23;
    private static final byte COMMAND_TYPE_DEVICE_RESET_REPLY = (byte)0xA2;
    private static final byte COMMAND_TYPE_DEVICE_HISTORY_DATA = 0x20;
    private static final byte COMMAND_TYPE_CONFIGURE_SOFTAP = (byte)0xF0;
    private static final byte COMMAND_TYPE_DEVICE_DISCONNECT = (byte)0x81;
    private static final byte COMMAND_TYPE_DEVICE_CONNECTED = (byte)0x82;
    private static final byte COMMAND_TYPE_DEVICE_OTA_START = (byte)0xE0;

    private static final byte COMMAND_TYPE_DEVICE_AP_MODE = (byte)0xE1;

    /**
     * Recursion guard that lets timerSet retry a rejected request at most once.
     */
    private static boolean mTimerCheck = false;
    /**
     * Size of a bare status reply: prefix, length, command and one status byte; replies that also
     * carry bytes 9–12 use REPLY_LENGTH_9 + COMMAND_TYPE_LENGTH + 3 = 13.
     */
    private static final int REPLY_LENGTH_9 = 9;
    private static final int REPLY_LENGTH_8 = 8;


    private static final byte COMMAND_TYPE_DEVICE_TIMER = 0x26;
    private static final byte COMMAND_TYPE_DEVICE_TIMER_REPLY = (byte)0xA6;

    private static final byte COMMAND_TYPE_DEVICE_RESTORE = 0x25;
    private static final byte COMMAND_TYPE_DEVICE_RESTORE_REPLY = (byte)0xA5;

    private static final byte COMMAND_TYPE_DEVICE_RESTART = (byte)0xE2;


    /**
     * Sends a timer set, cancel or query and reports the outcome only by toast. A one-byte array
     * is a query; a longer one is the raw timer payload copied from offset 8. The reply status at
     * offset 8 picks the branch: 1 is success, 0 triggers one retry and 2 means another IP holds
     * the lock. A timeout or socket error toasts "Timeout!" and clears the retry guard.
     */
    public static void timerSet(byte[] data)
    {
        // Process Timer SET and Query
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        // Fixed 94-byte buffer: an 8-byte header plus room for 86 payload bytes; the whole buffer
        // is sent even for a query, and the length field tells the meter how much counts.
        byte[] sendData = new byte[93 + COMMAND_TYPE_LENGTH];
        System.arraycopy(PREFIX_BYTE, 0, sendData, 0, PREFIX_BYTE.length);
        // Length fields are little-endian here, with the low byte at 5 and the high byte at 6.
        sendData[5] = 86;    //data length is 86 bytes
        sendData[6] = 0;
        sendData[7] = COMMAND_TYPE_DEVICE_TIMER;

        // The single data byte's value is ignored; a query is a zero at offset 8 with length 2,
        // the command plus that byte.
        if(data.length == 1)       //query Timer data only
        {
            sendData[5] = 2;    //set data length to 2 bytes
            sendData[6] = 0;
            sendData[8] = 0;
        }
        else
        {
            // A payload longer than 86 bytes makes arraycopy throw, and that happens before the
            // try below.
            System.arraycopy(data, 0, sendData, 8, data.length);
        }
        try
        {
            // Set Timer
            if(mSocketUdp == null)
                mSocketUdp = new DatagramSocket(CLIENT_PORT);
            // Goes to the current mTargetIP and mTargetPort, so scanMeter or configSoftAp must
            // have chosen a target first.
            DatagramPacket outDatagramPacket = new DatagramPacket(sendData, sendData.length, mTargetIP, mTargetPort);
            mSocketUdp.send(outDatagramPacket);
            //receive server response
            byte[] getByte = new byte[REPLY_LENGTH_9 + COMMAND_TYPE_LENGTH + 3];
            DatagramPacket inDatagramPacket = new DatagramPacket(getByte, getByte.length);
            // When this 10-second wait expires, receive throws SocketTimeoutException, an
            // IOException, which reaches the catch below and the "Timeout!" toast.
            mSocketUdp.setSoTimeout(10000);
            mSocketUdp.receive(inDatagramPacket);
            showPacketData(getByte);

            mResponseStr = new String(getByte);
            if (mResponseStr.startsWith(PREFIX_STR) && (getByte[7] == COMMAND_TYPE_DEVICE_TIMER_REPLY) && (getByte[8] == 0x01))
            {
                // A zero first payload byte picks the cancel message; a successful query also has
                // zero there, so it shows the same message.
                if(sendData[8] == 0x00) SupportTools.showShortToast("Timer CANCEL is OK.", 1);
                else SupportTools.showShortToast("Timer SETTING is OK.", 1);
            }
            else if (mResponseStr.startsWith(PREFIX_STR) && getByte[7] == COMMAND_TYPE_DEVICE_TIMER_REPLY && (getByte[8] == 0x00)){
                // Retry once: the flag is set before the retry, so the retry does not retry
                // again, and cleared after it, so the next request may retry too.
                if (mTimerCheck == false) {
                    mTimerCheck = true;
                    timerSet(data);
                    mTimerCheck = false;
                }
            }
            else if (mResponseStr.startsWith(PREFIX_STR) && getByte[7] == COMMAND_TYPE_DEVICE_TIMER_REPLY && getByte[8] == 0x02) {
                // Check the locked IP
                mLockedIP = Integer.toString((getByte[9] & 0xFF)) + "." + Integer.toString((getByte[10] & 0xFF)) + "."
                        + Integer.toString((getByte[11] & 0xFF)) + "." + Integer.toString((getByte[12] & 0xFF));
                SupportTools.showShortToast("Timer is locked by IP: " + mLockedIP, 0);
            }
            // Any received reply ends here, including one that matches no branch, so only socket
            // errors and timeouts reach the toast below.
            return;
        }catch (SocketException e) {
            Log.i("sendCommandData", "SocketException");
        } catch (IOException e) {
            Log.i("sendCommandData", "IOException");
        }
        SupportTools.showShortToast("Timeout!", 0);
        // Resetting here as well leaves the guard down after a failed exchange, whether the outer
        // call or the retry failed.
        mTimerCheck = false;
    }

    /**
     * Sends a bare restore command and returns true only for a 0xA5 reply with status 1; any other
     * reply, a timeout or a socket error toasts "Timeout!" and returns false.
     */
    public static boolean deviceDataRestore()
    {

        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        // An 8-byte request: the prefix, length 1 (only the command byte) and the command; the
        // other bare commands below use the same layout.
        byte[] sendData = new byte[PREFIX_BYTE.length + TOTAL_LENGTH + COMMAND_TYPE_LENGTH];
        System.arraycopy(PREFIX_BYTE, 0, sendData, 0, PREFIX_BYTE.length);
        sendData[5] = TOTAL_LENGTH - 1;
        sendData[6] = 0;
        sendData[7] = COMMAND_TYPE_DEVICE_RESTORE;
        try
        {
            if(mSocketUdp == null)
                mSocketUdp = new DatagramSocket(CLIENT_PORT);
            DatagramPacket outDatagramPacket = new DatagramPacket(sendData, sendData.length, mTargetIP, mTargetPort);
            mSocketUdp.send(outDatagramPacket);
            //receive server response
            byte[] getByte = new byte[REPLY_LENGTH_9];
            DatagramPacket inDatagramPacket = new DatagramPacket(getByte, getByte.length);
            mSocketUdp.setSoTimeout(WifiCommon.UDP_RESPONSE_TIMEOUT);
            mSocketUdp.receive(inDatagramPacket);
            mResponseStr = new String(getByte);
            showPacketData(getByte);
            if (mResponseStr.startsWith(PREFIX_STR) && getByte[7] == COMMAND_TYPE_DEVICE_RESTORE_REPLY && getByte[8] == 0x01)
            {
                SupportTools.showShortToast("Device data restore OK!", 1);
                return true;
            }
        }catch (SocketException e) {
            Log.i("sendCommandData", "SocketException");
        } catch (IOException e) {
            Log.i("sendCommandData", "IOException");
        }
        SupportTools.showShortToast("Timeout!", 0);
        return false;
    }

    /**
     * Same exchange as deviceDataRestore with the reset command, accepting only a 0xA2 reply with
     * status 1.
     */
    public static boolean deviceDataReset()
    {
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        byte[] sendData = new byte[PREFIX_BYTE.length + TOTAL_LENGTH + COMMAND_TYPE_LENGTH];
        System.arraycopy(PREFIX_BYTE, 0, sendData, 0, PREFIX_BYTE.length);
        sendData[5] = TOTAL_LENGTH - 1;
        sendData[6] = 0;
        sendData[7] = COMMAND_TYPE_DEVICE_RESET;
        try
        {
            if(mSocketUdp == null)
                mSocketUdp = new DatagramSocket(CLIENT_PORT);
            DatagramPacket outDatagramPacket = new DatagramPacket(sendData, sendData.length, mTargetIP, mTargetPort);
            mSocketUdp.send(outDatagramPacket);
            //receive server response
            byte[] getByte = new byte[REPLY_LENGTH_9];
            DatagramPacket inDatagramPacket = new DatagramPacket(getByte, getByte.length);
            mSocketUdp.setSoTimeout(WifiCommon.UDP_RESPONSE_TIMEOUT);
            mSocketUdp.receive(inDatagramPacket);
            mResponseStr = new String(getByte);
            showPacketData(getByte);
            if (mResponseStr.startsWith(PREFIX_STR) && getByte[7] == COMMAND_TYPE_DEVICE_RESET_REPLY && getByte[8] == 0x01)
            {
                SupportTools.showShortToast("Device data reset OK!", 1);
                return true;
            }
        }catch (SocketException e) {
            Log.i("sendCommandData", "SocketException");
        } catch (IOException e) {
            Log.i("sendCommandData", "IOException");
        }
        SupportTools.showShortToast("Timeout!", 0);
        return false;
    }

    /**
     * Requests the latest 60 minutes of data and, when the size check passes, hands the raw
     * 300-byte reply buffer to WifiControlActivity.retrieveLatest60mData. Otherwise, and on
     * timeout, it toasts "Timeout!". This reply gets no prefix or reply-command check.
     */
    public static void getPMLatest60mData()
    {
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        byte[] sendData = new byte[PREFIX_BYTE.length + TOTAL_LENGTH + COMMAND_TYPE_LENGTH];
        System.arraycopy(PREFIX_BYTE, 0, sendData, 0, PREFIX_BYTE.length);
        sendData[5] = TOTAL_LENGTH - 1;
        sendData[6] = 0;
        sendData[7] = COMMAND_TYPE_DEVICE_LATEST60MIN;
        try
        {
            if(mSocketUdp == null)
                mSocketUdp = new DatagramSocket(CLIENT_PORT);
            DatagramPacket outDatagramPacket = new DatagramPacket(sendData, sendData.length, mTargetIP, mTargetPort);
            mSocketUdp.send(outDatagramPacket);
            //receive server response
            byte[] getByte = new byte[300];
            DatagramPacket inDatagramPacket = new DatagramPacket(getByte, getByte.length);
            mSocketUdp.setSoTimeout(WifiCommon.UDP_RESPONSE_TIMEOUT);
            mSocketUdp.receive(inDatagramPacket);
            mResponseStr = new String(getByte);
            showPacketData(getByte);
            // The check takes the value SupportTools.byteArrayToIntLittle gives for the first four
            // received bytes and accepts anything up to 60; the whole buffer, including its unused
            // tail, is passed on.
            byte[] length = new byte[4];
            System.arraycopy(getByte, 0, length, 0, length.length);
            int packetSize = SupportTools.byteArrayToIntLittle(length);
            if (packetSize <= 60)
            {
                WifiControlActivity.retrieveLatest60mData(getByte);
                return;
            }
        }catch (SocketException e) {
            Log.i("sendCommandData", "SocketException");
        } catch (IOException e) {
            Log.i("sendCommandData", "IOException");
        }
        SupportTools.showShortToast("Timeout!", 0);
    }

    /**
     * Same pattern with the history command and a 700-byte buffer. When the four-byte value is at
     * most 168, it sets WifiCommon.mPMHistoryDownload to 2 and returns the raw buffer. Otherwise
     * it toasts and returns null, which callers must handle.
     */
    public static byte[] getPMHistoryData()
    {
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        byte[] sendData = new byte[PREFIX_BYTE.length + TOTAL_LENGTH + COMMAND_TYPE_LENGTH];
        System.arraycopy(PREFIX_BYTE, 0, sendData, 0, PREFIX_BYTE.length);
        sendData[5] = TOTAL_LENGTH - 1;
        sendData[6] = 0;
        sendData[7] = COMMAND_TYPE_DEVICE_HISTORY_DATA;
        try
        {
            if(mSocketUdp == null)
                mSocketUdp = new DatagramSocket(CLIENT_PORT);
            DatagramPacket outDatagramPacket = new DatagramPacket(sendData, sendData.length, mTargetIP, mTargetPort);
            mSocketUdp.send(outDatagramPacket);
            //receive server response
            byte[] getByte = new byte[700];
            DatagramPacket inDatagramPacket = new DatagramPacket(getByte, getByte.length);
            mSocketUdp.setSoTimeout(WifiCommon.UDP_RESPONSE_TIMEOUT);
            mSocketUdp.receive(inDatagramPacket);
            mResponseStr = new String(getByte);
            showPacketData(getByte);
            byte[] length = new byte[4];
            System.arraycopy(getByte, 0, length, 0, length.length);
            int packetSize = SupportTools.byteArrayToIntLittle(length);
            if (packetSize <= 168)
            {
                WifiCommon.mPMHistoryDownload = 2;
                return getByte;
            }
        }catch (SocketException e) {
            Log.i("sendCommandData", "SocketException");
        } catch (IOException e) {
            Log.i("sendCommandData", "IOException");
        }
        SupportTools.showShortToast("Timeout!", 0);
        return null;
    }

    /**
     * Switches a relay and returns the reply's status byte, or 0xFF when no matching reply came
     * back. A status of 2 records the locking IP in mLockedIP and leaves the relay lists alone.
     * Any other status is stored for the current meter by channel.
     */
    public static byte relayOnOff(byte keyValue, byte relayChannel)
    {
        int changeValue = 2;
        // The length field counts the command and key bytes (2) for a single-relay meter and adds
        // the channel byte (3) otherwise; the 10-byte buffer always carries both payload bytes.
        int totalLength = 2;
        if(WifiCommon.mRelayNumbersOnDevice != 1)
            totalLength += 1;
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        byte[] sendData = new byte[PREFIX_BYTE.length + TOTAL_LENGTH + COMMAND_TYPE_LENGTH + changeValue];
        System.arraycopy(PREFIX_BYTE, 0, sendData, 0, PREFIX_BYTE.length);
        sendData[5] = (byte)(totalLength & 0xFF);
        sendData[6] = (byte)(totalLength >> 8 & 0xFF);
        sendData[7] = COMMAND_TYPE_DEVICE_RELAY_ONOFF;
        // The index arithmetic reduces to offset 8 for keyValue and 9 for relayChannel.
        sendData[PREFIX_BYTE.length + TOTAL_LENGTH+COMMAND_TYPE_LENGTH+changeValue-2] = keyValue;
        sendData[PREFIX_BYTE.length + TOTAL_LENGTH+COMMAND_TYPE_LENGTH+changeValue-1] = relayChannel;
        try
        {
            if(mSocketUdp == null)
                mSocketUdp = new DatagramSocket(CLIENT_PORT);
            DatagramPacket outDatagramPacket = new DatagramPacket(sendData, sendData.length, mTargetIP, mTargetPort);
            mSocketUdp.send(outDatagramPacket);
            //receive server response
            byte[] getByte = new byte[REPLY_LENGTH_9 + COMMAND_TYPE_LENGTH + 3];
            DatagramPacket inDatagramPacket = new DatagramPacket(getByte, getByte.length);
            mSocketUdp.setSoTimeout(WifiCommon.UDP_RESPONSE_TIMEOUT);
            mSocketUdp.receive(inDatagramPacket);
            showPacketData(getByte);
            mResponseStr = new String(getByte);
            if (mResponseStr.startsWith(PREFIX_STR) && getByte[7] == COMMAND_TYPE_DEVICE_RELAY_REPLY)
            {
                if (getByte[8] == 2) {
                    // Check the Locked IP
                    mLockedIP = Integer.toString((getByte[9] & 0xFF)) + "." + Integer.toString((getByte[10] & 0xFF)) + "."
                            + Integer.toString((getByte[11] & 0xFF)) + "." + Integer.toString((getByte[12] & 0xFF));
                } else {
                    // mTargetIP must be in mTargetIPs, as scanMeter leaves it; otherwise index is
                    // -1, set throws IndexOutOfBoundsException, and the catches below don't handle
                    // it.
                    int index = mTargetIPs.indexOf(mTargetIP);
                    // Channel 0 updates both relays, channels 1 and 2 update their own relay, and
                    // any other value updates relay 1.
                    if (relayChannel == 0) {
                        mRelay1Status.set(index, (int) getByte[8]);
                        mRelay2Status.set(index, (int) getByte[8]);
                    } else if (relayChannel == 1) {
                        mRelay1Status.set(index, (int) getByte[8]);
                    } else if (relayChannel == 2) {
                        mRelay2Status.set(index, (int) getByte[8]);
                    } else {
                        mRelay1Status.set(index, (int) getByte[8]);
                    }
                }
                // The returned byte is the raw status, so 2 also comes back in the lock case; 0xFF
                // is -1 as a signed byte.
                return getByte[8];
            }
        }catch (SocketException e) {
            Log.i("sendCommandData", "SocketException");
        } catch (IOException e) {
            Log.i("sendCommandData", "IOException");
        }
        SupportTools.showShortToast("Timeout!", 0);
        return (byte)0xFF;
    }


    /**
     * Requests real-time readings and stores the raw 20-byte reply in WifiCommon.mRealData with
     * mRealFlag set to 1. On a timeout or socket error it sets mRealFlag to -1 and toasts instead.
     * The reply gets no prefix or command check.
     */
    public static void getRealViewData(){
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        byte[] sendData = new byte[PREFIX_BYTE.length + TOTAL_LENGTH + COMMAND_TYPE_LENGTH];
        System.arraycopy(PREFIX_BYTE, 0, sendData, 0, PREFIX_BYTE.length);
        sendData[5] = TOTAL_LENGTH - 1;
        sendData[6] = 0;
        sendData[7] = COMMAND_TYPE_DEVICE_REAL_DATA;
        try{
            if(mSocketUdp == null)
                mSocketUdp = new DatagramSocket(CLIENT_PORT);
            DatagramPacket outDatagramPacket = new DatagramPacket(sendData, sendData.length, mTargetIP, mTargetPort);
            mSocketUdp.send(outDatagramPacket);
            //receive server response
            byte[] getByte = new byte[20];
            DatagramPacket inDatagramPacket = new DatagramPacket(getByte, getByte.length);
            mSocketUdp.setSoTimeout(WifiCommon.UDP_RESPONSE_TIMEOUT);
            mSocketUdp.receive(inDatagramPacket);
            mResponseStr = new String(getByte);
            showPacketData(getByte);
            WifiCommon.mRealData = getByte;
            // A freshly allocated 20-byte array is neither null nor empty, so once receive returns
            // this branch is always taken.
            if (WifiCommon.mRealData != null && WifiCommon.mRealData.length > 0){
                WifiCommon.mRealFlag = 1;
                return;
            }
        }catch (SocketException e) {
            Log.i("sendCommandData", "SocketException");
        } catch (IOException e) {
            Log.i("sendCommandData", "IOException");
        }
        WifiCommon.mRealFlag = -1;
        SupportTools.showShortToast("Timeout!", 0);

    }

    /**
     * Opens a session with the current meter by sending the phone's time and time zone. It reads
     * the firmware version and relay states from the reply. It returns relay 1's status, or 0xFF
     * on a timeout, a socket error or a reply other than 0x82.
     */
    public static byte connectSelectedMeter()
    {
        // command type + 6 bytes of system time + time zone
        int totalLength = COMMAND_TYPE_LENGTH + 6 + 1;
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        // 15 bytes: the 8-byte header, six time bytes at offsets 8–13 and the time zone hour at
        // 14; the length field holds 8 (command, six time bytes, zone).
        byte[] sendData = new byte[PREFIX_BYTE.length + TOTAL_LENGTH + totalLength];
        System.arraycopy(PREFIX_BYTE, 0, sendData, 0, PREFIX_BYTE.length);
        sendData[5] = (byte)(totalLength & 0xFF);
        sendData[6] = (byte)(totalLength >> 8 & 0xFF);
        sendData[7] = COMMAND_TYPE_DEVICE_CONNECT;

        byte[] timeData = SupportTools.getSystemTime();
        System.arraycopy(timeData, 0, sendData, PREFIX_BYTE.length + TOTAL_LENGTH+COMMAND_TYPE_LENGTH, 6);
        // The zone hour is narrowed to one signed byte, so negative offsets are sent as two's
        // complement.
        sendData[sendData.length - 1] = (byte)SupportTools.getTimeZoneHour();
        try
        {
            if(mSocketUdp == null)
                mSocketUdp = new DatagramSocket(CLIENT_PORT);
            DatagramPacket outDatagramPacket = new DatagramPacket(sendData, sendData.length, mTargetIP, mTargetPort);
            mSocketUdp.send(outDatagramPacket);
            //receive server response
            byte[] getByte = new byte[REPLY_LENGTH_9 + COMMAND_TYPE_LENGTH + 3];
            DatagramPacket inDatagramPacket = new DatagramPacket(getByte, getByte.length);
            mSocketUdp.setSoTimeout(WifiCommon.UDP_RESPONSE_TIMEOUT);
            mSocketUdp.receive(inDatagramPacket);
            showPacketData(getByte);
            mResponseStr = new String(getByte);
            if (mResponseStr.startsWith(PREFIX_STR) && getByte[7] == COMMAND_TYPE_DEVICE_CONNECTED)
            {
                // Bytes 9–11 become "a.b.c" as unsigned values, so 1, 4, 2 gives "1.4.2".
                WifiCommon.mDeviceFirmwareVersion = Integer.toString((getByte[9] & 0xFF)) + "." + Integer.toString((getByte[10] & 0xFF)) + "."
                        + Integer.toString((getByte[11] & 0xFF));
                // Saved in a SharedPreferences file named by WifiCommon.mDeviceAddress, which must
                // already identify this meter; apply writes asynchronously.
                WifiCommon.mDeviceSettingFile = MyApplication.getAppContext().getSharedPreferences(WifiCommon.mDeviceAddress, Context.MODE_PRIVATE);
                WifiCommon.mDeviceSettingFile.edit()
                    .putString(WifiCommon.DEVICE_FIRMWARE_VERSION, WifiCommon.mDeviceFirmwareVersion).apply();
                // For a relay count other than 1 or 2 neither field changes, so the return value
                // is whatever an earlier call left in mReportRelay1Status.
                if (WifiCommon.mRelayNumbersOnDevice == 1) {
                    mReportRelay1Status = getByte[8];
                } else if (WifiCommon.mRelayNumbersOnDevice == 2)  {
                    mReportRelay1Status = getByte[8];
                    mReportRelay2Status = getByte[12];
                }
                return mReportRelay1Status;
            }
        }catch (SocketException e) {
            Log.i("sendCommandData", "SocketException");
        } catch (IOException e) {
            Log.i("sendCommandData", "IOException");
        }
        SupportTools.showShortToast("Timeout!", 0);
        return (byte)0xFF;
    }

    /**
     * Discovers meters on the local subnet: it clears the device lists, broadcasts "hello meter!"
     * and collects up to ten discovery replies. Each valid reply with a new name adds that meter's
     * address, sender IP, relay count and relay states; a repeated name is skipped. Returns true
     * when at least one meter was listed, otherwise toasts and returns false.
     */
    public static boolean scanMeter()
    {
        byte[] getByte =null;
        boolean connectStatus = false;
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        // The lists are cleared before anything can fail, so a failed scan leaves them empty.
        mDeviceAddrs.clear();
        mDeviceNames.clear();
        mTargetIPs.clear();
        mRelay1Status.clear();
        mRelay2Status.clear();
        mRelayCounts.clear();
        try
        {
            final int BROADCAST_TIMES = 10;
            // Restores the default meter port before any later command targets a discovered meter.
            mTargetPort = SERVER_PORT;
            // The broadcast address comes from the current Wi-Fi DHCP info; the local address
            // below is only printed.
            InetAddress broadAddr = getBroadcastAddress();
            System.out.println("broadcast ip is " + broadAddr);

            InetAddress localAddr = getLocalIpAddress();

            System.out.println("client ip is " + localAddr);

            // for local broadcast message
            byte[] sendData = HELLO_METER.getBytes();
            if(mSocketUdp == null)
                mSocketUdp = new DatagramSocket(CLIENT_PORT);
            DatagramPacket outDatagramPacket = new DatagramPacket(sendData, sendData.length, broadAddr, mTargetPort);
            mSocketUdp.send(outDatagramPacket);
            //receive server response
            getByte = new byte[80];
            for (int i = 0; i < BROADCAST_TIMES; i++) {
                DatagramPacket inDatagramPacket = new DatagramPacket(getByte, getByte.length);
                // Each wait is shorter than the last: 5000 ms on the first receive down to 500 ms
                // on the tenth. The first wait that expires throws SocketTimeoutException, caught
                // outside the loop, which ends the scan.
                mSocketUdp.setSoTimeout((BROADCAST_TIMES - i) * 500);
                mSocketUdp.receive(inDatagramPacket);
                // Set from every datagram, accepted or not, so after the scan mTargetIP is the
                // sender of the last packet received.
                mTargetIP = inDatagramPacket.getAddress();
                showPacketData(getByte);
                mResponseStr = new String(getByte);
                // Byte 8 is the relay count, so a zero count makes a reply invalid; any invalid
                // packet ends the whole loop, not just that reply.
                if (mResponseStr.startsWith(PREFIX_STR) && getByte[7] == COMMAND_TYPE_CONNECT && (getByte[8] != 0)) {
                    connectStatus = true;
                } else {
                    break;
                }
                int nameLength = 0;
                if (connectStatus)
                {
                    // Byte 9 counts the name plus the six address bytes: a value of 16 gives a
                    // 10-byte name at offsets 10–19 and the address at 20–25.
                    nameLength = getByte[9] - 6;
                    byte[] nameByte = new byte[nameLength];
                    System.arraycopy(getByte, PREFIX_BYTE.length + 5, nameByte, 0, nameByte.length);
                    String meterName = new String(nameByte);

                    byte[] addrByte = new byte[6];
                    System.arraycopy(getByte, PREFIX_BYTE.length + 5 + nameLength, addrByte, 0, addrByte.length);
                    String meterAddress = SupportTools.hexToBdAddress(addrByte);

                    // This length is read with byte 5 as the high byte. The relay states are the
                    // packet's last one or two bytes: relay 2, or the only relay, sits at
                    // packetLength + 6, and relay 1 of two at packetLength + 5. A packetLength of
                    // 21 puts a single relay's state at 27.
                    int packetLength = ((getByte[PREFIX_BYTE.length] & 0xFF) << 8) | (getByte[PREFIX_BYTE.length + 1] & 0xFF);
                    byte relayNumber = getByte[8];

                    byte relay1Status = 0;
                    byte relay2Status = 0;
                    if (relayNumber == 1) {
                        relay1Status = getByte[PREFIX_BYTE.length + packetLength + 2 -1];
                    } else if (relayNumber == 2) {
                        relay1Status = getByte[PREFIX_BYTE.length + packetLength + 2 -2];
                        relay2Status = getByte[PREFIX_BYTE.length + packetLength + 2 -1];
                    }
                    // Keying on the name keeps the first reply from a meter that answers twice;
                    // the status lists gain entries only for relay counts 1 and 2, so index
                    // alignment holds only for those counts.
                    if (mDeviceNames.contains(meterName) != true) {
                        mDeviceNames.add(meterName);
                        mDeviceAddrs.add(meterAddress);
                        mTargetIPs.add(mTargetIP);
                        mRelayCounts.add((int)relayNumber);
                        if (relayNumber == 1) {
                            mRelay1Status.add((int) relay1Status);
                            mRelay2Status.add(-1);
                        } else if (relayNumber == 2){
                            mRelay1Status.add((int) relay1Status);
                            mRelay2Status.add((int) relay2Status);
                        }
                        System.out.println("+++mTargetIP = " + mTargetIP);
                        // Ends up as the name of the last newly added meter.
                        WifiCommon.mRealDeviceName = meterName;
                    }
                    // A 500 ms pause after each accepted reply, on top of the receive timeouts.
                    SupportTools.delayMilliSeconds(500);
                }
            }
        }catch (IOException e){
            // The timeout that ends a normal scan also lands here, so the outcome rests only on
            // whether any meter was listed.
            Log.i("connectMeter", "IOException");
        }
        if (mDeviceNames.size() > 0) {
            return true;
        } else {
            SupportTools.showShortToast("Connect timeout, please re-connect!", 0);
            return false;
        }
    }

    /**
     * Sends "bye meter!" to the current meter and returns the status byte of a 0x81 reply. Any
     * other reply, a timeout or an I/O error returns 0, without the timeout toast. It uses
     * mSocketUdp as it is, so an earlier call must have created the socket.
     */
    public static byte disconnectMeter()
    {
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        try
        {
            byte[] sendData = BYE_METER.getBytes();

            DatagramPacket outDatagramPacket = new DatagramPacket(sendData, sendData.length, mTargetIP, mTargetPort);
            mSocketUdp.send(outDatagramPacket);
            //receive server response
            byte[] getByte = new byte[9];
            DatagramPacket inDatagramPacket = new DatagramPacket(getByte, getByte.length);
            mSocketUdp.setSoTimeout(WifiCommon.UDP_RESPONSE_TIMEOUT);
            mSocketUdp.receive(inDatagramPacket);
            showPacketData(getByte);
            mResponseStr = new String(getByte);
            if (mResponseStr.startsWith(PREFIX_STR) && getByte[7] == COMMAND_TYPE_DEVICE_DISCONNECT)
            {
                Log.i("disconnectMeter", "Disconnected meter IP = " + mTargetIP);
                SupportTools.showShortToast("Disconnected meter IP = " + mTargetIP, 1);
                return getByte[8];
            }
        }catch (IOException e){
        }
        return 0x00;
    }

    /**
     * Sends Wi-Fi credentials to a meter's soft AP. On a success reply it records the 10-byte
     * meter name the meter returns and leaves configuration mode. Progress is set to 100 either
     * way, and the outcome is shown in a long toast as well as returned.
     */
    public static boolean configSoftAp(String strSsid, String strPassword){
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        // Lengths are byte counts from getBytes, not character counts, narrowed to one byte, so
        // each field must be at most 127 bytes for the copies below to work.
        byte ssidLength = (byte)strSsid.getBytes().length;
        byte passwordLength = (byte)strPassword.getBytes().length;
        // A 4-byte SSID and an 8-byte password give 1 + 1 + 4 + 1 + 8 = 15 and a 22-byte packet.
        // That packet has the SSID length at 8, the SSID at 9–12, the password length at 13 and
        // the password at 14–21.
        int totalLength = COMMAND_TYPE_LENGTH + SSID_LENGTH + ssidLength + PASSWORD_LENGTH + passwordLength;
        byte[] sendData = new byte[PREFIX_STR.length() + TOTAL_LENGTH + totalLength];
        System.arraycopy(PREFIX_BYTE, 0, sendData, 0, PREFIX_BYTE.length);
        sendData[5] = (byte)(totalLength & 0xFF);
        sendData[6] = (byte)(totalLength >> 8 & 0xFF);
        sendData[7] = COMMAND_TYPE_CONFIGURE_SOFTAP;
        byte dataBuffer[] = strSsid.getBytes();
        sendData[8] = ssidLength;
        // getBytes returns a new array on each call, so XORing it in place leaves the strings
        // untouched; XOR with the same constant again restores the bytes.
        for(int i = 0; i < ssidLength; i++)
            dataBuffer[i] = (byte)(dataBuffer[i] ^ SSID_XOR_VALUE);
        System.arraycopy(dataBuffer, 0, sendData, 9, ssidLength);
        sendData[9 + ssidLength] = passwordLength;
        dataBuffer = strPassword.getBytes();
        for(int i = 0; i < passwordLength; i++)
            dataBuffer[i] = (byte)(dataBuffer[i] ^ PASSWORD_XOR_VALUE);
        System.arraycopy(dataBuffer, 0, sendData, 10 + ssidLength, passwordLength);

        try
        {
            if(mSocketUdp == null)
                mSocketUdp = new DatagramSocket(CLIENT_PORT);
            // The target comes from the SOFTAP_ADDRESS_SETTING system property, with a fixed
            // fallback. mTargetIP keeps this value afterwards, so later commands go there until a
            // scan replaces it. An unresolvable value throws UnknownHostException, an IOException
            // handled below.
            mTargetIP = InetAddress.getByName(System.getProperty(SOFTAP_ADDRESS_SETTING, "192.168.0.255"));
            // Uses SERVER_PORT directly instead of mTargetPort.
            DatagramPacket outDatagramPacket = new DatagramPacket(sendData, sendData.length, mTargetIP, SERVER_PORT);
            showPacketData(sendData);
            mSocketUdp.send(outDatagramPacket);
            //receive server response
            byte[] getByte = new byte[PREFIX_STR.length() + TOTAL_LENGTH + COMMAND_TYPE_LENGTH + 1 + 10];
            DatagramPacket inDatagramPacket = new DatagramPacket(getByte, getByte.length);
            mSocketUdp.setSoTimeout(WifiCommon.UDP_RESPONSE_TIMEOUT);
            mSocketUdp.receive(inDatagramPacket);
            showPacketData(getByte);
            mResponseStr = new String(getByte);
            if (mResponseStr.startsWith(PREFIX_STR) && getByte[7] == COMMAND_TYPE_CONFIGURE_SOFTAP)
            {
                if (getByte[8] == 0x01)
                {
                    byte[] meterNameBuffer = new byte[10];
                    System.arraycopy(getByte, 9, meterNameBuffer, 0, meterNameBuffer.length);
                    // All 10 bytes are decoded, so a shorter name keeps whatever padding the meter
                    // sends.
                    String meterName = new String(meterNameBuffer);
                    WifiCommon.mRealDeviceName = meterName;
                    WifiCommon.mDeviceName = WifiCommon.mRealDeviceName;
                    Log.i("configSoftAp", WifiCommon.mRealDeviceName);
                    System.out.print("Configure smart meter successfully.");
                    SupportTools.mProgressBarStatus = 100;
                    SupportTools.showLongToast("Configure smart meter successfully.", 1);
                    WifiSmartMeterActivity.mWifiConfigMode = false;
                    return true;
                }
            }
        }catch (SocketException e) {
            Log.i("sendCommandData", "SocketException");
        } catch (IOException e) {
            Log.i("sendCommandData", "IOException");
        }
        System.out.print("Configure smart meter failed, please redo!");
        SupportTools.mProgressBarStatus = 100;
        SupportTools.showLongToast("Configure smart meter failed, please redo!", 0);
        return false;
    }

    /**
     * Sends the OTA start command to the current meter and returns at once; no reply is read, so
     * success isn't reported and errors are only logged.
     */
    public static void Ota()
    {
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        byte[] sendData = new byte[PREFIX_BYTE.length + TOTAL_LENGTH + COMMAND_TYPE_LENGTH];
        System.arraycopy(PREFIX_BYTE, 0, sendData, 0, PREFIX_BYTE.length);
        sendData[5] = TOTAL_LENGTH - 1;
        sendData[6] = 0;
        sendData[7] = COMMAND_TYPE_DEVICE_OTA_START;
        try
        {
            if(mSocketUdp == null)
                mSocketUdp = new DatagramSocket(CLIENT_PORT);
            DatagramPacket outDatagramPacket = new DatagramPacket(sendData, sendData.length, mTargetIP, mTargetPort);
            mSocketUdp.send(outDatagramPacket);
        }catch (SocketException e) {
            Log.i("sendCommandData", "SocketException");
        } catch (IOException e) {
            Log.i("sendCommandData", "IOException");
        }
    }

    /**
     * Sends the AP-mode command and returns true only when the meter echoes 0xE1 with status 1;
     * the raw reply also replaces WifiCommon.mRealData, the buffer getRealViewData fills.
     */
    public static boolean apModeSwitch(){
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        byte[] sendData = new byte[PREFIX_BYTE.length + TOTAL_LENGTH + COMMAND_TYPE_LENGTH];
        System.arraycopy(PREFIX_BYTE, 0, sendData, 0, PREFIX_BYTE.length);
        sendData[5] = TOTAL_LENGTH - 1;
        sendData[6] = 0;
        sendData[7] = COMMAND_TYPE_DEVICE_AP_MODE;
        try{
            if(mSocketUdp == null)
                mSocketUdp = new DatagramSocket(CLIENT_PORT);
            DatagramPacket outDatagramPacket = new DatagramPacket(sendData, sendData.length, mTargetIP, mTargetPort);
            mSocketUdp.send(outDatagramPacket);

            byte[] getByte = new byte[REPLY_LENGTH_9];
            DatagramPacket inDatagramPacket = new DatagramPacket(getByte, getByte.length);
            mSocketUdp.setSoTimeout(WifiCommon.UDP_RESPONSE_TIMEOUT);
            mSocketUdp.receive(inDatagramPacket);
            mResponseStr = new String(getByte);
            showPacketData(getByte);
            WifiCommon.mRealData = getByte;
            if (mResponseStr.startsWith(PREFIX_STR) && getByte[7] == COMMAND_TYPE_DEVICE_AP_MODE && getByte[8] == 0x01){
                return true;
            }
        }catch (SocketException e) {
            Log.i("sendCommandData", "SocketException");
        } catch (IOException e) {
            Log.i("sendCommandData", "IOException");
        }
        SupportTools.showShortToast("Timeout!", 0);
        return false;
    }

    /**
     * Same exchange for the restart command, accepting an echoed 0xE2 with status 1.
     */
    public static boolean deviceRestart(){
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        byte[] sendData = new byte[PREFIX_BYTE.length + TOTAL_LENGTH + COMMAND_TYPE_LENGTH];
        System.arraycopy(PREFIX_BYTE, 0, sendData, 0, PREFIX_BYTE.length);
        sendData[5] = TOTAL_LENGTH - 1;
        sendData[6] = 0;
        sendData[7] = COMMAND_TYPE_DEVICE_RESTART;
        try{
            if(mSocketUdp == null)
                mSocketUdp = new DatagramSocket(CLIENT_PORT);
            DatagramPacket outDatagramPacket = new DatagramPacket(sendData, sendData.length, mTargetIP, mTargetPort);
            mSocketUdp.send(outDatagramPacket);

            byte[] getByte = new byte[REPLY_LENGTH_9];
            DatagramPacket inDatagramPacket = new DatagramPacket(getByte, getByte.length);
            mSocketUdp.setSoTimeout(WifiCommon.UDP_RESPONSE_TIMEOUT);
            mSocketUdp.receive(inDatagramPacket);
            mResponseStr = new String(getByte);
            showPacketData(getByte);
            if (mResponseStr.startsWith(PREFIX_STR) && getByte[7] == COMMAND_TYPE_DEVICE_RESTART && getByte[8] == 0x01)
            {
                return true;
            }
        }catch (SocketException e) {
            Log.i("sendCommandData", "SocketException");
        } catch (IOException e) {
            Log.i("sendCommandData", "IOException");
        }
        SupportTools.showShortToast("Timeout!", 0);
        return false;
    }

    /**
     * Builds the subnet broadcast address from DHCP info by keeping the IP's network bits and
     * setting every host bit. With a netmask int of 0x00FFFFFF, ~netmask is 0xFF000000.
     * ipByteArray turns that high byte into the last octet, so the last octet is forced to 255.
     */
    private static InetAddress getBroadcastAddress() throws IOException {
        WifiManager wifi = (WifiManager) MyApplication.getAppContext().getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        // hack to get the broadcast address in android
        DhcpInfo dhcp = wifi.getDhcpInfo();
        int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;

        return InetAddress.getByAddress(ipByteArray(broadcast));
    }

    /**
     * Same computation, returned as the raw int before octet conversion.
     */
    private static int getIntBroadcastAddress() throws IOException {
        WifiManager wifi = (WifiManager) MyApplication.getAppContext().getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        // hack to get the broadcast address in android
        DhcpInfo dhcp = wifi.getDhcpInfo();
        int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;

        return broadcast;
    }

    /**
     * Same address as text from InetAddress.toString, which gives "/" followed by the dotted form
     * because no host name is attached.
     */
    private String getStrBroadcastAddress() throws IOException {
        WifiManager wifi = (WifiManager) MyApplication.getAppContext().getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        // hack to get the broadcast address in android
        DhcpInfo dhcp = wifi.getDhcpInfo();
        int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;

        return InetAddress.getByAddress(ipByteArray(broadcast)).toString();
    }

    /**
     * The phone's own Wi-Fi IP, converted with the same octet order as the broadcast address.
     */
    private static InetAddress getLocalIpAddress() throws IOException {
        WifiManager wifi = (WifiManager) MyApplication.getAppContext().getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        // local IP address of the Wi-Fi connection
        int ipAddress = wifi.getConnectionInfo().getIpAddress();

        return InetAddress.getByAddress(ipByteArray(ipAddress));
    }

    /**
     * The same local IP as the raw int.
     */
    private int getIntIpAddress() throws IOException {
        WifiManager wifi = (WifiManager) MyApplication.getAppContext().getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        // local IP address of the Wi-Fi connection
        int ipAddress = wifi.getConnectionInfo().getIpAddress();

        return ipAddress;
    }

    /**
     * The same local IP as "/" plus the dotted form.
     */
    private static String getStrIpAddress() throws IOException {
        WifiManager wifi = (WifiManager) MyApplication.getAppContext().getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        // local IP address of the Wi-Fi connection
        int ipAddress = wifi.getConnectionInfo().getIpAddress();

        return InetAddress.getByAddress(ipByteArray(ipAddress)).toString();
    }

    /**
     * Splits an int into four octets with the least significant byte first, so 0x04030201 becomes
     * {1, 2, 3, 4}.
     */
    private static byte[] ipByteArray(int address){
        byte[] quads = new byte[4];
        for (int k = 0; k < 4; k++){
            quads[k] = (byte) ((address >> k * 8) & 0xFF);
        }
        return quads;
    }

    /**
     * Prints the whole buffer as space-separated hex bytes, followed by the current target IP and
     * port. For received packets the loop covers the full buffer, not the datagram's length, so
     * the unused tail is printed too.
     */
    private static void showPacketData(byte[] getBytes)
    {
        StringBuilder stringBuilder = new StringBuilder(getBytes.length);

        for (int j = 0; j < getBytes.length; j++)
        {
            stringBuilder.append(String.format("%02X ", getBytes[j]));
        }
        String str = "Packet data:  " + stringBuilder.toString() + "  " + mTargetIP + "         " + mTargetPort;
        System.out.println(str);
    }
}
