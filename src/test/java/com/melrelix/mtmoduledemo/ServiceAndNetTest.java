/*
 * Checks that MyIntentServices is declared in the manifest, starts and refuses binding, and that
 * NetComm connects only on a successful registerResponse addressed to its own MAC, drops on a
 * disconnect event, and rejects events once stopped.
 */
package com.melrelix.mtmoduledemo;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ServiceAndNetTest {
    @Test
    public void intentServiceIsDeclaredAndStarts() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyIntentServices.class);
        assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0));
        MyIntentServices service = Robolectric.buildService(MyIntentServices.class, intent).create().startCommand(0, 1).get();
        assertNull(service.onBind(intent));
    }

    @Test
    public void registerResponseForThisMacConnectsTheSession() throws Exception {
        NetComm net = new NetComm();
        net.start("events.example.test", "ep", "activity", "15", "x", "AA:BB:CC:00:11:22");
        assertEquals("events.example.test", net.getDomain());
        assertEquals("AA:BB:CC:00:11:22", net.getMAC());
        // A response for another MAC is taken without error, returning 0, yet must not connect;
        // the next two lines likewise feed one with no receiver and one with code 500.
        assertEquals(0, net.n2j_notify(NetImpl.EVT_WS_DATA, registerResponse("AA:BB:CC:00:11:99", 200)));
        net.n2j_notify(NetImpl.EVT_WS_DATA, "{\"name\":\"registerResponse\",\"args\":[{\"code\":200}]}");
        net.n2j_notify(NetImpl.EVT_WS_DATA, registerResponse("AA:BB:CC:00:11:22", 500));
        // isConnected can change after n2j_notify returns, as waitFor's polling relies on, so a
        // pause comes before checking that none of the three responses connected.
        Thread.sleep(300);
        assertFalse(net.isConnected());
        // The same MAC in lower case connects, so the match ignores case.
        net.n2j_notify(NetImpl.EVT_WS_DATA, registerResponse("aa:bb:cc:00:11:22", 200));
        assertTrue(waitFor(net, true));
        net.n2j_notify(NetImpl.EVT_DISCONNECTED, "");
        assertTrue(waitFor(net, false));
        net.stop();
        assertEquals(-1, net.n2j_notify(NetImpl.EVT_WS_DATA, registerResponse("ALL-EP", 200)));
    }

    private static String registerResponse(String receiver, int code) {
        return "{\"name\":\"registerResponse\",\"args\":[\"" + receiver + "\",{\"code\":" + code + "}]}";
    }

    private static boolean waitFor(NetComm net, boolean connected) throws InterruptedException {
        // Polls every 20 ms for at most 100 rounds, about two seconds, then reports whether the
        // wanted state was reached.
        for (int i = 0; i < 100 && net.isConnected() != connected; i++) {
            Thread.sleep(20);
        }
        return net.isConnected() == connected;
    }
}
