/*
 * Drives phone registration, licence and version checks end to end under Robolectric, with the
 * app's service calls answered by HTTP servers on the loopback address. setUp saves the three Cipl
 * library fields, deletes the stored SMS and registration record files, and starts the local
 * services. tearDown clears the session listeners, restores the saved fields and stops the
 * services, so each test starts from the same shared container. Tests either drive activities and
 * read toasts, dialogs and started intents through Robolectric shadows, or install a proxy
 * listener whose calls go into the calls list. Because answers arrive on other threads, checks go
 * through await, which pumps the main looper until a condition holds.
 */
package com.soldalio.dtmb.nercplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.soldalio.dtmb.nercplayer.StartApp.get;
import static com.soldalio.dtmb.nercplayer.StartApp.set;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;

import com.soldalio.cipl.Cipl;
import com.soldalio.cipl.CiplError;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import stubs.services.LocalServices;

/**
 * Phone registration, licence and version check, run against the service stand-ins on
 * 127.0.0.1. Cipl keeps its service libraries in private fields; each test puts fresh ones there
 * with their address fields pointed at the stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

	private Application app;
	private LocalServices services;
	private CiplContainer container;
	private Cipl cipl;
	private SessionHolder holder;
	/**
	 * Holds recorder output such as "onPhoneRegisterReturn(-1, ...)", which is matched by prefix;
	 * the copy-on-write list lets recorder append while awaitCall iterates, with no
	 * ConcurrentModificationException.
	 */
	private final List<String> calls = new CopyOnWriteArrayList<String>();
	/**
	 * The Cipl fields that tests replace or repoint; each one is saved in setUp and written back
	 * in tearDown.
	 */
	private static final String[] LIBRARIES = { "m_smsreglib", "m_verifylib", "m_versionlib" };
	/**
	 * Library objects found in cipl before the test, keyed by field name.
	 */
	private final Map<String, Object> saved = new HashMap<String, Object>();

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		container = CiplContainer.getCiplContainerInstance(app, null);
		cipl = container.getCiplMgr();
		holder = container.getSession(CiplContainer.mDefSessionStr);
		for (String field : LIBRARIES) {
			// Read before anything in the test touches the fields, so tearDown restores what the
			// container had, not a test's replacement.
			saved.put(field, get(cipl, field));
		}
		// Removes records left by an earlier test so they cannot decide the registration status;
		// delete just returns false when a file is absent.
		new File(app.getApplicationInfo().dataDir, "verification_lib_sms.data").delete();
		new File(app.getApplicationInfo().dataDir, "verification_lib_reg.data").delete();
		services = StartApp.startServices(app);
	}

	@After
	public void tearDown() throws Exception {
		// Dropped so that late callbacks from this test's requests do not reach its recorders
		// after it ends.
		holder.playerListener = null;
		holder.versionListener = null;
		holder.registerListener = null;
		// The container outlives the test: give Cipl back the libraries it had.
		for (String field : LIBRARIES) {
			set(cipl, field, saved.get(field));
		}
		services.stop();
	}

	@Test
	public void tunerInitWaitsForALateStatusThenOpensRegisterOverMain() throws Exception {
		// A stored record is checked with the registration service, which refuses only when let.
		final CountDownLatch answer = new CountDownLatch(1);
		// Port 0 lets the system pick a free port, which is read back through
		// getAddress().getPort() to build the server address.
		HttpServer service = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		service.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				try {
					// Holds the reply until the test has seen TunerInitialActivity in front, so
					// the status arrives late, after the first screen is up.
					answer.await();
				} catch (InterruptedException e) {
					return;
				}
				byte[] refusal = "{\"ErrCode\":403,\"ErrString\":\"Registration refused\"}".getBytes("UTF-8");
				exchange.sendResponseHeaders(403, refusal.length);
				exchange.getResponseBody().write(refusal);
				exchange.close();
			}
		});
		service.start();
		writeSmsRecord("result=yes\ncode=123456\nphone=13800000000\n");
		set(get(cipl, "m_smsreglib"), "mServerAddress", "http://127.0.0.1:" + service.getAddress().getPort() + "/lcservice");
		StartApp.install(app);
		StartApp.attachTuner(app, true);
		StartApp.Screens screens = new StartApp.Screens(app, false);
		screens.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		// The list of shown screens is the failure message, so a wrong first screen shows what was
		// opened instead.
		assertTrue(screens.shown.toString(), screens.front() instanceof TunerInitialActivity);
		// Releases the blocked handler; settle then lets the refusal reach the app and the screens
		// change.
		answer.countDown();
		screens.settle();
		service.stop(0);
		// Class names are collected from screens.stack before closeAll; index 0 for MainActivity
		// and 1 for RegisterDeviceActivity require the register screen directly after main in that
		// order.
		List<String> stack = new ArrayList<String>();
		for (ActivityController<? extends Activity> c : screens.stack) {
			stack.add(c.get().getClass().getSimpleName());
		}
		screens.closeAll();
		assertEquals(stack.toString(), 0, stack.indexOf("MainActivity"));
		assertEquals(stack.toString(), 1, stack.indexOf("RegisterDeviceActivity"));
		// The start's version stand-in offers 1.1.0 on the main screen.
		assertEquals("1.1.0", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void registrationStatusRules() throws Exception {
		// A record that says "not registered" needs no service.
		writeSmsRecord("result=no\ncode=\nphone=\n");
		holder.registerListener = recorder(PhoneRegisterListener.class);
		// succeeded() covers only the request; the status comes later through the listener, here
		// with -1 for an unregistered record.
		assertTrue(cipl.registerPhoneNum(CiplContainer.mDefSessionStr, null).succeeded());
		awaitCall("onPhoneRegisterReturn(-1");

		// A registered record needs an 11-character phone and a 6-character code.
		writeSmsRecord("result=yes\ncode=1234\nphone=13800000000\n");
		cipl.registerPhoneNum(CiplContainer.mDefSessionStr, null);
		// The code "1234" has 4 characters, so the record breaks the 6-character rule and the
		// listener gets -2 without a service call.
		awaitCall("onPhoneRegisterReturn(-2");
	}

	@Test
	public void registerScreenChecksInputAndReportsRefusals() {
		ActivityController<RegisterDeviceActivity> controller = Robolectric.buildActivity(RegisterDeviceActivity.class).setup();
		final RegisterDeviceActivity activity = controller.get();
		EditText phone = (EditText) activity.findViewById(R.id.EtPhoneNumber);
		EditText code = (EditText) activity.findViewById(R.id.EtRigesterCode);
		View getCode = activity.findViewById(R.id.BtnGetResigterCode);
		View register = activity.findViewById(R.id.BtnRegister);

		// A valid 11-character phone with an empty code: the screen rejects the code locally with
		// a toast and keeps Register enabled.
		phone.setText("13800000000");
		register.performClick();
		idle();
		assertEquals(app.getString(R.string.str_invalid_register_code), ShadowToast.getTextOfLatestToast());
		assertTrue(register.isEnabled());

		// The registration service refuses to send a code: the screen stays open.
		getCode.performClick();
		// The button is disabled while the request is out and enabled again once the refusal comes
		// back.
		assertFalse(getCode.isEnabled());
		awaitToast(R.string.str_check_register_code);
		assertTrue(ShadowLog.getLogsForTag("license_check").toString().contains("registerPhoneNum --- Enter: 13800000000"));
		assertFalse(activity.isFinishing());
		assertTrue(getCode.isEnabled());

		// The service refuses the code: a registration under way closes the screen.
		ShadowToast.reset();
		code.setText("123456");
		register.performClick();
		awaitToast(R.string.str_check_register_code);
		await(new BooleanSupplier() {
			public boolean getAsBoolean() {
				return activity.isFinishing();
			}
		});
		assertTrue(activity.isFinishing());
	}

	@Test
	public void registerScreenPhoneCheckButtonsAndNetworkWarning() {
		ActivityController<RegisterDeviceActivity> controller = Robolectric.buildActivity(RegisterDeviceActivity.class).setup();
		RegisterDeviceActivity activity = controller.get();
		View getCode = activity.findViewById(R.id.BtnGetResigterCode);
		((EditText) activity.findViewById(R.id.EtPhoneNumber)).setText("1380000000");
		getCode.performClick();
		idle();
		assertEquals(app.getString(R.string.str_invalid_phone_num), ShadowToast.getTextOfLatestToast());
		assertTrue(getCode.isEnabled());
		// A second input mistake leaves the screen open too.
		activity.findViewById(R.id.BtnRegister).performClick();
		idle();
		assertFalse(activity.isFinishing());

		View warning = activity.findViewById(R.id.network_error_warninig_container);
		assertEquals(View.INVISIBLE, warning.getVisibility());

		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network reads as no connection; cycling through pause and resume is what
		// makes the screen look at connectivity again here.
		shadowOf(cm).setActiveNetworkInfo(null);
		controller.pause().resume();
		assertEquals(View.VISIBLE, warning.getVisibility());

		activity.findViewById(R.id.OpenNetworkSettingBtn).performClick();
		// The settings button starts the wireless settings screen and finishes this one.
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
		assertTrue(activity.isFinishing());

		// Exit ends the process (SysApplication.exitApp calls System.exit), so only its wiring is checked.
		assertEquals(activity.exitClickListener, shadowOf((View) activity.findViewById(R.id.ExitAppBtn)).getOnClickListener());
	}

	@Test
	public void playIsRefusedAfterLicenceFailure() throws Exception {
		holder.playerListener = recorder(PlayerListener.class);
		// The scanner's command starts the licence check; the licence service refuses the device.
		cipl.execute(CiplContainer.mDefSessionStr, "soldalio");
		final Object licence = get(cipl, "m_verifylib");
		// The licence library sets verified once its check has ended; play is tried only after
		// that, so the refusal is already known.
		await(new BooleanSupplier() {
			public boolean getAsBoolean() {
				return Boolean.TRUE.equals(get(licence, "verified"));
			}
		});
		String[] reply = cipl.execute(CiplContainer.mDefSessionStr, "play");
		// The refusal is given both as the CI_ELICENSE error name in reply[0] and as a listener
		// call with -3.
		assertEquals(CiplError.CI_ELICENSE.errname(), reply[0]);
		awaitCall("onLicenseFailed(" + CiplContainer.mDefSessionStr + ", -3");
	}

	@Test
	public void playIsRefusedAfterRegistrationFailure() throws Exception {
		// A well-formed stored record is checked with the registration service, which refuses it.
		writeSmsRecord("result=yes\ncode=123456\nphone=13800000000\n");
		holder.registerListener = recorder(PhoneRegisterListener.class);
		cipl.registerPhoneNum(CiplContainer.mDefSessionStr, null);
		awaitCall("onPhoneRegisterReturn(-50");
		// Both -3 and -50 arrive; the first recorded call must be the -3 refusal. Clearing the
		// list then leaves only calls caused by play.
		assertTrue(calls.toString(), calls.get(0).startsWith("onPhoneRegisterReturn(-3"));
		calls.clear();

		String[] reply = cipl.execute(CiplContainer.mDefSessionStr, "play");
		assertEquals(CiplError.CI_ELICENSE.errname(), reply[0]);
		awaitCall("onPhoneRegisterReturn(-3");
	}

	@Test
	public void mainScreenOffersANewVersionWhoseOkOpensItsUrl() throws Exception {
		// Set before MainActivity is built; the version dialog is then expected from setup alone,
		// and is awaited because the check answers on another thread.
		AppSettings.tunerInitialized = true;
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		await(new BooleanSupplier() {
			public boolean getAsBoolean() {
				return ShadowAlertDialog.getLatestAlertDialog() != null;
			}
		});
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("1.1.0", shadowOf(dialog).getMessage().toString());
		// The positive button opens the offered package link as an ACTION_VIEW intent.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://updates.example/nercplayer-1.1.0.apk", view.getDataString());

		// The app's own version shows nothing.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.1.0";
		ShadowLog.clear();
		container.checkVersionInfo(CiplContainer.mDefSessionStr);
		await(new BooleanSupplier() {
			public boolean getAsBoolean() {
				return ShadowLog.getLogsForTag("CiplContainer").toString().contains("CIPL_SDK_VersionStr");
			}
		});
		assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());

		// An unreachable service comes back as CIPL_SDK_VersionErr and no version.
		holder.versionListener = recorder(VersionListener.class);
		ShadowLog.clear();
		Object version = get(cipl, "m_versionlib");
		set(version, "mServerAddress", "http://127.0.0.1:1/lcservice");
		container.checkVersionInfo(CiplContainer.mDefSessionStr);
		await(new BooleanSupplier() {
			public boolean getAsBoolean() {
				return ShadowLog.getLogsForTag("CiplContainer").toString().contains("CIPL_SDK_VersionErr: -2");
			}
		});
		assertTrue(ShadowLog.getLogsForTag("CiplContainer").toString().contains("CIPL_SDK_VersionErr: -2"));
		assertTrue(calls.isEmpty());

		// A licence without an OEM id is asked about all the same.
		await(() -> !(Boolean) get(version, "isRetrieving"));
		ShadowLog.clear();
		// An empty OEM id for the next check only; finally clears it so other tests do not see it.
		System.setProperty("cipl.oemid", "");
		try {
			container.checkVersionInfo(CiplContainer.mDefSessionStr);
		} finally {
			System.clearProperty("cipl.oemid");
		}
		await(() -> ShadowLog.getLogsForTag("CiplContainer").toString().contains("CIPL_SDK_VersionErr"));
		assertTrue(ShadowLog.getLogsForTag("CiplContainer").toString().contains("CIPL_SDK_VersionErr"));
	}

	// --- helpers ---

	private void writeSmsRecord(String text) throws Exception {
		// The record is written as key=value lines, one per line, in the app's data directory.
		FileWriter out = new FileWriter(new File(app.getApplicationInfo().dataDir, "verification_lib_sms.data"));
		out.write(text);
		out.close();
		// Installs a new library pointed at the local services after the record is on disk, so
		// each call gets a library created after its record was written.
		StartApp.installLibrary(cipl, "m_smsreglib", "CiSmsRegisterResult", "mServerAddress", services.address());
	}

	/** A listener that records each call as "name(arg, arg)". */
	@SuppressWarnings("unchecked")
	private <T> T recorder(Class<T> type) {
		// Joins the arguments with ", "; args is null for methods without parameters, hence the
		// null test. Boolean methods get FALSE, since a proxy returning null for a primitive
		// return type throws NullPointerException.
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			StringBuilder call = new StringBuilder(method.getName()).append('(');
			for (int i = 0; args != null && i < args.length; i++) {
				call.append(i > 0 ? ", " : "").append(args[i]);
			}
			calls.add(call.append(')').toString());
			return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
		});
	}

	private void awaitCall(final String prefix) {
		BooleanSupplier seen = new BooleanSupplier() {
			public boolean getAsBoolean() {
				for (String call : calls) {
					if (call.startsWith(prefix)) {
						return true;
					}
				}
				return false;
			}
		};
		await(seen);
		// Checks again after await so a timeout fails here, showing the calls seen so far.
		assertTrue("no " + prefix + " in " + calls, seen.getAsBoolean());
	}

	private void awaitToast(final int resId) {
		await(new BooleanSupplier() {
			public boolean getAsBoolean() {
				return app.getString(resId).equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertEquals(app.getString(resId), ShadowToast.getTextOfLatestToast());
	}

	private static void idle() {
		// Advances the paused main looper by 200 ms of looper time, running posted tasks and any
		// delayed ones that fall due in that span.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}

	/** Runs the main looper while the services' worker threads answer, up to 15 s. */
	private static void await(BooleanSupplier done) {
		// The 15 s come from 300 rounds of 50 ms real sleep; the 200 ms per round is looper time,
		// not wall time. The loop stops once done holds, and an interrupt returns early, leaving
		// the caller's assertion to report.
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			idle();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return;
			}
		}
		// One more pass runs tasks posted by the last answer before the caller asserts.
		idle();
	}
}
