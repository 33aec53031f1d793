package com.soldalio.dtmb.nercplayer;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.soldalio.cipl.CSplitBlob;
import com.soldalio.cipl.CiplError;
import com.soldalio.cipl.CiplSession;

import java.util.ArrayList;

/**
 * Plays a service of the default session (tuner mode, int extra EXTRA_SERVICE_INDEX) or a media
 * file on the record session (String extra EXTRA_FILE_PATH, or the data of an ACTION_VIEW intent),
 * with PlaybackControlBar over it.
 * The engine reports on its own thread; its reports are handled here on the UI thread.
 */
public class PlaybackActivity extends TvPlayerActivity implements PlayerListener, ParentalListener, ServiceListCallback,
        Handler.Callback, View.OnClickListener, AdapterView.OnItemClickListener, PhoneRegisterListener,
        SurfaceHolder.Callback {
    public static final String EXTRA_SERVICE_INDEX = "service_index";
    public static final String EXTRA_FILE_PATH = "file_path";

    static final int MSG_FILE_EOF = 1;
    static final int MSG_SIGNAL_LEVEL = 2;
    static final int MSG_BATTERY = 3;
    static final int MSG_STATUS = 4;
    static final int MSG_ERROR = 5;
    static final int MSG_RELOAD = 6;
    static final int MSG_PARENTAL = 7;

    PlaybackControlBar controlBar = null;
    /**
     * The default session in tuner mode, the record session in file mode.
     */
    CiplSession session = null;
    StatusListener statusListener = null;
    ChannelListAdapter channelAdapter = null;
    private SessionHolder holder = null;
    private boolean tunerMode = true;
    private int serviceIndex = 0;
    /**
     * Shown over the picture while the engine blocks the programme for the parental level.
     */
    TextView blockedText = null;
    /**
     * The engine's row of the service playing: its channel id (column 0) for the favourite icon,
     * and its name and frequency to find it again after a service update.
     */
    private CSplitBlob serviceRow = null;
    private boolean paused = false;
    ServiceInfoPopup serviceInfoPopup = null;
    private final Handler uiHandler = new Handler(Looper.getMainLooper(), this);
    private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BatteryStatus status = new BatteryStatus();
            status.setLevel(intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) * 100 / intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100));
            status.setCharging(intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0) == BatteryManager.BATTERY_STATUS_CHARGING);
            // 1 selects the device battery
            controlBar.onBatteryChanged(status, 1);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isMemoryLost()) {
            Log.d(TAG, "onCreate, memory is lost, exit this activity");
            finish();
            return;
        }
        // The engine draws the video; the surface is what the bar shows over.
        SurfaceView surface = new SurfaceView(this);
        setContentView(surface);
        blockedText = new TextView(this);
        blockedText.setText(R.string.str_parental_blocked);
        blockedText.setGravity(Gravity.CENTER);
        blockedText.setVisibility(View.GONE);
        addContentView(blockedText, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        handler = new ServiceUpdateHandler(this);
        statusListener = new StatusForwarder(this);

        String path = getIntent().getData() != null ? getIntent().getData().getPath() : getIntent().getStringExtra(EXTRA_FILE_PATH);
        tunerMode = (path == null);
        if (tunerMode) {
            session = ciplSession;
            holder = ciplContainer.getSession(CiplContainer.mDefSessionStr);
        } else {
            // The living tuner is closed while a file plays on the record session.
            ciplContainer.closeLivingTuner(TAG);
            session = ciplContainer.createRecordSession();
            holder = ciplContainer.getSession(CiplContainer.mSessionStr_Ex1);
        }
        if (holder != null) {
            holder.playerListener = this;
            holder.parentalListener = this;
            holder.registerListener = this;
        }

        // Built after the record session, which the bar looks up in file mode.
        controlBar = new PlaybackControlBar(this, tunerMode);
        controlBar.setControlClickListener(R.id.btn_tc_return, this);
        registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (session == null) {
            uiHandler.obtainMessage(MSG_ERROR, R.string.str_playback_failed, 0).sendToTarget();
            return;
        }
        // The stored mute setting applies from the start.
        controlBar.setMute(controlBar.isMuted(), false);
        surface.getHolder().addCallback(this);

        if (tunerMode) {
            ListView list = (ListView) controlBar.findControlView(R.id.list_ctrl_channels);
            channelAdapter = new ChannelListAdapter(this, AppSettings.getInstance(this), R.layout.channel_item, 2);
            list.setAdapter(channelAdapter);
            list.setOnItemClickListener(this);
            controlBar.setControlClickListener(R.id.btn_tc_chan_info, this);
            controlBar.findControlView(R.id.favorite_icon_container).setOnClickListener(this);
            playService(getIntent().getIntExtra(EXTRA_SERVICE_INDEX, 0));
            playerController.reloadServices();
        } else {
            controlBar.setControlClickListener(R.id.btn_tc_rec_play_pause, this);
            CiplError err = session.openSource("file", path);
            Log.i(TAG, "open " + path + ": " + err);
            if (err.failed())
                uiHandler.obtainMessage(MSG_ERROR, R.string.str_playback_failed, 0).sendToTarget();
            else
                play();
        }

        // Shown once the window is attached.
        getWindow().getDecorView().post(new Runnable() {
            public void run() {
                if (controlBar.canShowControls())
                    controlBar.show();
            }
        });
    }

    /**
     * Selects the service with this index of the default session and plays it.
     */
    void playService(int index) {
        serviceIndex = index;
        AppSettings.getInstance(this).setCurrentChannel(index);
        CiplError err = session.select("service", index);
        Log.i(TAG, "select service " + index + ": " + err);
        CSplitBlob blob = session.show("service " + index);
        if (blob != null) {
            serviceRow = blob;
            controlBar.setTitleAndInfo(blob.getItem(0, 2), blob.getItem(0, 1));
        }
        showFavorite(false);
        play();
    }

    /**
     * A refused play leaves the engine as it was: paused, until the user plays again.
     */
    private void play() {
        paused = session.execute("play").failed();
    }

    /**
     * The index of the service playing in the engine's list now, found by its name and frequency
     * (columns 2 and 3); its old index when the list no longer holds it.
     */
    private int findService() {
        CSplitBlob services = session.show("service");
        for (int i = 0; services != null && serviceRow != null && i < services.getNumberRows(); i++) {
            if (serviceRow.getItem(0, 2).equals(services.getItem(i, 2)) && serviceRow.getItem(0, 3).equals(services.getItem(i, 3)))
                return i;
        }
        return serviceIndex;
    }

    @Override
    public void onServicesLoaded(ArrayList services) {
        channelAdapter.setChannels(services);
        channelAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The list holds every service in the engine's order, so the row is the service index.
        playService(position);
        controlBar.scheduleHide();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_tc_return)
            onStopRequested();
        else if (v.getId() == R.id.btn_tc_chan_info)
            showServiceInfo();
        else if (v.getId() == R.id.favorite_icon_container)
            showFavorite(true);
        else
            onPlayRequested();
    }

    /**
     * Play/pause toggles between playing and paused.
     */
    public void onPlayRequested() {
        if (paused) {
            play();
            // Restarts the progress refresh, which stops while paused.
            controlBar.show();
        } else {
            session.execute("pause");
            paused = true;
        }
    }

    public void onStopRequested() {
        if (session != null)
            session.execute("stop");
        finishPlayback();
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * A seek while paused resumes playback at the new position.
     */
    public void onSeekDone() {
        if (paused)
            onPlayRequested();
    }

    public void onEnvelopeKey() {
        showServiceInfo();
    }

    /**
     * Opens the service info popup for the service playing.
     */
    void showServiceInfo() {
        serviceInfoPopup = showServiceInfo(serviceInfoPopup, session, serviceIndex);
    }

    /**
     * Shows whether the service playing is a favourite; with mark, it is marked or unmarked first.
     */
    private void showFavorite(boolean mark) {
        FavoriteStore favorites = FavoriteStore.getInstance(this);
        String channelId = serviceRow == null ? "" : serviceRow.getItem(0, 0);
        if (mark)
            favorites.setFavorite(channelId, !favorites.isFavorite(channelId));
        controlBar.setControlBackground(R.id.favorite_icon_container,
                favorites.isFavorite(channelId) ? R.drawable.favorite_checked : R.drawable.favorite_unchecked);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN && controlBar != null && controlBar.canShowControls()) {
            controlBar.show();
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_MENU)
                && controlBar != null && controlBar.canShowControls()) {
            controlBar.show();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    // The video surface, on the UI thread: the engine draws the session's video on it while it exists.

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        Log.i(TAG, "display window: " + ciplMgr.setDisplayWindow(holder.sessionName, "", surfaceHolder.getSurface()));
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        ciplMgr.setDisplayWindow(holder.sessionName, "", null);
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_FILE_EOF:
                finishPlayback();
                break;
            case MSG_SIGNAL_LEVEL:
                controlBar.setSignalLevel(msg.arg1);
                break;
            case MSG_BATTERY:
                // 2 selects the tuner battery
                controlBar.onBatteryChanged((BatteryStatus) msg.obj, 2);
                break;
            case MSG_STATUS:
                statusListener.onStatusChanged((String) msg.obj);
                break;
            case MSG_ERROR:
                new AlertDialog.Builder(this).setMessage(msg.arg1).setCancelable(false)
                        .setPositiveButton(android.R.string.ok, new DialogClickListener(this)).show();
                break;
            case MSG_RELOAD:
                playerController.reloadServices();
                break;
            case MSG_PARENTAL:
                blockedText.setVisibility(msg.arg1 == 1 ? View.VISIBLE : View.GONE);
                break;
            case PlayerController.EVENT_SERVICES_UPDATED:
                // The updated list may have moved the service: it is found and selected again.
                if (tunerMode)
                    playService(findService());
                break;
            default:
                return false;
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        uiHandler.removeCallbacksAndMessages(null);
        if (serviceInfoPopup != null && serviceInfoPopup.isShowing())
            serviceInfoPopup.dismiss();
        if (controlBar != null) {
            controlBar.hide();
            unregisterReceiver(batteryReceiver);
            if (holder != null && holder.playerListener == this)
                holder.playerListener = null;
            if (holder != null && holder.parentalListener == this)
                holder.parentalListener = null;
            if (holder != null && holder.registerListener == this)
                holder.registerListener = null;
            if (tunerMode) {
                ciplContainer.pauseLivingTuner(TAG);
            } else {
                ciplContainer.destoryRecordSession();
                ciplContainer.restoreLivingTuner(TAG);
            }
        }
        super.onDestroy();
    }

    // Engine reports, on the engine's thread.

    @Override
    public void onFileEof() {
        uiHandler.sendEmptyMessage(MSG_FILE_EOF);
    }

    @Override
    public void onSignalReport(String level, String quality) {
        Log.d(TAG, "signal level: " + level + ", quality: " + quality);
        uiHandler.obtainMessage(MSG_SIGNAL_LEVEL, Integer.parseInt(level), 0).sendToTarget();
    }

    @Override
    public void onParentalBlock() {
        uiHandler.obtainMessage(MSG_PARENTAL, 1, 0).sendToTarget();
    }

    @Override
    public void onParentalPass() {
        uiHandler.obtainMessage(MSG_PARENTAL, 0, 0).sendToTarget();
    }

    @Override
    public void onBatteryChanged(BatteryStatus status) {
        uiHandler.obtainMessage(MSG_BATTERY, status).sendToTarget();
    }

    @Override
    public void onSignalChanged(String message) {
        uiHandler.obtainMessage(MSG_STATUS, message).sendToTarget();
    }

    @Override
    public void onServiceUpdate() {
        // message 4 runs the scanner
        handler.sendEmptyMessage(4);
    }

    @Override
    public void onLockUpdating() {
        // message 1 starts the service update
        handler.sendEmptyMessage(1);
    }

    @Override
    public void onUnlockUpdated() {
        // message 2 finishes the service update
        handler.sendEmptyMessage(2);
    }

    @Override
    public void onServiceInfoUpdated() {
        uiHandler.sendEmptyMessage(MSG_RELOAD);
    }

    @Override
    public void onServiceResorting() {
        uiHandler.sendEmptyMessage(MSG_RELOAD);
    }

    @Override
    public void onDeviceOpTimeout() {
        uiHandler.obtainMessage(MSG_ERROR, R.string.str_device_timeout, 0).sendToTarget();
    }

    @Override
    public void onLicenseFailed(String sessionName, int reason, String path) {
        Log.i(TAG, "license failed: " + sessionName + ", " + reason + ", " + path);
        uiHandler.obtainMessage(MSG_ERROR, R.string.str_license_failed, 0).sendToTarget();
    }

    /**
     * The session's registration reports reach this screen only when a play is refused because the
     * device is not registered; the registration screens take the others while they are in front.
     */
    @Override
    public void onPhoneRegisterReturn(int result, String code) {
        Log.i(TAG, "register failed: " + result + ", " + code);
        uiHandler.obtainMessage(MSG_ERROR, R.string.str_device_not_registered, 0).sendToTarget();
    }

    @Override
    public void onDeinitialEnd(String sessionName, int err) {
        Log.d(TAG, "deinitial end: " + sessionName + ", " + err);
    }

    @Override
    public void onVideoSizeChanged(int width, int height) {
        Log.d(TAG, "video size: " + width + "x" + height);
    }

    @Override
    public void onVideoInfoReady() {
        Log.d(TAG, "video info ready");
    }

    @Override
    public void onAudioInfoReady() {
        Log.d(TAG, "audio info ready");
    }

    @Override
    public void onStreamTimeUpdated() {
        Log.d(TAG, "stream time: " + ciplContainer.getStreamTime());
    }

    @Override
    public void onSignalInfo(String info) {
        Log.d(TAG, "signal info: " + info);
    }

    @Override
    public void onFirstVideoFrame() {
        Log.d(TAG, "first video frame");
    }

    @Override
    public void onFirstAudioFrame() {
        Log.d(TAG, "first audio frame");
    }
}
