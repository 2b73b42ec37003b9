/*
 * Holds the fallback part number and hw revision, combines the two into one code, and validates
 * the strings subclasses read from the device.
 */
package com.norletor.kappsystemupdater.utils.hw;

import android.support.annotation.CallSuper;

public class BaseHwPropsReader implements IHwPropsReader {

    private final int mDefaultPartNumber;
    private final int mDefaultHwRev;

    public BaseHwPropsReader(int defaultPartNumber, int defaultHwRev) {
        mDefaultPartNumber = defaultPartNumber;
        mDefaultHwRev = defaultHwRev;
    }


    @Override
    public void close() {
        ;
    }

    @CallSuper
    public int getPartNumber() {
        return mDefaultPartNumber;
    }

    @CallSuper
    public int getHwRevision() {
        return mDefaultHwRev;
    }

    /**
     * Calls the overridable getters, so subclass lookups apply; for example, part 1234567 and
     * revision 5 give 123456705, the parsed 0 to 99 revision filling the last two digits.
     */
    @Override
    public final int getPartNumberHwRevision() {
        return 100 * getPartNumber() + getHwRevision();
    }

    /**
     * Trims before parsing, so " 1234567 " gives 1234567; null, non-numeric and out-of-range input
     * all surface as NumberFormatException, the type subclasses catch.
     */
    static int parsePartNumber(String strPartNumber) throws NumberFormatException {
        if (strPartNumber == null) {
            throw new NumberFormatException("Invalid part number: null");
        }

        int partNumber = Integer.parseInt(strPartNumber.trim());
        if (partNumber < 1000000 || partNumber > 1999999) {
            throw new NumberFormatException("Invalid part number range: " + partNumber);
        }

        return partNumber;
    }

    static int parseHwRevision(String strHwRevision) throws NumberFormatException {
        if (strHwRevision == null) {
            throw new NumberFormatException("Invalid hw revision: null");
        }

        int hwRevision = Integer.parseInt(strHwRevision.trim());
        if (hwRevision < 0 || hwRevision > 99) {
            throw new NumberFormatException("Invalid hw revision range: " + hwRevision);
        }

        return hwRevision;
    }
}
