/*
 * Contract for a restart prompt: start it with a finish handler, stop it, and set its debug text.
 */
package com.norletor.kappsystemupdater.ui;

import com.norletor.kappsystemupdater.interfaces.IDlgFinishHandler;

interface IUpdateDialog {
    void start(IDlgFinishHandler dlgHandler);
    void stop();

    void setDebugText(String debugText);
}
