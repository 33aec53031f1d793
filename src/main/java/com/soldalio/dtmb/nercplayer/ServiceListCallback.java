/*
 * Receives the ChannelInfo list that ChannelInfoLoader delivers from onPostExecute on the UI
 * thread.
 */
package com.soldalio.dtmb.nercplayer;

import java.util.ArrayList;

public interface ServiceListCallback {
    void onServicesLoaded(ArrayList services);
}
