package com.soldalio.dtmb.nercplayer;

import java.util.ArrayList;
import java.util.List;

/**
 * One group of a feed list, as ThumbnailLoader walks it: its thumbnails in order.
 */
public class FeedGroup {
	List entries = new ArrayList();
}
