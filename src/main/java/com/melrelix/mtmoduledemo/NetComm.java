/*
 * Forwards each call to one private NetImpl and keeps the most recently started instance in a
 * static field. start runs the session start and then publishes this object through myWsNet. stop
 * unpublishes it before stopping the session, so myWsNet returns null before any start and after
 * stop.
 */
package com.melrelix.mtmoduledemo;

import android.util.Log;

public class NetComm {

    private static final String TAG = "JWSNET";
    private static NetComm _ws = null;
    /**
     * The session that every method below forwards to.
     */
    private NetImpl _impl = new NetImpl();

    public NetComm() {
    }

    public static NetComm myWsNet() {
        return _ws;

    }

    public void start(String serverDomain, String myTPEP, String activityInfo, String systemVersion, String myxxx, String tpMAC) {
        _impl.start(serverDomain, myTPEP, activityInfo, systemVersion, myxxx, tpMAC);
        Log.i("131213121", "3333333");
        _ws = this;
    }

    public void stop() {
        _ws = null;
        _impl.stop();
    }

    public String getDomain() {
        return _impl.getDomain();
    }

    public String getMAC() {
        return _impl.getMAC();
    }

    public boolean isConnected() {
        return _impl.isConnected();
    }

    public long getLiveTime() {
        return _impl.getLiveTime();
    }

    public int n2j_notify(int nHandleIdx, String evt) {
        return _impl.n2j_notify(nHandleIdx, evt);
    }
}
