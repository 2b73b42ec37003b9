/*
 * Callback given the name of the package that became active.
 */
package com.norletor.commoncommandbar;

public interface ICommonCommandBarPackageListener {
    void onActivePackageChanged(String packageName);
}
