/*
 * Drives MainActivity under Robolectric over three services restored from a temporary file into
 * the shared container's default session, covering row contents and icons, tap to play, the sort
 * page, the favourites filter, the parental password and level, the long-press info popup and
 * tuner detach. setUp marks the tuner as set up and sorts by ID so rows follow the file's order,
 * and tearDown destroys the activity and resets the sort setting. start() waits until the list
 * adapter holds as many rows as the session has services, as the list may fill after the activity
 * is set up.
 */
package com.soldalio.dtmb.nercplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/**
 * The main screen, run against the engine stand-in with services stored for the run.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    // frequency|LCN|name|CA|constellation|present title|start|end|next title|start|end
    private static final String SERVICES = "474000|1|Alpha|0|64QAM/8K/192|News|2026-12-17 20:00:00|2026-12-17 21:00:00|Weather|2026-12-17 21:00:00|2026-12-17 21:15:00\n"
            + "482000|0|Zulu|2816|16QAM/2K/128||||||\n"
            + "490000|00.00|Bravo|-1|QPSK/8K/96|Film|2026-12-17 19:00:00|2026-12-17 21:00:00|||\n";
    private Application app;
    private CiplSession tuner;
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A static flag, set before any activity is built.
        AppSettings.tunerInitialized = true;
        tuner = CiplContainer.getCiplContainerInstance(app, null).getCiplSession();
        // "ID" keeps rows in file order, so index 0 is Alpha, 1 Zulu and 2 Bravo.
        tuner.setString("servicesort", "ID");
        store(SERVICES);
    }

    @After
    public void tearDown() {
        if (controller != null)
            controller.pause().stop().destroy();
        // The session comes from getCiplContainerInstance and is shared by every test, so its sort
        // setting is reset here.
        tuner.setString("servicesort", "Unknown");
    }

    private void store(String services) throws Exception {
        File file = File.createTempFile("services", ".txt");
        file.deleteOnExit();
        try (FileWriter out = new FileWriter(file)) {
            out.write(services);
        }
        // restorescan loads the services from the file as if they had been scanned, with no device
        // open.
        tuner.execute("restorescan " + file.getPath());
    }

    private MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ListAdapter adapter = list(activity).getAdapter();
        // Idles the main looper until the adapter's count matches nservice.
        await(() -> adapter.getCount() == tuner.getValue("nservice"));
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles, checks, then sleeps 10 ms, failing after five seconds; work posted to the main looper
     * runs between checks while background work gets time to finish.
     */
    private static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            idle();
            if (condition.getAsBoolean())
                return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            SystemClock.sleep(10);
        }
    }

    private static ListView list(MainActivity activity) {
        return (ListView) activity.findViewById(R.id.channel_list);
    }

    private static View row(ListView list, int position) {
        // Building the row with no view to reuse makes the adapter fill a new row from its current
        // data.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static int background(View view) {
        // The resource the background was inflated from, used to tell icon states apart.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    private static ArrayList<String> titles(ListView list) {
        ArrayList<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            names.add(text(row(list, i), R.id.title));
        return names;
    }

    @Test
    public void listShowsTheStoredServicesAndATapPlaysOne() {
        MainActivity activity = start();
        ListView list = list(activity);
        assertNull(shadowOf(activity).getNextStartedActivity());

        View alpha = row(list, 0);
        // Alpha's LCN 1 gives "1.", and channel_info joins the present programme's start and end
        // times with its title.
        assertEquals("1.", text(alpha, R.id.title_index));
        assertEquals("Alpha", text(alpha, R.id.title));
        assertEquals("20:00:00 - 21:00:00  News", text(alpha, R.id.channel_info));
        // free to air: no CA icon
        assertEquals(View.INVISIBLE, alpha.findViewById(R.id.ca_flag_icon).getVisibility());

        // LCN "0" and "00.00" hide the index; the CA icon tells authorized from not authorized
        View zulu = row(list, 1);
        assertEquals(View.GONE, zulu.findViewById(R.id.title_index).getVisibility());
        assertEquals(app.getString(R.string.str_no_program_data), text(zulu, R.id.channel_info));
        assertEquals(View.VISIBLE, zulu.findViewById(R.id.ca_flag_icon).getVisibility());
        // CA 2816 shows the authorized icon, while Bravo's -1 shows the not-authorized one.
        assertEquals(R.drawable.ic_ca_authorized, background(zulu.findViewById(R.id.ca_flag_icon)));
        View bravo = row(list, 2);
        assertEquals(View.GONE, bravo.findViewById(R.id.title_index).getVisibility());
        assertEquals(R.drawable.ic_ca_noauthorized, background(bravo.findViewById(R.id.ca_flag_icon)));
        // an ATSC tuner with the LCN setting off numbers the rows by position
        CiplContainer.setTunerType(CiplContainer.TUNER_TYPE_ATSC);
        AppLibHelper.settings.setProperty("lcn", "false");
        try {
            // Row 1 is then numbered from its position plus one.
            assertEquals("2.", text(row(list, 1), R.id.title_index));
        } finally {
            CiplContainer.setTunerType(CiplContainer.TUNER_TYPE_UNDEFINE);
            AppLibHelper.settings.setProperty("lcn", "true");
        }

        // commit writes at once, so the next row built reads the setting and shows "1 - Alpha".
        app.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putBoolean("show_number_and_name", true).commit();
        assertEquals("1 - Alpha", text(row(list, 0), R.id.title));

        list.performItemClick(bravo, 2, 2);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlaybackActivity.class.getName(), intent.getComponent().getClassName());
        // The intent carries the position clicked, 2 for Bravo, as the service index.
        assertEquals(2, intent.getIntExtra(PlaybackActivity.EXTRA_SERVICE_INDEX, -1));
    }

    @Test
    public void sortPageShowsThePlayedRowAndSortsByName() {
        MainActivity activity = start();
        // Current channel 1 is Zulu, so its sort row gets the pressed background and the others
        // the normal one.
        AppSettings.getInstance(app).setCurrentChannel(1);
        activity.findViewById(R.id.tab_sort).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.page_sort).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.page_channels).getVisibility());
        ListView sortList = (ListView) activity.findViewById(R.id.sort_list);
        assertEquals(R.drawable.channel_sort_press, background(row(sortList, 1)));
        assertEquals(R.drawable.channel_sort_normal, background(row(sortList, 0)));

        activity.findViewById(R.id.radioSortByName).performClick();
        // Sorting by name reorders both lists and sets servicesort to NAME; the pressed row then
        // moves with Zulu to index 2, so row 1 turns normal.
        await(() -> titles(list(activity)).toString().equals("[Alpha, Bravo, Zulu]"));
        assertEquals("[Alpha, Bravo, Zulu]", titles(sortList).toString());
        assertEquals("NAME", tuner.getString("servicesort"));
        assertEquals(R.drawable.channel_sort_normal, background(row(sortList, 1)));

        activity.findViewById(R.id.radioSortByLCN).performClick();
        // By LCN the order becomes Zulu ("0"), Alpha ("1"), Bravo ("00.00").
        await(() -> titles(sortList).toString().equals("[Zulu, Alpha, Bravo]"));
    }

    @Test
    public void sortPageChecksTheSavedOrder() {
        // The saved order is read when the screen starts, so the name button is checked without
        // any click.
        AppSettings.saveChannelSortType(app, CiplContainer.ST_NAME);
        MainActivity activity = start();
        activity.findViewById(R.id.tab_sort).performClick();
        assertTrue(((RadioButton) activity.findViewById(R.id.radioSortByName)).isChecked());
        assertFalse(((RadioButton) activity.findViewById(R.id.radioSortByLCN)).isChecked());
    }

    @Test
    public void favouriteFilterShowsOnlyTheFavourites() {
        // Column 0 of a service row is its id, the key stored in the favorites preferences.
        String zuluId = tuner.show("service 1").getItem(0, 0);
        app.getSharedPreferences("favorites", Context.MODE_PRIVATE).edit().putBoolean(zuluId, true).commit();
        MainActivity activity = start();
        ListView list = list(activity);
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.favorite_icon).getVisibility());
        assertEquals(View.INVISIBLE, row(list, 0).findViewById(R.id.favorite_icon).getVisibility());

        activity.findViewById(R.id.radio_show_favorite).performClick();
        // Only Zulu is left; tapping filtered row 0 still plays service index 1, Zulu's position
        // in the full list.
        assertEquals("[Zulu]", titles(list).toString());
        assertEquals(R.drawable.favorite_checked, background(row(list, 0).findViewById(R.id.favorite_icon)));
        list.performItemClick(null, 0, 0);
        assertEquals(1, shadowOf(activity).getNextStartedActivity().getIntExtra(PlaybackActivity.EXTRA_SERVICE_INDEX, -1));
        activity.findViewById(R.id.radio_show_all).performClick();
        assertEquals(3, list.getAdapter().getCount());
    }

    private static void answer(String password, String confirm) {
        // Fills the latest alert dialog; confirm is null for the dialog that asks only for the
        // saved password.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.editTextInputPassword)).setText(password);
        if (confirm != null)
            ((EditText) dialog.findViewById(R.id.editTextConfirmPassword)).setText(confirm);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void parentalPasswordIsSetThenVerifiedBeforeTheLevelIsSaved() {
        MainActivity activity = start();
        View parental = activity.findViewById(R.id.page_parental);
        activity.passwordButton.performClick();
        // An empty pair, then a mismatched pair, are refused with toasts, and the parental page
        // stays hidden until a matching pair is saved.
        answer("", "");
        assertEquals(app.getString(R.string.str_password_empty), ShadowToast.getTextOfLatestToast());
        answer("1234", "4321");
        assertEquals(app.getString(R.string.str_password_not_confirm), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, parental.getVisibility());
        answer("1234", "1234");
        assertEquals(app.getString(R.string.str_password_saved), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, parental.getVisibility());

        RadioButton zero = (RadioButton) activity.findViewById(R.id.level_0);
        RadioButton twelve = (RadioButton) activity.findViewById(R.id.level_12);
        // The level buttons act as one group: clicking 12 unchecks 0 and saves 12 under levelKey
        // in the "parental" preferences.
        zero.performClick();
        twelve.performClick();
        assertFalse(zero.isChecked());
        assertTrue(twelve.isChecked());
        assertEquals(12, app.getSharedPreferences("parental", Context.MODE_PRIVATE).getInt(activity.levelKey, -1));
        // 18 chooses its level too, and the engine gets the level chosen
        activity.findViewById(R.id.level_18).performClick();
        assertFalse(twelve.isChecked());
        assertEquals(18, (int) tuner.getValue("parentallevel"));

        // a new screen hands the saved level to the engine, and is blocked until the password is
        // given again
        tuner.setValue("parentallevel", 0);
        controller.pause().stop().destroy();
        activity = start();
        assertEquals(18, (int) tuner.getValue("parentallevel"));
        parental = activity.findViewById(R.id.page_parental);
        activity.passwordButton.performClick();
        // A wrong password toasts and keeps the page hidden, while the saved one shows it with
        // level 18 checked.
        answer("0000", null);
        assertEquals(app.getString(R.string.str_password_wrong), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, parental.getVisibility());
        answer("1234", null);
        assertEquals(View.VISIBLE, parental.getVisibility());
        assertTrue(((RadioButton) activity.findViewById(R.id.level_18)).isChecked());
    }

    @Test
    public void longPressShowsTheServiceInfo() {
        MainActivity activity = start();
        ListView list = list(activity);
        // Calls the list's long-click listener directly with a new row for Alpha.
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, 0), 0, 0);
        idle();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertNotNull(popup);
        assertTrue(popup.isShowing());
        View info = popup.getContentView();
        assertEquals("Alpha", text(info, R.id.service_name));
        assertEquals("20:00:00 - 21:00:00", text(info, R.id.current_event_time));
        assertEquals("News", text(info, R.id.current_event_description));
        assertEquals("21:00:00 - 21:15:00", text(info, R.id.next_event_time));
        assertEquals("Weather", text(info, R.id.next_event_description));
        assertEquals("64QAM/8K/192", text(info, R.id.text_constellation));
        assertEquals("474000", text(info, R.id.text_freq));
        // Alpha's CA 0 reads as Free to Air, and with no FEC in the data the not-available string
        // shows.
        assertEquals("Free to Air", text(info, R.id.text_service_info_encrypt));
        assertEquals(app.getString(R.string.str_not_available), text(info, R.id.text_fec));
    }

    @Test
    public void tunerDetachEmptiesTheListAndThumbnailsRedrawIt() {
        MainActivity activity = start();
        final boolean[] redrawn = {false};
        list(activity).getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                redrawn[0] = true;
            }
        });
        // Loading thumbnails over an empty feed list still notifies the list adapter, which the
        // observer records.
        ThumbnailLoader loader = new ThumbnailLoader(null, activity);
        loader.setFeedList(new ArrayList(), false);
        loader.loadThumbnails(0, -1);
        idle();
        assertTrue(redrawn[0]);

        // A USB detach broadcast empties the list and shows a toast, but the activity stays open.
        app.sendBroadcast(new Intent("android.hardware.usb.action.USB_DEVICE_DETACHED"));
        idle();
        assertEquals(0, list(activity).getAdapter().getCount());
        assertEquals(app.getString(R.string.str_tuner_detached), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }
}
