/*
 * Holds one thumbnail fetch's bitmap, duration and label; both strings default to empty.
 */
package com.soldalio.dtmb.nercplayer;

import android.graphics.Bitmap;

//线程调用ThumbnailTask返回结果封装
public class ThumbnailResult {
	Bitmap bitmap = null;
	String duration = "";
	String label = "";
}
