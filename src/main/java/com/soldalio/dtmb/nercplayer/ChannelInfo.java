package com.soldalio.dtmb.nercplayer;

/**
 * One stored service as ChannelInfoLoader reads it from the engine and ChannelListAdapter shows it.
 * Every field is a string and never null.
 */
public class ChannelInfo {
    String channelId = "";
    String lcn = "";
    String number = "";
    String name = "";
    String constellation = "";
    String audioBitrate = "";
    String caId = "";
    String programTitle = "";
    String startTime = "";
    String endTime = "";

    public ChannelInfo() {
    }
}
