/*
 * Checks that ThumbnailLoader downloads entry images into the AppSettings thumbnails table and
 * notifies the adapter. A local HTTP server serves one PNG and answers 404 for every other path.
 * It counts requests per path, so a second loader pass can show which URLs were fetched again. The
 * test waits on adapter notifications while idling the Robolectric main looper, then reads the
 * database directly.
 */
package com.soldalio.dtmb.nercplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.ArrayAdapter;

import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThumbnailTest {
	private HttpServer server;
	/**
	 * The server's handler updates these counts on a server thread while the test thread reads
	 * them, so the map and the counters are concurrent types.
	 */
	private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void startServer() throws Exception {
		// A blank 8x6 RGB image encoded as PNG is the only body the server ever sends.
		BufferedImage image = new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		final byte[] body = png.toByteArray();
		// Port 0 lets the system choose a free port, and url() reads that port back from the bound
		// address.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// Every request is counted before the path is checked, so 404 answers count too.
			hits.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
			if (path.equals("/a.png")) {
				// The test later expects this value in the duration column of the row for this
				// URL.
				exchange.getResponseHeaders().add("Content-Duration", "00:01:30");
				exchange.sendResponseHeaders(200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			} else {
				// A length of -1 sends the headers with no body.
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
			}
		});
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/**
	 * Polls up to 500 times at 20 ms each, about 10 seconds. Each round idles the main looper so
	 * that work posted to the main thread, such as adapter notifications, runs. On timeout it
	 * returns quietly and leaves the failure to the caller's assertion.
	 */
	private static void waitFor(AtomicInteger count, int expected) throws InterruptedException {
		for (int i = 0; i < 500 && count.get() < expected; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	@Test
	public void loadFetchesMissingImagesOnceAndTellsTheAdapter() throws Exception {
		ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1);
		final AtomicInteger changes = new AtomicInteger();
		adapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				changes.incrementAndGet();
			}
		});
		FeedGroup group = new FeedGroup();
		// an entry without an address is passed over
		for (String path : new String[] { "", "/a.png", "/missing.png" }) {
			ThumbnailEntry entry = new ThumbnailEntry();
			// The first entry keeps an empty address instead of being made into a full URL.
			entry.url = path.isEmpty() ? "" : url(path);
			group.entries.add(entry);
		}
		ArrayList feeds = new ArrayList();
		feeds.add(group);

		ThumbnailLoader loader = new ThumbnailLoader(adapter, context);
		loader.setFeedList(feeds, true);
		loader.loadThumbnails(0, 0);
		// The exact count of two is checked only after the wait, so a third early notification
		// would fail here.
		waitFor(changes, 2);
		assertEquals(2, changes.get());

		SQLiteDatabase db = AppSettings.getInstance(context).getDatabase();
		assertTrue(AppSettings.hasThumbnail(db, url("/a.png")));
		// A failed fetch leaves the row without an image.
		assertFalse(AppSettings.hasThumbnail(db, url("/missing.png")));
		// length(image) above zero shows that the PNG bytes were stored, not just a row.
		Cursor c = db.rawQuery("SELECT duration, length(image) FROM thumbnails WHERE url = ?", new String[] { url("/a.png") });
		assertTrue(c.moveToFirst());
		assertEquals("00:01:30", c.getString(0));
		assertTrue(c.getInt(1) > 0);
		c.close();

		// A second pass keeps one row per URL and refetches only the URL without an image.
		loader.loadThumbnails(0, 0);
		waitFor(changes, 3);
		loader.stopLoading();
		// Over both passes, /a.png is requested once and /missing.png twice, one request per pass.
		assertEquals(1, hits.get("/a.png").get());
		assertEquals(2, hits.get("/missing.png").get());
		c = db.rawQuery("SELECT count(*) FROM thumbnails", null);
		c.moveToFirst();
		// Two rows: one for each URL with an address, and none for the empty entry.
		assertEquals(2, c.getInt(0));
		c.close();
	}
}
