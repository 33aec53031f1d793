/*
 * Tests the first-run path from the welcome screen through scan preparation to a channel scan,
 * under Robolectric. setUp writes a three-service file and points the cipl.services property at
 * it. It marks the tuner as initialised and configured as DVB-T, opens a device on the session,
 * and restores an empty scan, so each test starts with no stored services. tearDown resets those
 * static flags and the tuner type. Helpers idle the main looper and take started intents from the
 * application's shadow, and awaitNext repeats both while the engine's events arrive from other
 * threads.
 */
package com.soldalio.dtmb.nercplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.soldalio.cipl.CiplSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

/**
 * Welcome, scan preparation and channel scan, against the engine stand-in with a
 * services file made for the run.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    private Application app;
    private CiplSession tuner;

    @Before
    public void setUp() throws Exception {
        // The three lines give two services on 474000 and one on 482000. The channel scan test
        // expects "Services found: 3" and three cache lines from them.
        File services = File.createTempFile("scan", ".txt");
        FileWriter out = new FileWriter(services);
        out.write("474000|1|One|0|64QAM/8K/192|||||||\n"
                + "474000|2|Two|0|64QAM/8K/128|||||||\n"
                + "482000|3|Three|2816|QPSK/8K/96|||||||\n");
        out.close();
        // Two later tests replace this path with one that does not exist, so that their scan never
        // ends. tearDown clears it again.
        System.setProperty("cipl.services", services.getPath());
        app = RuntimeEnvironment.getApplication();
        // what the tuner initialisation of the start screens leaves behind
        AppSettings.tunerInitialized = true;
        // scanIsEnabledOnlyForATunerOfTheStoredStandard turns this flag off to check that the scan
        // button then stays disabled.
        AppSettings.tunerConfigured = true;
        // A DVB-T tuner pairs with standard index 0 in the enable check tested below.
        CiplContainer.setTunerType(CiplContainer.TUNER_TYPE_DVBT);
        // The scan test later reads nservice from this same session.
        tuner = CiplContainer.getCiplContainerInstance(app, null).getCiplSession();
        tuner.openSource("device", "0");
        // The device is opened and waited for before the restorescan command below is issued on
        // it.
        tuner.waitFor("device");
        // a new user: no services stored yet
        File empty = File.createTempFile("empty", ".txt");
        // createTempFile leaves the file empty, so the restore stores no services.
        tuner.execute("restorescan " + empty.getPath());
    }

    @After
    public void tearDown() {
        // The property and these flags are static state, so they are reset here rather than left
        // for the next test.
        System.clearProperty("cipl.services");
        AppSettings.tunerInitialized = false;
        AppSettings.tunerConfigured = false;
        CiplContainer.setTunerType(CiplContainer.TUNER_TYPE_UNDEFINE);
    }

    private void idle() {
        // idle runs only tasks that are already due; it does not move the looper clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent next() {
        // Robolectric removes the intent it returns, so repeated calls yield older starts and then
        // null.
        return shadowOf(app).getNextStartedActivity();
    }

    /** Idles until the engine's events have run through and a screen was started. */
    private Intent awaitNext() throws InterruptedException {
        // 300 rounds with 10 ms sleeps wait about three seconds of wall time. Returning null is
        // what the stop tests assert when no screen may follow.
        for (int i = 0; i < 300; i++) {
            idle();
            Intent intent = next();
            if (intent != null)
                return intent;
            Thread.sleep(10);
        }
        return null;
    }

    private String text(Activity activity, int id) {
        // The id must name a TextView, or the cast fails.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private ScanPrepareActivity prepare() {
        // setup runs create, start, resume and visible. idle then runs work the screen posted,
        // such as opening the country list.
        ScanPrepareActivity activity = Robolectric.buildActivity(ScanPrepareActivity.class).setup().get();
        idle();
        return activity;
    }

    @Test
    public void welcomeFromMainLeadsToScanPreparation() {
        // With no stored services, the main screen starts the welcome screen, as the next
        // assertion checks.
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent intent = next();
        assertEquals(WelcomeActivity.class.getName(), intent.getComponent().getClassName());

        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, intent).setup().get();
        welcome.findViewById(R.id.next_btn).performClick();
        assertEquals(ScanPrepareActivity.class.getName(), next().getComponent().getClassName());
        // Next leaves the welcome screen open; only Done finishes it.
        assertFalse(welcome.isFinishing());

        welcome.findViewById(R.id.done_btn).performClick();
        assertTrue(welcome.isFinishing());

        // Back asks the whole app to exit (it is left undelivered: SysApplication ends the process)
        assertTrue(welcome.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        // Every broadcast sent is kept in this list, so the exit request is taken as the last one.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals("com.soldalio.exitapp", sent.get(sent.size() - 1).getAction());
    }

    @Test
    public void welcomeClosesWhenTheAppExitsOrItsMemoryIsLost() {
        ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class).setup();
        assertFalse(controller.get().isFinishing());
        ((SysApplication) app).setExiting(true);
        controller.pause().resume();
        assertTrue(controller.get().isFinishing());

        // Clearing the flag mimics a process that lost its static state. The screen then finishes
        // during create, before its layout is set, so next_btn is not found.
        AppSettings.tunerInitialized = false;
        WelcomeActivity lost = Robolectric.buildActivity(WelcomeActivity.class).create().get();
        assertTrue(lost.isFinishing());
        assertNull(lost.findViewById(R.id.next_btn));
    }

    @Test
    public void scanPreparationStoresTheChosenCountryAndStandard() throws Exception {
        // an ISDB-T tuner takes ISDB-T only, not the default DVB-T
        CiplContainer.setTunerType(CiplContainer.TUNER_TYPE_ISDBT);
        ScanPrepareActivity activity = prepare();
        assertFalse(activity.scanButton.isEnabled());
        assertEquals("China", text(activity, R.id.choose_tv));
        // the country list opens with the screen; any key closes it
        assertTrue(activity.countryListPopup.isShowing());
        // onKeyDown returns false, so the key goes on to default handling while the list closes.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN)));
        assertFalse(activity.countryListPopup.isShowing());

        // the spinner button opens and closes it
        activity.findViewById(R.id.spinner_btn).performClick();
        idle();
        assertTrue(activity.countryListPopup.isShowing());
        ListView countries = (ListView) activity.countryListPopup.getContentView();
        // Position 9 of the country list is Brazil; performItemClick is given 9 as both the
        // position and the id.
        assertEquals("Brazil", countries.getItemAtPosition(9));
        activity.findViewById(R.id.spinner_btn).performClick();
        assertFalse(activity.countryListPopup.isShowing());
        activity.findViewById(R.id.spinner_btn).performClick();
        idle();

        // a country leads to the list of standards, and a standard stores both
        countries.performItemClick(null, 9, 9);
        idle();
        assertFalse(activity.countryListPopup.isShowing());
        assertTrue(activity.secondListPopup.isShowing());
        ListView standards = (ListView) activity.secondListPopup.getContentView();
        // Position 1 is ISDB-T, which is stored below as tunerStandard 1.
        assertEquals("ISDB-T", standards.getItemAtPosition(1));
        // clicks closer than 500 ms are dropped
        standards.performItemClick(null, 1, 1);
        assertTrue(activity.secondListPopup.isShowing());
        // The first click came within 500 ms of the country click and was dropped. After a 600 ms
        // wait the same click is taken.
        Thread.sleep(600);
        standards.performItemClick(null, 1, 1);
        assertFalse(activity.secondListPopup.isShowing());
        assertEquals("Brazil", text(activity, R.id.choose_tv));
        // the choice enables the scan at once
        idle();
        assertTrue(activity.scanButton.isEnabled());
        // A fresh ScanHelper reads the stored settings, so this shows the choice was saved and not
        // only held by the screen. A second prepare() shows it again.
        ScanParams params = new ScanHelper().getScanParams(app);
        assertEquals("BRA", params.country);
        assertEquals(1, params.tunerStandard);
        assertEquals("Brazil", text(prepare(), R.id.choose_tv));

        activity.findViewById(R.id.scan_btn).performClick();
        assertEquals(ChannelScanActivity.class.getName(), next().getComponent().getClassName());
        activity.findViewById(R.id.back_btn).performClick();
        Intent back = next();
        assertEquals(WelcomeActivity.class.getName(), back.getComponent().getClassName());
        // The extra's key and value are the same string.
        assertEquals("com.soldalio.exit_last_activity", back.getStringExtra("com.soldalio.exit_last_activity"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backOnScanPreparationReturnsToTheOneWelcomeScreen() throws Exception {
        // print is false, so nothing is written out, but the stack is still kept. Each start
        // pauses and stops the screen below.
        StartApp.Screens screens = new StartApp.Screens(app, false);
        screens.start(new Intent(app, MainActivity.class));
        screens.start(next());
        screens.front().findViewById(R.id.next_btn).performClick();
        screens.start(next());
        screens.front().findViewById(R.id.back_btn).performClick();
        screens.start(next());
        // reap destroys the finished preparation screen and brings the screen below it back.
        screens.reap();
        // Done leaves the welcome screen for the main screen, not for a second welcome screen
        screens.front().findViewById(R.id.done_btn).performClick();
        screens.reap();
        // The main screen, not a welcome screen, is at the front after Done, so Back reused the
        // first welcome screen.
        assertEquals(MainActivity.class, screens.front().getClass());
        // Every screen is destroyed top first so none outlives the test.
        screens.closeAll();
    }

    @Test
    public void scanIsEnabledOnlyForATunerOfTheStoredStandard() {
        ActivityController<ScanPrepareActivity> controller = Robolectric.buildActivity(ScanPrepareActivity.class).setup();
        ScanPrepareActivity activity = controller.get();
        // Each tuner type is paired with the one standard index it accepts: DVB-T 0, ISDB-T 1,
        // ATSC 2, DVB-T2 3.
        int[][] pairs = { { CiplContainer.TUNER_TYPE_DVBT, 0 }, { CiplContainer.TUNER_TYPE_ISDBT, 1 },
                { CiplContainer.TUNER_TYPE_ATSC, 2 }, { CiplContainer.TUNER_TYPE_DVBT2, 3 } };
        for (int[] pair : pairs) {
            // 4 types times 4 standards make 16 cases. The pause and resume make the screen check
            // again, and a message such as type/standard names a failing case.
            for (int standard = 0; standard < 4; standard++) {
                CiplContainer.setTunerType(pair[0]);
                ScanParams params = new ScanParams();
                params.country = "CHN";
                params.tunerStandard = standard;
                activity.scanHelper.setScanParams(activity, params);
                controller.pause().resume();
                idle();
                assertEquals(pair[0] + "/" + standard, standard == pair[1], activity.scanButton.isEnabled());
            }
        }
        // The last case stored standard 3. With an undefined tuner type the button is still
        // disabled.
        CiplContainer.setTunerType(CiplContainer.TUNER_TYPE_UNDEFINE);
        controller.pause().resume();
        idle();
        assertFalse(activity.scanButton.isEnabled());

        // DVB-T2 matches the stored standard 3, so only the cleared tunerConfigured flag keeps the
        // button disabled here.
        CiplContainer.setTunerType(CiplContainer.TUNER_TYPE_DVBT2);
        AppSettings.tunerConfigured = false;
        controller.pause().resume();
        idle();
        assertFalse(activity.scanButton.isEnabled());

        // an init error is told with the session's name; message 2 follows it
        activity.onInitEnd("sessionA", 5);
        idle();
        assertEquals(app.getString(R.string.init_error_str) + " sessionA", ShadowToast.getTextOfLatestToast());
        // After this init end the button is enabled, although tunerConfigured is still false.
        assertTrue(activity.scanButton.isEnabled());
    }

    @Test
    public void channelScanStoresTheServicesAndReturnsToMain() throws Exception {
        // setup starts the scan, and awaitNext waits until its end opens the main screen.
        ChannelScanActivity activity = Robolectric.buildActivity(ChannelScanActivity.class).setup().get();
        Intent intent = awaitNext();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // At the end the screen shows 100%, three services and the locked text, and the progress
        // dialog is gone.
        assertEquals("100%", text(activity, R.id.scan_percent));
        assertEquals("Services found: 3", text(activity, R.id.scan_services));
        assertEquals(app.getString(R.string.str_scan_locked), text(activity, R.id.scan_lock));
        assertFalse(activity.progressDialog.isShowing());
        assertTrue(activity.serviceUpdated);
        // The session's service count and the cache file's line count both match the three
        // services written in setUp.
        assertEquals(Integer.valueOf(3), tuner.getValue("nservice"));
        assertEquals(3, Files.readAllLines(new File(activity.playerController.getCachePath()).toPath()).size());
    }

    @Test
    public void scanButtonAndTunerDetachStopTheScan() throws Exception {
        // a scan that never ends, so that its end comes from the test
        System.setProperty("cipl.services", "/nonexistent");
        ChannelScanActivity activity = Robolectric.buildActivity(ChannelScanActivity.class).setup().get();
        TextView button = (TextView) activity.findViewById(R.id.channel_scan_btn);
        assertEquals(app.getString(R.string.str_scan_stop), button.getText().toString());
        // The button's text switches from stop to start, and the click stops the scan.
        button.performClick();
        assertEquals(app.getString(R.string.str_scan_start), button.getText().toString());
        // An end event is delivered after the stop: the event name and its count 3 are joined by a
        // separator character. No screen follows, because the scan was stopped.
        CiplContainer.getCiplContainerInstance(app, null).onEventCallback(
                new String[] { CiplContainer.mDefSessionStr, "CIPL_TVC_ScanEnd" + (char) 26 + "3", "" });
        assertNull(awaitNext());

        button.performClick();
        assertEquals(app.getString(R.string.str_scan_stop), button.getText().toString());
        // A detach broadcast during a scan finishes the screen and resets the button, but starts
        // no other screen.
        app.sendBroadcast(new Intent("android.hardware.usb.action.USB_DEVICE_DETACHED"));
        assertNull(awaitNext());
        assertTrue(activity.isFinishing());
        assertEquals(app.getString(R.string.str_scan_start), button.getText().toString());
    }

    @Test
    public void serviceUpdateTimesOutWithoutItsEnd() {
        System.setProperty("cipl.services", "/nonexistent");
        ChannelScanActivity activity = Robolectric.buildActivity(ChannelScanActivity.class).setup().get();
        activity.stopScan();
        // Message 1 to the screen's handler, sent after stopScan, opens the progress dialog with
        // the updating text.
        activity.handler.sendEmptyMessage(1);
        idle();
        assertTrue(activity.progressDialog.isShowing());
        assertEquals(app.getString(R.string.str_services_updating),
                shadowOf(activity.progressDialog).getMessage().toString());
        // Ten seconds of looper time pass with no update end. The dialog closes, serviceUpdated
        // stays false, and the screen neither finishes nor starts another.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse(activity.progressDialog.isShowing());
        assertFalse(activity.serviceUpdated);
        assertFalse(activity.isFinishing());
        assertNull(next());
    }
}
