package com.soldalio.cipl;

/**
 * Receives the events, subtitle frames and video frames of the player engine.
 */
public interface CiplCallback
{
	/**
	 * An engine event.
	 * @param properties [0] session name, [1] event name and its fields, [2] payload
	 */
	public void eventCallback(String[] properties);

	public void subtitleCallback(int[] widths, int index, int keyTime, int duration, boolean isExternal);

	public void videoFrameCallback(String sessionName, long[] info, int width, int height, int[] pixels);
}
