package com.soldalio.dtmb.nercplayer;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Runs the engine's channel scan on the default session and shows its progress. At the scan's
 * end the services are updated (ServiceUpdateHandler 1 and 2) and the main screen shows them.
 */
public class ChannelScanActivity extends TvPlayerActivity implements ScanListener {

    private Button scanButton;
    private ProgressBar progressBar;
    private TextView percentText;
    private TextView servicesText;
    private TextView lockText;

    boolean scanning = false;

    public View.OnClickListener scanButtonListener = new ChannelScanClickListener(this);

    private void bindViews() {
        this.scanButton = (Button) this.findViewById(R.id.channel_scan_btn);
        this.progressBar = (ProgressBar) this.findViewById(R.id.scan_progress);
        this.percentText = (TextView) this.findViewById(R.id.scan_percent);
        this.servicesText = (TextView) this.findViewById(R.id.scan_services);
        this.lockText = (TextView) this.findViewById(R.id.scan_lock);

        this.scanButton.setOnClickListener(scanButtonListener);
        this.scanButton.requestFocus();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (this.isMemoryLost()) {
            Log.d("ChannelScanActivity", "onCreate, memory is lost, exit this activity");
            this.finish();
        } else {
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.channel_scan);

            this.handler = new ServiceUpdateHandler(this);
            this.bindViews();
            // Opened by the scan preparation's Scan button, so the scan starts at once.
            this.onScanButtonClick();
        }
    }

    /**
     * Starts a scan, or stops the one that is running.
     */
    public void onScanButtonClick() {
        if (scanning) {
            stopScan();
            return;
        }
        scanning = true;
        ciplContainer.getSession(CiplContainer.mDefSessionStr).scanListener = this;
        scanButton.setText(R.string.str_scan_stop);
        showProgress(0, 0, false);
        handler.sendEmptyMessage(4);
    }

    /**
     * Stops listening to the scan, so its progress and end are no longer shown or stored.
     */
    public void stopScan() {
        Log.i(TAG, "stop scan");
        scanning = false;
        SessionHolder holder = ciplContainer.getSession(CiplContainer.mDefSessionStr);
        if (holder.scanListener == this)
            holder.scanListener = null;
        scanButton.setText(R.string.str_scan_start);
    }

    private void showProgress(int percent, int programs, boolean locked) {
        progressBar.setProgress(percent);
        percentText.setText(getResources().getString(R.string.str_scan_percent, percent));
        servicesText.setText(getResources().getString(R.string.str_scan_services, programs));
        lockText.setText(locked ? R.string.str_scan_locked : R.string.str_scan_unlocked);
    }

    /**
     * Called on the engine's event thread, so the screen is updated on the UI thread.
     */
    @Override
    public void onScanProgress(final boolean end, final int progress, final int total,
            final boolean locked, final int programs) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (!scanning)
                    return;
                if (end) {
                    Log.i(TAG, "scan end");
                    stopScan();
                    handler.sendEmptyMessage(1);
                    handler.sendEmptyMessage(2);
                } else {
                    showProgress(total > 0 ? progress * 100 / total : 0, programs, locked);
                }
            }
        });
    }

    /**
     * Once the services are updated, the main screen is brought back to show them.
     */
    @Override
    public void updateServiceState(boolean updated) {
        super.updateServiceState(updated);
        if (updated) {
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setClass(this, MainActivity.class);
            startActivity(intent);
            finish();
        }
    }
}
