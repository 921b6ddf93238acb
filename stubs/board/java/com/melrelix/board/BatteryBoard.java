// Stand-in for a battery board (BMS) with its BLE module: a device that can't be had here. It
// advertises to the Robolectric scanner shadow, takes a GATT link through ShadowBoardGatt and
// answers the app's ASCII request frames with notifications.
package com.melrelix.board;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.melrelix.modulekit.constants.Constants;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class BatteryBoard {
    public static final UUID GENERIC_SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    private static final List<BatteryBoard> IN_RANGE = new ArrayList<>();

    // What it advertises.
    public String name = "BMS-01";
    public String address = "AA:BB:CC:DD:EE:01";
    public int rssi = -60;
    public byte[] manufacturerData = {0x4D, 0x54, 0x01, 0x02};

    // Its services: one private group of Constants.PRIVATE_UUIDS, or, when genericProperties is
    // set, only a generic service with one characteristic of each of those property masks.
    public UUID[] privateGroup = Constants.TI_UUIDS;
    public int[] genericProperties;
    // When set, one more service of that private group, last and with only its notify
    // characteristic.
    public UUID[] incompleteGroup;

    // Its Device Information values.
    public String manufacturer = "Example Labs Co.";
    public String model = "MT-BMS";
    public String serialNumber = "AABBCCDDEE01,";
    public String hardware = "HW1.0";
    public String firmware = "1.0.0";
    public String software = "SW1.0";
    public String transport = "";

    // The battery: its bus address, protocol version, serial number, and the parameter page and
    // realtime payloads in the hex text that the app's parser for that version reads.
    public int boardAddress = 0;
    public int protocolVersion = 0x10;
    public String sn = "SN0001";
    // The defaults are a 4-cell battery in the 0x10 layout.
    public String pagePayload = "04" + "00" + "64" + "64" + "0000" + "00" + "01" + "0D48" + "001E"
            + "1068" + "0064" + "1004" + "0BB8" + "0064" + "0C1C" + "09" + "01F4" + "0064" + "03E8"
            + "0064" + "07D0" + "64" + "5A" + "50" + "28" + "2D" + "5A" + "50" + "14" + "1E";
    public String realtimePayload = "0CE40CE40CE40CE4" + "000000000000000000000000000000000000000000000000"
            + "00FA" + "0000" + "41424344" + "1001" + "00" + "0000" + "0005" + "0003" + "50";
    // Sends the realtime frame every second unasked while linked.
    public boolean streaming;

    // Every value written to the write characteristic, as it came.
    public final List<byte[]> writes = new ArrayList<>();
    // Every whole request frame taken.
    public final List<String> requests = new ArrayList<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ByteArrayOutputStream joined = new ByteArrayOutputStream();
    private ShadowBoardGatt link;
    private final Runnable stream = new Runnable() {
        @Override
        public void run() {
            if (link != null && streaming) {
                reply(0x82, realtimePayload);
                handler.postDelayed(this, 1000);
            }
        }
    };

    public static void putInRange(BatteryBoard board) {
        IN_RANGE.add(board);
    }

    public static void clearRange() {
        IN_RANGE.clear();
    }

    static List<BatteryBoard> inRange() {
        return new ArrayList<>(IN_RANGE);
    }

    static BatteryBoard find(String address) {
        for (BatteryBoard board : IN_RANGE) {
            if (board.address.equalsIgnoreCase(address)) {
                return board;
            }
        }
        return null;
    }

    /**
     * The phone's record of this board, named as it advertises.
     */
    BluetoothDevice device() {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        ((ShadowBluetoothDevice) Shadow.extract(device)).setName(name);
        return device;
    }

    /**
     * The advertisement: flags, the complete local name when it has one, manufacturer data.
     */
    byte[] scanRecord() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{2, 0x01, 0x06}, 0, 3);
        if (name != null) {
            byte[] n = name.getBytes(StandardCharsets.UTF_8);
            out.write(n.length + 1);
            out.write(0x09);
            out.write(n, 0, n.length);
        }
        out.write(manufacturerData.length + 1);
        out.write(0xFF);
        out.write(manufacturerData, 0, manufacturerData.length);
        return out.toByteArray();
    }

    /**
     * A fresh set of services for a new link.
     */
    List<BluetoothGattService> services() {
        List<BluetoothGattService> list = new ArrayList<>();
        if (genericProperties == null) {
            BluetoothGattService s = new BluetoothGattService(privateGroup[0], BluetoothGattService.SERVICE_TYPE_PRIMARY);
            s.addCharacteristic(notifyCharacteristic(privateGroup[1]));
            s.addCharacteristic(new BluetoothGattCharacteristic(privateGroup[2], BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            list.add(s);
        } else {
            BluetoothGattService s = new BluetoothGattService(GENERIC_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            for (int i = 0; i < genericProperties.length; i++) {
                UUID uuid = new UUID(GENERIC_SERVICE.getMostSignificantBits() + ((long) (i + 1) << 32), GENERIC_SERVICE.getLeastSignificantBits());
                s.addCharacteristic(genericProperties[i] == BluetoothGattCharacteristic.PROPERTY_NOTIFY ? notifyCharacteristic(uuid)
                        : new BluetoothGattCharacteristic(uuid, genericProperties[i], BluetoothGattCharacteristic.PERMISSION_WRITE));
            }
            list.add(s);
        }
        BluetoothGattService info = new BluetoothGattService(Constants.SYSINFO_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        info.addCharacteristic(readable(Constants.MANUFACTURER_CHARACTER_UUID, manufacturer));
        info.addCharacteristic(readable(Constants.MODLENUMBER_CHARACTER_UUID, model));
        info.addCharacteristic(readable(Constants.SERIALNUMBER_CHARACTER_UUID, serialNumber));
        info.addCharacteristic(readable(Constants.HARDWARE_CHARACTER_UUID, hardware));
        info.addCharacteristic(readable(Constants.FIRMWARE_CHARACTER_UUID, firmware));
        info.addCharacteristic(readable(Constants.SOFTWARE_CHARACTER_UUID, software));
        info.addCharacteristic(readable(Constants.FIRMWARE_SUPPORTDIS_CHARACTER_UUID, transport));
        list.add(info);
        if (incompleteGroup != null) {
            BluetoothGattService s = new BluetoothGattService(incompleteGroup[0], BluetoothGattService.SERVICE_TYPE_PRIMARY);
            s.addCharacteristic(notifyCharacteristic(incompleteGroup[1]));
            list.add(s);
        }
        return list;
    }

    private static BluetoothGattCharacteristic notifyCharacteristic(UUID uuid) {
        BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        ch.addDescriptor(new BluetoothGattDescriptor(Constants.CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        return ch;
    }

    private static BluetoothGattCharacteristic readable(UUID uuid, String value) {
        BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        ch.setValue(value);
        return ch;
    }

    void linked(ShadowBoardGatt gatt) {
        link = gatt;
        joined.reset();
        handler.removeCallbacks(stream);
        handler.postDelayed(stream, 1000);
    }

    void unlinked(ShadowBoardGatt gatt) {
        if (link == gatt) {
            link = null;
            handler.removeCallbacks(stream);
        }
    }

    /**
     * Drops the link as a board going out of range does.
     */
    public void dropLink() {
        if (link != null) {
            link.lost();
        }
    }

    /**
     * A value written to the write characteristic: a whole request frame, or a PacketSplitter
     * frame [total, seq, len, payload..., 0xFF] whose payloads are joined until the last one.
     */
    void written(byte[] value) {
        writes.add(value);
        if (value.length > 0 && value[0] == ':') {
            request(new String(value, StandardCharsets.US_ASCII));
            return;
        }
        if (value.length < 4) {
            return;
        }
        if (value[1] == 0) {
            joined.reset();
        }
        joined.write(value, 3, value[2]);
        if ((value[1] & 0xFF) == (value[0] & 0xFF) - 1) {
            request(new String(joined.toByteArray(), StandardCharsets.US_ASCII));
            joined.reset();
        }
    }

    /**
     * Answers a request addressed to this board: 0x12 with the serial number (0x92), 1 with the
     * parameter page (0x81), 2 with the realtime frame (0x82). A bad checksum is ignored.
     */
    private void request(String frame) {
        requests.add(frame);
        if (frame.length() < 14 || !frame.startsWith(":") || !frame.endsWith("~")
                || checksum(frame.substring(0, frame.length() - 3)) != Integer.parseInt(frame.substring(frame.length() - 3, frame.length() - 1), 16)
                || Integer.parseInt(frame.substring(1, 3), 16) != boardAddress) {
            return;
        }
        int cmd = Integer.parseInt(frame.substring(3, 5), 16);
        if (cmd == 0x12) {
            reply(0x92, String.format("%02x", sn.length()) + sn);
        } else if (cmd == 1) {
            reply(0x81, pagePayload);
        } else if (cmd == 2) {
            reply(0x82, realtimePayload);
        }
    }

    /**
     * ":" address, command, version, length, payload, checksum, "~", sent as notifications of at
     * most 20 bytes each.
     */
    private void reply(int cmd, String payload) {
        String head = String.format(":%02x%02x%02x%04x", boardAddress, cmd, protocolVersion, 14 + payload.length()) + payload;
        byte[] bytes = (head + String.format("%02x", checksum(head)) + "~").getBytes(StandardCharsets.US_ASCII);
        for (int i = 0; i < bytes.length; i += 20) {
            link.notifyApp(Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + 20)));
        }
    }

    /**
     * One's complement of the byte sum of the characters after the leading ":".
     */
    static int checksum(String head) {
        int sum = 0;
        for (int i = 1; i < head.length(); i++) {
            sum = (sum + head.charAt(i)) & 0xFF;
        }
        return ~sum & 0xFF;
    }
}
