package com.norletor.kappsystemupdater.managers.video;

import com.norletor.kappsystemupdater.interfaces.IVideoInputManager;

/**
 * Video input manager that does nothing and always reports being on the IQ video input
 */

public final class NullVideoInputManager implements IVideoInputManager {
    /**
     * Every method is a no-op; isOnIqVideoInput always returns true, so no input change is ever
     * reported.
     */
    @Override
    public void close() {
    }

    @Override
    public void registerListener() {
    }

    @Override
    public boolean isOnIqVideoInput() {
        return true;
    }

    @Override
    public void switchToIqVideoInput() {
    }

    @Override
    public void restoreVideoInput() {
    }
}
