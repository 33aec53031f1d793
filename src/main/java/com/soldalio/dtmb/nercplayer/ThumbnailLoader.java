/*
 * Queues background fetches of thumbnail images for a range of feed groups. The owner sets the
 * groups with setFeedList, then calls loadThumbnails for a range. Each non-empty URL gets a
 * database row if it has none, and each URL without a stored image becomes a ThumbnailTask on a
 * one-thread executor that is created on first use. Both stopLoading and setFeedList tear that
 * executor down, so the next load starts a new one.
 */
package com.soldalio.dtmb.nercplayer;

import android.content.Context;
import android.util.Log;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class ThumbnailLoader {
	private static final String TAG = ThumbnailLoader.class.getSimpleName();

	BaseAdapter adapter = null;
	Context context;
	private HashMap cache = null;
	private ExecutorService executor = null;
	private ArrayList feedList = null;
	private AppSettings dbHelper = null;

	public ThumbnailLoader(BaseAdapter adapter, Context context) {
		this.context = context;
		dbHelper = AppSettings.getInstance(context);
		this.adapter=adapter;
		cache = new HashMap();		
	}
	
	public void stopLoading() {
		// Locks on the TAG string so that concurrent stop calls shut the executor down only once.
		// shutdownNow drops queued tasks and interrupts the running one; awaitTermination then
		// blocks, in practice without a limit, until that task ends.
		synchronized(TAG){
			if(executor != null) {
				executor.shutdownNow();
				try {
					executor.awaitTermination(Long.MAX_VALUE, TimeUnit.DAYS);
				} 
				catch (InterruptedException e) {
					e.printStackTrace();
				}
				executor = null;
			}
		}
	}
	
	public void removeCached(int hashCode) {
		try {
			if (cache != null) {
				// Keys are boxed Integer hash codes; any exception from the removal is swallowed.
				cache.remove(hashCode);
			}
		} catch(Exception e) {
			
		}
	}
	
	public void loadThumbnails(int start, int end) {
		try {
			if (feedList == null)
				return;
					
			if(context != null && context instanceof MainActivity) {
				MainActivity activity = (MainActivity)context;
				activity.refreshUi();
			}
	
			// Both bounds are inclusive: start 2 and end 4 handle groups 2, 3 and 4. An exception
			// such as an out-of-range index ends the whole pass through the catch below.
			for (int i = start; i <= end; i++) {
				FeedGroup group = (FeedGroup) (feedList.get(i));
				if (group == null)
					continue;
				for (int j = 0; null != group.entries && j < group.entries.size(); j++) {
					// get thumbnail from here.
					String thumbnail = ((ThumbnailEntry) (group.entries.get(j))).url;
					Log.i(TAG, "get thumbnail --- " + thumbnail);
					if (thumbnail == null || thumbnail.equals(""))
						continue;
	
					// The row is created before the image check, so the URL has a record for that
					// check and for the task's later update.
					if (AppSettings.containsEntry(dbHelper.getDatabase(), thumbnail) == false) {
						ThumbnailEntry item = new ThumbnailEntry();
						item.url = thumbnail;
						AppSettings.insertEntry(dbHelper.getDatabase(), item, 0.0F);
					}
					
					// only the single-thread executor mode is used
					switch (2) {
					case 2:
						// With one thread, queued tasks run one at a time in the order they were
						// submitted.
						if (executor == null) {
							executor = Executors.newFixedThreadPool(1);
						}
						int hash = thumbnail.hashCode();
						if (AppSettings.hasThumbnail(dbHelper.getDatabase(), thumbnail)) {
							Log.i(TAG, "found thumbnail in DB --- " + thumbnail);
						} else {
							Log.i(TAG, "use task to get thumbnail --- " + thumbnail);
							// URLs with a stored image are skipped, but a URL loaded again before
							// its task finishes is queued again.
							ThumbnailTask task = new ThumbnailTask(this, thumbnail, hash);
							executor.execute(task);
						}
						break;
					default:
						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 		
	}

	public void setFeedList(ArrayList feedList, boolean clear) {
		// feedList must be non-null, because its size is read here first.
		Log.i(TAG, "setFeedList, feedlist.SIZE:" + feedList.size());
		this.feedList = feedList;
		// Unlike stopLoading, this drops the executor without waiting for a running task to stop.
		if (executor != null) {
			executor.shutdownNow();
			executor = null;
		}
		if (clear)
			clearCache();
	}

	public void clearCache() {
		if(cache != null && cache.isEmpty() == false)
			cache.clear();	
	}
}
