package com.melrelix.modulekit.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class Tools {
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * Walks the advertisement's length-type-data structures; the manufacturer-specific data (type
     * 0xFF) goes under "manufacturerData" in hex. A zero length, or one running past the end, ends the record.
     */
    public static JSONObject decodeAdvData(byte[] scanRecord) {
        JSONObject obj = new JSONObject();
        int i = 0;
        while (scanRecord != null && i < scanRecord.length) {
            // Masked so lengths of 0x80 and above read as 128 and up, not negative.
            int len = scanRecord[i] & 0xFF;
            // Record 03 FF 12 34: len 3, type 0xFF, data "1234", and the next structure starts at
            // i = 4.
            if (len == 0 || i + 1 + len > scanRecord.length) {
                break;
            }
            int type = scanRecord[i + 1] & 0xFF;
            // A later 0xFF structure overwrites an earlier one.
            if (type == 0xFF) {
                try {
                    // len counts the type byte, so the data is len - 1 bytes starting at i + 2.
                    obj.put("manufacturerData", bytesToHexString(scanRecord, i + 2, len - 1));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            i += len + 1;
        }
        return obj;
    }

    private static String bytesToHexString(byte[] data, int start, int count) {
        StringBuilder sb = new StringBuilder();
        for (int k = start; k < start + count; k++) {
            // Masked after the shift because bytes sign-extend; 0xA5 gives "A5".
            sb.append(HEX[(data[k] >> 4) & 0x0F]).append(HEX[data[k] & 0x0F]);
        }
        return sb.toString();
    }

    /**
     * "0A1b" gives {0x0A, 0x1B}; an odd trailing digit is ignored.
     */
    public static byte[] hexStringToByte(String hex) {
        // Integer.parseInt throws NumberFormatException on a non-hex pair.
        byte[] result = new byte[hex.length() / 2];
        for (int k = 0; k < result.length; k++) {
            result[k] = (byte) Integer.parseInt(hex.substring(2 * k, 2 * k + 2), 16);
        }
        return result;
    }
}
