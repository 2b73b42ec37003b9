/*
 * Two timer lengths, SHORT and LONG, carrying no values.
 */
package com.norletor.kappsystemupdater.enums;

public enum DownloadTimerLength {
    SHORT,
    LONG
}
