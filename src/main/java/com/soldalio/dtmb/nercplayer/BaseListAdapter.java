package com.soldalio.dtmb.nercplayer;

import android.widget.BaseAdapter;

/** 
 * Simple and customized list adapter.
 *
 */
public abstract class BaseListAdapter extends BaseAdapter {

}
