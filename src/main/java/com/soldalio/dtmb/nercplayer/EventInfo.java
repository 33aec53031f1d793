/*
 * Holds one event's start, end and description text, all empty by default; ServiceInfoPopup treats
 * an empty start time as no event.
 */
package com.soldalio.dtmb.nercplayer;

class EventInfo {
    String startTime = "";
    String endTime = "";
    String description = "";

    public EventInfo() {
    }
}
