/*
 * Cuts a byte array into framed chunks of at most 16 payload bytes. Each frame carries the total
 * count, its sequence number and its payload length, and ends in 0xFF; the queue holds the frames
 * in send order.
 */
package com.melrelix.modulekit.utils;

import java.util.LinkedList;
import java.util.Queue;

public final class PacketSplitter {
    public static Queue<byte[]> splitPackets(byte[] data) {
        // packetTot is the ceiling of length/16, never below 1: 40 bytes gives 3, 32 gives 2, and
        // 0 gives 1, so an empty array yields one 4-byte frame with length 0.
        int packetTot = 1, eachLen = 16, packetSeq = 0;
        if (data.length <= eachLen) {
            packetTot = 1;
        } else if (data.length % eachLen == 0) {
            packetTot = data.length / eachLen;
        } else {
            packetTot = (data.length / eachLen) + 1;
        }

        Queue<byte[]> queue = new LinkedList<>();
        for (packetSeq = 0; packetSeq < packetTot; packetSeq++) {
            byte[] packet;
            // A full chunk becomes a 20-byte frame: 3 header bytes, 16 payload bytes and 0xFF. The
            // count and sequence are cast to byte, so values above 127 wrap.
            if (data.length >= (packetSeq + 1) * eachLen) {
                packet = new byte[20];
                packet[0] = (byte) packetTot;
                packet[1] = (byte) packetSeq;
                packet[2] = (byte) eachLen;
                System.arraycopy(data, packetSeq * eachLen, packet, 3, eachLen);
                packet[packet.length - 1] = (byte) 0xFF;
            } else {
                // A trailing partial chunk gets a frame of payload plus 4 bytes. For 40 bytes, seq
                // 2 carries 8 bytes in a 12-byte frame.
                packet = new byte[data.length - packetSeq * eachLen + 4];
                packet[0] = (byte) packetTot;
                packet[1] = (byte) packetSeq;
                packet[2] = (byte) (data.length - packetSeq * eachLen);
                System.arraycopy(data, packetSeq * eachLen, packet, 3, data.length - packetSeq * eachLen);
                packet[packet.length - 1] = (byte) 0xFF;
            }
            queue.add(packet);
        }
        return queue;
    }
}
