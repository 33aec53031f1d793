package com.soldalio.dtmb.nercplayer;

/**
 * The country and the tuner standard a channel scan is prepared for. Standards: 0 = DVB-T,
 * 1 = ISDB-T, 2 = ATSC, 3 = DVB-T2 (the tuner types 1, 2, 3 and 0 receive them).
 */
public class ScanParams {
    public String country;
    public int tunerStandard;
}
