/*
 * Common contract for firmware readers: list the supported firmware ids, read a version by id with
 * null for unhandled ids, and an optional close that does nothing by default.
 */
package com.norletor.kappsystemupdater.utils.fw;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public interface IFwPropsReader {
    @NonNull
    int[] getFirmwareIds();

    @Nullable
    String getFirmwareVersion(int firmwareId);

    default void close() {}
}
