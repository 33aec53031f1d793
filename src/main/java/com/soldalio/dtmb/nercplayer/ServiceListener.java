/*
 * Callbacks around a service switch, held in a SessionHolder's serviceListener field.
 */
package com.soldalio.dtmb.nercplayer;

public interface ServiceListener {
    void onServiceChanged();

    void onServiceChanging();
}
