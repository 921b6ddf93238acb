/*
 * Robolectric checks of MainActivity's start and scan screen on a simulated phone. Each test first
 * resets the phone through Phone and may change one condition: no BLE, Bluetooth off, or a
 * nameless board. It then builds the activity through create, start, resume and visible, and
 * inspects its views, permission requests, toasts and finishing state. Main-looper time moves only
 * when a test idles it, so scan results appear only after Phone.idle.
 */
package com.melrelix.mtmoduledemo;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before
    public void setUp() throws Exception {
        // Runs before every test because the scanner, manager and EventBus singletons and the
        // activity's static fields survive between tests; it also turns BLE and Bluetooth back on
        // after the tests that disable them.
        Phone.reset();
    }

    @Test
    public void opensWithToolbarScanButtonAndEmptyListAndAsksForLocation() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(activity.getSupportActionBar());
        assertEquals("Start scan", ((Button) activity.findViewById(R.id.start_scan)).getText().toString());
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.recycle)).getChildCount());
        // Exactly one permission, coarse location, must be the last one the activity requested
        // during start.
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void withoutBleItSaysSoAndFinishes() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(ShadowToast.showedToast("Phone does not support BLE"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withBluetoothOffItAsksToTurnItOn() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // Other start-for-result intents may come first, so they are skipped until the
        // enable-Bluetooth request; running out leaves null and fails the next assertion.
        while (request != null && !BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(request.intent.getAction())) {
            request = shadowOf(activity).getNextStartedActivityForResult();
        }
        assertNotNull(request);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent());
        assertTrue(ShadowToast.showedToast("Bluetooth has turned on"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void scanButtonStartsAndStopsTheScan() {
        // A board whose name is null advertises no local-name field, so its row must show N/A.
        Phone.board().name = null;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Button scan = (Button) activity.findViewById(R.id.start_scan);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycle);
        scan.performClick();
        Phone.idle(1100);
        assertEquals("Stop scan", scan.getText().toString());
        assertEquals(1, list.getChildCount());
        assertEquals("N/A", ((TextView) list.getChildAt(0).findViewById(R.id.tv_name)).getText().toString());
        scan.performClick();
        assertEquals("Start scan", scan.getText().toString());
        assertTrue(ShadowToast.showedToast("Scan stopped"));
        // A second board enters range after the stop; if scanning went on, 2100 ms of advertising
        // would add its row and the count would reach 2.
        Phone.board();
        Phone.idle(2100);
        assertEquals(1, list.getChildCount());
    }
}
