/*
 * Derives both values from one system property of the form part-revision, split on the hyphen. The
 * property is read afresh on every call, and bad data falls back to the defaults.
 */
package com.norletor.kappsystemupdater.utils.hw;

import android.util.Log;

import com.norletor.kappsystemupdater.utils.Utils;

public final class IQ811HwPropsReader extends BaseHwPropsReader {

    public IQ811HwPropsReader(int defaultPartNumber, int defaultHwRev) {
        super(defaultPartNumber, defaultHwRev);
    }

    @Override
    public int getPartNumber() {
        try {
            String partHwRev = Utils.getSystemProperty("persist.product.hw.partnum");
            String[] splittedPartHwRev = partHwRev.split("-");
            return parsePartNumber(splittedPartHwRev[0]);
        } catch (NumberFormatException e) {
            Log.w("IQH811HwPropsReader", "Wrong part number: ", e);
        }

        return super.getPartNumber();
    }

    @Override
    public int getHwRevision() {
        try {
            String partHwRev = Utils.getSystemProperty("persist.product.hw.partnum");
            String[] splittedPartHwRev = partHwRev.split("-");
            // For "1234567-05" the split gives "1234567" and "05", so revision 5; with no hyphen
            // the revision falls back to the default while the part number still parses.
            if (splittedPartHwRev.length > 1) {
                return parseHwRevision(splittedPartHwRev[1]);
            }
        } catch (NumberFormatException e) {
            Log.w("IQH811HwPropsReader", "Wrong hw revision: ", e);
        }


        return super.getHwRevision();
    }
}
