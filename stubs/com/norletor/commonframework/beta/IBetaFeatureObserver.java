/*
 * Stand-in for the common framework's beta feature observer.
 */
package com.norletor.commonframework.beta;

public interface IBetaFeatureObserver {
    void onBetaFeatureState(String name, boolean enabled, boolean initial);
}
