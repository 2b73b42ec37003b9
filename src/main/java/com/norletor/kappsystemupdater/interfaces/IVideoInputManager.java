package com.norletor.kappsystemupdater.interfaces;

import java.io.Closeable;

public interface IVideoInputManager extends Closeable
{
    void registerListener();

    void switchToIqVideoInput();

    boolean isOnIqVideoInput();

    void restoreVideoInput();

    /**
     * Redeclared so close() throws no IOException, unlike Closeable.
     */
    @Override
    void close();
}
