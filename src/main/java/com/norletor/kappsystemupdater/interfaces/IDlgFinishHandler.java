/*
 * Declares a callback pair that reports acceptance with a Bundle of data, or cancellation.
 */
package com.norletor.kappsystemupdater.interfaces;

import android.os.Bundle;

public interface IDlgFinishHandler
{
    void onAccepted(Bundle data);
    void onCanceled();
}
