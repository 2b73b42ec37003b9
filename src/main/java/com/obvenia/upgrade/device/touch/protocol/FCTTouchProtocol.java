/*
 * Builds the fixed 64-byte command frames for a touch controller's firmware upgrade: entering the
 * bootloader, starting the upgrade, sending each data packet, ending with a checksum, and
 * resetting. Each method returns a fresh zero-filled buffer whose unused tail stays zero.
 * UsbHelper.writeData sends the whole backing array, so every frame goes out as 64 bytes whatever
 * the buffer position. Multi-byte numbers are written low byte first.
 */
package com.obvenia.upgrade.device.touch.protocol;

import java.nio.ByteBuffer;

public class FCTTouchProtocol {

    private FCTTouchProtocol() {
    }

    public static ByteBuffer enterBootLoaderRequest() {
        ByteBuffer buffer = ByteBuffer.allocate(64);
        buffer.put(new byte[]{(byte) 0xA1, (byte) 0x55, (byte) 0xDF, (byte) 0x01});
        return buffer;
    }

    public static ByteBuffer exitBootLoaderRequest() {
        byte[] resetString = "RESET..".getBytes();
        ByteBuffer buffer = ByteBuffer.allocate(64);
        buffer.put(resetString);
        return buffer;
    }

    public static ByteBuffer startUpgradeRequest(int packages) {
        byte[] reqString = "REQ.".getBytes();
        ByteBuffer buffer = ByteBuffer.allocate(64);
        // For example, packages = 300 (0x012C) is written as 0x2C then 0x01; values over 65535
        // keep only their low 16 bits.
        buffer.put(reqString)
                .put((byte) (packages))
                .put((byte) (packages >> 8));
        return buffer;
    }

    public static ByteBuffer packageDownloadRequest(int count, byte[] data) {
        byte[] reqString = "DAT.".getBytes();
        ByteBuffer buffer = ByteBuffer.allocate(64);
        // The header is 4 tag bytes, 2 count bytes and 1 length byte, which leaves 57 bytes for
        // data; a larger array makes put throw BufferOverflowException.
        buffer.put(reqString)
                .put((byte) (count))
                .put((byte) (count >> 8))
                .put((byte) data.length)
                .put(data);
        return buffer;
    }

    public static ByteBuffer endUpgradeRequest(int crc) {
        byte[] endStr = "END.".getBytes();
        ByteBuffer buffer = ByteBuffer.allocate(64);
        // For example, crc 0x12345678 is written as 0x78 0x56 0x34 0x12.
        buffer.put(endStr)
                .put((byte) crc)
                .put((byte) (crc >> 8))
                .put((byte) (crc >> 16))
                .put((byte) (crc >> 24));
        return buffer;
    }

}
