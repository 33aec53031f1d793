/*
 * Fetches one thumbnail, records it in the database, then asks the loader's adapter to redraw. It
 * runs as a plain Runnable on the loader's executor. run fetches the image and duration through
 * AppSettings and writes them back, then publishProgress routes to onProgressUpdate, which
 * AsyncTask delivers on the main thread. doInBackground does no work.
 */
package com.soldalio.dtmb.nercplayer;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

public class ThumbnailTask extends AsyncTask implements Runnable {
	private final String LOG_TAG = "ImageLoader";
	private final int CONNECT_TIMEOUT = 5000;
	private final int READ_TIMEOUT = 5000;

	private Bitmap bitmap = null;
	private String duration = null;
	private int hash = 0;
	private String url = null;
	final ThumbnailLoader owner;

	public ThumbnailTask(ThumbnailLoader owner, String url, int hash) {
		this.owner = owner;
		this.hash = hash;
		this.url = url;
	}

	protected Void doInBackground(String... params) {
		return null;
	}

	protected void onProgressUpdate(Void... values) {
		super.onProgressUpdate(values);
		Log.e(LOG_TAG, "bitmat-->" + bitmap + ", duration-->" + duration);
		// After the database write the task no longer uses the bitmap, so it is recycled here to
		// free its memory.
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
		owner.adapter.notifyDataSetChanged();
	}

	@Override
	public void run() {
		// The class-wide lock lets only one task fetch and write at a time, even across executors
		// that setFeedList replaced without waiting.
		synchronized (ThumbnailTask.class) {
			Log.i(LOG_TAG, Thread.currentThread().getName() + "--------->run--------------------------------->1");
			SQLiteDatabase db = AppSettings.getInstance(owner.context).getDatabase();
			if (bitmap == null) {
				ThumbnailResult result = null;
				try {
					result = AppSettings.fetchThumbnail(owner.context, db, url, this);
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (result != null) {
					bitmap = result.bitmap;
					duration = result.duration;
				}

				// The record is updated even when the fetch failed or threw; duration and bitmap
				// are then still null.
				boolean ret = false;
				try {
					ret = AppSettings.updateThumbnailRecord(db, url, duration, bitmap);
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (!ret) {
					Log.e(LOG_TAG, "Update thumbnail to DB error");
				}
			}
			Log.i(LOG_TAG, Thread.currentThread().getName() + "--------->run--------------------------------->2");
		}
		// Posted outside the lock, once per run, whether or not the fetch succeeded.
		publishProgress(new Void[0]);
	}

	/**
	 * These raw-typed overrides satisfy the non-generic AsyncTask and forward to the typed
	 * versions above.
	 */
	@Override
	protected Object doInBackground(Object[] params) {
		return doInBackground((String[]) params);
	}

	@Override
	protected void onProgressUpdate(Object[] values) {
		onProgressUpdate((Void[]) values);
	}

}
