/*
 * Runs CiplContainer and its engine session over a services file written for each test: opening
 * the source ends init, a scan reports progress and finds the listed services, and the tests cover
 * sorting, storing and restoring a scan, closing and pausing the tuner, the extra sessions and
 * event routing. A Recorder put on the default session's holder turns each listener call into a
 * string on one queue, and next() takes them in order with a five-second wait, so a test checks
 * both which callbacks arrive and in what order. The cipl.services property points the engine at
 * the file and is put back in tearDown.
 */
package com.soldalio.dtmb.nercplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.soldalio.cipl.CSplitBlob;
import com.soldalio.cipl.Cipl;
import com.soldalio.cipl.CiplCallback;
import com.soldalio.cipl.CiplError;
import com.soldalio.cipl.CiplSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class EngineTest {
    static final String DEF = CiplContainer.mDefSessionStr;
    /**
     * Filled by callback threads and read by the test thread, so a blocking queue lets next() wait
     * for events that arrive later.
     */
    final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
    Context context;
    CiplContainer container;
    CiplSession session;
    String servicesSetting;

    /**
     * Implements every listener the holder takes plus the engine callback; most entries start with
     * the recorder's name, so a test can tell which session's listener fired.
     */
    class Recorder implements InitEndListener, ScanListener, ServiceListener, PhoneRegisterListener,
            VersionListener, ProgramListener, CiplCallback {
        final String name;

        Recorder(String name) {
            this.name = name;
        }

        public void onInitEnd(String s, int err) { events.add(name + " init " + s + " " + err); }
        public void onScanProgress(boolean end, int p, int t, boolean l, int n) { events.add("scan " + end + " " + p + "/" + t + " " + l + " " + n); }
        public void onServiceChanged() { events.add(name + " changed"); }
        public void onServiceChanging() { events.add(name + " changing"); }
        public void onPhoneRegisterReturn(int r, String c) { events.add("register " + r + " " + c); }
        public void onVersionInfo(String v, String u) { events.add("version " + v + " " + u); }
        public void onProgramUpdate() { events.add(name + " program"); }
        /**
         * Records the event name, the array's second element, with the name of the thread that
         * delivered it.
         */
        public void eventCallback(String[] p) { events.add(p[1] + " " + Thread.currentThread().getName()); }
        public void subtitleCallback(int[] w, int i, int k, int d, boolean e) { }
        public void videoFrameCallback(String s, long[] i, int w, int h, int[] p) { }
    }

    @Before
    public void setUp() throws Exception {
        File services = File.createTempFile("services", ".txt");
        FileWriter out = new FileWriter(services);
        // The header line is not counted, since the scan finds three services; the LCNs 2, 1 and 3
        // make file order Zeta, Alpha, Mid, name order Alpha, Mid, Zeta, and LCN order Alpha,
        // Zeta, Mid.
        out.write("# test services\n"
                + "474000|2|Zeta|0|64QAM/8K/192|News|2026-12-17 08:00:00|2026-12-17 09:00:00|||\n"
                + "474000|1|Alpha|-1|16QAM/2K/96|||||||\n"
                + "482000|3|Mid|2816|QPSK/8K/128|||||||\n");
        out.close();
        // setProperty returns the earlier value, kept so tearDown can put it back.
        servicesSetting = System.setProperty("cipl.services", services.getPath());
        context = RuntimeEnvironment.getApplication();
        // Built directly rather than through getCiplContainerInstance, so each test gets its own
        // container and session.
        container = new CiplContainer(context, null);
        session = container.getCiplSession();
        SessionHolder holder = container.getSession(DEF);
        Recorder recorder = new Recorder("live");
        holder.setInitEndListener(recorder);
        // Some listeners are fields and some have setters; all go on the default session's holder.
        holder.scanListener = recorder;
        holder.serviceListener = recorder;
        holder.programListener = recorder;
        holder.setPhoneRegisterListener(recorder);
        holder.versionListener = recorder;
    }

    @After
    public void tearDown() {
        // A null earlier value means the property was unset, so it is cleared; System.setProperty
        // throws on a null value.
        if (servicesSetting == null)
            System.clearProperty("cipl.services");
        else
            System.setProperty("cipl.services", servicesSetting);
    }

    String next() throws InterruptedException {
        // poll gives null after five seconds with nothing queued, and the assertion then fails
        // with "no event".
        String event = events.poll(5, TimeUnit.SECONDS);
        assertNotNull("no event", event);
        return event;
    }

    void openAndScan() throws InterruptedException {
        assertTrue(session.openSource("device", "0").succeeded());
        assertTrue(session.waitFor("device").succeeded());
        assertEquals("live init " + DEF + " 0", next());
        assertTrue(session.execute("soldalio").succeeded());
        // Each progress entry reads end flag, step/total, flag, count: 474000 holds two services
        // and 482000 adds one, giving 2 then 3, and the closing entry carries zeros.
        assertEquals("scan false 1/2 true 2", next());
        assertEquals("scan false 2/2 true 3", next());
        assertEquals("scan true 0/0 false 0", next());
    }

    String names() {
        // show("service") gives one row per service, and column 2 holds the name.
        CSplitBlob all = session.show("service");
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < all.getNumberRows(); i++)
            b.append(all.getItem(i, 2)).append(' ');
        return b.toString().trim();
    }

    @Test
    public void instanceOpensTheEngineOnce() {
        CiplContainer first = CiplContainer.getCiplContainerInstance(context, null);
        // The second call returns the same container, so its argument opens nothing new.
        assertSame(first, CiplContainer.getCiplContainerInstance(context, "other"));
        assertEquals("20ismypath", first.getCiplMgr().getMgrEnv("MyPathname"));
        assertEquals("", first.getExpirationTime());
        assertNotNull(first.getCiplSession().show("license"));
        assertEquals(AppSettings.getConfigPath(context), session.getString("configpath"));
    }

    @Test
    public void openSourceEndsInitAndScanFindsTheServicesFile() throws Exception {
        openAndScan();
        assertEquals(Integer.valueOf(3), session.getValue("nservice"));
        CSplitBlob first = session.show("service 0");
        // Service 0 is Zeta, the first line of the file, so its LCN column reads 2 and its
        // constellation ends in 192; only Zeta has a present programme, so service 1 has no
        // programmepresent row.
        assertEquals("2", first.getItem(0, 1));
        assertEquals("192", first.getItem(0, 4).split("/")[2]);
        assertEquals("0", first.getItem(0, 7));
        assertEquals("News", session.show("programpresent 0").getItem(0, 0));
        assertEquals(0, session.show("programpresent 1").getNumberRows());
    }

    @Test
    public void sortTypeOrdersTheServicesAndIsSaved() throws Exception {
        openAndScan();
        // Setting the sort type both reorders the engine's services and saves the choice in
        // AppSettings.
        container.setChannelSortType(DEF, CiplContainer.ST_NAME);
        assertEquals("NAME", container.getChannelSortType(DEF));
        assertEquals("NAME", AppSettings.getChannelSortType(context));
        assertEquals("Alpha Mid Zeta", names());
        container.setChannelSortType(DEF, CiplContainer.ST_LCN);
        assertEquals("Alpha Zeta Mid", names());
    }

    @Test
    public void scanIsStoredAndRestoredAtTheCachePath() throws Exception {
        openAndScan();
        String path = File.createTempFile("scan", ".cache").getPath();
        assertTrue(session.setCachePath(path).succeeded());
        assertTrue(session.storeScan().succeeded());
        // A second container loads the stored scan without scanning: all three services and the
        // present programme's start time come back, while a path with no file fails.
        CiplSession other = new CiplContainer(context, null).getCiplSession();
        assertTrue(other.execute("restorescan " + path).succeeded());
        assertEquals(Integer.valueOf(3), other.getValue("nservice"));
        // Characters 11 to 19 take the hh:mm:ss part of the stored start time.
        assertEquals("08:00:00", other.show("programpresent 0").getItem(0, 2).substring(11, 19));
        assertTrue(other.execute("restorescan " + path + ".none").failed());
    }

    @Test
    public void deviceIndexMatchesNameAndFrontend() {
        // The tuner type is static, so it is saved here and set back in finally for later tests.
        int type = CiplContainer.getTunerType();
        Cipl cipl = container.getCiplMgr();
        try {
            CiplContainer.setTunerType(CiplContainer.TUNER_TYPE_DVBT);
            // With DVB-T the device is found at index 0; an unknown name gives -1, and so does
            // DVB-T2 for the same device.
            assertEquals(0, CiplContainer.getDeviceIndex(context, cipl));
            assertEquals(-1, CiplContainer.getDeviceIndex(cipl, "Other Tuner", 1));
            CiplContainer.setTunerType(CiplContainer.TUNER_TYPE_DVBT2);
            assertEquals(-1, CiplContainer.getDeviceIndex(context, cipl));
        } finally {
            CiplContainer.setTunerType(type);
        }
    }

    @Test
    public void livingTunerClosesPausesAndRestores() throws Exception {
        openAndScan();
        // Selecting gives changing then changed. A pause after close leaves the state closed;
        // restore plays again and fires changed, and only then does pause give paused.
        assertTrue(session.select("service", 1).succeeded());
        assertEquals("live changing", next());
        assertEquals("live changed", next());
        container.closeLivingTuner("test");
        assertEquals("closed", session.getString("state"));
        container.pauseLivingTuner("test");
        assertEquals("closed", session.getString("state"));
        container.restoreLivingTuner("test");
        assertEquals("playing", session.getString("state"));
        assertEquals("live changed", next());
        container.pauseLivingTuner("test");
        assertEquals("paused", session.getString("state"));
    }

    @Test
    public void extraSessionsAreCreatedOnceAndDestroyed() {
        // The record session lives under mSessionStr_Ex1 and a second create while it exists gives
        // null; after destroy the holder is gone and the old session answers null, and the GTN
        // session uses mSessionStr_Ex2.
        CiplSession record = container.createRecordSession();
        SessionHolder holder = container.getSession(CiplContainer.mSessionStr_Ex1);
        assertSame(record, holder.session);
        assertNull(container.createRecordSession());
        assertSame(holder, container.getSession(CiplContainer.mSessionStr_Ex1));
        container.destoryRecordSession();
        assertNull(container.getSession(CiplContainer.mSessionStr_Ex1));
        assertNull(record.getString("servicesort"));
        assertNotNull(container.createGTNSession());
        container.destoryGTNSession();
        assertNull(container.getSession(CiplContainer.mSessionStr_Ex2));
        // Once destroyed, the record session can be created again.
        assertNotNull(container.createRecordSession());
        container.destoryRecordSession();
    }

    @Test
    public void eventsReachOnlyTheLivingSessionsListeners() throws Exception {
        // Only the last call, for the default session with name and field joined by char 26,
        // yields an entry: the Ex2 calls reach no listener, with or without that session, and the
        // bare name is not delivered either.
        String update = "CIPL_PGD_ProgramUpdate\u001a0";
        container.eventCallback(new String[]{CiplContainer.mSessionStr_Ex2, update, ""});
        container.createGTNSession();
        container.getSession(CiplContainer.mSessionStr_Ex2).programListener = new Recorder("thumb");
        container.eventCallback(new String[]{CiplContainer.mSessionStr_Ex2, update, ""});
        container.eventCallback(new String[]{DEF, "CIPL_PGD_ProgramUpdate", ""});
        container.eventCallback(new String[]{DEF, update, ""});
        container.destoryGTNSession();
        assertEquals("live program", next());
        assertNull(events.poll());
    }

    @Test
    public void eventsCiplBuildsReachTheirListeners() throws Exception {
        Cipl cipl = container.getCiplMgr();
        // Prepares the SMS registration result without a request: a null code is refused at once.
        assertEquals(CiplError.CI_EINVALIDARG, cipl.verifyRegCode(DEF, null));
        cipl.onFinished(0, "");
        // onFinished with 0 reports result 0 and a null code, while onStatus passes its status and
        // string through.
        assertEquals("register 0 null", next());
        cipl.onStatus(0, "", 1, "2027-01-01");
        assertEquals("register 1 2027-01-01", next());
    }

    @Test
    public void notifyThreadDeliversInOrderUntilClosed() throws Exception {
        // A Cipl set up outside any container, so its notify thread is checked alone: both events
        // arrive in order on CiplNotifyThread, and after closeManager a further event is dropped,
        // which a 300 ms poll confirms.
        Cipl cipl = new Cipl();
        assertTrue(cipl.loadLibrary("engine").succeeded());
        assertTrue(cipl.createManager().succeeded());
        assertTrue(cipl.openManager(context, (char) 26).succeeded());
        assertTrue(cipl.setEventCallback(new Recorder("async")).succeeded());
        cipl.eventCallback(new String[]{DEF, "first"});
        cipl.eventCallback(new String[]{DEF, "second"});
        assertEquals("first CiplNotifyThread", next());
        assertEquals("second CiplNotifyThread", next());
        cipl.closeManager();
        cipl.eventCallback(new String[]{DEF, "late"});
        assertNull(events.poll(300, TimeUnit.MILLISECONDS));
        cipl.destroyManager();
        cipl.freeLibrary();
    }
}
