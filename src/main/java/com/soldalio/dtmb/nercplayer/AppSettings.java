package com.soldalio.dtmb.nercplayer;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.DisplayMetrics;
import android.widget.PopupWindow;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The player's stored settings (SharedPreferences) and its database, which holds the feed
 * thumbnails fetched by ThumbnailTask.
 */
public class AppSettings extends SQLiteOpenHelper {
	private static final String PREFS_NAME = "app_settings";
	private static final String DB_NAME = "nercplayer.db";
	private static final String TABLE_THUMBNAILS = "thumbnails";
	private static final int CONNECT_TIMEOUT = 5000;
	private static final int READ_TIMEOUT = 5000;

	public static boolean tunerConfigured = false;
	public static boolean tunerInitialized = false;

	private static AppSettings instance = null;
	private final Context context;

	private AppSettings(Context context) {
		super(context, DB_NAME, null, 1);
		this.context = context;
	}

	/** One instance per application. */
	public static synchronized AppSettings getInstance(Context context) {
		if (instance == null || instance.context != context.getApplicationContext())
			instance = new AppSettings(context.getApplicationContext());
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE_THUMBNAILS + " (url TEXT PRIMARY KEY, duration TEXT, progress REAL, image BLOB)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_THUMBNAILS);
		onCreate(db);
	}

	public SQLiteDatabase getDatabase() {
		return getWritableDatabase();
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Keeps a popup inside the screen: a side larger than the display is cut to the display.
	 */
	public static void adjustPopupWindow(Context context, PopupWindow popup) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		int width = popup.getWidth() > dm.widthPixels ? dm.widthPixels : -1;
		int height = popup.getHeight() > dm.heightPixels ? dm.heightPixels : -1;
		popup.update(width, height);
	}

	public static void adjustPopup(Context context, PopupWindow popup) {
		adjustPopupWindow(context, popup);
	}

	public static String getStringResource(Context context, int resId) {
		return context.getResources().getString(resId);
	}

	public static String getString(Context context, int resId) {
		return getStringResource(context, resId);
	}

	public static String getChipName(Context context) {
		return prefs(context).getString("chip_name", Build.HARDWARE.toLowerCase());
	}

	/** The engine's config folder; the app's files folder unless one is stored. */
	public static String getConfigPath(Context context) {
		return prefs(context).getString("config_path", context.getFilesDir().getAbsolutePath());
	}

	public static String getChannelSortType(Context context) {
		return prefs(context).getString("channel_sort_type", "LCN");
	}

	public static void saveChannelSortType(Context context, String type) {
		prefs(context).edit().putString("channel_sort_type", type).apply();
	}

	public static int getInitMode(Context context) {
		return prefs(context).getInt("init_mode", 0);
	}

	public static int getPresetId(Context context) {
		return prefs(context).getInt("preset_id", 0);
	}

	public static boolean isPresetMode(Context context) {
		return prefs(context).getBoolean("preset_mode", false);
	}

	public static boolean isMiniMode(Context context) {
		return prefs(context).getBoolean("mini_mode", false);
	}

	public static int getMuteValue(Context context) {
		return prefs(context).getInt("mute_value", 0);
	}

	public static void setMuteValue(Context context, int value) {
		prefs(context).edit().putInt("mute_value", value).apply();
	}

	/** 1 = the device's battery, 2 = the tuner's battery (the default). */
	public int getBatteryType(Context context) {
		return prefs(context).getInt("battery_type", 2);
	}

	public boolean isShowNumberAndName(Context context) {
		return prefs(context).getBoolean("show_number_and_name", false);
	}

	/** The country's name from the country_codes/country_names arrays; unknown codes as given. */
	public static String getCountryDescription(Context context, String country) {
		String[] codes = context.getResources().getStringArray(R.array.country_codes);
		String[] names = context.getResources().getStringArray(R.array.country_names);
		for (int i = 0; i < codes.length; i++) {
			if (codes[i].equalsIgnoreCase(country))
				return names[i];
		}
		return country;
	}

	/**
	 * The engine's CA id of the service: none is "Free", 0 "Free to Air", a positive id a
	 * scrambled service the tuner may open, a negative one a scrambled service it may not.
	 */
	public String getCaStatus(ChannelInfo info) {
		int caId;
		try {
			caId = Integer.parseInt(String.valueOf(info.caId).trim());
		} catch (NumberFormatException e) {
			return "Free";
		}
		if (caId == 0)
			return "Free to Air";
		return caId > 0 ? "Authorized" : "No Authorized";
	}

	public int getCurrentChannel() {
		return prefs(context).getInt("current_channel", 0);
	}

	/** The service index played last; the playback channel list opens on it. */
	public void setCurrentChannel(int channel) {
		prefs(context).edit().putInt("current_channel", channel).apply();
	}

	/** The list position of a service index; none selected gives the first row. */
	public int getChannelPosition(int channel) {
		return channel < 0 ? 0 : channel;
	}

	public static boolean containsEntry(SQLiteDatabase db, String url) {
		Cursor cursor = db.rawQuery("SELECT url FROM " + TABLE_THUMBNAILS + " WHERE url = ?", new String[] { url });
		try {
			return cursor.moveToFirst();
		} finally {
			cursor.close();
		}
	}

	public static void insertEntry(SQLiteDatabase db, ThumbnailEntry entry, float progress) {
		ContentValues values = new ContentValues();
		values.put("url", entry.url);
		values.put("progress", progress);
		db.insert(TABLE_THUMBNAILS, null, values);
	}

	public static boolean hasThumbnail(SQLiteDatabase db, String url) {
		Cursor cursor = db.rawQuery("SELECT url FROM " + TABLE_THUMBNAILS + " WHERE url = ? AND image IS NOT NULL", new String[] { url });
		try {
			return cursor.moveToFirst();
		} finally {
			cursor.close();
		}
	}

	/**
	 * GETs the image at url. The duration is the response's Content-Duration header, empty when
	 * absent. A failed request or an undecodable image throws or gives a null bitmap.
	 */
	public static ThumbnailResult fetchThumbnail(Context context, SQLiteDatabase db, String url, ThumbnailTask task) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(CONNECT_TIMEOUT);
		conn.setReadTimeout(READ_TIMEOUT);
		try {
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			ThumbnailResult result = new ThumbnailResult();
			InputStream in = conn.getInputStream();
			try {
				result.bitmap = BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
			String duration = conn.getHeaderField("Content-Duration");
			if (duration != null)
				result.duration = duration;
			return result;
		} finally {
			conn.disconnect();
		}
	}

	/** Stores the duration and the image (as PNG) in url's row; true when the row exists. */
	public static boolean updateThumbnailRecord(SQLiteDatabase db, String url, String duration, Bitmap bitmap) {
		ContentValues values = new ContentValues();
		values.put("duration", duration);
		if (bitmap != null) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			values.put("image", out.toByteArray());
		} else {
			values.putNull("image");
		}
		return db.update(TABLE_THUMBNAILS, values, "url = ?", new String[] { url }) > 0;
	}
}
