/*
 * Builds 64-byte command frames for another touch controller: a three-byte bootloader entry
 * command, and a data frame made by copying the payload to the start of the buffer, zero-padded to
 * 64 bytes.
 */
package com.obvenia.upgrade.device.touch.protocol;

import java.nio.ByteBuffer;

public class HXTouchProtocol {

    public static ByteBuffer enterBootLoaderRequest(){
        ByteBuffer buffer = ByteBuffer.allocate(64);
        buffer.put((byte) 0xFC).put((byte) 0xAA).put((byte) 0x04);
        return buffer;
    }


    public static ByteBuffer packageDownloadRequest(int count, byte[] data) {
        ByteBuffer buffer = ByteBuffer.allocate(64);
        // A payload longer than 64 bytes makes put throw BufferOverflowException.
        buffer.put(data);
        return buffer;
    }

}
