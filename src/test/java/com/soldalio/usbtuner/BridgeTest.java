/*
 * Tests Bridge against a fake tuner connection instead of real USB hardware. pastTheLicenceCheck
 * runs Init, expects it to fail, then puts the Tuner on the connection, initialises the native
 * library through reflection and marks the bridge attached. The tests then drive detach, tuning,
 * streaming through a TSDumpThread, and signal queries. They check the returned values and the log
 * of control requests that the Tuner collects.
 */
package com.soldalio.usbtuner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Application;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import com.soldalio.dtmb.nercplayer.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.PipedOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
	/**
	 * The tuner's end of the connection: Robolectric's shadow answers no control read and hands
	 * back only the request initialised last, so this logs each control request (with the bytes
	 * it writes), answers reads, and hands back bulk reads in the order they complete.
	 */
	static class Tuner extends UsbDeviceConnection {
		/**
		 * Each control request appears as a space and its number in hex. Outgoing vendor requests
		 * (type 0x40) are followed by their data bytes. close() adds " close".
		 */
		final StringBuilder sent = new StringBuilder();
		/**
		 * Canned reply bytes, keyed by request number. They are copied over the caller's buffer,
		 * so a reply must hold at least length bytes.
		 */
		final Map<Integer, byte[]> answers = new HashMap<Integer, byte[]>();
		final LinkedBlockingQueue<UsbRequest> done = new LinkedBlockingQueue<UsbRequest>();

		Tuner(UsbDevice device) {
			super(device);
		}

		@Override
		public int controlTransfer(int type, int request, int value, int index, byte[] data, int length, int timeout) {
			sent.append(' ').append(Integer.toHexString(request));
			for (int i = 0; type == 0x40 && i < length; i++) {
				sent.append(String.format("%02x", data[i]));
			}
			if (answers.containsKey(request)) {
				System.arraycopy(answers.get(request), 0, data, 0, length);
			}
			// Reports the full length as transferred, whether or not an answer was set.
			return length;
		}

		@Override
		public UsbRequest requestWait() {
			try {
				// The 10 ms timeout returns null when nothing has completed, so the dump thread's
				// wait loop keeps running.
				return done.poll(10, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				return null;
			}
		}

		@Override
		public void close() {
			sent.append(" close");
		}
	}

	/** Waits until the dump thread waits for StartDump: its requests are set up, and an earlier wake-up is lost. */
	private static void parked(Thread dump) throws InterruptedException {
		while (dump.getState() != Thread.State.WAITING) {
			Thread.sleep(5);
		}
	}

	/** Init, refused by the licence check, then what Init does once it passes, with the tuner on the connection. */
	private static Tuner pastTheLicenceCheck(Bridge bridge) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		StartApp.install(app);
		UsbDevice device = StartApp.attachTuner(app, true);
		// Init is expected to return false here: the licence check refuses it.
		assertFalse(bridge.Init(app.getSystemService(UsbManager.class), app, 0));
		Tuner tuner = new Tuner(device);
		bridge.mConnection = tuner;
		// Calls the private static NInitLibrary with the bridge and its data buffers. A result of
		// 0 is the expected success.
		assertEquals(0, (int) (Integer) ReflectionHelpers.callStaticMethod(Bridge.class, "NInitLibrary",
				from(Bridge.class, bridge), from(ByteBuffer[].class, bridge.m_DataBuffer)));
		// Sets the attached flag directly, since the refused Init did not.
		ReflectionHelpers.setField(bridge, "m_Attached", true);
		return tuner;
	}

	@Test
	public void detachClosesTheTunerAndItsLibrary() throws Exception {
		Bridge bridge = Bridge.getBridge();
		Tuner tuner = pastTheLicenceCheck(bridge);
		bridge.SetDetach();
		// Only the close is logged: detaching sends no control request.
		assertEquals(" close", tuner.sent.toString());
		assertFalse(bridge.IsAttached());
		// A further NDeInitLibrary returning -1 is the test's sign that detaching already released
		// the library.
		assertEquals(-1, (int) (Integer) ReflectionHelpers.callStaticMethod(Bridge.class, "NDeInitLibrary"));
	}

	@Test
	public void tunerCallsBehindTheLicenceCheck() throws Exception {
		Bridge bridge = Bridge.getBridge();
		Tuner tuner = pastTheLicenceCheck(bridge);
		// Android's direct buffers have a backing array, which the dump thread and ReadData read;
		// the JVM's have none.
		ByteBuffer[] direct = bridge.m_DataBuffer.clone();
		for (int i = 0; i < direct.length; i++) {
			bridge.m_DataBuffer[i] = ByteBuffer.allocate(bridge.GetMaxBufferSize());
		}
		TSDumpThread dump = new TSDumpThread(bridge);
		ReflectionHelpers.setField(bridge, "m_DumpThread", dump);
		dump.start();

		// With 0 as the reply to request 0xEA, Tune reports failure, and StartTSData fails after
		// it.
		tuner.answers.put(0xEA, new byte[] {0});
		assertFalse(bridge.Tune(474000, 8, 0));
		assertFalse(bridge.StartTSData());
		tuner.answers.put(0xEA, new byte[] {1});
		assertTrue(bridge.Tune(474000, 8, 0));
		// Before streaming starts there is no buffer to read, so -1 is expected.
		assertEquals(-1, bridge.ReadData());
		// Waiting for the dump thread to park first keeps the start signal from arriving before
		// the thread waits.
		parked(dump);
		assertTrue(bridge.StartTSData());
		// The tuner fills each queued bulk read with its own index.
		UsbRequest[] requests = ReflectionHelpers.getField(dump, "m_request");
		for (int i = 0; i < requests.length; i++) {
			byte[] ts = new byte[bridge.GetMaxBufferSize()];
			Arrays.fill(ts, (byte) i);
			// Robolectric's shadow request reads its data from this pipe. Writing the full buffer
			// and closing the pipe completes the read.
			PipedOutputStream pipe = ReflectionHelpers.getField(Shadow.extract(requests[i]), "incomingDataPipedOutputStream");
			pipe.write(ts);
			pipe.close();
			// Queued in index order, so requestWait returns the requests in that order.
			tuner.done.add(requests[i]);
		}
		// Waits up to about 5 seconds for all requests but one to reach the ready list.
		for (int i = 0; i < 500 && bridge.m_ReadyList.size() < requests.length - 1; i++) {
			Thread.sleep(10);
		}
		// ReadData is expected to give index 1. That buffer is filled with ones, and the ready
		// list is one shorter.
		assertEquals(1, bridge.ReadData());
		assertEquals(1, bridge.m_DataBuffer[1].array()[bridge.GetMaxBufferSize() - 1]);
		assertEquals(requests.length - 2, bridge.m_ReadyList.size());

		tuner.answers.put(0xEB, new byte[] {0, 0, 0, 0x23});
		tuner.answers.put(0xE8, new byte[] {-5, 9});
		tuner.answers.put(0xE9, new byte[] {1, 2, 3});
		// The canned replies above are expected to give a quality of 80 from request 0xEB, an SNR
		// of -5 from 0xE8, and a BER of 10203 from 0xE9's bytes 1, 2, 3.
		assertEquals(80, bridge.GetSignalQuality());
		assertEquals(-5, bridge.GetSnr());
		assertEquals(10203, bridge.GetBer());
		assertEquals(1880, bridge.SetReadSize(1880));
		assertTrue(bridge.StopTSData());
		// The dump thread must be parked again before DeInit, which is expected to end it within
		// the 2-second join.
		parked(dump);
		assertTrue(bridge.DeInit());
		dump.join(2000);
		assertFalse(dump.isAlive());
		// Two tune attempts each send request fc with the same four data bytes, then ea. After
		// them come ab, the three signal queries, ac, and the close from DeInit.
		assertEquals(" fc1c40aa80 ea fc1c40aa80 ea ab eb e8 e9 ac close", tuner.sent.toString());
		assertNull(bridge.mConnection);
		assertFalse(bridge.IsAttached() || bridge.isValidDevice());
		assertEquals(Bridge.TUNER_TYPE_ERROR, bridge.GetDeviceType());
		assertEquals(-1, (int) (Integer) ReflectionHelpers.callStaticMethod(Bridge.class, "NDeInitLibrary"));
		// Puts the original direct buffers back into the bridge's buffer array.
		System.arraycopy(direct, 0, bridge.m_DataBuffer, 0, direct.length);
	}
}
