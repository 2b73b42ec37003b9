/*
 * Parses the fixed 40-byte header at the start of an update file and keeps the results in fields
 * that the getters return, so readHeader must run first. It reads, in order, a little-endian
 * version int, 32 hash bytes kept as a String, and a little-endian type word mapped to an update
 * type. On a missing or short file the error is only printed, and fields not yet reached keep
 * their previous values, initially -1, an empty string and NOT_AN_UPDATE.
 */
package com.norletor.kappsystemupdater.managers;

import android.util.Log;

import com.norletor.kappsystemupdater.interfaces.IZipHeaderManager;
import com.norletor.kappsystemupdater.utils.AospUpdateFileFilter;
import com.norletor.kappsystemupdater.utils.AospVersion;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ZipHeaderManager implements IZipHeaderManager {

    private int mVersionNumber = -1;
    private String mHashSum = "";
    private AospUpdateFileFilter.UpdateType mIsOTAUpdate = AospUpdateFileFilter.UpdateType.NOT_AN_UPDATE;

    /**
     * Reads 40 initial bytes:
     * 1) 4 bytes - version.
     * 2) 32 bytes - MD5 hash of the update file.
     * 3) 4 bytes - update type description (little endian):
     * INCREMENTAL    description == 0x00000000.
     * OTA            description == 0x40000000.
     * NOT_AN_UPDATE  any other description.
     *
     * @param zipFilePath - path to current zip
     */
    @Override
    public void readHeader(final String zipFilePath) {
        FileInputStream is = null;
        DataInputStream dis = null;

        byte[] md5Hash = new byte[32];
        byte[] versionNumber = new byte[4];
        byte[] descriptionArray = new byte[4];

        try {

            is = new FileInputStream(zipFilePath);
            dis = new DataInputStream(is);

            // readFully throws EOFException on a file shorter than the field, so a truncated field
            // is never stored partly filled.
            dis.readFully(versionNumber);
            mVersionNumber = byteToInt(versionNumber);

            dis.readFully(md5Hash);
            // Decoded with the platform default charset, so the getter returns these bytes as
            // text.
            mHashSum = new String(md5Hash);

            dis.readFully(descriptionArray);
            // Example: bytes 00 00 00 40 read little-endian give 0x40000000, which
            // checkTypeOfUpdate maps to OTA.
            long descriptionID = byteToLong(descriptionArray);
            checkTypeOfUpdate(descriptionID);

        } catch (FileNotFoundException e) {
            Log.w("ZIPHEADERMANAGER", "File not found");
            e.printStackTrace();
        } catch (IOException ie) {
            ie.printStackTrace();
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (dis != null) {
                    dis.close();
                }
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Return read version of ota update
     */
    @Override
    public AospVersion getVersion() {
        return AospVersion.fromPackedInt(mVersionNumber);
    }

    /**
     * Return read String of MD5 sum
     */
    @Override
    public String getHashSum() {
        return mHashSum;
    }

    /**
     * Return read type of OTA update
     */
    @Override
    public AospUpdateFileFilter.UpdateType getUpdateType() {
        return mIsOTAUpdate;
    }


    private void checkTypeOfUpdate(long descriptionID) {
        if (descriptionID == 0) {
            mIsOTAUpdate = AospUpdateFileFilter.UpdateType.INCREMENTAL;
        } else if (descriptionID == 1 << 30) {
            mIsOTAUpdate = AospUpdateFileFilter.UpdateType.OTA;
        } else {
            mIsOTAUpdate = AospUpdateFileFilter.UpdateType.NOT_AN_UPDATE;
        }
    }

    private int byteToInt(byte[] data) {
        return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    private long byteToLong(byte[] data) {
        // The mask keeps the 32-bit word unsigned, so bytes FF FF FF FF give 4294967295 rather
        // than -1.
        return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xFFFFFFFFL;
    }
}
