package com.soldalio.dtmb.nercplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.soldalio.cipl.Cipl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.NetworkInterface;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;

import stubs.services.LocalServices;
import stubs.services.TunerAuthService;

/**
 * The start command: mvn test -Dtest=StartApp. It starts the service stand-ins, attaches a virtual
 * USB tuner (VID 0x04B4, PID 0x1004), or with -Dstart.tuner=wifi starts the Wi-Fi tuner's stand-in,
 * and starts the manifest's launcher activity under Robolectric the way Android does,
 * runs the main looper while the app's own flow goes on against the engine stand-in, prints each
 * screen that comes to the front with its visible texts, and writes a PNG of the last one
 * (-Dstart.png=FILE, default start.png in the temp dir); -Dstart.log=true also prints the app's log.
 * -Dstart.file=PATH then opens that media file as another app does, with a VIEW intent.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		if (Boolean.getBoolean("start.log")) {
			ShadowLog.stream = System.out;
		}
		Application app = RuntimeEnvironment.getApplication();
		install(app);
		TunerAuthService wifi = "wifi".equals(System.getProperty("start.tuner")) ? startWifiTuner() : null;
		if (wifi == null) {
			attachTuner(app, true);
		}
		LocalServices services = startServices(app);
		try {
			Screens screens = new Screens(app, true);
			screens.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
			if (System.getProperty("start.file") != null) {
				screens.launch(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(System.getProperty("start.file"))), "video/mp2t"));
			}
			String png = System.getProperty("start.png", System.getProperty("java.io.tmpdir") + "/start.png");
			screens.writePng(png);
			System.out.println("PNG of the last screen: " + png);
		} finally {
			services.stop();
			if (wifi != null) {
				wifi.stop();
			}
		}
	}

	/**
	 * Starts the registration, licence and version stand-ins on stubs/services/appinfo.properties
	 * and points Cipl's three service libraries at them. Cipl makes each library when it is first
	 * used, so fresh ones go into its fields, in the container the app builds at start.
	 */
	public static LocalServices startServices(Application app) throws Exception {
		LocalServices services = LocalServices.start(new File("stubs/services/appinfo.properties"));
		Cipl cipl = CiplContainer.getCiplContainerInstance(app, null).getCiplMgr();
		installLibrary(cipl, "m_smsreglib", "CiSmsRegisterResult", "mServerAddress", services.address());
		installLibrary(cipl, "m_verifylib", "CiVerificationResult", "mUriReg", services.address() + "/v1/keymgr/regdevice");
		installLibrary(cipl, "m_versionlib", "CiVersionResult", "mServerAddress", services.address());
		return services;
	}

	/** Puts a fresh library of Cipl's inner class into its field, with the address field set. */
	static void installLibrary(Cipl cipl, String field, String inner, String addressField, String address) throws Exception {
		Constructor<?> make = Class.forName(Cipl.class.getName() + "$" + inner).getDeclaredConstructor(Cipl.class, Object.class);
		make.setAccessible(true);
		Object lib = make.newInstance(cipl, RuntimeEnvironment.getApplication());
		set(lib, addressField, address);
		set(cipl, field, lib);
	}

	/**
	 * Starts the Wi-Fi tuner's auth stand-in for the MAC address of a network interface this
	 * machine has, and sets the app's settings to that tuner and interface.
	 */
	public static TunerAuthService startWifiTuner() throws Exception {
		NetworkInterface nic = null;
		for (NetworkInterface n : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			if (n.getHardwareAddress() != null && n.getHardwareAddress().length == 6) {
				nic = n;
			}
		}
		StringBuilder mac = new StringBuilder();
		for (byte b : nic.getHardwareAddress()) {
			mac.append(mac.length() > 0 ? ":" : "").append(String.format("%02X", b & 0xFF));
		}
		TunerAuthService tuner = TunerAuthService.start(mac.toString());
		AppLibHelper.settings.setProperty("tuner", "wifi");
		AppLibHelper.settings.setProperty("tuner_address", tuner.address());
		AppLibHelper.settings.setProperty("wifi_interface", nic.getName());
		return tuner;
	}

	private static Field field(Object target, String name) {
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new IllegalArgumentException(name);
	}

	static Object get(Object target, String name) {
		try {
			return field(target, name).get(target);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	static void set(Object target, String name, Object value) throws IllegalAccessException {
		field(target, name).set(target, value);
	}

	/**
	 * Robolectric's package file holds only the resources; an installed APK also holds the app's
	 * code as classes.dex, whose time the USB bridge reads as the build time.
	 */
	public static void install(Application app) throws Exception {
		File apk = File.createTempFile("installed", ".apk");
		apk.deleteOnExit();
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk));
		zip.putNextEntry(new ZipEntry("classes.dex"));
		zip.write("dex\n035\0".getBytes("ISO-8859-1"));
		zip.closeEntry();
		zip.close();
		app.getApplicationInfo().sourceDir = apk.getPath();
	}

	/** Attaches the virtual USB tuner, with the user's permission already given or not. */
	public static UsbDevice attachTuner(Application app, boolean permission) {
		UsbEndpoint in = new UsbEndpoint(0x82, 2, 512, 0);
		UsbInterface intf = new UsbInterface(0, 0, "TS", 255, 0, 0);
		intf.setEndpoints(new UsbEndpoint[] {in});
		UsbConfiguration conf = new UsbConfiguration(1, "tuner", 0x80, 250);
		conf.setInterfaces(new UsbInterface[] {intf});
		UsbDevice dev = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x04B4, 0x1004, 0, 0, 0,
				"Tuner maker", "USB Tuner", "1.0", new UsbConfiguration[] {conf}, null,
				false, false, false, false, false).build(new android.hardware.usb.IUsbSerialReader.Default());
		shadowOf((UsbManager) app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(dev, permission);
		return dev;
	}

	/**
	 * Runs the app's screens as Android's activity stack does: a started activity is created and
	 * resumed over the one before, which is paused and stopped; a finished one is destroyed and
	 * the one below comes back.
	 */
	static class Screens {
		final Application app;
		final boolean print;
		final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
		final List<String> shown = new ArrayList<String>();
		final List<Intent> outside = new ArrayList<Intent>();
		private CharSequence lastToast = null;
		private Dialog lastDialog = null;

		Screens(Application app, boolean print) {
			this.app = app;
			this.print = print;
		}

		Activity front() {
			return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
		}

		void launch(Intent intent) throws Exception {
			start(intent);
			settle();
		}

		/** Lets the main looper and the app's threads run until no screen changes for 2 s. */
		void settle() throws Exception {
			int quiet = 0;
			for (int round = 0; round < 600 && quiet < 40; round++) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
				Thread.sleep(50);
				shadowOf(Looper.getMainLooper()).idle();
				CharSequence toast = ShadowToast.getTextOfLatestToast();
				if (toast != null && toast != lastToast) {
					lastToast = toast;
					say("   toast: " + toast);
				}
				Dialog dialog = ShadowDialog.getLatestDialog();
				if (dialog != null && dialog != lastDialog && dialog.isShowing()) {
					lastDialog = dialog;
					Context owner = dialog.getContext();
					while (owner instanceof ContextWrapper && !(owner instanceof Activity)) {
						owner = ((ContextWrapper) owner).getBaseContext();
					}
					say("   dialog" + (owner != null && owner != front() ? " on " + owner.getClass().getSimpleName() : "")
							+ ": " + texts(dialog.getWindow().getDecorView()));
				}
				// Robolectric hands the started intents back last first; Android starts them in order.
				List<Intent> started = new ArrayList<Intent>();
				for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
					started.add(0, next);
				}
				for (Intent next : started) {
					start(next);
				}
				if (!started.isEmpty()) {
					quiet = 0;
				} else if (reap()) {
					quiet = 0;
				} else {
					quiet++;
				}
			}
		}

		@SuppressWarnings("unchecked")
		void start(Intent intent) throws Exception {
			ComponentName c = intent.getComponent();
			if (c == null) {
				ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
				c = ri == null ? null : new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
			}
			if (c == null || !c.getPackageName().equals(app.getPackageName())) {
				outside.add(intent);
				say("-- outside the app: " + intent.getAction());
				return;
			}
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(c.getClassName());
			if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
				for (int i = 0; i < stack.size(); i++) {
					if (stack.get(i).get().getClass() == cls) {
						while (stack.size() > i) {
							remove(stack.get(stack.size() - 1));
						}
						break;
					}
				}
			}
			ActivityController<? extends Activity> prev = stack.isEmpty() ? null : stack.get(stack.size() - 1);
			if (prev != null) {
				prev.pause();
			}
			ActivityController<? extends Activity> ctl = Robolectric.buildActivity(cls, intent);
			stack.add(ctl);
			ctl.setup();
			if (prev != null) {
				prev.stop();
			}
			show(ctl.get());
		}

		private void remove(ActivityController<? extends Activity> ctl) {
			boolean top = ctl == stack.get(stack.size() - 1);
			stack.remove(ctl);
			if (top) {
				ctl.pause().stop();
			}
			ctl.destroy();
		}

		/** Destroys every screen, top first, as when the process's task is cleared. */
		void closeAll() {
			while (!stack.isEmpty()) {
				remove(stack.get(stack.size() - 1));
			}
		}

		/** Destroys finished screens; the one that comes to the front again is resumed. */
		boolean reap() {
			boolean changed = false;
			for (int i = stack.size() - 1; i >= 0; i--) {
				ActivityController<? extends Activity> ctl = stack.get(i);
				if (ctl.get().isFinishing()) {
					boolean top = i == stack.size() - 1;
					remove(ctl);
					changed = true;
					if (top && !stack.isEmpty()) {
						ActivityController<? extends Activity> back = stack.get(stack.size() - 1);
						back.restart().start().resume().visible();
						show(back.get());
					}
				}
			}
			if (changed && stack.isEmpty()) {
				say("-- no screen left");
			}
			return changed;
		}

		void show(Activity a) {
			shown.add(a.getClass().getSimpleName());
			say("== " + a.getClass().getSimpleName());
			for (String text : texts(a.getWindow().getDecorView())) {
				say("   " + text);
			}
		}

		static List<String> texts(View v) {
			List<String> out = new ArrayList<String>();
			collect(v, out);
			return out;
		}

		private static void collect(View v, List<String> out) {
			if (v.getVisibility() != View.VISIBLE) {
				return;
			}
			if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
				out.add(((TextView) v).getText().toString());
			}
			if (v instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
					collect(((ViewGroup) v).getChildAt(i), out);
				}
			}
		}

		private void say(String line) {
			if (print) {
				System.out.println(line);
			}
		}

		/**
		 * A small PNG of the front screen, drawn on the host from the laid-out views (Robolectric's
		 * default graphics mode draws no pixels): backgrounds, buttons and visible texts.
		 */
		void writePng(String path) throws Exception {
			View root = front().getWindow().getDecorView();
			System.setProperty("java.awt.headless", "true");
			float scale = Math.min(1f, 480f / Math.max(1, root.getWidth()));
			BufferedImage img = new BufferedImage(Math.max(1, (int) (root.getWidth() * scale)),
					Math.max(1, (int) (root.getHeight() * scale)), BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			g.scale(scale, scale);
			paint(g, root);
			g.dispose();
			ImageIO.write(img, "png", new File(path));
		}

		private static void paint(Graphics2D g, View v) {
			if (v.getVisibility() != View.VISIBLE) {
				return;
			}
			int[] at = new int[2];
			v.getLocationInWindow(at);
			if (v.getBackground() instanceof ColorDrawable) {
				g.setColor(new Color(((ColorDrawable) v.getBackground()).getColor(), true));
				g.fillRect(at[0], at[1], v.getWidth(), v.getHeight());
			} else if (v instanceof Button) {
				g.setColor(new Color(0x55606E));
				g.fillRoundRect(at[0], at[1], v.getWidth(), v.getHeight(), 8, 8);
			}
			if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
				TextView t = (TextView) v;
				g.setColor(new Color(t.getCurrentTextColor() | 0xFF000000));
				g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, Math.max(8, (int) t.getTextSize())));
				int w = g.getFontMetrics().stringWidth(t.getText().toString());
				int x = at[0] + (v instanceof Button ? Math.max(0, (v.getWidth() - w) / 2) : t.getPaddingLeft());
				g.drawString(t.getText().toString(), x, at[1] + (v.getHeight() + g.getFontMetrics().getAscent()) / 2);
			}
			if (v instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
					paint(g, ((ViewGroup) v).getChildAt(i));
				}
			}
		}
	}
}
