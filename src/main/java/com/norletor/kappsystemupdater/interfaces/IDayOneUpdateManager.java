/*
 * Declares a single query that reports whether the setup wizard is disabled.
 */
package com.norletor.kappsystemupdater.interfaces;

public interface IDayOneUpdateManager
{
    boolean isSetupWizardDisabled();
}
