package com.soldalio.dtmb.nercplayer;

/**
 * One thumbnail of a feed, named by its image URL.
 */
public class ThumbnailEntry {
	String url = null;
}
