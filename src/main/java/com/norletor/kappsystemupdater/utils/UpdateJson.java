/*
 * Immutable holder pairing an update channel and version with the raw JSON they came from.
 */
package com.norletor.kappsystemupdater.utils;

import com.norletor.lib.Updater.Channel;

public class UpdateJson {
    public final Channel channel;
    public final Version version;
    public final String json;


    public UpdateJson(Channel channel, Version version, String json) {
        this.channel = channel;
        this.version = version;
        this.json = json;
    }
}
