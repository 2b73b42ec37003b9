/*
 * Receives firmware change events: either one id's version changed, or the set of ids changed.
 */
package com.norletor.kappsystemupdater.utils.fw;

public interface IFwChangeNotifier {
    void onFwVersionChanged(int firmwareId);
    void onFwListChanged();
}
