/*
 * Starts PlaybackActivity under Robolectric for live services or media files and checks the
 * control bar, favourites, parental blocking, mute and volume, signal and battery icons, seeking,
 * service updates, engine events and the closing dialog. setUp clears the container singleton by
 * reflection so each test gets a new container, sets the static tunerInitialized flag (put back in
 * tearDown), then opens device 0 and loads a preset into the default session. event() joins an
 * event name and its fields with char 26 into the array CiplContainer.eventCallback takes, then
 * idles the main looper. await here checks before idling, so a condition already true returns at
 * once.
 */
package com.soldalio.dtmb.nercplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Live TV and file playback with the control bar, against the engine stand-in. Events
 * only a device raises are handed to CiplContainer as the engine would hand them.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * The field separator in event names, the same char the engine's text blobs split fields on.
     */
    private static final char SEP = (char) 26;
    private Application app;
    private CiplContainer container;
    private CiplSession tuner;
    private ActivityController<PlaybackActivity> controller;
    private boolean initialized;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A new app process: its own engine manager, whose licence check has not run yet, then
        // what the tuner initialisation of the start screens leaves behind.
        Field instance = CiplContainer.class.getDeclaredField("mCiplContainer");
        instance.setAccessible(true);
        // Nulls the static instance, so the next getCiplContainerInstance builds a new container.
        instance.set(null, null);
        // Saved because the flag is static and read by other test classes.
        initialized = AppSettings.tunerInitialized;
        AppSettings.tunerInitialized = true;
        container = CiplContainer.getCiplContainerInstance(app, null);
        tuner = container.getCiplSession();
        tuner.openSource("device", "0");
        tuner.waitFor("device");
        // Fills the default session with services for live(index) to play; names are read back
        // from the session rather than assumed.
        tuner.execute("load preset 0 0");
    }

    @After
    public void tearDown() {
        if (controller != null)
            controller.pause().stop().destroy();
        AppSettings.tunerInitialized = initialized;
    }

    private PlaybackActivity start(Intent intent) {
        controller = Robolectric.buildActivity(PlaybackActivity.class, intent).setup();
        idle();
        return controller.get();
    }

    private PlaybackActivity live(int index) {
        return start(new Intent(app, PlaybackActivity.class).putExtra(PlaybackActivity.EXTRA_SERVICE_INDEX, index));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            SystemClock.sleep(10);
            idle();
        }
    }

    private void event(String session, String payload, String... nameAndFields) {
        // For example, fields ("CIPL_TVC_SignalChanged", "1", "Weak signal") become one string
        // with char 26 between them, sent with the session name and the payload.
        container.eventCallback(new String[]{session, String.join(String.valueOf(SEP), nameAndFields), payload});
        idle();
    }

    private static String playing(CiplSession session, int index) {
        // Column 6 of a service row holds its play state, such as playing or stopped.
        return session.show("service " + index).getItem(0, 6);
    }

    private static int background(View view) {
        // Gives 0 when no background is set yet, so await can poll before the icon has one.
        return view.getBackground() == null ? 0 : shadowOf(view.getBackground()).getCreatedFromResId();
    }

    private static void key(PlaybackControlBar bar, View view, int code) {
        // Calls the bar's key listener directly with a key-down event, so focus does not decide
        // who gets the key.
        bar.keyListener.onKey(view, code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
        idle();
    }

    @Test
    public void liveTvPlaysTheChosenServiceWithTheBarOverIt() {
        PlaybackActivity activity = live(1);
        PlaybackControlBar bar = activity.controlBar;
        assertEquals("playing", playing(tuner, 1));
        assertTrue(bar.ctrlPopup.isShowing());
        assertEquals(tuner.show("service 1").getItem(0, 2),
                ((TextView) bar.findControlView(R.id.text_tc_chan_title)).getText().toString());

        // hidden after 10 s, and at once by MENU once shown again
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertFalse(bar.ctrlPopup.isShowing());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        idle();
        assertTrue(bar.ctrlPopup.isShowing());
        key(bar, bar.findControlView(R.id.pb_ctrl_container), KeyEvent.KEYCODE_MENU);
        assertFalse(bar.ctrlPopup.isShowing());

        // the list bar opens the channel list, which plays the channel chosen in it
        bar.show();
        bar.findControlView(R.id.list_ctrl_bar).performClick();
        ListView list = (ListView) bar.findControlView(R.id.list_ctrl_channels);
        assertEquals(View.VISIBLE, list.getVisibility());
        // The channel list fills later, so the test waits for its full count before clicking row
        // 2.
        await(() -> list.getAdapter().getCount() == tuner.getValue("nservice"));
        list.performItemClick(null, 2, 2);
        assertEquals("playing", playing(tuner, 2));
        // Playing from the list also saves it as the current channel and retitles the bar.
        assertEquals(2, AppSettings.getInstance(app).getCurrentChannel());
        assertEquals(tuner.show("service 2").getItem(0, 2),
                ((TextView) bar.findControlView(R.id.text_tc_chan_title)).getText().toString());

        // the envelope key opens the service info of the service playing
        key(bar, list, KeyEvent.KEYCODE_ENVELOPE);
        assertTrue(activity.serviceInfoPopup.isShowing());
        assertEquals(tuner.show("service 2").getItem(0, 2), activity.serviceInfoPopup.serviceName.getText().toString());
        // and so does the channel info button
        activity.serviceInfoPopup.dismiss();
        bar.findControlView(R.id.btn_tc_chan_info).performClick();
        assertTrue(activity.serviceInfoPopup.isShowing());
    }

    @Test
    public void favouriteIconMarksAndUnmarksTheChannelPlaying() {
        View icon = live(1).controlBar.findControlView(R.id.favorite_icon_container);
        // FavoriteStore keys favourites by the service id in column 0.
        String id = tuner.show("service 1").getItem(0, 0);
        assertEquals(R.drawable.favorite_unchecked, background(icon));
        icon.performClick();
        assertEquals(R.drawable.favorite_checked, background(icon));
        assertTrue(FavoriteStore.getInstance(app).isFavorite(id));
        icon.performClick();
        assertEquals(R.drawable.favorite_unchecked, background(icon));
        assertFalse(FavoriteStore.getInstance(app).isFavorite(id));
    }

    @Test
    public void programmeAboveTheParentalLevelIsBlockedUntilAServiceThatPasses() {
        // the sample's third service has a minimum age of 16
        PasswordManager.getInstance().setParentalLevel(app, 14);
        PlaybackActivity activity = live(2);
        // The block shows once the programme's age is checked; playService(0) moves to a service
        // that passes and hides it.
        await(() -> activity.blockedText.getVisibility() == View.VISIBLE);
        activity.playService(0);
        await(() -> activity.blockedText.getVisibility() == View.GONE);
    }

    @Test
    public void soundButtonMutesSessionAndSettingAndDragSetsVolume() {
        PlaybackControlBar bar = live(0).controlBar;
        View sound = bar.findControlView(R.id.btn_tc_sound);
        sound.performClick();
        // Muting sets both the session's mute value and the saved setting, and swaps the button
        // icon.
        assertEquals(1, (int) tuner.getValue("mute"));
        assertEquals(1, AppSettings.getMuteValue(app));
        assertEquals(R.drawable.btn_mute, background(sound));
        sound.performClick();
        assertEquals(0, (int) tuner.getValue("mute"));
        assertEquals(0, AppSettings.getMuteValue(app));
        assertEquals(R.drawable.btn_nomute, background(sound));

        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        int stream = AppLibHelper.getStreamType();
        // With volume at 0, a drag upward from y 300 to y 80 on the bar raises it to the stream's
        // maximum, and the volume bar follows; DPAD left on that bar then lowers it by one.
        audio.setStreamVolume(stream, 0, 0);
        View root = bar.findControlView(R.id.pb_ctrl_container);
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 160, 300, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 160, 80, 0));
        int max = audio.getStreamMaxVolume(stream);
        assertEquals(max, audio.getStreamVolume(stream));
        assertEquals(max, bar.volumeBar.getProgress());
        // the volume bar sets it too
        bar.volumeBar.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals(max - 1, audio.getStreamVolume(stream));
    }

    @Test
    public void signalAndBatteryIconsFollowTheEngine() {
        // Engine properties set for the run: "45,1" should end at battery_charging_4, then "80,0"
        // at battery8 with "80%".
        System.setProperty("cipl.signal", "3");
        System.setProperty("cipl.battery", "45,1");
        try {
            PlaybackControlBar bar = live(0).controlBar;
            View signal = bar.findControlView(R.id.img_tc_signal);
            await(() -> background(signal) == R.drawable.ic_sig3);
            // the tuner reports its battery as it opens
            tuner.openSource("device", "0");
            View battery = bar.findControlView(R.id.img_battery_tuner);
            await(() -> background(battery) == R.drawable.battery_charging_4);
            System.setProperty("cipl.battery", "80,0");
            tuner.openSource("device", "0");
            await(() -> background(battery) == R.drawable.battery8);
            assertEquals("80%", ((TextView) bar.findControlView(R.id.text_battery_tuner)).getText().toString());
        } finally {
            // Cleared in finally so later tests see neither value.
            System.clearProperty("cipl.signal");
            System.clearProperty("cipl.battery");
        }
    }

    @Test
    public void filePlaysPausesSeeksAndEnds() throws Exception {
        File media = new File(app.getFilesDir(), "clip.ts");
        FileOutputStream out = new FileOutputStream(media);
        // 100 s at the stand-in's default byte rate
        out.write(new byte[5000000]);
        out.close();
        PlaybackActivity activity = start(new Intent(app, PlaybackActivity.class)
                .putExtra(PlaybackActivity.EXTRA_FILE_PATH, media.getPath()));
        PlaybackControlBar bar = activity.controlBar;
        CiplSession file = activity.session;
        assertFalse(activity.isPaused());

        bar.findControlView(R.id.btn_tc_rec_play_pause).performClick();
        assertTrue(activity.isPaused());
        assertEquals("paused", file.getString("state"));
        int duration = file.getValue("duration");
        bar.updateProgress();
        // The position one step after the bar's current one, scaled from the progress range to the
        // file's duration.
        int target = (bar.currentPosition + PlaybackControlBar.seekStep) * duration / PlaybackControlBar.progressMax;

        // DPAD right on the focused progress bar seeks a tenth on, and playback resumes there
        SeekBar progress = (SeekBar) bar.findControlView(R.id.pb_sb_progress);
        progress.setFocusableInTouchMode(true);
        assertTrue(progress.requestFocus());
        key(bar, progress, KeyEvent.KEYCODE_DPAD_RIGHT);
        int position = file.getValue("position");
        // Seeking lands within 1000 of the target and resumes playback.
        assertTrue(position >= target && position < target + 1000);
        assertFalse(activity.isPaused());
        // elapsed and remaining time, refreshed every second while playing
        TextView elapsed = (TextView) bar.findControlView(R.id.text_pb_time_prog);
        String before = elapsed.getText().toString();
        // A real sleep lets the file position move on, then idleFor fires the one-second refresh;
        // elapsed shows mm:ss and has changed, and the remaining time of the 100 s file shows
        // "-01:ss".
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(elapsed.getText().toString().matches("\\d\\d:\\d\\d") && !elapsed.getText().toString().equals(before));
        assertTrue(((TextView) bar.findControlView(R.id.text_pb_time_duration)).getText().toString().matches("-01:\\d\\d"));

        // a drag to the end runs the file out, which ends playback
        bar.progressListener.onStartTrackingTouch(progress);
        progress.setProgress(PlaybackControlBar.progressMax);
        bar.progressListener.onStopTrackingTouch(progress);
        await(activity::isFinishing);
    }

    @Test
    public void serviceUpdateRunsThroughServiceUpdateHandler() {
        PlaybackActivity activity = live(0);
        File cache = new File(activity.playerController.getCachePath());
        // Deleted so that its length afterwards shows the update wrote the cache.
        cache.delete();
        // LockUpdating shows a dialog, and UnlockUpdated dismisses it, sets serviceUpdated and
        // writes the cache.
        event(CiplContainer.mDefSessionStr, "", "CIPL_TVC_LockUpdating", "0");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        event(CiplContainer.mDefSessionStr, "", "CIPL_TVC_UnlockUpdated", "0");
        assertFalse(dialog.isShowing());
        assertTrue(activity.serviceUpdated);
        assertTrue(cache.length() > 0);

        // the next update is not ended by the first one's timeout
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        event(CiplContainer.mDefSessionStr, "", "CIPL_TVC_LockUpdating", "0");
        // The second lock comes 5 s after the first update ended; 6 s later, 11 s after the first,
        // the dialog still shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(dialog.isShowing());
    }

    @Test
    public void engineStatusIsShownAndLicenceFailureEndsPlayback() {
        PlaybackActivity activity = live(0);
        // A signal event with a text shows that text as a toast, and a licence failure ends at the
        // dialog.
        event(CiplContainer.mDefSessionStr, "", "CIPL_TVC_SignalChanged", "1", "Weak signal");
        assertEquals("Weak signal", ShadowToast.getTextOfLatestToast());
        event(CiplContainer.mDefSessionStr, "", "CIPL_SDK_LicenseFailed", "-3", "refused");
        endsAtTheDialog(activity);
    }

    @Test
    public void fileThatCannotBeOpenedEndsPlayback() {
        PlaybackActivity activity = start(new Intent(app, PlaybackActivity.class)
                .putExtra(PlaybackActivity.EXTRA_FILE_PATH, new File(app.getFilesDir(), "none.ts").getPath()));
        endsAtTheDialog(activity);
    }

    @Test
    public void fileWithoutItsSessionEndsPlaybackAndTheBarSeeksNothing() {
        // the engine holds a session of the record session's name already, so none is made
        container.getCiplMgr().createSession(CiplContainer.mSessionStr_Ex1, 0);
        PlaybackActivity activity = start(new Intent(app, PlaybackActivity.class).putExtra(PlaybackActivity.EXTRA_FILE_PATH, "/clip.ts"));
        SeekBar progress = (SeekBar) activity.controlBar.findControlView(R.id.pb_sb_progress);
        progress.setFocusableInTouchMode(true);
        assertTrue(progress.requestFocus());
        // With no file session, DPAD right on the progress bar has nothing to seek, and the
        // activity still ends at the dialog.
        key(activity.controlBar, progress, KeyEvent.KEYCODE_DPAD_RIGHT);
        endsAtTheDialog(activity);
    }

    @Test
    public void playRefusedForAnUnregisteredDeviceEndsAtTheDialog() {
        // the registration status check of the start screens; no registration is stored
        boolean[] checked = {false};
        container.getSession(CiplContainer.mDefSessionStr).registerListener = (result, code) -> checked[0] = true;
        container.getCiplMgr().registerPhoneNum(CiplContainer.mDefSessionStr, null);
        // Waits for the registration listener, so the status check has finished before playback
        // starts.
        await(() -> checked[0]);
        PlaybackActivity activity = live(0);
        // selected, not played
        assertEquals("stopped", playing(tuner, 0));
        assertTrue(activity.isPaused());
        assertEquals(app.getString(R.string.str_device_not_registered),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        endsAtTheDialog(activity);
    }

    @Test
    public void videoSurfaceIsHandedToTheEngine() {
        PlaybackActivity activity = live(0);
        Surface surface = new Surface();
        // A SurfaceHolder whose every method returns the new Surface.
        SurfaceHolder created = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{SurfaceHolder.class}, (proxy, method, args) -> surface);
        // Robolectric makes no surface: the view's callbacks get the one Android would make
        SurfaceView view = (SurfaceView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks())
            callback.surfaceCreated(created);
        // The session's window value is the surface's toString.
        assertEquals(surface.toString(), tuner.getString("window"));
    }

    @Test
    public void deviceBatteryFollowsAndroid() {
        PlaybackControlBar bar = live(0).controlBar;
        // Level 30 of scale 50 is 60%, and charging picks battery_charging_6.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 30)
                .putExtra(BatteryManager.EXTRA_SCALE, 50).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        idle();
        assertEquals("60%", ((TextView) bar.findControlView(R.id.text_battery)).getText().toString());
        assertEquals(R.drawable.battery_charging_6, background(bar.findControlView(R.id.img_battery)));
    }

    @Test
    public void serviceUpdateThatMovesTheServicePlaysItAgain() throws Exception {
        live(1);
        String name = tuner.show("service 1").getItem(0, 2);
        // the update finds a new service, listed first
        File services = new File(app.getFilesDir(), "services.txt");
        // Puts a new service at 466000 ahead of the usual list, so after the update the played
        // service moves from index 1 to 2 and plays again there.
        Files.write(services.toPath(), ("466000|0|News 24|0|64QAM/8K/192|Headlines|2026-12-17 08:00:00|2026-12-17 09:00:00|||\n"
                + new String(Files.readAllBytes(new File("stubs/engine/services.txt").toPath()), "UTF-8")).getBytes("UTF-8"));
        System.setProperty("cipl.services", services.getPath());
        try {
            event(CiplContainer.mDefSessionStr, "", "CIPL_PGD_ServiceUpdate", "0");
            event(CiplContainer.mDefSessionStr, "", "CIPL_TVC_UnlockUpdated", "0");
        } finally {
            System.clearProperty("cipl.services");
        }
        assertEquals(name, tuner.show("service 2").getItem(0, 2));
        assertEquals("playing", playing(tuner, 2));
    }

    @Test
    public void mediaFileOpenedFromAnotherAppPlays() throws Exception {
        File media = new File(app.getFilesDir(), "clip.ts");
        // 10 s at the stand-in's default byte rate
        Files.write(media.toPath(), new byte[500000]);
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(media), "video/mp2t");
        // The manifest routes ACTION_VIEW of video/mp2t files to PlaybackActivity; 500000 bytes
        // give a duration of 10000.
        assertEquals(PlaybackActivity.class.getName(), app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        PlaybackActivity activity = start(view);
        assertEquals(10000, (int) activity.session.getValue("duration"));
        assertEquals("playing", activity.session.getString("state"));
        assertFalse(activity.isPaused());
    }

    /**
     * Presses the latest alert dialog's positive button and checks that this finishes the
     * activity.
     */
    private static void endsAtTheDialog(PlaybackActivity activity) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }
}
