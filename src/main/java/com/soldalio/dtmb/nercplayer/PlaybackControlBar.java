/*
 * Builds and drives the on-screen playback controls of PlaybackActivity. There are two surfaces: a
 * full-screen control popup inflated from one layout, and a small corner popup used in mini mode.
 * Both are fed clock, battery, signal, volume and progress values. The constructor inflates both
 * layouts, binds the views (taking the mini or full copies of the clock, battery and signal
 * views), attaches the key, touch and gesture listeners, and opens a session from the shared
 * CiplContainer. Tuner mode adds the signal icon and a side channel list, while other modes use a
 * seek bar that reads and sets the session's position and duration. A handler times visibility:
 * scheduleHide posts message 3 after ten seconds, show re-arms it and queues messages 2 and 4,
 * hide removes 2 and 3, and setMiniMode rebinds the status views and replays the last stored
 * values into them.
 */
package com.soldalio.dtmb.nercplayer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.soldalio.cipl.Cipl;
import com.soldalio.cipl.CiplError;
import com.soldalio.cipl.CiplSession;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The package-private fields are open to the helper listeners and handler, each of which is
 * constructed with this instance.
 */
public class PlaybackControlBar {

    /**
     * Signal icons are indexed by level 0 to 4, and setSignalLevel falls back to index 2 for any
     * other level.
     */
    private static int[] signalIcons = {R.drawable.ic_sig0, R.drawable.ic_sig1, R.drawable.ic_sig2, R.drawable.ic_sig3, R.drawable.ic_sig4};
    /**
     * Eleven icons are indexed by battery capacity divided by ten, so 0 to 100 percent maps to 0
     * to 10; for example 57 percent gives index 5 and 100 gives index 10.
     */
    private static int[] batteryIcons = {R.drawable.battery0, R.drawable.battery1, R.drawable.battery2,
            R.drawable.battery3, R.drawable.battery4, R.drawable.battery5, R.drawable.battery6, R.drawable.battery7,
            R.drawable.battery8, R.drawable.battery9, R.drawable.battery10};
    /**
     * Charging counterparts of batteryIcons, indexed the same way.
     */
    private static int[] chargingBatteryIcons = {R.drawable.battery_charging_0, R.drawable.battery_charging_1,
            R.drawable.battery_charging_2, R.drawable.battery_charging_3, R.drawable.battery_charging_4, R.drawable.battery_charging_5,
            R.drawable.battery_charging_6, R.drawable.battery_charging_7, R.drawable.battery_charging_8, R.drawable.battery_charging_9,
            R.drawable.battery_charging_10};

    /**
     * Values written to the session's mute key and to the persisted mute setting; isMuted compares
     * the stored setting against muteValue.
     */
    private static int unmuteValue = 0;
    private static int muteValue = 1;
    /**
     * Scale of the progress seek bar, so positions are held as thousandths of the duration;
     * seekStep of 100 moves one tenth of it per key press.
     */
    public static int progressMax = 1000;
    public static int seekStep = 100;
    final String tag = this.getClass().getSimpleName();
    private CiplContainer container;
    Cipl cipl;
    CiplSession session;
    private TextView titleText = null;
    private TextView infoText = null;
    private ImageView signalIcon = null;
    private TextView batteryText = null;
    private ImageView batteryIcon = null;
    private TextView tunerBatteryText = null;
    private ImageView tunerBatteryIcon = null;
    private RelativeLayout bottomContainer = null;
    private LinearLayout ctrlBarContainer = null;
    private TextView progressTimeText = null;
    private TextView durationText = null;
    private SeekBar progressBar = null;
    private Button soundButton = null;
    private ImageButton recPlayButton = null;
    private Button chanInfoButton = null;
    private RelativeLayout topContainer = null;
    private ImageButton listCtrlBar = null;
    private RelativeLayout listContainerEx = null;
    private ListView channelList = null;
    private boolean listMode = false;
    private ImageButton popMenuButton = null;
    RelativeLayout ctrlSetupContainer = null;
    private TextView tunerInfoText = null;
    private TextView tunerStatusText = null;
    private RelativeLayout recLayout = null;
    private RelativeLayout chanInfoLayout = null;
    private RelativeLayout volumeLayout = null;
    private RelativeLayout dispLayout = null;
    private RelativeLayout subtitleContainer = null;
    private LinearLayout layoutCtrlBar = null;
    private RelativeLayout favoriteIconContainer = null;
    SeekBar volumeBar = null;
    private TextView timeText = null;
    /**
     * One third of the display height, the vertical drag distance that spans the full volume range
     * in onVolumeScroll.
     */
    private int maxVolumeMoveDistance = 0;
    private boolean tunerMode = false;
    private boolean miniMode = true;
    GestureDetector gestureDetector = null;
    View.OnKeyListener keyListener = new ControlKeyListener(this);
    private GestureDetector.OnGestureListener gestureListener = new GestureHandler(this);
    private Handler handler = new ControlMessageHandler(this);
    /**
     * While true, updateProgress leaves the seek bar alone; seekTo clears it after issuing the
     * seek.
     */
    boolean seeking = false;
    /**
     * Position on the 0 to progressMax scale that seekRelative steps from.
     */
    int currentPosition = 0;
    /**
     * Duration read from the session, cached between relative seeks and reset to 0 by seekTo so
     * the next seek reads it again.
     */
    int duration = 0;
    SeekBar.OnSeekBarChangeListener progressListener = new ProgressSeekListener(this);
    private View.OnClickListener soundClickListener = new SoundClickListener(this);
    private SeekBar.OnSeekBarChangeListener volumeSeekListener = new VolumeSeekListener(this);
    private boolean channelListShown = false;
    View.OnClickListener listButtonListener = new ListButtonClickListener(this);
    View.OnClickListener popMenuListener = new PopMenuClickListener(this);
    /**
     * Reset to 0 whenever hide dismisses the control popup.
     */
    int dismissCount = 0;
    View.OnClickListener signalClickListener = new SignalClickListener(this);
    private AudioManager audioManager;
    private int maxVolume = 0;
    int curVolume = 0;
    private RelativeLayout rootLayout;
    PopupWindow ctrlPopup;
    private RelativeLayout miniLayout;
    private PopupWindow miniPopup;
    /**
     * Last battery status and the battery it belonged to, kept so setMiniMode can replay them onto
     * rebound views; batteryIndex uses the same convention as onBatteryChanged, where 2 means the
     * tuner.
     */
    private BatteryStatus batteryStatus;
    private int batteryIndex = 2;
    /**
     * The battery pair setBatteryVisibility shows, replayed onto the views setMiniMode binds.
     */
    private int visibleBattery = 1;
    /**
     * Stream volume captured when a touch starts; volume scrolling is measured relative to it.
     */
    private int startVolume = 0;
    /**
     * Last signal level, replayed by setMiniMode.
     */
    private int signalLevel;
    Context context;

    /**
     * The order of steps matters. tunerMode, listMode and miniMode must be set before initViews,
     * which picks views by them, and initViews must run before requestButtonFocus and
     * setBatteryVisibility, which use the bound views. listMode starts equal to tunerMode, so the
     * list controls exist exactly when the channel list was bound.
     */
    public PlaybackControlBar(Context ctx, boolean tunerMode) {
        context = ctx;
        this.tunerMode = tunerMode;
        listMode = this.tunerMode;
        miniMode = AppSettings.isMiniMode(context);

        LayoutInflater inflate = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootLayout = (RelativeLayout) inflate.inflate(R.layout.playback_ctrl, null);
        miniLayout = (RelativeLayout) inflate.inflate(R.layout.playback_mini_pop, null);
        // The mini popup wraps its content and is only placed on screen by show or setMiniMode.
        miniPopup = new PopupWindow(miniLayout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        initViews();

        // The control popup fills the window and is focusable (last argument true), so key events
        // reach its views. A background drawable is set because older platform versions need one
        // before a PopupWindow dismisses on outside touches and the back key.
        ctrlPopup = new PopupWindow(rootLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        ctrlPopup.setAnimationStyle(R.style.AnimationPreview);
        ctrlPopup.setBackgroundDrawable(new BitmapDrawable());

        View view = rootLayout.findViewById(R.id.pb_ctrl_container);
        Log.i(tag, "mRootLayout: " + rootLayout + ", v: " + view);
        // This is the same key listener instance as the one attached to the buttons, list and seek
        // bar in initViews.
        view.setOnKeyListener(keyListener);

        requestButtonFocus();

        // The gesture detector is created before the touch listener is attached, so it exists by
        // the first touch.
        gestureDetector = new GestureDetector(gestureListener);
        rootLayout.setOnTouchListener(new ControlTouchListener(this));

        initSession();
        AppSettings appSettings = AppSettings.getInstance(context);
        // In tuner mode with a tuner battery, the saved battery type decides which pair is
        // visible; in every other case pair 1, the device battery, is shown.
        if (appSettings != null)
            setBatteryVisibility(tunerMode && AppLibHelper.hasTunerBattery() ? appSettings.getBatteryType(context) : 1);

        // Seeds the tuner battery views with the container's current tuner status, which also
        // becomes the status setMiniMode replays.
        if (container != null) {
            BatteryStatus batteryStatus = container.getTunerBatteryStatus();
            Log.d(tag, "Init tuner battery status, capacity: " + batteryStatus.getCapacity() + ", charging: " + batteryStatus.isCharging());
            // 2 selects the tuner battery
            onBatteryChanged(batteryStatus, 2);
        }
    }

    /**
     * Takes an absolute position in the same unit as the session's duration and writes it to the
     * session's position key. It then notifies the activity, clears seeking and redraws progress
     * from the session. With no session, the logged result stays CI_SOK and nothing is sent.
     */
    private void seekTo(long lNewPos) {
        Log.d(tag, "lNewPos: " + lNewPos);
        CiplError err = CiplError.CI_SOK;
        if (session != null)
            err = session.setValue("position", (int) lNewPos);
        Log.i(tag, "seek to info : " + err.toString());
        if (context != null && context instanceof PlaybackActivity) {
            ((PlaybackActivity) context).onSeekDone();
        }
        seeking = false;
        updateProgress();
        // Forces the next relative seek to read the duration from the session again.
        duration = 0;

        // Queues message 2, the same message show sends and hide removes.
        if (handler != null)
            handler.sendEmptyMessage(2);
    }

    /**
     * Steps the bar position by seekStep in the direction of the sign, clamped to 0..progressMax,
     * then scales it into session units. Example: from currentPosition 950 a forward step fails
     * 950 < 900 and jumps to 1000; a backward step from 50 fails 50 >= 100 and lands on 0.
     */
    private void seekRelative(long lstep) {
        long iNewPos = 0;
        if (lstep > 0) {
            if (currentPosition < progressMax - seekStep)
                iNewPos = currentPosition + seekStep;
            else
                iNewPos = progressMax;
        } else {
            if (currentPosition >= seekStep)
                iNewPos = currentPosition - seekStep;
            else
                iNewPos = 0;
        }
        // Reads the duration only when none is cached. If the session has none, duration stays 0
        // and the seek goes to position 0.
        if (duration == 0) {

            if (session != null && session.getValue("duration") != null) {
                duration = session.getValue("duration");
                Log.i(tag, "Duration -- " + duration);
            }

        }
        // Maps bar units to session units: 300 on the bar with a duration of 600000 seeks to 300 *
        // 600000 / 1000 = 180000. The product is computed in long because iNewPos is long.
        seekTo(iNewPos * duration / progressMax);

    }

    /**
     * Formats milliseconds as mm:ss, or as h:mm:ss from one hour up; 3723000 gives 1:02:03 and
     * 65000 gives 01:05. Negative times give --:--, and hours above 10 give --:--:--, so 10:59:59
     * still prints normally.
     */
    private String formatTime(int time) {
        String timeText = null;
        if (time < 0) {
            timeText = new String("--:--");
        } else {
            int seconds = (time / 1000) % 60;
            int minutes = (time / (1000 * 60)) % 60;
            int hours = (time / (1000 * 3600));

            if (hours > 0) {
                if (hours > 10) {
                    timeText = new String("--:--:--");
                    return timeText;
                }
                timeText = String.format("%d:%02d:%02d", hours, minutes, seconds);
            } else {
                timeText = String.format("%02d:%02d", minutes, seconds);
            }
        }
        return timeText;
    }

    /**
     * Takes the shared container, its manager and the session matching the mode: the default
     * session in tuner mode, the Ex1 session otherwise. If no session holder comes back, session
     * stays null and each session call in this class is skipped.
     */
    private void initSession() {
        container = CiplContainer.getCiplContainerInstance(null, CiplContainer.mDefSessionStr);
        cipl = container.getCiplMgr();
        SessionHolder sh = null;
        if (tunerMode) {
            sh = container.getSession(CiplContainer.mDefSessionStr);
        } else {
            sh = container.getSession(CiplContainer.mSessionStr_Ex1);
        }

        if (sh != null) {
            session = sh.session;
        }

        // Refreshes the mute button and volume bar from the persisted mute setting.
        updateMuteState();
    }

    /**
     * Requests focus for the list bar button in tuner mode and for the play button otherwise, so
     * D-pad navigation starts from it; the results are only logged.
     */
    private void requestButtonFocus() {
        if (tunerMode) {
            boolean bFocus = listCtrlBar.isFocusable();
            boolean bFocusTouch = listCtrlBar.isFocusableInTouchMode();
            boolean bOK = listCtrlBar.requestFocus();
            Log.i(tag, "<mListBtnBar> bFocus: " + bFocus + ", bFocusTouch: " + bFocusTouch + ", request focus -- bOK: " + bOK);
        } else {
            boolean bFocus = recPlayButton.isFocusable();
            boolean bFocusTouch = recPlayButton.isFocusableInTouchMode();
            boolean bOK = recPlayButton.requestFocus();
            Log.i(tag, "<mBtnRecPlay> bFocus: " + bFocus + ", bFocusTouch: " + bFocusTouch + ", request focus -- bOK: " + bOK);
        }
    }

    /**
     * Binds the views of the control layout, except that in mini mode the clock, battery and
     * signal views come from the mini popup layout. Status updates write through these fields, so
     * setMiniMode must rebind them when the mode changes. Also reads the maximum stream volume for
     * the volume bar and derives the volume drag distance from the display height, casting context
     * to PlaybackActivity.
     */
    private void initViews() {
        titleText = (TextView) findControlView(R.id.text_tc_chan_title);
        infoText = (TextView) findControlView(R.id.text_tc_chan_info);
        soundButton = (Button) findControlView(R.id.btn_tc_sound);
        soundButton.setOnClickListener(soundClickListener);
        volumeBar = (SeekBar) findControlView(R.id.pb_sb_sound_progress);

        audioManager = (AudioManager) (context.getSystemService(Context.AUDIO_SERVICE));
        maxVolume = audioManager.getStreamMaxVolume(AppLibHelper.getStreamType());
        volumeBar.setMax(maxVolume);

        updateMuteState();
        Log.i(tag, "maxVolume: " + maxVolume + ", curVolume: " + curVolume);
        Point pt = new Point();
        ((PlaybackActivity) context).getWindowManager().getDefaultDisplay().getSize(pt);
        // Example: a display 1920 pixels tall gives 640 pixels for a full-range volume drag.
        maxVolumeMoveDistance = pt.y / 3;
        Log.i(tag, "mMaxVolumeMoveDistance: " + maxVolumeMoveDistance);

        volumeBar.setOnSeekBarChangeListener(volumeSeekListener);
        recPlayButton = (ImageButton) findControlView(R.id.btn_tc_rec_play_pause);
        recPlayButton.setOnKeyListener(keyListener);

        chanInfoButton = (Button) findControlView(R.id.btn_tc_chan_info);
        findControlView(R.id.btn_tc_disp).setOnKeyListener(keyListener);
        findControlView(R.id.btn_tc_return).setOnKeyListener(keyListener);

        popMenuButton = (ImageButton) findControlView(R.id.btn_tc_pop_menu);
        popMenuButton.setOnClickListener(popMenuListener);

        popMenuButton.setOnKeyListener(keyListener);

        ctrlSetupContainer = (RelativeLayout) findControlView(R.id.ctrl_setup_container);
        topContainer = (RelativeLayout) findControlView(R.id.top_container);
        ctrlBarContainer = (LinearLayout) findControlView(R.id.ctrlbar_container);
        bottomContainer = (RelativeLayout) findControlView(R.id.pb_bottom_container);
        recLayout = (RelativeLayout) findControlView(R.id.rec_layout);
        chanInfoLayout = (RelativeLayout) findControlView(R.id.chan_info_layout);
        dispLayout = (RelativeLayout) findControlView(R.id.disp_layout);
        subtitleContainer = (RelativeLayout) findControlView(R.id.subtitle_container);
        volumeLayout = (RelativeLayout) findControlView(R.id.volume_layout);
        layoutCtrlBar = (LinearLayout) findControlView(R.id.layout_ctrl_bar);
        favoriteIconContainer = (RelativeLayout) findControlView(R.id.favorite_icon_container);

        if (miniMode) {
            timeText = (TextView) miniLayout.findViewById(R.id.timeText_mini);
            batteryText = (TextView) miniLayout.findViewById(R.id.text_battery_mini);
            batteryIcon = (ImageView) miniLayout.findViewById(R.id.img_battery_mini);

            tunerBatteryText = (TextView) miniLayout.findViewById(R.id.text_battery_tuner_mini);
            tunerBatteryIcon = (ImageView) miniLayout.findViewById(R.id.img_battery_tuner_mini);
        } else {
            timeText = (TextView) findControlView(R.id.timeText);
            batteryText = (TextView) findControlView(R.id.text_battery);
            batteryIcon = (ImageView) findControlView(R.id.img_battery);

            tunerBatteryText = (TextView) findControlView(R.id.text_battery_tuner);
            tunerBatteryIcon = (ImageView) findControlView(R.id.img_battery_tuner);
        }

        chanInfoLayout.setVisibility(View.INVISIBLE);
        if (!AppLibHelper.isFavoriteEnabled()) {
            favoriteIconContainer.setVisibility(View.INVISIBLE);
        }

        // Tuner mode hides the bottom progress area and moves the control bar above the bottom
        // margin. It binds the channel list and shows channel info only for DVB-T and DVB-T2
        // tuners, and only when that info is enabled.
        if (tunerMode) {

            if (miniMode) {
                signalIcon = (ImageView) miniLayout.findViewById(R.id.img_tc_signal_mini);
                signalIcon.setVisibility(View.VISIBLE);
            } else {
                signalIcon = (ImageView) findControlView(R.id.img_tc_signal);
                RelativeLayout signalLay = (RelativeLayout) findControlView(R.id.rl_tc_signal);

                if (AppLibHelper.isSignalInfoEnabled()) {
                    signalLay.setVisibility(View.VISIBLE);
                }
                signalLay.setOnClickListener(signalClickListener);
            }

            bottomContainer.setVisibility(View.GONE);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            params.addRule(RelativeLayout.ABOVE, R.id.bottom_margin);

            // Replaces the bar's layout rules so it sits centred above bottom_margin once the
            // progress area is gone.
            rootLayout.updateViewLayout(ctrlBarContainer, params);

            channelList = (ListView) findControlView(R.id.list_ctrl_channels);
            channelList.setOnKeyListener(keyListener);
            channelList.setOnFocusChangeListener(new ChannelListFocusListener(this));

            if (AppLibHelper.isChannelInfoEnabled() && (CiplContainer.getTunerType() == CiplContainer.TUNER_TYPE_DVBT2 || CiplContainer.getTunerType() == CiplContainer.TUNER_TYPE_DVBT)) {
                chanInfoLayout.setVisibility(View.VISIBLE);
            }

            if (!AppLibHelper.isFavoriteEnabled()) {
                favoriteIconContainer.setVisibility(View.INVISIBLE);
            }
        } else {
            // Playback of recordings uses the seek bar on the 0 to progressMax scale. On chips
            // whose name contains bcm, the bar is disabled.
            progressTimeText = (TextView) findControlView(R.id.text_pb_time_prog);
            durationText = (TextView) findControlView(R.id.text_pb_time_duration);

            progressBar = (SeekBar) findControlView(R.id.pb_sb_progress);
            progressBar.setOnSeekBarChangeListener(progressListener);
            progressBar.setMax(progressMax);

            progressBar.setOnKeyListener(keyListener);
            recPlayButton.setImageResource(R.drawable.btn_play);
            if (AppSettings.getInstance(context) != null && AppSettings.getChipName(context).contains("bcm")) {
                progressBar.setEnabled(false);
            }

            favoriteIconContainer.setVisibility(View.INVISIBLE);
        }

        listCtrlBar = (ImageButton) findControlView(R.id.list_ctrl_bar);

        // List mode is only true in tuner mode here, which is why channelList is used without a
        // null check. The list container and its bar button are aligned to the right edge, or to
        // the left with a mirrored icon when the list is configured on the left.
        if (listMode) {
            listContainerEx = (RelativeLayout) findControlView(R.id.list_ctrl_container_ex);
            listContainerEx.setVisibility(View.VISIBLE);
            // The list itself starts hidden; showChannelList slides it in.
            channelList.setVisibility(View.GONE);

            listCtrlBar.setVisibility(View.VISIBLE);
            listCtrlBar.setOnClickListener(listButtonListener);

            RelativeLayout.LayoutParams layoutParams = null;
            int rule = RelativeLayout.ALIGN_PARENT_RIGHT;
            if (AppLibHelper.isListOnLeft()) {
                rule = RelativeLayout.ALIGN_PARENT_LEFT;
                listCtrlBar.setImageResource(R.drawable.btn_list_bar_left);
            }

            layoutParams = (RelativeLayout.LayoutParams) listContainerEx.getLayoutParams();
            if (layoutParams != null) {
                layoutParams.addRule(rule);
                listContainerEx.setLayoutParams(layoutParams);
            }

            layoutParams = (RelativeLayout.LayoutParams) listCtrlBar.getLayoutParams();
            if (layoutParams != null) {
                layoutParams.addRule(rule);
                listCtrlBar.setLayoutParams(layoutParams);
            }

            listContainerEx.setOnTouchListener(new ListBarTouchListener(this));

        } else {
            if (listContainerEx != null)
                listContainerEx.setVisibility(View.GONE);
            if (listCtrlBar != null)
                listCtrlBar.setVisibility(View.GONE);
        }

        // setMiniMode toggles this container the same way when the mode changes later.
        View combineInfoContainer = findControlView(R.id.combine_info_container);
        if (miniMode) {
            combineInfoContainer.setVisibility(View.INVISIBLE);
        } else {
            combineInfoContainer.setVisibility(View.VISIBLE);
        }
    }

    final boolean canShowControls() {
        return AppLibHelper.canShowControls();
    }

    final void onPlayRequested() {
        PlaybackActivity activity = (PlaybackActivity) context;
        if (activity != null) {
            activity.onPlayRequested();
        }
    }

    final void onStopRequested() {
        PlaybackActivity activity = (PlaybackActivity) context;
        if (activity != null) {
            activity.onStopRequested();
        }
    }

    /**
     * A missing activity is treated as paused.
     */
    final boolean isActivityPaused() {
        PlaybackActivity activity = (PlaybackActivity) context;
        if (activity == null)
            return true;
        return activity.isPaused();
    }

    /**
     * Looks up views in the control layout only, so views of the mini popup are not found here.
     * Returns null for a missing root or a non-positive id.
     */
    public View findControlView(int id) {
        if (rootLayout == null || id <= 0) {
            return null;
        }
        return rootLayout.findViewById(id);
    }

    public void setControlBackground(int id, int resid) {
        View v = findControlView(id);
        if (v != null)
            v.setBackgroundResource(resid);
    }

    /**
     * A null listener also hides the view (GONE) and a non-null one shows it, so callers switch
     * buttons on and off through this method. Each call also re-hides the record layout when
     * recording is hidden, whatever id was passed.
     */
    public void setControlClickListener(int id, View.OnClickListener listener) {
        View v = findControlView(id);
        if (v != null) {
            if (listener == null) {
                v.setOnClickListener(null);
                v.setVisibility(View.GONE);
            } else {
                v.setOnClickListener(listener);
                v.setVisibility(View.VISIBLE);
            }
        }

        if (AppLibHelper.isRecordHidden()) {
            RelativeLayout relative = (RelativeLayout) findControlView(R.id.rec_layout);
            relative.setVisibility(View.GONE);
        }
    }

    /**
     * Stores the status and index for later replay, then updates the tuner pair when nWhichBattery
     * is 2 and the device pair otherwise. A negative capacity leaves the percent text unchanged,
     * and its icon index is -1 / 10, which is 0 in integer division. Example: capacity 73 while
     * charging shows 73% and chargingBatteryIcons[7].
     */
    public void onBatteryChanged(BatteryStatus status, int nWhichBattery) {
        Log.d(tag, "battery changed, capacity: " + status.getCapacity() + ", charging: " + status.isCharging() + ", nWhichBattery: " + nWhichBattery);
        batteryStatus = status;
        batteryIndex = nWhichBattery;
        boolean bIsInCharging = status.isCharging();
        int nBatteryPercent = (status.getCapacity() >= 0 ? status.getCapacity() : -1);
        String strBatteryPercent = "";
        if (nBatteryPercent >= 0) {
            strBatteryPercent = String.valueOf(nBatteryPercent) + "%";
        }

        // 2 selects the tuner battery, anything else the device battery
        if (2 == nWhichBattery) {
            if (tunerBatteryText != null && !strBatteryPercent.isEmpty()) {
                tunerBatteryText.setText(strBatteryPercent);
            }

            if (tunerBatteryIcon != null) {
                if (bIsInCharging)
                    tunerBatteryIcon.setBackgroundResource(chargingBatteryIcons[status.getCapacity() / 10]);
                else
                    tunerBatteryIcon.setBackgroundResource(batteryIcons[status.getCapacity() / 10]);
            }
        } else {
            if (batteryText != null && !strBatteryPercent.isEmpty()) {
                batteryText.setText(strBatteryPercent);
            }

            if (batteryIcon != null) {
                if (bIsInCharging)
                    batteryIcon.setBackgroundResource(chargingBatteryIcons[status.getCapacity() / 10]);
                else
                    batteryIcon.setBackgroundResource(batteryIcons[status.getCapacity() / 10]);
            }
        }
    }

    /**
     * A null argument leaves the corresponding text unchanged.
     */
    public void setTitleAndInfo(String title, String info) {
        if (title != null) {
            titleText.setText(title);
        }
        if (info != null) {
            infoText.setText(info);
        }
    }

    /**
     * Does nothing when the mode is unchanged. Otherwise it rebinds the clock, battery and signal
     * fields to the mini popup or to the control layout, and shows the mini popup or dismisses it.
     * It then replays stored state so the newly bound views are not left blank.
     */
    public void setMiniMode(boolean miniMode) {
        if (this.miniMode != miniMode) {
            this.miniMode = miniMode;

            View combineInfoContainer = findControlView(R.id.combine_info_container);
            if (this.miniMode) {
                timeText = (TextView) miniLayout.findViewById(R.id.timeText_mini);
                batteryText = (TextView) miniLayout.findViewById(R.id.text_battery_mini);
                batteryIcon = (ImageView) miniLayout.findViewById(R.id.img_battery_mini);

                tunerBatteryText = (TextView) miniLayout.findViewById(R.id.text_battery_tuner_mini);
                tunerBatteryIcon = (ImageView) miniLayout.findViewById(R.id.img_battery_tuner_mini);

                if (tunerMode) {
                    signalIcon = (ImageView) miniLayout.findViewById(R.id.img_tc_signal_mini);
                    signalIcon.setVisibility(View.VISIBLE);
                }

                // The first child of the activity content supplies the width used to anchor the
                // mini popup at the right edge, with a top y of 0.
                ViewGroup content = (ViewGroup) ((Activity) context).findViewById(android.R.id.content);
                View parent = content.getChildAt(0);

                combineInfoContainer.setVisibility(View.INVISIBLE);
                miniPopup.showAtLocation(miniLayout, Gravity.NO_GRAVITY, parent.getWidth() - miniPopup.getWidth(), 0);
                miniPopup.update();
            } else {
                timeText = (TextView) findControlView(R.id.timeText);
                batteryText = (TextView) findControlView(R.id.text_battery);
                batteryIcon = (ImageView) findControlView(R.id.img_battery);

                tunerBatteryText = (TextView) findControlView(R.id.text_battery_tuner);
                tunerBatteryIcon = (ImageView) findControlView(R.id.img_battery_tuner);

                if (tunerMode) {
                    signalIcon = (ImageView) findControlView(R.id.img_tc_signal);
                    RelativeLayout signalLay = (RelativeLayout) findControlView(R.id.rl_tc_signal);

                    if (AppLibHelper.isSignalInfoEnabled()) {
                        signalLay.setVisibility(View.VISIBLE);
                    }

                    signalLay.setOnClickListener(signalClickListener);
                }

                combineInfoContainer.setVisibility(View.VISIBLE);
                miniPopup.dismiss();
            }

            // Replay the visible battery pair and the last battery, clock and signal state so the
            // newly bound views show current values.
            setBatteryVisibility(visibleBattery);
            onBatteryChanged(batteryStatus, batteryIndex);
            updateClock();
            setSignalLevel(signalLevel);
        }
    }

    /**
     * Writes muteValue (1) or unmuteValue (0) to the session; bUpdate also persists the value, and
     * only the persisted value drives isMuted and updateMuteState.
     */
    public void setMute(boolean bMute, boolean bUpdate) {
        int nMuteValue = bMute ? PlaybackControlBar.muteValue : unmuteValue;
        if (session != null) {
            session.setValue("mute", nMuteValue);
        }

        if (bUpdate) {
            AppSettings.setMuteValue(context, nMuteValue);
        }
    }

    /**
     * Acts only in list mode and returns whether it did. It makes sure the control popup is up,
     * restarts the hide timer and selects the current channel's row. It slides the list in and the
     * bar button out from the configured side, then hides the top and control bar containers so
     * only the list remains.
     */
    public boolean showChannelList() {
        boolean bHandled = false;
        if (listMode) {
            listContainerEx.setVisibility(View.VISIBLE);

            // Unlike show, this places the popup at y 0 and skips adjustPopup.
            if (!ctrlPopup.isShowing()) {
                ctrlPopup.showAtLocation(rootLayout, Gravity.NO_GRAVITY, 0, 0);
                ctrlPopup.update();
            }

            scheduleHide();
            channelListShown = true;
            Animation animation = null;
            if (channelList != null) {
                AppSettings appSettings = AppSettings.getInstance(context);
                if (appSettings != null) {
                    int pos = appSettings.getChannelPosition(appSettings.getCurrentChannel());
                    Log.d(tag, "[showChannelList] pos:" + pos);
                    channelList.setSelection(pos);
                }

                if (AppLibHelper.isListOnLeft()) {
                    animation = AnimationUtils.loadAnimation(context, R.anim.slide_left_in_wait);
                    channelList.setAnimation(animation);
                } else {
                    animation = AnimationUtils.loadAnimation(context, R.anim.slide_right_in_wait);
                    channelList.setAnimation(animation);
                }
                channelList.setVisibility(View.VISIBLE);
            }

            if (AppLibHelper.isListOnLeft()) {
                animation = AnimationUtils.loadAnimation(context, R.anim.slide_left_out_wait);
                listCtrlBar.setAnimation(animation);
            } else {
                animation = AnimationUtils.loadAnimation(context, R.anim.slide_right_out_wait);
                listCtrlBar.setAnimation(animation);
            }

            listCtrlBar.setVisibility(View.GONE);
            topContainer.setVisibility(View.GONE);
            ctrlBarContainer.setVisibility(View.GONE);
            bHandled = true;
        }
        return bHandled;
    }

    /**
     * Records the volume at touch start so onVolumeScroll can add drag offsets to a fixed base;
     * the event is always reported as consumed.
     */
    public boolean onTouchStart(MotionEvent e) {
        startVolume = getVolume();
        curVolume = startVolume;

        return true;
    }

    /**
     * Converts the total vertical drag since the touch began into a volume offset. Example: with
     * maxVolume 15 and maxVolumeMoveDistance 640, dragging up 128 pixels gives 128 * 15 / 640 = 3
     * added to startVolume. The float result is truncated and clamped to 0..maxVolume. Returns
     * true only for a vertical move.
     */
    public boolean onVolumeScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        boolean bOK = false;
        // isMoveX is true when horizontal movement dominates. Volume changes only when vertical
        // movement is at least as large.
        boolean isMoveX = (Math.abs(distanceX) > Math.abs(distanceY));
        if (!isMoveX) {
            bOK = true;
            int vol = (int) ((e1.getY() - e2.getY()) * maxVolume / maxVolumeMoveDistance) + startVolume;
            vol = (vol >= 0) ? vol : 0;
            vol = (vol > maxVolume) ? maxVolume : vol;
            setVolume(vol);
        }

        return bOK;
    }

    /**
     * Always returns false, so the key goes on to other handlers. Enter returns at once, and Menu
     * posts message 3, the hide message, with no delay. Left and right seek only while the seek
     * bar holds focus, and every other key, handled or not, restarts the ten-second hide timer.
     */
    public boolean onControlKeyDown(View v, int keyCode, KeyEvent event) {
        Log.d(tag, "[onKeyDown] keyCode:" + keyCode);

        switch (keyCode) {
            case KeyEvent.KEYCODE_ENTER:
                return false;
            case KeyEvent.KEYCODE_ENVELOPE:
                PlaybackActivity activity = (PlaybackActivity) context;
                activity.onEnvelopeKey();
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (progressBar != null && progressBar.isFocused())
                    seekRelative(-1);
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (progressBar != null && progressBar.isFocused())
                    seekRelative(1);
                break;
            case KeyEvent.KEYCODE_MENU:
                handler.sendEmptyMessage(3);
                return false;
            default:
                break;
        }

        scheduleHide();
        return false;
    }

    /**
     * Stores the level even when no signal icon is bound, so setMiniMode can apply it later;
     * levels outside 0..4, such as -1, show the middle icon.
     */
    public void setSignalLevel(int signalLevel) {
        this.signalLevel = signalLevel;
        if (signalIcon != null) {
            if (signalLevel >= 0 && signalLevel <= 4) {
                signalIcon.setBackgroundResource(signalIcons[signalLevel]);
            } else {
                signalIcon.setBackgroundResource(signalIcons[2]);
            }
        }
    }

    public void setImageButtonResource(int idButton, int idResource) {
        ImageButton imageButton = (ImageButton) findControlView(idButton);
        if (imageButton != null) {
            imageButton.setImageResource(idResource);
        }
    }

    /**
     * Only the elapsed-time text is enabled or disabled; the seek bar is untouched.
     */
    public void setProgressEnabled(boolean bEnabled) {
        if (progressTimeText != null) {
            progressTimeText.setEnabled(bEnabled);
        }
    }

    /**
     * Reports whether the control popup is showing, which is also true when the controls are up
     * without the list.
     */
    public boolean isChannelListShowing() {
        return ctrlPopup.isShowing();
    }

    /**
     * Writes the current hour and minute and returns the seconds left in this minute. At 12:34:45
     * it returns 15, which show uses to time message 4 for 12:35:00.
     */
    public int updateClock() {
        SimpleDateFormat format = new SimpleDateFormat("HH:mm");
        Date date = new Date();
        String time = format.format(date);
        timeText.setText(time);

        return 60 - date.getSeconds();
    }

    /**
     * Sets the stream volume only when it differs, with the system volume UI shown, then returns
     * the volume read back from the stream, also stored in curVolume.
     */
    public int setVolume(int vol) {
        curVolume = getVolume();
        if (curVolume != vol) {
            audioManager.setStreamVolume(AppLibHelper.getStreamType(), vol, AudioManager.FLAG_SHOW_UI);
        }

        curVolume = getVolume();
        return curVolume;
    }

    /**
     * iTotal is the remaining time as updateProgress passes it, shown with a leading minus, so the
     * -1 from resetProgress turns into ---:--.
     */
    public void updateProgressText(int iCurrent, int iTotal) {
        if (progressTimeText != null) {
            try {
                String strProgTime = formatTime(iCurrent);
                progressTimeText.setText(strProgTime);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (durationText != null) {
            try {
                String strDurationTime = "-" + formatTime(iTotal);
                durationText.setText(strDurationTime);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void setPopMenuEnabled(boolean bEnabled) {
        if (popMenuButton != null) {
            popMenuButton.setEnabled(bEnabled);
        }
    }

    /**
     * Restarts the hide timer and makes the top and control bar containers visible. It opens the
     * control popup if needed at y 1, lets AppSettings adjust it, and in mini mode also places the
     * mini popup. In list mode the list bar button returns, but the list stays hidden until
     * showChannelList.
     */
    public void show() {
        scheduleHide();
        topContainer.setVisibility(View.VISIBLE);
        ctrlBarContainer.setVisibility(View.VISIBLE);

        if (!ctrlPopup.isShowing()) {
            ctrlPopup.showAtLocation(rootLayout, Gravity.NO_GRAVITY, 0, 1);
            AppSettings.adjustPopup(context, ctrlPopup);
            ctrlPopup.update();
        }

        if (miniMode) {
            ViewGroup content = (ViewGroup) ((Activity) context).findViewById(android.R.id.content);
            View parent = content.getChildAt(0);

            miniPopup.showAtLocation(miniLayout, Gravity.NO_GRAVITY, parent.getWidth() - miniPopup.getWidth(), 0);
            miniPopup.update();
        }

        handler.sendEmptyMessage(2);

        if (listMode) {
            listContainerEx.setVisibility(View.VISIBLE);
            listCtrlBar.setVisibility(View.VISIBLE);
            channelList.setVisibility(View.GONE);
        } else {
            if (listContainerEx != null) {
                listContainerEx.setVisibility(View.GONE);
            }
        }

        // Closes the setup panel and moves focus back to the main button each time the bar
        // appears.
        hideSetup();
        requestButtonFocus();
        int seconds = updateClock();
        // message 4 refreshes the clock at the next full minute
        handler.sendMessageDelayed(handler.obtainMessage(4), seconds * 1000);
    }

    /**
     * Shows the tuner pair only when nWhichBattery is 2 in tuner mode; any other combination shows
     * the device pair. The choice is stored so setMiniMode can reapply it after rebinding.
     */
    public void setBatteryVisibility(int nWhichBattery) {
        visibleBattery = nWhichBattery;
        batteryText.setVisibility(2 == nWhichBattery && tunerMode ? View.GONE : View.VISIBLE);
        batteryIcon.setVisibility(2 == nWhichBattery && tunerMode ? View.GONE : View.VISIBLE);

        tunerBatteryText.setVisibility(2 == nWhichBattery && tunerMode ? View.VISIBLE : View.GONE);
        tunerBatteryIcon.setVisibility(2 == nWhichBattery && tunerMode ? View.VISIBLE : View.GONE);
    }

    public void setRecEnabled(boolean bEnabled) {
        if (recPlayButton != null) {
            recPlayButton.setEnabled(bEnabled);
        }
    }

    /**
     * Acts only while the popup is showing. It removes pending messages 2 and 3 so neither fires
     * after dismissal, dismisses the popup and resets dismissCount; exceptions are caught and
     * printed.
     */
    public void hide() {
        if (ctrlPopup.isShowing()) {

            try {
                if (handler.hasMessages(2)) {
                    handler.removeMessages(2);
                }
                if (handler.hasMessages(3)) {
                    handler.removeMessages(3);
                }

                ctrlPopup.dismiss();

                dismissCount = 0;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Skipped with no session or while seeking is set, and it needs a non-negative position and a
     * positive duration. The bar value is computed in long because 1000 times a millisecond
     * position passes the int limit after about 36 minutes. Example: position 90000 of 600000 sets
     * the bar to 150 and the texts to 01:30 and -08:30.
     */
    public void updateProgress() {
        if (session == null)
            return;
        if (seeking)
            return;

        Integer pos = session.getValue("position");
        Integer max = session.getValue("duration");
        if (pos != null && pos >= 0 && max != null && max > 0 && progressBar != null) {
            long per = (long) progressMax * pos.intValue() / max.intValue();
            progressBar.setProgress((int) per);
            updateProgressText(pos, max - pos);
        }
    }

    /**
     * Zeroes the bar and blanks both time texts to dashes.
     */
    public void resetProgress() {
        if (progressBar != null) {
            progressBar.setProgress(0);
        }
        updateProgressText(-1, -1);
    }

    /**
     * Reads the current stream volume into curVolume and shows it on the volume bar unless muted.
     * When muted, the bar shows 0 and the mute icon is used, while curVolume still holds the real
     * volume.
     */
    public void updateMuteState() {
        curVolume = getVolume();
        if (!isMuted()) {
            soundButton.setBackgroundResource(R.drawable.btn_nomute);
            if (volumeBar != null) {
                volumeBar.setProgress(curVolume);
            }

            Log.i(tag, "set UnMute");

        } else {
            soundButton.setBackgroundResource(R.drawable.btn_mute);
            if (volumeBar != null) {
                volumeBar.setProgress(0);
            }
            Log.i(tag, "set Mute");
        }
    }

    public boolean isMuted() {
        return AppSettings.getMuteValue(context) == muteValue;
    }

    /**
     * Reads the volume of the stream type AppLibHelper selects, the same stream setVolume writes.
     */
    public int getVolume() {
        return audioManager.getStreamVolume(AppLibHelper.getStreamType());
    }

    public void hideSetup() {
        if (ctrlSetupContainer != null) {
            ctrlSetupContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Removes a pending hide, so the bar stays up until scheduleHide or hide is called again.
     */
    public void cancelHide() {
        if (handler.hasMessages(3)) {
            handler.removeMessages(3);
        }
    }

    /**
     * Replaces any pending hide with a fresh one ten seconds from now, so each call extends the
     * visible time.
     */
    public void scheduleHide() {
        // message 3 hides the control bar
        if (handler.hasMessages(3)) {
            handler.removeMessages(3);
        }

        handler.sendEmptyMessageDelayed(3, 10000L);
        Log.i(tag, "mHandler.sendEmptyMessageDelayed(HIDE_CONTROL_BAR, 10000);");
    }
}
