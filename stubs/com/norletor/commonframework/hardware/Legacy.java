/*
 * Stand-in for the hardware description's fallback for boards without one.
 */
package com.norletor.commonframework.hardware;

public final class Legacy {
    private Legacy() {
    }

    public static int fallback(int value) {
        return value;
    }
}
