/*
 * Holds the client session state for a message server: domain, endpoint MAC, connection flag and
 * time bases. It parses messages shaped as a JSON object with a name and an args array. start
 * launches an AsyncExec thread with its own Looper, n2j_notify queues events on that thread, and
 * dispatch_msg handles them there, passing data events to onMessage. onMessage keeps only messages
 * addressed to this MAC or to every endpoint. A registerResponse with code 200 sets the connected
 * flag, and a disconnect event clears it. After stop, n2j_notify reports failure.
 */
package com.melrelix.mtmoduledemo;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetImpl {
    private static final String TAG = "NetImpl";

    /**
     * These are the event ids n2j_notify may carry; dispatch_msg ignores any other id.
     */
    final static int EVT_CONNECTED = 0xFFFFFC18;
    final static int EVT_DISCONNECTED = 0xFFFFFC17;
    final static int EVT_WS_DATA = 0xFFFFFC0E;

    private String _domain = null;
    private String macAddr = null;
    private AsyncExec _exec = null;

    /**
     * Wall-clock and elapsed-time readings are taken at construction and form the base of
     * getServerUTC_ms; _time_start_ms is the base of getLiveTime.
     */
    private long _last_sync_utc_ms = System.currentTimeMillis();
    private long _last_elapse_ms = getElapsedTime_ms();
    private final long _time_start_ms = SystemClock.elapsedRealtime();

    public void dumpMyEpInfo() {
    }

    /**
     * Queues the event for the worker thread and returns 0. Before start or after stop it drops
     * the event and returns -1; the event is logged either way.
     */
    public int n2j_notify(int evt_id, String msg) {
        MyLog.d(TAG, "id=" + evt_id + "," + msg);
        if (_exec != null) {
            _exec.sendMSG(1, evt_id, msg);
            return 0;
        }
        return -1;
    }

    private void dispatch_msg(int evt_id, String msg) {
        // Runs on the AsyncExec thread, in the order the events were queued.
        switch (evt_id) {
            case NetImpl.EVT_CONNECTED:
                MyLog.d(TAG, "connected");
                break;
            case NetImpl.EVT_DISCONNECTED:
                // Only a disconnect changes the flag here. A connected event just logs; the flag
                // becomes true only through a successful registerResponse.
                _connected = false;
                MyLog.d(TAG, "disconnected");
                break;
            case NetImpl.EVT_WS_DATA:
                onMessage(msg);
                break;
        }
    }

    public String getDomain() {
        // Returns an empty string instead of null, whether start has not run or was given null;
        // getMAC does the same.
        return _domain == null ? "" : _domain;
    }

    public String getMAC() {
        return macAddr == null ? "" : macAddr;
    }

    private boolean _connected = false;

    public boolean isConnected() {
        return _connected;
    }

    public long getLiveTime() {
        // Milliseconds since this object was built, read from the monotonic clock, so wall-clock
        // changes do not affect it.
        return SystemClock.elapsedRealtime() - _time_start_ms;
    }

    /**
     * Returns the first non-loopback address whose text has no colon, which keeps IPv4 and skips
     * IPv6, in the order the interfaces are listed. All addresses of wlan0 are skipped while Wi-Fi
     * is off, which is checked only when a context is given. Returns null if no address qualifies
     * or the interfaces cannot be read.
     */
    protected static InetAddress getLocalInetAddress(Context ctx) {
        InetAddress inetAddress = null;
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                boolean filter = false;
                String itName = intf.getName();
                if (null != ctx && "wlan0".compareTo(itName) == 0) {
                    WifiManager wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
                    if (!wifiManager.isWifiEnabled()) filter = true;
                }
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress2 = enumIpAddr.nextElement();
                    if (!inetAddress2.isLoopbackAddress()) {
                        String ip = inetAddress2.getHostAddress();
                        if (!filter && ip.indexOf(":") == -1) {
                            inetAddress = inetAddress2;
                            break;
                        }
                    }
                }
                if (null != inetAddress) {
                    break;
                }
            }
        } catch (SocketException ex) {
            ex.printStackTrace();
        }
        return inetAddress;
    }

    /**
     * Returns the upper-case, colon-separated hex hardware address of the interface that holds the
     * local address, or "3g_unknown" for ppp0. Returns null when no local address is found or any
     * step throws, such as an interface without a hardware address.
     */
    public static String SysVer_macAddress(Context context) {
        String macSerial = null;
        try {
            InetAddress inetAddress = getLocalInetAddress(context);
            if (inetAddress != null) {
                NetworkInterface mNetworkInterface = NetworkInterface.getByInetAddress(inetAddress);
                if (0 == mNetworkInterface.getName().compareTo("ppp0")) {
                    try {
                        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    } catch (Exception ex) {
                    }
                    return "3g_unknown";
                }
                byte[] macb = mNetworkInterface.getHardwareAddress();
                StringBuffer stringBuffer = new StringBuffer();
                for (int i = 0; i < macb.length; i++) {
                    if (i != 0) {
                        stringBuffer.append(':');
                    }
                    // Masking with 0xFF turns a negative byte into 0-255, and one-digit results
                    // get a leading zero because 0 + str is string concatenation. For example,
                    // bytes 0x0A and 0xFF give "0a" and "ff", which are joined and upper-cased to
                    // "0A:FF".
                    String str = Integer.toHexString(macb[i] & 0xFF);
                    stringBuffer.append(str.length() == 1 ? (0 + str) : str);
                }
                macSerial = stringBuffer.toString().toUpperCase();
            }
            return macSerial;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return macSerial;
    }

    public SocketMessage onRequest(String msg) {
        return null;
    }

    public void onMessage(String msg) {
        // A string that is not valid JSON leaves every field null, so the receiver check below
        // drops it.
        SocketMessage m = new SocketMessage(msg);
        MyLog.d(TAG, "onMessage!!!!!!!!!!!!!!! " + msg);
        //解析message event
        String receiver = m.getReceiver();
        // receiver is null when args did not have two entries; such a message is addressed to
        // no one here and is dropped.
        if (receiver == null || !receiver.equalsIgnoreCase(macAddr) && !receiver.equals(RECEIVER_ALL))
            return;

        Object codeObj = m.getRootData("code");
        MyLog.d(TAG, "onMessage get code:" + codeObj);
        int code = m.getRootDataInt("code");
        String event = m.getEvent();
        MyLog.d(TAG, "onMessage get event:" + (event != null ? event : "unkown"));
        // Only registerResponse is acted on; messages with any other event are parsed and then
        // ignored.
        if (event == null) return;
        if (event.equals(E_REGISTERRESPONSE)) {
            onRegisterResponse(m);
            return;
        }
    }

    private static final String E_REGISTERRESPONSE = "registerResponse";

    /**
     * A code of 200 marks the session connected. Any other code, including a missing one read as
     * 0, leaves the flag unchanged.
     */
    private void onRegisterResponse(SocketMessage m) {
        String registerdata = null;
        int code = m.getRootDataInt("code");
        if (code != 200) {
            registerdata = (String) m.getRootData("message!!!!!!!!!!!!!!!!!!!!!!!!");
        } else {
            _connected = true;
        }
    }

    private void request(SocketMessage m) {
        MyLog.d(TAG, "!!!message string:" + m.toString());
        m.toString();
    }

    private long getElapsedTime_ms() {
        return SystemClock.elapsedRealtime();
    }

    public long getSyncUTC_ms() {
        return _last_sync_utc_ms;
    }

    /**
     * Adds the time elapsed since construction to the wall-clock reading taken then. With
     * 1,000,000 ms and 500 ms recorded and 2,500 ms elapsed now, it returns 1,002,000.
     */
    public long getServerUTC_ms() {
        return getElapsedTime_ms() - _last_elapse_ms + _last_sync_utc_ms;
    }

    /**
     * A worker thread that owns a Looper, so queued events are handled one at a time in arrival
     * order.
     */
    private class AsyncExec extends Thread {
        private volatile Handler mHandler = null;
        private volatile Looper _looper = null;

        /**
         * Busy-waits in 10 ms steps until run has created the handler. run sets _looper before
         * mHandler, so once this returns both are set and sendMSG can post.
         */
        public void waitLooper() {
            while (mHandler == null) SystemClock.sleep(10);
        }

        public void sendMSG(int what, int arg1, String buf) {
            // A null looper, before run starts or after quitLooper, drops the message silently.
            if (_looper != null) {
                Message message = mHandler.obtainMessage(what, arg1, 0, buf);
                message.sendToTarget();
            }
        }

        public void quitLooper() {
            // _looper is cleared before quitting so later sendMSG calls stop posting to a looper
            // that is ending.
            final Looper looper = _looper;
            _looper = null;
            if (looper != null) looper.quit();
        }

        @Override
        public void run() {
            Looper.prepare();
            _looper = Looper.myLooper();
            // Only what == 1 is handled; arg1 carries the event id and obj carries the message
            // text.
            mHandler = new Handler() {

                @Override
                public void handleMessage(Message msg) {
                    int what = msg.what;
                    if (what == 1) {
                        int id = msg.arg1;
                        String msg_txt = (String) msg.obj;
                        dispatch_msg(id, msg_txt);
                    }
                }

            };
            // Blocks until quitLooper is called; the thread then logs and ends.
            Looper.loop();
            MyLog.d(TAG, " exit from thread-function");
        }
    }

    public void start(String serverDomain, String myTPEP, String activityInfo, String systemVersion, String myxxx, String tpMAC) {
        // Calling start again keeps the running thread and only replaces the domain and MAC.
        if (_started) {
            MyLog.d(TAG, "restart WSNET, server=" + serverDomain);
        }
        if (_exec == null) {
            _exec = new AsyncExec();
            _exec.start();
            // Waiting for the handler ensures a notify made right after start is not dropped.
            _exec.waitLooper();
        }

        _started = true;
        _domain = serverDomain;
        macAddr = tpMAC;

        long timeBegin = System.currentTimeMillis();
        long timeEnd = System.currentTimeMillis();
        long timeX = timeEnd - timeBegin;
        MyLog.d(TAG, "Start my server to cost time: " + timeX + "ms.");
    }

    private boolean _started = false;

    public void stop() {

        if (_exec != null) {
            final AsyncExec async_exec = _exec;
            // _exec is cleared first so n2j_notify returns -1 from this point on.
            _exec = null;

            async_exec.quitLooper();

            try {
                // Waits at most 2000 ms for the thread to end; after that, stop returns anyway.
                async_exec.join(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        _time_synced = false;
    }

    private boolean _time_synced = false;

    /**
     * This receiver value means every endpoint and is matched exactly, while this MAC is matched
     * ignoring case.
     */
    private static final String RECEIVER_ALL = "ALL-EP";

    private static final String E_REGISTER = "register";
    /**
     * toString leaves out a receiver equal to this name.
     */
    private static final String SERVER_NAME = "BEACON SERVER";


    /**
     * A message shaped as {"name": event, "args": [receiver, data]}, or with args holding only the
     * data. A one-element args gives a null receiver, and a second entry that is not an object
     * leaves data null.
     */
    public class SocketMessage {
        private String sender, receiver, event;
        private JSONObject data;


        public SocketMessage(String s) {
            try {
                JSONObject o = new JSONObject(s);
                event = o.getString("name");
                JSONArray args = o.getJSONArray("args");
                if (args.length() == 2) {
                    receiver = args.getString(0);
                    Object o1 = args.get(1);

                    if (o1 instanceof JSONObject) {
                        data = (JSONObject) o1;
                    }
                } else {
                    // With any args count other than two, the first element must be an object;
                    // otherwise parsing stops and data stays null.
                    data = args.getJSONObject(0);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        public SocketMessage(String sender, String receiver, String event) {
            this.sender = sender;
            this.receiver = receiver;
            this.event = event;
            data = new JSONObject();
        }

        public SocketMessage(String sender, String receiver, String event, JSONObject data) {
            this(sender, receiver, event);
            this.data = data;
        }

        public void putRootData(String key, Object data) {
            try {
                this.data.put(key, data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Returns null both when data is null and when the key is missing.
         */
        public Object getRootData(String key) {
            try {
                if (data == null) return null;
                return data.get(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * A missing key or wrong type returns null here and 0 in getRootDataInt; unlike
         * getRootData, neither method checks data for null.
         */
        public String getRootDataStr(String key) {
            try {
                return data.getString(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        public int getRootDataInt(String key) {
            try {
                return data.getInt(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return 0;
        }

        @Override
        public String toString() {
            // With event "register", receiver "ALL-EP" and empty data this gives
            // {"name":"register","args":["ALL-EP",{}]}; a receiver equal to SERVER_NAME gives args
            // of just [{}].
            JSONObject o = new JSONObject();
            try {
                o.put("name", event);
                JSONArray array = new JSONArray();
                if (!SERVER_NAME.equals(receiver))
                    array.put(receiver);

                array.put(data);

                o.put("args", array);


            } catch (JSONException e) {
                e.printStackTrace();
            }
            return o.toString();
        }

        public String getSender() {
            return sender;
        }

        public String getReceiver() {
            return receiver;
        }

        public String getEvent() {
            return event;
        }

        public JSONObject getData() {
            return data;
        }

    }
}
