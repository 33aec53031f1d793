/*
 * Tests the app's start path under Robolectric: splash, waiting for a tuner, tuner init and its
 * errors, registration, USB detach, exit, and Wi-Fi tuner authentication. It also checks how the
 * USB bridge handles permission and its licence check. setUp builds an installed package file with
 * StartApp.install and a StartApp.Screens that runs the activity stack, and tearDown destroys
 * every screen it holds. Many tests attach the virtual USB tuner, launch the launcher intent, let
 * Screens settle, and then check the stack, the screen names shown, toasts and the engine session.
 * The exit test runs ExitProbe in a child JVM, where ending the process is allowed.
 */
package com.soldalio.dtmb.nercplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.soldalio.usbtuner.Bridge;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.services.TunerAuthService;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private Application app;
	private StartApp.Screens screens;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// The temp package file holds a classes.dex entry, and sourceDir points at it.
		StartApp.install(app);
		// print is false, so nothing is written out, but stack, shown and outside are still
		// recorded.
		screens = new StartApp.Screens(app, false);
	}

	@After
	public void tearDown() {
		screens.closeAll();
	}

	private void launch() throws Exception {
		screens.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	private static void idle(long ms) {
		// idleFor moves the main looper clock forward by ms and runs what falls due; idle(0) runs
		// only tasks already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void splashSendsScreenViewAndStartsTunerInitWithTheDeviceIndex() {
		// The tuner is attached with permission given, so the splash screen can start init at
		// once.
		StartApp.attachTuner(app, true);
		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
		idle(0);
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(TunerInitialActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(0, next.getIntExtra("DeviceIndex", -1));
		assertEquals(CiplContainer.TUNER_TYPE_DVBT, CiplContainer.getTunerType());
		assertTrue(splash.get().isFinishing());
		// The first log line for tag GAv4 is taken as the screen view hit. Its cd parameter joins
		// the model, the manufacturer and the tuner name.
		String hit = ShadowLog.getLogsForTag("GAv4").get(0).msg;
		assertTrue(hit, hit.contains("&cd=" + Build.MODEL + "_" + Build.MANUFACTURER + "_CiUSBTuner"));
		assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED)));
	}

	@Test
	public void insertTunerPollsUntilTheTunerIsAttachedAndExitsOnTouch() throws Exception {
		// No tuner is attached yet, so launching settles on the insert-tuner screen.
		launch();
		Activity insert = screens.front();
		assertEquals(InsertTunerActivity.class, insert.getClass());
		// The Wi-Fi settings intent belongs to another app, so Screens records it in outside
		// instead of starting it.
		insert.findViewById(R.id.wifi_settings_btn).performClick();
		StartApp.attachTuner(app, true);
		screens.settle();
		assertEquals(Settings.ACTION_WIFI_SETTINGS, screens.outside.get(0).getAction());
		// Index 3 is the fourth screen shown, after the poll found the tuner attached above.
		assertEquals("TunerInitialActivity", screens.shown.get(3));
		assertTrue(insert.isFinishing());
		// A touch down at (5,5) on the container asks the app to exit, even though the screen has
		// already finished.
		insert.findViewById(R.id.insert_tuner_container)
				.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		assertTrue(((SysApplication) app).isExiting());
	}

	@Test
	public void tunerInitRestoresTheScanAndOpensMainAndRegistration() throws Exception {
		StartApp.attachTuner(app, true);
		launch();
		assertTrue(screens.shown.toString(), screens.stack.get(0).get() instanceof MainActivity);
		assertTrue(screens.shown.toString(), screens.stack.get(1).get() instanceof RegisterDeviceActivity);
		CiplContainer container = CiplContainer.getCiplContainerInstance(app, null);
		// Init set these session values: tuner type USB, service filter 1, and a cache path under
		// the app's files dir.
		assertEquals("USB", container.getCiplSession().getString("tunertype"));
		assertEquals(Integer.valueOf(1), container.getCiplSession().getValue("servicefilter"));
		assertEquals(new File(app.getFilesDir(), "scan_cache").getPath(),
				container.getCiplSession().getString("cachepath"));
		assertTrue(AppSettings.tunerInitialized);
	}

	@Test
	public void initErrorsStayOnTheInitScreen() throws Exception {
		// The engine lists no device of the app's name, so the open fails and init ends with its error.
		System.setProperty("cipl.device", "Other Tuner");
		StartApp.attachTuner(app, true);
		try {
			launch();
		} finally {
			// The property is cleared in finally so that a failing launch does not carry it into
			// other tests.
			System.clearProperty("cipl.device");
		}
		TunerInitialActivity init = (TunerInitialActivity) screens.front();
		assertEquals(app.getString(R.string.str_tuner_device_init_failed), init.deviceInitText.getText().toString());
		assertEquals(View.GONE, init.progressBar.getVisibility());
		assertEquals(app.getString(R.string.init_error_str), ShadowToast.getTextOfLatestToast());
		// A second init end with this code replaces the text with the no-licence one and toasts
		// its message; idle(200) lets the posted update run.
		init.onInitEnd(CiplContainer.mDefSessionStr, -0x7FFFFff7);
		idle(200);
		assertEquals(app.getString(R.string.str_device_nolicense), init.deviceInitText.getText().toString());
		assertEquals("No license found", ShadowToast.getTextOfLatestToast());
		assertFalse(init.isFinishing());
		// Init is marked finished, but the screen stays open until the exit button sends the exit
		// broadcast.
		assertTrue(TunerInitialActivity.initFinished);
		init.exitButton.performClick();
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertEquals("com.soldalio.exitapp", sent.get(sent.size() - 1).getAction());
	}

	@Test
	public void initThatEndsWhileTheScreenIsPausedStillMovesOn() throws Exception {
		// The USB permission request pauses the screen; init ends once the user allows it.
		StartApp.attachTuner(app, false);
		// setup followed by pause leaves the screen paused, as it would be while the permission
		// request is open.
		ActivityController<TunerInitialActivity> init = Robolectric.buildActivity(TunerInitialActivity.class,
				new Intent(app, TunerInitialActivity.class).putExtra("DeviceIndex", 0)).setup().pause();
		Intent allow = new Intent("com.soldalio.USB_PERMISSION").putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true);
		// The answer is sent again each round, so it reaches the receiver whenever the request is
		// made. The loop gives up after 300 rounds of 100 ms looper time and 20 ms sleeps.
		for (int i = 0; i < 300 && !init.get().isFinishing(); i++) {
			app.sendBroadcast(allow);
			idle(100);
			Thread.sleep(20);
		}
		assertTrue(init.get().isFinishing());
		// the last screen started comes first: registration over the main screen
		assertEquals(RegisterDeviceActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	/** Runs the app to its first screens in a JVM of its own, where exitApp may end the process. */
	@RunWith(RobolectricTestRunner.class)
	public static class ExitProbe {
		@Test
		public void backOnWelcomeExits() throws Exception {
			// Logging goes to standard output so the parent test can read the order of the log
			// lines.
			ShadowLog.stream = System.out;
			Application app = RuntimeEnvironment.getApplication();
			StartApp.install(app);
			StartApp.attachTuner(app, true);
			StartApp.Screens screens = new StartApp.Screens(app, false);
			screens.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
			for (ActivityController<? extends Activity> c : screens.stack) {
				if (c.get() instanceof WelcomeActivity) {
					// Back is sent to each welcome screen on the stack.
					c.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
				}
			}
			idle(0);
			// This line is reached only if the process did not end; the failure gives JUnitCore a
			// nonzero exit code.
			fail("the app did not exit");
		}
	}

	@Test
	public void exitBroadcastEndsTheAppAfterMainPreparesExit() throws Exception {
		String java = System.getProperty("java.home") + "/bin/java";
		// The child JVM gets this JVM's classpath and library path, and runs only ExitProbe
		// through JUnitCore.
		Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
				"-Djava.library.path=" + System.getProperty("java.library.path"),
				"-Drobolectric.usePreinstrumentedJars=false",
				"org.junit.runner.JUnitCore", ExitProbe.class.getName()).redirectErrorStream(true).start();
		StringBuilder out = new StringBuilder();
		BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
		// All output is read to the end before waitFor, so the child cannot block on a full pipe.
		for (String line; (line = r.readLine()) != null; ) {
			out.append(line).append('\n');
		}
		// Exit code 0 means the process ended without the probe's failure; the whole output is the
		// failure message.
		assertEquals(out.toString(), 0, p.waitFor());
		String log = out.toString();
		assertTrue(log, log.indexOf("I/MainActivity: prepareExit") < log.indexOf("I/SysApplication: exit apk..."));
		assertTrue(log, log.contains("I/SysApplication: push: <WelcomeActivity"));
	}

	@Test
	public void usbDetachClosesTheScreensAboveMain() throws Exception {
		UsbDevice tuner = StartApp.attachTuner(app, true);
		launch();
		SysApplication sys = (SysApplication) app;
		// The stack is copied before the detach, and the main screen's index is found in the copy.
		// At least one screen must sit above it.
		List<Object> before = new ArrayList<Object>(sys.activityStack);
		int main = 0;
		while (!(before.get(main) instanceof MainActivity)) {
			main++;
		}
		assertTrue(before.toString(), before.size() > main + 1);
		// The device is removed before the broadcast, so the app finds no tuner. idle(0) then runs
		// the receivers.
		shadowOf((UsbManager) app.getSystemService(UsbManager.class)).removeUsbDevice(tuner);
		app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
		idle(0);
		for (int i = main + 1; i < before.size(); i++) {
			assertTrue(((Activity) before.get(i)).isFinishing());
		}
		assertFalse(((Activity) before.get(main)).isFinishing());
		// Only the screens up to and including the main screen stay on the app's stack.
		assertEquals(main + 1, sys.activityStack.size());
		assertEquals(app.getString(R.string.str_tuner_detached), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void wifiTunerAuthenticatesBeforeTheLaunchGoesOn() throws Exception {
		// startWifiTuner sets the app's settings to the Wi-Fi tuner and the interface it found.
		TunerAuthService tuner = StartApp.startWifiTuner();
		try {
			launch();
			assertEquals(screens.shown.toString(), "InsertTunerActivity", screens.shown.get(1));
			assertEquals(screens.shown.toString(), "TunerInitialActivity", screens.shown.get(3));
			assertTrue(((SysApplication) app).authDone);
		} finally {
			tuner.stop();
		}
	}

	@Test
	public void unreachableWifiTunerIsNotConnected() throws Exception {
		// The tuner address is a local port where the test expects no service to answer.
		AppLibHelper.settings.setProperty("tuner", "wifi");
		AppLibHelper.settings.setProperty("tuner_address", "127.0.0.1:1");
		SysApplication sys = (SysApplication) app;
		// A connection with a BSSID makes the Wi-Fi tuner count as connected at first, though not
		// yet ready.
		shadowOf((WifiManager) app.getSystemService(WifiManager.class)).setConnectionInfo(connectedWifi());
		assertTrue(sys.isWirelessTunerConnected());
		assertFalse(sys.isTunerReady());
		// Once the app's threads have run, the unreachable tuner no longer counts as connected.
		screens.settle();
		assertFalse(sys.isWirelessTunerConnected());
	}

	private static android.net.wifi.WifiInfo connectedWifi() {
		android.net.wifi.WifiInfo info = org.robolectric.shadows.ShadowWifiInfo.newInstance();
		shadowOf(info).setBSSID("02:00:00:00:00:01");
		return info;
	}

	@Test
	public void bridgeAsksPermissionThenItsLicenceCheckRefuses() throws Exception {
		StartApp.attachTuner(app, false);
		final UsbManager usb = (UsbManager) app.getSystemService(UsbManager.class);
		final Bridge bridge = Bridge.getBridge();
		// Run 0 refuses permission and run 1 grants it; each Init result is kept by run.
		final boolean[] result = new boolean[2];
		for (int i = 0; i < 2; i++) {
			final int run = i;
			// Init runs on its own thread because it waits for the permission answer, which the
			// test keeps sending while it pumps the looper.
			Thread init = new Thread() {
				public void run() {
					result[run] = bridge.Init(usb, app, R.xml.ite_tuner_device_filter, CiplContainer.getTunerType());
				}
			};
			init.start();
			Intent answer = new Intent("com.soldalio.USB_PERMISSION").putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, run == 1);
			while (init.isAlive()) {
				app.sendBroadcast(answer);
				idle(0);
				init.join(50);
			}
			// isValidDevice follows the answer given, yet both Init calls return false, as
			// asserted below.
			assertEquals(run == 1, bridge.isValidDevice());
		}
		assertFalse(result[0]);
		assertFalse(result[1]);
		// After the refused Init, every operation fails: SetReadSize above the maximum buffer size
		// and ReadData both return -1.
		assertFalse(bridge.IsAttached());
		assertFalse(bridge.Tune(474000, 8, 0));
		assertFalse(bridge.StartTSData());
		assertFalse(bridge.StopTSData());
		assertEquals(-1, bridge.ReadData());
		assertEquals(-1, bridge.SetReadSize(bridge.GetMaxBufferSize() + 1));
		// the refused Init closed the device it opened
		assertNull(ReflectionHelpers.getField(bridge, "mConnection"));
		// DeInit also returns false, since no connection is left.
		assertFalse(bridge.DeInit());
	}
}
