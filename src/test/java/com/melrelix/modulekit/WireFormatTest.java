/*
 * Checks byte layouts by building the expected bytes by hand. The frame helper mirrors
 * PacketSplitter's layout, and two advertisement records check where Tools.decodeAdvData stops
 * walking.
 */
package com.melrelix.modulekit;

import com.melrelix.modulekit.utils.PacketSplitter;
import com.melrelix.modulekit.utils.Tools;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * The byte layouts the library reads and writes: PacketSplitter frames and advertisement records.
 */
public class WireFormatTest {
    @Test
    public void splitPacketsFramesSixteenByteChunks() {
        // Values 1 to 40 make every chunk's bytes differ, so a chunk taken from the wrong offset
        // fails the comparison.
        byte[] data = new byte[40];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i + 1);
        }
        List<byte[]> frames = new ArrayList<>(PacketSplitter.splitPackets(data));
        // 40 bytes split as 16 + 16 + 8, and each frame carries the total count 3 and its own
        // sequence number.
        assertEquals(3, frames.size());
        assertArrayEquals(frame(3, 0, data, 0, 16), frames.get(0));
        assertArrayEquals(frame(3, 1, data, 16, 16), frames.get(1));
        assertArrayEquals(frame(3, 2, data, 32, 8), frames.get(2));

        // A length that is an exact multiple of 16 gives no empty trailing frame: 32 bytes make
        // two full frames.
        byte[] exact = new byte[32];
        List<byte[]> two = new ArrayList<>(PacketSplitter.splitPackets(exact));
        assertEquals(2, two.size());
        assertArrayEquals(frame(2, 1, exact, 16, 16), two.get(1));

        // Empty input still yields one frame: total 1, sequence 0, length 0, then the 0xFF end
        // byte.
        List<byte[]> empty = new ArrayList<>(PacketSplitter.splitPackets(new byte[0]));
        assertEquals(1, empty.size());
        assertArrayEquals(new byte[]{1, 0, 0, (byte) 0xFF}, empty.get(0));
    }

    /**
     * Zero padding after the last structure (as legacy scan records have) and a structure whose
     * length runs past the end both end the walk instead of reading out of bounds.
     */
    @Test
    public void decodeAdvDataStopsAtZeroLengthOrTruncatedStructure() throws Exception {
        // Each structure is length, type, value. Length 2 covers type 0x01 and one value byte;
        // length 3 covers type 0xFF and AB CD, which come back as the upper-case hex string.
        byte[] padded = {2, 0x01, 0x06, 3, (byte) 0xFF, (byte) 0xAB, (byte) 0xCD, 0, 0, 0};
        assertEquals("ABCD", Tools.decodeAdvData(padded).getString("manufacturerData"));

        // The second structure claims 9 bytes but only 3 remain, so it is dropped rather than
        // partly read.
        byte[] truncated = {2, 0x01, 0x06, 9, (byte) 0xFF, 0x01, 0x02};
        JSONObject obj = Tools.decodeAdvData(truncated);
        assertFalse(obj.has("manufacturerData"));
    }

    /**
     * Expected frame: total, sequence and length bytes, then len payload bytes from data[from],
     * then 0xFF, so len + 4 bytes in all.
     */
    private static byte[] frame(int total, int seq, byte[] data, int from, int len) {
        byte[] f = new byte[len + 4];
        f[0] = (byte) total;
        f[1] = (byte) seq;
        f[2] = (byte) len;
        System.arraycopy(data, from, f, 3, len);
        f[len + 3] = (byte) 0xFF;
        return f;
    }
}
