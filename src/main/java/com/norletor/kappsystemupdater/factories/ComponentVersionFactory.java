/*
 * Picks the version parser by component id, so that version strings from the server can be
 * compared with installed versions of the same kind. Ids 0 to 4 each map to a parser, and ids 2
 * and 3 share ScalerVersion. Any other id logs an error and yields null, so callers must handle a
 * missing version.
 */
package com.norletor.kappsystemupdater.factories;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.norletor.kappsystemupdater.utils.AM50ECSlotVersion;
import com.norletor.kappsystemupdater.utils.AospVersion;
import com.norletor.kappsystemupdater.utils.ScalerVersion;
import com.norletor.kappsystemupdater.utils.TouchVersion;
import com.norletor.kappsystemupdater.utils.Version;

public class ComponentVersionFactory {
    private final int mComponentId;

    public ComponentVersionFactory(int componentId) {
        mComponentId = componentId;
    }

    public int getComponentId() {
        return mComponentId;
    }

    @Nullable
    public Version parseAndBuildVersion(@NonNull String stringVersion) {
        switch (mComponentId) {
            case 0:
                return AospVersion.fromString(stringVersion);
            case 1:
                return TouchVersion.fromString(stringVersion);
            case 2:
            case 3:
                return ScalerVersion.fromString(stringVersion);
            case 4:
                return AM50ECSlotVersion.fromString(stringVersion);
        }
        Log.e(ComponentVersionFactory.class.getSimpleName(), "Unknown component id: " + mComponentId);
        return null;
    }
}
