/*
 * Display labels paired with Bluetooth GATT UUIDs: three vendor serial services, each given as a
 * service, notify and write triple, plus the standard Device Information service and its
 * characteristics.
 */
package com.melrelix.modulekit.constants;

import java.util.UUID;

public class Constants {
    /**
     * The serial-number key carries the label text "Mac Address", not "Serial Number".
     */
    public static final String SERIALNUMBER = "Mac Address";
    public static final String MANUFACTURER = "Manufacturer";
    public static final String MODLENUMBER = "Model";
    public static final String FIRMWARE_VERSION = "Firmware Version";
    public static final String SOFTWARE_VERSION = "Software Version";
    public static final String HARDWARE_VERSION = "Hardware Version";
    public static final String MINEWTECH = "Minew Tech";

   /**
    * Standard Client Characteristic Configuration Descriptor; writing the enable value to it on a
    * notify characteristic switches notifications on.
    */
   public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Same UUID base as the Nordic UART service, with 0002 for writes and 0003 for notifications.
     */
    public static final UUID NORDIC_SERVICE = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
    public static final UUID NORDIC_WRITE = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
    public static final UUID NORDIC_NOTIFY = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");
    /**
     * Each triple is ordered service, notify, write: index 1 is notify and index 2 is write,
     * whatever order the fields are declared in. Code that picks by index depends on this order.
     */
    public static final UUID[] NORDIC_UUIDS = {NORDIC_SERVICE, NORDIC_NOTIFY, NORDIC_WRITE};

    /**
     * 16-bit UUIDs fff0, fff1 and fff2 expanded onto the standard Bluetooth base UUID.
     */
    public static final UUID TI_SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID TI_WRITE = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    public static final UUID TI_NOTIFY = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    public static final UUID[] TI_UUIDS= {TI_SERVICE_UUID, TI_NOTIFY, TI_WRITE};

    public static final UUID TR_SERVICE = UUID.fromString("6E40FFF0-B5A3-F393-E0A9-E50E24DCCA9E");
    public static final UUID TR_WRITE = UUID.fromString("6E40FFF1-B5A3-F393-E0A9-E50E24DCCA9E");
    public static final UUID TR_NOTIFY = UUID.fromString("6E40FFF2-B5A3-F393-E0A9-E50E24DCCA9E");
    public static final UUID[] TR_UUIDS= {TR_SERVICE, TR_NOTIFY, TR_WRITE};

    /**
     * The triples run TI, Nordic, TR, so a scan in array order meets the TI service first.
     */
    public static final UUID[][] PRIVATE_UUIDS = {TI_UUIDS, NORDIC_UUIDS, TR_UUIDS};

    // System information uuid
    public static final UUID SYSINFO_SERVICE_UUID = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    /**
     * Standard Device Information characteristics: 2a29 is manufacturer name, 2a24 model number,
     * 2a25 serial number, 2a27 hardware revision, 2a26 firmware revision and 2a28 software
     * revision.
     */
    public static final UUID MANUFACTURER_CHARACTER_UUID = UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb");
    public static final UUID MODLENUMBER_CHARACTER_UUID = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");
    public static final UUID SERIALNUMBER_CHARACTER_UUID = UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb");
    public static final UUID HARDWARE_CHARACTER_UUID = UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb");
    public static final UUID FIRMWARE_CHARACTER_UUID = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    public static final UUID SOFTWARE_CHARACTER_UUID = UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb");
    /**
     * 2a23 is the System ID characteristic.
     */
    public static final UUID FIRMWARE_SUPPORTDIS_CHARACTER_UUID = UUID.fromString("00002a23-0000-1000-8000-00805f9b34fb");

}
