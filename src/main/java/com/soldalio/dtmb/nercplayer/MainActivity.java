package com.soldalio.dtmb.nercplayer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;


import java.util.ArrayList;

/**
 * The main screen: the channel list with its favourite filter, the sort page and the parental
 * control page, one shown at a time by the tab buttons. At start it asks the version service for
 * the latest version.
 */
public class MainActivity extends TvPlayerActivity implements VersionListener {
    public static String TAG = "MainActivity";

    ChannelPanel channelPanel = null;
    SortController sortController = null;
    /**
     * The engine's container; it sets and saves the service sort type.
     */
    CiplContainer container = null;
    /**
     * Preference key of the saved parental level.
     */
    String levelKey = "parental_level";
    /**
     * Set at start; a verified or newly set password clears it.
     */
    boolean passwordBlocked = true;
    View passwordButton = null;
    int selectedTab = 0;
    private ServiceInfoPopup serviceInfoPopup = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (this.isMemoryLost()) {
            Log.d(TAG, "onCreate, memory is lost, exit this activity");
            this.finish();
            return;
        }
        setContentView(R.layout.main);
        container = ciplContainer;
        channelPanel = new ChannelPanel(this, (ListView) findViewById(R.id.channel_list));
        sortController = new SortController(this, (ListView) findViewById(R.id.sort_list));
        bindViews();
        selectedTab = R.id.tab_channels;
        changePage(selectedTab);

        // A new user has no stored services: the welcome screen leads to the scan.
        Integer count = ciplSession == null ? null : ciplSession.getValue("nservice");
        if (count == null || count <= 0) {
            startActivity(new Intent(this, WelcomeActivity.class));
        }
        ciplContainer.getSession(CiplContainer.mDefSessionStr).versionListener = this;
        ciplContainer.checkVersionInfo(CiplContainer.mDefSessionStr);
    }

    /**
     * Called off the UI thread with the version service's answer: a version other than this
     * app's own shows a dialog whose OK opens the URL.
     */
    public void onVersionInfo(final String version, final String url) {
        try {
            if (version.equals(getPackageManager().getPackageInfo(getPackageName(), 0).versionName)) {
                return;
            }
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }
        runOnUiThread(new Runnable() {
            public void run() {
                new AlertDialog.Builder(MainActivity.this).setTitle(R.string.str_new_version).setMessage(version)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null).show();
            }
        });
    }

    private void bindViews() {
        findViewById(R.id.tab_channels).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectedTab = R.id.tab_channels;
                changePage(selectedTab);
            }
        });
        findViewById(R.id.tab_sort).setOnClickListener(new SortTabClickListener(this));
        ((RadioGroup) findViewById(R.id.show_filter)).setOnCheckedChangeListener(new ShowFilterListener(this));
        // The saved order's button is checked before its listener is set, which would sort again.
        ((RadioButton) findViewById(CiplContainer.ST_NAME.equals(AppSettings.getChannelSortType(this)) ? R.id.radioSortByName : R.id.radioSortByLCN)).setChecked(true);
        ((RadioGroup) findViewById(R.id.sort_type)).setOnCheckedChangeListener(new SortRadioListener(this));
        ((ListView) findViewById(R.id.channel_list)).setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                showServiceInfo((ChannelInfo) parent.getItemAtPosition(position));
                return true;
            }
        });

        passwordButton = findViewById(R.id.tab_parental);
        passwordButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onPasswordButtonClick();
            }
        });

        RadioButton level0 = (RadioButton) findViewById(R.id.level_0);
        RadioButton level10 = (RadioButton) findViewById(R.id.level_10);
        RadioButton level12 = (RadioButton) findViewById(R.id.level_12);
        RadioButton level14 = (RadioButton) findViewById(R.id.level_14);
        RadioButton level16 = (RadioButton) findViewById(R.id.level_16);
        RadioButton level18 = (RadioButton) findViewById(R.id.level_18);
        level0.setOnClickListener(new LevelZeroClickListener(this, level10, level12, level14, level16, level18));
        level10.setOnClickListener(new LevelTenClickListener(this, level0, level12, level14, level16, level18));
        level12.setOnClickListener(new LevelTwelveClickListener(this, level0, level10, level14, level16, level18));
        level14.setOnClickListener(new LevelFourteenClickListener(this, level0, level10, level12, level16, level18));
        level16.setOnClickListener(levelChooser(16, level0, level10, level12, level14, level18));
        level18.setOnClickListener(levelChooser(18, level0, level10, level12, level14, level16));
        // The saved level's button is checked, and the engine gets that level from the start.
        int level = PasswordManager.getInstance().getParentalLevel(this, levelKey);
        PasswordManager.getInstance().setParentalLevel(this, level);
        for (RadioButton button : new RadioButton[]{level0, level10, level12, level14, level16, level18})
            button.setChecked(button.getText().toString().equals(String.valueOf(level)));
    }

    /**
     * Chooses a level as the four level listeners do: clears the other buttons, sets the level, then
     * saves it under levelKey.
     */
    private View.OnClickListener levelChooser(final int level, final RadioButton... others) {
        return new View.OnClickListener() {
            public void onClick(View v) {
                for (RadioButton other : others)
                    other.setChecked(false);
                PasswordManager.getInstance().setParentalLevel(MainActivity.this, level);
                PasswordManager.getInstance().saveParentalLevel(MainActivity.this, levelKey);
            }
        };
    }

    /**
     * With no password yet it asks for a new one, while blocked it asks for the password, and
     * otherwise it opens the parental page. Both dialogs click this button again when they end.
     */
    private void onPasswordButtonClick() {
        String password = PasswordManager.getInstance().getPassword(this);
        if (password.isEmpty()) {
            View view = LayoutInflater.from(this).inflate(R.layout.password_set, null);
            new AlertDialog.Builder(this).setTitle(R.string.str_set_password).setView(view)
                    .setPositiveButton(android.R.string.ok, new SetPasswordDialogListener(this, view))
                    .setNegativeButton(android.R.string.cancel, null).show();
        } else if (passwordBlocked) {
            View view = LayoutInflater.from(this).inflate(R.layout.password_verify, null);
            new AlertDialog.Builder(this).setTitle(R.string.str_enter_password).setView(view)
                    .setPositiveButton(android.R.string.ok, new VerifyPasswordDialogListener(this, view))
                    .setNegativeButton(android.R.string.cancel, null).show();
        } else {
            selectedTab = R.id.tab_parental;
            changePage(selectedTab);
        }
    }

    /**
     * Shows the page of the given tab: the sort page, the parental page, or else the channel list.
     */
    public void changePage(int tab) {
        findViewById(R.id.page_channels).setVisibility(tab == R.id.tab_sort || tab == R.id.tab_parental ? View.GONE : View.VISIBLE);
        findViewById(R.id.page_sort).setVisibility(tab == R.id.tab_sort ? View.VISIBLE : View.GONE);
        findViewById(R.id.page_parental).setVisibility(tab == R.id.tab_parental ? View.VISIBLE : View.GONE);
        if (tab == R.id.tab_sort) {
            AppSettings settings = AppSettings.getInstance(this);
            sortController.select(settings.getChannelPosition(settings.getCurrentChannel()));
        }
    }

    public void onPasswordSetResult(boolean result, PasswordResult error) {
        int message;
        if (result) {
            message = R.string.str_password_saved;
        } else if (error == PasswordResult.PASSWORD_EMPTY) {
            message = R.string.str_password_empty;
        } else if (error == PasswordResult.PASSWORD_NOT_CONFIRM) {
            message = R.string.str_password_not_confirm;
        } else {
            message = R.string.str_password_wrong;
        }
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Opens the service info popup for one service of the list.
     */
    void showServiceInfo(ChannelInfo info) {
        serviceInfoPopup = showServiceInfo(serviceInfoPopup, ciplSession, channelPanel.getServices().indexOf(info));
    }

    @Override
    protected void onResume() {
        super.onResume();
        channelPanel.loadServices();
    }

    /**
     * Called by SysApplication.exitApp before this screen is finished: closes the popup and the
     * tuner.
     */
    public void prepareExit() {
        Log.i(TAG, "prepareExit");
        if (serviceInfoPopup != null && serviceInfoPopup.isShowing()) {
            serviceInfoPopup.dismiss();
        }
        if (container != null) {
            container.closeLivingTuner(TAG);
        }
    }

    /**
     * Called by DeviceDetachReceiver once the screens above this one are closed: the services
     * can no longer be played, so the list is emptied and the user told.
     */
    public void onTunerDetached() {
        Log.i(TAG, "onTunerDetached");
        if (serviceInfoPopup != null && serviceInfoPopup.isShowing()) {
            serviceInfoPopup.dismiss();
        }
        channelPanel.onServicesLoaded(new ArrayList());
        Toast.makeText(this, R.string.str_tuner_detached, Toast.LENGTH_LONG).show();
    }

    /**
     * Redraws the lists; it may be called off the UI thread (ThumbnailLoader).
     */
    public void refreshUi() {
        runOnUiThread(new Runnable() {
            public void run() {
                channelPanel.redraw();
                sortController.redraw();
            }
        });
    }
}
