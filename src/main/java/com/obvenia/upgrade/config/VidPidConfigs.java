/*
 * USB product-id ranges used to match devices. Equal bounds match exactly one id, while the HX
 * touch range accepts any id from 1 to 0x01FF.
 */
package com.obvenia.upgrade.config;

import android.util.Range;

public class VidPidConfigs {
    private VidPidConfigs() {
    }

    public static final Range<Integer> EMR_HDX_PID = new Range<>(0x798C, 0x798C);
    public static final Range<Integer> TOUCH_PID_HX = new Range<>(1, 0x01FF);
    public static final Range<Integer> TOUCH_FCT_PID = new Range<>(0xB100, 0xB100);

    public static final Range<Integer> MCU_PID = new Range<>(0x5001, 0x5001);
}
