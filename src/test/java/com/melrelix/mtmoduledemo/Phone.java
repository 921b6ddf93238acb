package com.melrelix.mtmoduledemo;

import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.melrelix.board.BatteryBoard;
import com.melrelix.modulekit.MTModuleManager;
import com.melrelix.modulekit.base.BaseBleManager;
import com.melrelix.modulekit.scan.LeScanner;
import com.melrelix.modulekit.scan.LegacyScanner;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowView;

import java.lang.reflect.Field;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone a test runs on: BLE present, Bluetooth on, boards put in range, time moved on.
 */
public final class Phone {
    /**
     * Never reset, so addresses stay unique across every test in the run.
     */
    private static int boards;

    private Phone() {
    }

    /**
     * A fresh phone: no board in range, and the singletons and shared fields that outlive a
     * test cleared. View animations run only when drawn, so Fragment1's endless one can't spin.
     */
    public static void reset() throws Exception {
        ShadowView.setUseRealViewAnimations(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BatteryBoard.clearRange();
        // These are set to null by reflection, whatever their access.
        clear(MTModuleManager.class, "instance");
        clear(BaseBleManager.class, "instance");
        clear(LeScanner.class, "instance");
        clear(LegacyScanner.class, "instance");
        clear(EventBus.class, "defaultInstance");
        clear(TextMainActivity.class, "BTADDR");
        new PrmInfo();
        new DataInfo();
        TextMainActivity.ChoseData = "0";
        TextMainActivity.ChosePro = "0";
        TextMainActivity.SN = null;
        TextMainActivity.REC_STR = "";
        MTOperate.getInstance().setMtModule(null);
    }

    /**
     * The field must be static, since an instance field would throw on the null target. A misspelt
     * name throws NoSuchFieldException.
     */
    private static void clear(Class<?> type, String field) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    /**
     * A board in range at an address no earlier test used, since the timers of earlier
     * tests' screens keep running.
     */
    public static BatteryBoard board() {
        BatteryBoard board = new BatteryBoard();
        boards++;
        // Board 1 gets AA:BB:CC:DD:00:01, and board 300 gets AA:BB:CC:DD:01:2C. Addresses keep
        // this width only up to board 65535.
        board.address = String.format("AA:BB:CC:DD:%02X:%02X", boards / 256, boards % 256);
        BatteryBoard.putInRange(board);
        return board;
    }

    /**
     * Moves the clock on and runs what falls due on the main looper.
     */
    public static void idle(long millis) {
        // Runs, in time order, every task on the main looper that falls due within the window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Lets the screens' real-time timers tick for that many seconds.
     */
    public static void waitSeconds(int seconds) throws InterruptedException {
        // Four ticks per second, for example 3 seconds gives 12 sleeps of 250 ms, each followed by
        // a run of due looper tasks.
        for (int i = 0; i < seconds * 4; i++) {
            Thread.sleep(250);
            idle(0);
        }
    }
}
