package com.soldalio.dtmb.nercplayer;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The settings of this build of the player: the tuner type, its names, the engine library path
 * and the feature switches, read from the plain settings file assets/applib.properties.
 */
public class AppLibHelper {
	static final String SETTINGS_FILE = "applib.properties";

	static Properties settings = new Properties();
	/**
	 * 0 while not checked, 1 when a USB tuner was checked ready, 2 when the application says a
	 * tuner is ready.
	 */
	private static int tunerState = 0;

	public AppLibHelper(Context context) {
	}

	public void init(Context context) {
		Properties props = new Properties();
		try {
			InputStream in = context.getAssets().open(SETTINGS_FILE);
			props.load(in);
			in.close();
		} catch (IOException e) {
			Log.e("AppLibHelper", "Cannot read " + SETTINGS_FILE + ": " + e);
		}
		settings = props;
		tunerState = 0;
		Log.i("AppLibHelper", "tuner: " + getTunerType());
	}

	static String get(String key, String def) {
		return settings.getProperty(key, def).trim();
	}

	private static boolean isOn(String key, boolean def) {
		return Boolean.parseBoolean(get(key, String.valueOf(def)));
	}

	private static String getTunerType() {
		return get("tuner", "usb");
	}

	public static void setTunerState(int state) {
		tunerState = state;
	}

	public static boolean isUsbTuner() {
		return getTunerType().equals("usb") || (isAutoTuner() && tunerState == 1);
	}

	public static boolean isWifiTuner() {
		return getTunerType().equals("wifi") || (isAutoTuner() && tunerState == 2);
	}

	public static boolean isWirelessTuner() {
		return isWifiTuner();
	}

	public static boolean isNetworkTuner() {
		return getTunerType().equals("network");
	}

	private static boolean isAutoTuner() {
		return getTunerType().equals("auto");
	}

	/**
	 * The tuner type is still open: a USB tuner or the application's Wi-Fi tuner decides it.
	 */
	public static boolean isTunerPending() {
		return isAutoTuner() && tunerState == 0;
	}

	/**
	 * The tuner is attached over USB, so the USB host finds it.
	 */
	public static boolean isUsbTunerAttached() {
		return isUsbTuner();
	}

	/**
	 * The launch waits until the application reaches the tuner over the network.
	 */
	public static boolean isLaunchPending() {
		return isWifiTuner() || isNetworkTuner();
	}

	public static String getDeviceName() {
		return get("device_name", "");
	}

	/**
	 * The tuner's standard as the engine names it, for example "DVB-T".
	 */
	public static String getFrontend() {
		return get("frontend", "DVB-T");
	}

	public static String getTunerName() {
		return get("tuner_name", "");
	}

	/**
	 * The address of the Wi-Fi tuner's auth service.
	 */
	public static String getTunerAddress() {
		return get("tuner_address", "192.168.16.254");
	}

	/**
	 * The network interface that joins the Wi-Fi tuner; its MAC address is part of the auth.
	 */
	public static String getWifiInterface() {
		return get("wifi_interface", "wlan0");
	}

	public static String getLibraryPath(Context context) {
		String path = get("library_path", "");
		return path.isEmpty() ? context.getApplicationInfo().nativeLibraryDir : path;
	}

	public static int getStreamType() {
		return Integer.parseInt(get("stream_type", "3"));
	}

	public static boolean canShowControls() {
		return isOn("show_controls", true);
	}

	public static boolean hasTunerBattery() {
		return isOn("tuner_battery", false);
	}

	public static boolean isChannelInfoEnabled() {
		return isOn("channel_info", true);
	}

	public static boolean isFavoriteEnabled() {
		return isOn("favorite", true);
	}

	public static boolean isFavoriteFeatureEnabled() {
		return isFavoriteEnabled();
	}

	public static boolean isLcnEnabled() {
		return isOn("lcn", true);
	}

	public static boolean isListOnLeft() {
		return isOn("list_on_left", false);
	}

	public static boolean isRecordHidden() {
		return isOn("record_hidden", false);
	}

	public static boolean isServiceFilterEnabled() {
		return isOn("service_filter", true);
	}

	public static boolean isSignalInfoEnabled() {
		return isOn("signal_info", true);
	}
}
