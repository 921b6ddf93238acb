/*
 * Drives the library end to end under Robolectric. Phone.board() adds a BatteryBoard that the
 * scans see; the board records the writes and requests it receives. Phone.idle(ms) is called after
 * each step so that scan reports and link callbacks can run before the checks. Every connection
 * change lands in events as "MAC STATE" and every scan list lands in reports as a copy. Tests
 * therefore filter events by board address (eventsOf) and read the newest list (lastReport).
 */
package com.melrelix.modulekit;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.melrelix.board.BatteryBoard;
import com.melrelix.modulekit.base.GattCallback;
import com.melrelix.modulekit.constants.Constants;
import com.melrelix.modulekit.enums.BluetoothState;
import com.melrelix.modulekit.enums.ConnectionState;
import com.melrelix.modulekit.enums.TRANSMIT;
import com.melrelix.modulekit.interfaces.MTModuleListener;
import com.melrelix.modulekit.interfaces.ModuleChangeConnection;
import com.melrelix.modulekit.interfaces.ScanMTModuleCallback;
import com.melrelix.modulekit.interfaces.WriteCallback;
import com.melrelix.modulekit.scan.LegacyScanner;
import com.melrelix.modulekit.scan.ScanCallback;
import com.melrelix.modulekit.utils.PacketSplitter;
import com.melrelix.modulekit.utils.Tools;
import com.melrelix.mtmoduledemo.Phone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import static com.melrelix.modulekit.enums.ConnectionState.DeviceLinkStatus_ConnectFailed;
import static com.melrelix.modulekit.enums.ConnectionState.DeviceLinkStatus_Connected;
import static com.melrelix.modulekit.enums.ConnectionState.DeviceLinkStatus_Disconnect;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The BLE library through MTModuleManager, with the battery-board stand-in as the device.
 */
@RunWith(RobolectricTestRunner.class)
public class MTModuleManagerTest {
    /** TextMainActivity's request for the parameter page (cmd 1) of the board at address 0. */
    private static final String REQUEST = ":000100000ee9~";
    /**
     * The transport characteristic texts a board may carry; an empty string leaves the choice to
     * the firmware version.
     */
    private static final String SINGLE = TRANSMIT.TRANSMIT_LEAGCY.getTransmit();
    private static final String SUBPACKAGE = TRANSMIT.TRANSMIT_SUBPACKAGE.getTransmit();

    private MTModuleManager manager;
    private final List<String> events = new ArrayList<>();
    private final List<List<MTModule>> reports = new ArrayList<>();
    /**
     * The list object the manager last passed, kept to check that it is emptied after stopScan;
     * reports stores copies because this list changes later.
     */
    private LinkedList<MTModule> live;
    private final ScanMTModuleCallback scan = new ScanMTModuleCallback() {
        @Override
        public void onScannedMTModule(LinkedList<MTModule> modules) {
            live = modules;
            reports.add(new ArrayList<>(modules));
        }
    };

    @Before
    public void setUp() throws Exception {
        // Runs first so that each test starts without boards left by earlier tests; the manager
        // itself is a shared singleton.
        Phone.reset();
        manager = MTModuleManager.getInstance(RuntimeEnvironment.getApplication());
        // Each change is logged as the module's MAC, a space and the state name, which eventsOf
        // relies on.
        manager.setModuleChangeConnection(new ModuleChangeConnection() {
            @Override
            public void onDeviceChangeStatus(MTModule module, ConnectionState state) {
                events.add(module.getMacAddress() + " " + state);
            }
        });
    }

    @Test
    public void scanListsModulesRefreshesRssiRestartsEmptyAndStops() {
        BatteryBoard named = Phone.board();
        named.manufacturerData = new byte[]{0x11, 0x22, 0x33};
        BatteryBoard nameless = Phone.board();
        nameless.name = null;
        manager.startScan(scan);
        Phone.idle(1100);
        assertEquals(2, lastReport().size());
        MTModule module = module(lastReport(), named);
        assertEquals("BMS-01", module.getName());
        // A board that advertises no name is listed as "N/A".
        assertEquals("N/A", module(lastReport(), nameless).getName());
        assertArrayEquals(new byte[]{0x11, 0x22, 0x33}, module.getManufacturerData());
        assertEquals(-60, module.getRssi());

        named.rssi = -42;
        Phone.idle(1000);
        assertEquals(2, lastReport().size());
        // The same MTModule object stays in the list and only its RSSI is updated, so references
        // taken earlier stay current.
        assertSame(module, module(lastReport(), named));
        assertEquals(-42, module.getRssi());

        // After the boards leave range, both stay listed until the scan restarts, which clears the
        // list.
        BatteryBoard.clearRange();
        Phone.idle(1000);
        assertEquals(2, lastReport().size());
        manager.reStartScan(scan);
        Phone.idle(1000);
        assertTrue(lastReport().isEmpty());

        // After stopScan no further report arrives, even when a new board appears, and the list
        // handed out last is emptied.
        manager.stopScan();
        int heard = reports.size();
        Phone.board();
        Phone.idle(3000);
        assertEquals(heard, reports.size());
        assertTrue(live.isEmpty());
    }

    /**
     * The scanner used before API 21 hands on each advertisement with its raw record, until
     * stopped.
     */
    @Test
    public void legacyScannerHandsOnAdvertisementsUntilStopped() {
        BatteryBoard board = Phone.board();
        final List<String> seen = new ArrayList<>();
        LegacyScanner scanner = LegacyScanner.getInstance(RuntimeEnvironment.getApplication());
        scanner.init();
        scanner.startScan(new ScanCallback() {
            @Override
            public void onDeviceScanned(BluetoothDevice device, int rssi, byte[] scanRecord) {
                seen.add(device.getName() + " " + rssi + " " + Tools.decodeAdvData(scanRecord).optString("manufacturerData"));
            }
        });
        Phone.idle(100);
        // The expected text is the device name, the RSSI and the manufacturer data in hex as
        // decodeAdvData returns it.
        assertEquals(Collections.singletonList("BMS-01 -60 4D540102"), seen);
        scanner.stopScan();
        // With the scan stopped, 2000 ms pass without another advertisement being heard.
        Phone.idle(2000);
        assertEquals(1, seen.size());
    }

    @Test
    public void connectsThroughPrivateGroupsOrGenericServiceOfExactlyTwoCharacteristics() {
        // Each case gives a private UUID group or the property bits of a generic service's
        // characteristics, then the state expected, then optionally a private group offered
        // without its characteristics. With the platform's property bits, {16, 8} is notify plus
        // write and {4, 16} is write without response plus notify. Three characteristics or one
        // alone fail.
        Object[][] cases = {
                {Constants.TI_UUIDS, null, DeviceLinkStatus_Connected},
                {Constants.NORDIC_UUIDS, null, DeviceLinkStatus_Connected},
                {Constants.TR_UUIDS, null, DeviceLinkStatus_Connected},
                {null, new int[]{16, 8}, DeviceLinkStatus_Connected},
                {null, new int[]{4, 16}, DeviceLinkStatus_Connected},
                {null, new int[]{16, 8, 8}, DeviceLinkStatus_ConnectFailed},
                {null, new int[]{16}, DeviceLinkStatus_ConnectFailed},
                // A private service that lacks its characteristics, after a whole one or beside
                // a generic one, is passed over.
                {Constants.TI_UUIDS, null, DeviceLinkStatus_Connected, Constants.NORDIC_UUIDS},
                {null, new int[]{16, 8}, DeviceLinkStatus_Connected, Constants.TR_UUIDS},
        };
        for (Object[] c : cases) {
            BatteryBoard board = Phone.board();
            if (c[0] != null) {
                board.privateGroup = (UUID[]) c[0];
            }
            board.genericProperties = (int[]) c[1];
            // Index 3 exists only in the last two cases.
            board.incompleteGroup = c.length > 3 ? (UUID[]) c[3] : null;
            // The label names the private group's first UUID or the property list, so a failing
            // case can be found.
            String label = (c[0] != null ? ((UUID[]) c[0])[0].toString() : Arrays.toString((int[]) c[1])) + (c.length > 3 ? " + incomplete" : "");
            MTModule module = connect(board);
            assertEquals(label, Collections.singletonList(board.address + " " + c[2]), eventsOf(board));
            if (c[2] == DeviceLinkStatus_Connected) {
                module.writeData(bytes(REQUEST), new Heard());
                Phone.idle(200);
                assertEquals(label, Collections.singletonList(REQUEST), board.requests);
                // A private group sends REQUEST whole, so the first byte is ':'; a generic
                // service's first write is expected to start with some other byte.
                assertEquals(label + " private groups write whole frames", c[0] != null, board.writes.get(0)[0] == ':');
            }
        }
    }

    @Test
    public void vendorWithoutExpectedTextIsDisconnected() {
        BatteryBoard board = Phone.board();
        board.manufacturer = "Other Labs Ltd.";
        connect(board);
        assertEquals(Arrays.asList(board.address + " " + DeviceLinkStatus_Connected, board.address + " " + DeviceLinkStatus_Disconnect),
                eventsOf(board));
    }

    /**
     * The firmware version sets the manager's transport; it reaches the module through the
     * transport characteristic's branch (Dis pushed, otherwise the module keeps its service's
     * mode: Once for a private group, Dis for a generic service), and that characteristic's own
     * value overrides the version.
     */
    @Test
    public void firmwareVersionAndTransportCharacteristicChooseHowWritesGoOut() {
        // Columns: firmware string, transport text, expected mode, and "generic" to use a generic
        // notify-and-write service. For example, "2.2.9" expects Once while "2.3.0" expects Dis; a
        // version inside other text, as in "FW 2.3.0 build", still counts; a generic service
        // always expects Dis.
        String[][] cases = {
                {"0.9.7", "", "Once"}, {"1.5.0", "", "Once"}, {"1.5.3", "", "Dis"}, {"1.6.0", "", "Dis"},
                {"2.2.9", "", "Once"}, {"2.3.0", "", "Dis"}, {"3.0.1", "", "Once"}, {"3.1.0", "", "Dis"},
                {"4.0.0", "", "Once"}, {"FW 2.3.0 build", "", "Dis"},
                {"0.9.7", SUBPACKAGE, "Dis"}, {"2.3.0", SINGLE, "Once"}, {"4.0.0", SUBPACKAGE, "Dis"},
                {"0.9.7", SINGLE, "Dis", "generic"}, {"4.0.0", "", "Dis", "generic"},
        };
        for (String[] c : cases) {
            BatteryBoard board = Phone.board();
            board.firmware = c[0];
            board.transport = c[1];
            board.genericProperties = c.length > 3 ? new int[]{16, 8} : null;
            MTModule module = connect(board);
            module.writeData(bytes(REQUEST), new Heard());
            Phone.idle(200);
            // REQUEST fits in one frame, so both modes make exactly one write: the whole request
            // means Once, the first PacketSplitter frame means Dis, and anything else leaves "?"
            // and fails.
            String mode = "?";
            if (board.writes.size() == 1 && Arrays.equals(bytes(REQUEST), board.writes.get(0))) {
                mode = "Once";
            } else if (board.writes.size() == 1 && Arrays.equals(PacketSplitter.splitPackets(bytes(REQUEST)).peek(), board.writes.get(0))) {
                mode = "Dis";
            }
            assertEquals(c[0] + " / '" + c[1] + "'" + (c.length > 3 ? " generic" : ""), c[2], mode);
        }
    }

    /**
     * Two writes queued at once: each goes whole (Once) or as frames (Dis) that the board joins
     * back, and each callback is heard once, in the task that writes its last frame.
     */
    @Test
    public void writeDataGoesWholeOrAsFramesAndCallsBackOnceAfterLastFrame() {
        // first is 40 characters and goes as three frames under Dis; second goes as one, so the
        // board sees 4 writes with subpackage and 2 with single.
        String first = ":0102000026" + "0123456789ABCDEF0123456789" + "00~";
        String second = ":0102~";
        for (String transport : new String[]{SINGLE, SUBPACKAGE}) {
            BatteryBoard board = Phone.board();
            board.transport = transport;
            MTModule module = connect(board);
            List<String> log = new ArrayList<>();
            module.writeData(bytes(first), new Heard("first", log));
            module.writeData(bytes(second), new Heard("second", log));
            int seen = 0;
            // Runs main-looper tasks one at a time and tags each newly heard callback with the
            // board's write count at that moment. This shows that each callback fires in the task
            // that writes its own last frame. The loop is capped at 100 tasks.
            for (int i = 0; i < 100 && seen < 2; i++) {
                shadowOf(Looper.getMainLooper()).runOneTask();
                for (; seen < log.size(); seen++) {
                    log.set(seen, log.get(seen) + " after " + board.writes.size());
                }
            }
            Phone.idle(500);
            boolean dis = transport.equals(SUBPACKAGE);
            // For example, under subpackage the first callback is expected as "first true after
            // 3".
            assertEquals(transport, Arrays.asList("first true after " + (dis ? 3 : 1), "second true after " + (dis ? 4 : 2)), log);
            assertEquals(transport, dis ? 4 : 2, board.writes.size());
            // The board joins the frames back into both original requests, in the order they were
            // queued.
            assertEquals(transport, Arrays.asList(first, second), board.requests);
        }
    }

    @Test
    public void notificationsReachListenerAndDroppedLinkEndsInDisconnect() {
        BatteryBoard board = Phone.board();
        // Page payload of three 16-digit groups, 48 characters in all.
        board.pagePayload = "0401646400000001" + "0D48001E10680064" + "10040BB800640C1C";
        MTModule module = connect(board);
        final List<String> pieces = new ArrayList<>();
        module.setMTModuleListener(new MTModuleListener() {
            @Override
            public void didReceiveData(byte[] data) {
                pieces.add(new String(data, StandardCharsets.US_ASCII));
            }
        });
        module.writeData(bytes(REQUEST), new Heard());
        Phone.idle(200);
        // The expected head is ":0081", then the protocol version as two hex digits, then 14 plus
        // the payload length as four hex digits, then the payload. With 48 payload characters the
        // length field is "003e".
        String head = String.format(":0081%02x%04x", board.protocolVersion, 14 + board.pagePayload.length()) + board.pagePayload;
        String answer = String.join("", pieces);
        // The reply reaches the listener in four notifications, joined here in arrival order.
        assertEquals(4, pieces.size());
        // Three characters follow the head: two more, then the closing '~'.
        assertEquals(head.length() + 3, answer.length());
        assertTrue(answer, answer.startsWith(head) && answer.endsWith("~"));

        // After the link drops, writeData fails at once with no idle step, because MTModule checks
        // the connection state before queueing anything.
        board.dropLink();
        Phone.idle(200);
        assertEquals(Arrays.asList(board.address + " " + DeviceLinkStatus_Connected, board.address + " " + DeviceLinkStatus_Disconnect),
                eventsOf(board));
        Heard after = new Heard();
        module.writeData(bytes(REQUEST), after);
        assertEquals(Collections.singletonList("false"), after.log);
    }

    @Test
    public void disconnectReleasesTheLinkSoWritesFailUntilReconnected() throws Exception {
        BatteryBoard board = Phone.board();
        MTModule module = connect(board);
        manager.disconnect(module);
        Phone.idle(200);
        // Link events the stack had on their way come after the module is no longer tracked.
        Field field = MTModuleManager.class.getDeclaredField("gattCallback");
        field.setAccessible(true);
        GattCallback stack = (GattCallback) field.get(manager);
        BluetoothGatt gatt = ShadowBluetoothGatt.newInstance(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(board.address));
        // A success status and then a non-zero status, both with the link disconnected; neither
        // may add an event.
        stack.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        stack.onConnectionStateChange(gatt, 8, BluetoothProfile.STATE_DISCONNECTED);
        Heard dropped = new Heard();
        module.writeData(bytes(REQUEST), dropped);
        Phone.idle(200);
        // The write is refused and nothing reaches the board.
        assertEquals(Collections.singletonList("false"), dropped.log);
        assertTrue(board.writes.isEmpty());

        // Reconnecting the same MTModule object brings writes back; only two Connected events are
        // expected, so the replayed disconnects added none.
        manager.connect(module);
        Phone.idle(500);
        Heard sent = new Heard();
        module.writeData(bytes(REQUEST), sent);
        Phone.idle(200);
        assertEquals(Collections.singletonList("true"), sent.log);
        assertEquals(Collections.singletonList(REQUEST), board.requests);
        assertEquals(Arrays.asList(board.address + " " + DeviceLinkStatus_Connected, board.address + " " + DeviceLinkStatus_Connected),
                eventsOf(board));
    }

    @Test
    public void checkBluetoothStateAnswersNotSupportedOffOrOn() {
        // A missing LE feature gives NotSupported even with the adapter on; with LE present, the
        // adapter's enabled flag decides Off or On.
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        assertEquals(BluetoothState.BluetoothStateNotSupported, manager.checkBluetoothState());
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertEquals(BluetoothState.BluetoothStatePowerOff, manager.checkBluetoothState());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        assertEquals(BluetoothState.BluetoothStatePowerOn, manager.checkBluetoothState());
    }

    /**
     * Scans for 1100 ms, stops, takes the board's module from the newest report and connects, then
     * waits 500 ms for the link to settle.
     */
    private MTModule connect(BatteryBoard board) {
        manager.startScan(scan);
        Phone.idle(1100);
        manager.stopScan();
        MTModule module = module(lastReport(), board);
        manager.connect(module);
        Phone.idle(500);
        return module;
    }

    private List<MTModule> lastReport() {
        return reports.get(reports.size() - 1);
    }

    /**
     * Matches by MAC address and fails the test when the board is not in the list.
     */
    private static MTModule module(List<MTModule> modules, BatteryBoard board) {
        for (MTModule m : modules) {
            if (m.getMacAddress().equals(board.address)) {
                return m;
            }
        }
        fail("not listed: " + board.address);
        return null;
    }

    /**
     * Matching on the address plus a space drops events of other boards made in the same test.
     */
    private List<String> eventsOf(BatteryBoard board) {
        List<String> mine = new ArrayList<>();
        for (String e : events) {
            if (e.startsWith(board.address + " ")) {
                mine.add(e);
            }
        }
        return mine;
    }

    /**
     * ASCII encoding maps each request character to exactly one byte.
     */
    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * Logs each callback as "name success", trimmed so the nameless form logs just "true" or
     * "false"; the no-argument constructor gives the callback its own log.
     */
    private static final class Heard implements WriteCallback {
        final String name;
        final List<String> log;

        Heard() {
            this("", new ArrayList<String>());
        }

        Heard(String name, List<String> log) {
            this.name = name;
            this.log = log;
        }

        @Override
        public void write(boolean success, ModuleException e) {
            log.add((name + " " + success).trim());
        }
    }
}
