/*
 * Reads the part number and hw revision from two separate system properties on every call, with no
 * caching. Each value is validated through the base parsers, and the constructor default is
 * returned when a value fails to parse or lies out of range.
 */
package com.norletor.kappsystemupdater.utils.hw;

import android.util.Log;

import com.norletor.kappsystemupdater.utils.Utils;

public final class IQM995HwPropsReader extends BaseHwPropsReader {

    public IQM995HwPropsReader(int defaultPartNumber, int defaultHwRev) {
        super(defaultPartNumber, defaultHwRev);
    }

    @Override
    public int getPartNumber() {
        try {
            String partVal = Utils.getSystemProperty("ro.sys.panel.part");
            return parsePartNumber(partVal);
        } catch (NumberFormatException e) {
            Log.w("IQH811HwPropsReader", "Wrong part number: ", e);
        }

        return super.getPartNumber();
    }

    @Override
    public int getHwRevision() {
        try {
            String hwRevVal = Utils.getSystemProperty("ro.sys.panel.rev");
            return parseHwRevision(hwRevVal);
        } catch (NumberFormatException e) {
            Log.w("IQH811HwPropsReader", "Wrong hw revision: ", e);
        }

        return super.getHwRevision();
    }
}
