/*
 * STAND-IN for the tuner/player engine (the native SDK that libCiplJni fronts). It is not the
 * engine: stubs/native/CiplJni.c hands every native method of com.soldalio.cipl.Cipl on to the
 * static methods here. It has no video and no tuner. It keeps the libraries, managers, sessions
 * and their values, answers the commands the app sends in the reply formats the app reads, and
 * reports events through the registered CiplCallback on one engine thread per manager.
 *
 * Settings (Java system properties):
 *   cipl.services  the services file a scan finds (default stubs/engine/services.txt)
 *   cipl.device    the name of the one tuner device it lists (default "USB Tuner", the
 *                  device_name of src/main/assets/applib.properties)
 *   cipl.frontend  that device's frontend: DVB-T, DVB-T2, ISDB-T or ATSC (default DVB-T, the
 *                  type the USB bridge reports for its tuner)
 *   cipl.oemid     the OEM id in "show license" (default OEM0001)
 *   cipl.signal, cipl.quality  the signal level (0-4, default 4) and quality (default 90)
 *                  reported after each service selected
 *   cipl.battery   the tuner battery "LEVEL,CHARGING" reported when the device opens (default 80,0)
 *   cipl.byterate  the bytes a second a file plays at, which gives its length (default 50000)
 * Services file: one service a line, fields split by '|':
 *   frequency|LCN|name|CA state|constellation|present title|start|end|next title|start|end[|age]
 * (CA state: 0 free to air, a CA system id authorized, -1 not authorized; age, optional: the
 * programme's minimum age; a service played whose age is above the session's non-zero value
 * "parentallevel" is reported ParentalBlock, any other ParentalPass;
 * times "yyyy-MM-dd HH:mm:ss"; blank lines and lines starting with '#' are skipped). A stored
 * scan (storescan) is written in the same format and read back by "restorescan PATH".
 */
package com.soldalio.stubs.engine;

import android.util.Log;

import com.soldalio.cipl.CiplCallback;
import com.soldalio.cipl.CiplError;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class CiplEngine {
    private static final String TAG = "CiplEngine";
    static final String SORTS = "LCN NAME TIME ID CA REGION Unknown";

    private static final Map<Long, String> libraries = new HashMap<Long, String>();
    private static final Map<Long, Manager> managers = new HashMap<Long, Manager>();
    private static long nextHandle = 1;

    private CiplEngine() {
    }

    static int ok() {
        return CiplError.CI_SOK.errcode();
    }

    static String[] reply(CiplError error, String blob) {
        return new String[]{error == CiplError.CI_SOK ? "" : error.errname(), blob};
    }

    private static synchronized Manager manager(long handle) {
        return managers.get(handle);
    }

    // ---- the calls CiplJni.c hands on ----

    /** The engine is built into this stand-in, so the library path is only kept. */
    public static synchronized long loadLibrary(String pathname) {
        long handle = nextHandle++;
        libraries.put(handle, pathname);
        return handle;
    }

    public static synchronized int freeLibrary(long library) {
        return libraries.remove(library) == null ? CiplError.CI_EHANDLE.errcode() : ok();
    }

    public static synchronized long createManager(long library) {
        if (!libraries.containsKey(library))
            return 0;
        long handle = nextHandle++;
        managers.put(handle, new Manager());
        return handle;
    }

    public static int openManager(long handle, int flags, int escape) {
        Manager m = manager(handle);
        if (m == null)
            return CiplError.CI_EHANDLE.errcode();
        synchronized (m) {
            m.escape = (char) escape;
            m.opened = true;
        }
        return ok();
    }

    public static int closeManager(long handle) {
        Manager m = manager(handle);
        if (m == null)
            return CiplError.CI_EHANDLE.errcode();
        synchronized (m) {
            m.opened = false;
            for (Session s : m.sessions.values())
                s.closeDevice();
        }
        return ok();
    }

    public static int destroyManager(long handle) {
        Manager m;
        synchronized (CiplEngine.class) {
            m = managers.remove(handle);
        }
        if (m == null)
            return CiplError.CI_EHANDLE.errcode();
        m.events.shutdown();
        return ok();
    }

    public static int createSession(long handle, String name, int flags) {
        Manager m = manager(handle);
        if (m == null || name == null)
            return CiplError.CI_EINVALIDARG.errcode();
        synchronized (m) {
            if (m.sessions.containsKey(name))
                return CiplError.CI_EFAIL.errcode();
            m.sessions.put(name, new Session(name));
        }
        return ok();
    }

    public static int destroySession(long handle, String name) {
        Manager m = manager(handle);
        if (m == null)
            return CiplError.CI_EHANDLE.errcode();
        synchronized (m) {
            Session s = m.sessions.remove(name);
            if (s == null)
                return CiplError.CI_EINVALIDARG.errcode();
            s.closeDevice();
        }
        return ok();
    }

    public static int setEventCallback(long handle, Object callback) {
        Manager m = manager(handle);
        if (m == null)
            return CiplError.CI_EHANDLE.errcode();
        synchronized (m) {
            m.callback = (CiplCallback) callback;
        }
        return ok();
    }

    public static int setMgrEnv(long handle, String name, String value) {
        Manager m = manager(handle);
        if (m == null)
            return CiplError.CI_EHANDLE.errcode();
        synchronized (m) {
            m.env.put(name, value);
        }
        return ok();
    }

    public static String getMgrEnv(long handle, String name) {
        Manager m = manager(handle);
        if (m == null)
            return null;
        synchronized (m) {
            return m.env.get(name);
        }
    }

    public static int setDisplayWindow(String session, long handle, String location, Object surface) {
        return setWindow(handle, session, surface);
    }

    public static int setWindow(long handle, String session, Object surface) {
        Manager m = manager(handle);
        if (m == null)
            return CiplError.CI_EHANDLE.errcode();
        synchronized (m) {
            Session s = m.session(session);
            if (s == null)
                return CiplError.CI_EINVALIDARG.errcode();
            // no video: the window is only kept
            s.values.put("window", String.valueOf(surface));
        }
        return ok();
    }

    public static void print(String message) {
        Log.i(TAG, String.valueOf(message));
    }

    public static String[] execute(long handle, String session, String command) {
        Manager m = manager(handle);
        if (m == null || command == null)
            return reply(CiplError.CI_EHANDLE, "");
        String[] words = command.trim().split("\\s+");
        // "wait device" blocks until the device opens, so it must not hold the manager
        if (words.length == 2 && words[0].equals("wait") && words[1].equals("device")) {
            Session s;
            synchronized (m) {
                s = m.session(session);
            }
            return s == null ? reply(CiplError.CI_EUNEXPECTED, "") : s.waitDevice();
        }
        synchronized (m) {
            if (!m.opened)
                return reply(CiplError.CI_EUNEXPECTED, "");
            return m.execute(session, words, command.trim());
        }
    }

    // ---- the engine ----

    static final class Service {
        int id;
        String[] fields;

        String frequency() {
            return fields[0];
        }

        String lcn() {
            return fields[1];
        }

        String name() {
            return fields[2];
        }

        String ca() {
            return fields[3];
        }
    }

    static String setting(String name, String fallback) {
        return System.getProperty(name, fallback);
    }

    static List<Service> readServices(String path) throws IOException {
        List<Service> services = new ArrayList<Service>();
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
        try {
            String line;
            while ((line = in.readLine()) != null) {
                if (line.trim().isEmpty() || line.startsWith("#"))
                    continue;
                Service s = new Service();
                s.id = services.size() + 1;
                s.fields = Arrays.copyOf(line.split("\\|", -1), 12);
                for (int i = 0; i < s.fields.length; i++)
                    s.fields[i] = s.fields[i] == null ? "" : s.fields[i].trim();
                services.add(s);
            }
        } finally {
            in.close();
        }
        return services;
    }

    static int number(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return Integer.MAX_VALUE;
        }
    }

    static Comparator<Service> order(final String sort) {
        return new Comparator<Service>() {
            @Override
            public int compare(Service a, Service b) {
                int c = 0;
                if (sort.equals("LCN"))
                    c = Integer.compare(number(a.lcn()), number(b.lcn()));
                else if (sort.equals("NAME"))
                    c = a.name().compareToIgnoreCase(b.name());
                else if (sort.equals("CA"))
                    c = Integer.compare(number(a.ca()), number(b.ca()));
                else if (sort.equals("REGION"))
                    c = Integer.compare(number(a.frequency()), number(b.frequency()));
                // TIME, ID and Unknown keep the order the services were found in
                return c != 0 ? c : Integer.compare(a.id, b.id);
            }
        };
    }

    final static class Session {
        final String name;
        final Map<String, String> values = new HashMap<String, String>();
        List<Service> services = new ArrayList<Service>();
        int current = -1;
        /** stopped, playing, paused or closed */
        String state = "stopped";
        volatile boolean opening = false;
        volatile boolean deviceOpen = false;
        /** the file open on this session, its length in ms, and where and when playing started */
        String file;
        long fileDuration;
        long position;
        long playStarted;
        int generation;

        Session(String name) {
            this.name = name;
            values.put("servicesort", "Unknown");
            values.put("tunertype", "Unknown");
        }

        synchronized void closeDevice() {
            deviceOpen = false;
            opening = false;
            notifyAll();
        }

        synchronized String[] waitDevice() {
            while (opening) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    return reply(CiplError.CI_EABORT, "");
                }
            }
            return reply(deviceOpen ? CiplError.CI_SOK : CiplError.CI_EUNEXPECTED, "");
        }

        long filePosition() {
            if (!state.equals("playing"))
                return position;
            return Math.min(fileDuration, position + (System.nanoTime() - playStarted) / 1000000);
        }

        void setServices(List<Service> found) {
            services = found;
            Collections.sort(services, order(values.get("servicesort")));
            current = -1;
        }
    }

    static final class Manager {
        final Map<String, String> env = new HashMap<String, String>();
        final Map<String, Session> sessions = new LinkedHashMap<String, Session>();
        final ScheduledExecutorService events = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "CiplEngineEvents");
            t.setDaemon(true);
            return t;
        });
        CiplCallback callback;
        char escape = (char) 26;
        boolean opened;
        String selected;

        Session session(String name) {
            return sessions.get(name != null ? name : selected);
        }

        String row(String... fields) {
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < fields.length; i++) {
                if (i > 0)
                    b.append(escape);
                b.append(fields[i]);
            }
            return b.toString();
        }

        /** Posts an event to the callback on the engine thread, in order. */
        void post(final String session, final String payload, final String... nameAndFields) {
            final CiplCallback target = callback;
            if (target == null)
                return;
            final String[] event = {session, row(nameAndFields), payload};
            events.execute(() -> target.eventCallback(event));
        }

        String deviceName() {
            return setting("cipl.device", "USB Tuner");
        }

        String serviceRow(Session s, int i) {
            Service v = s.services.get(i);
            return row(String.valueOf(v.id), v.lcn(), v.name(), v.frequency(), v.fields[4],
                    setting("cipl.frontend", "DVB-T"), i == s.current ? s.state : "", v.ca());
        }

        String eventRow(Service v, int first) {
            if (v.fields[first].isEmpty())
                return "";
            return row(v.fields[first], v.name(), v.fields[first + 1], v.fields[first + 2]);
        }

        String[] execute(String sessionName, String[] w, String line) {
            String verb = w[0];
            String arg = w.length > 1 ? w[1] : "";
            if (verb.equals("select") && arg.equals("session") && w.length > 2) {
                if (!sessions.containsKey(w[2]))
                    return reply(CiplError.CI_EINVALIDARG, "");
                selected = w[2];
                return reply(CiplError.CI_SOK, "");
            }
            if (verb.equals("wait") && arg.equals("device") && w.length > 2)
                return reply(CiplError.CI_SOK, "");
            if (verb.equals("show") && arg.equals("device")) {
                return reply(CiplError.CI_SOK, row("0", deviceName(), "USB", "Ready",
                        setting("cipl.frontend", "DVB-T")));
            }
            Session s = session(sessionName);
            if (s == null)
                return reply(CiplError.CI_EUNEXPECTED, "");
            if (verb.equals("show"))
                return show(s, w);
            if (verb.equals("get"))
                return get(s, arg);
            if (verb.equals("set") && w.length > 1)
                return set(s, arg, line.substring(verb.length()).trim().substring(arg.length()).trim());
            if (verb.equals("open") && arg.equals("device") && w.length > 2)
                return open(s, w[2]);
            if (verb.equals("open") && arg.equals("file") && w.length > 2)
                return openFile(s, line.substring(line.indexOf("file") + 4).trim());
            if (verb.equals("select") && arg.equals("service") && w.length > 2)
                return select(s, number(w[2]));
            if (verb.equals("soldalio"))
                return scan(s);
            if (verb.equals("storescan"))
                return storeScan(s);
            if (verb.equals("restorescan") && w.length > 1)
                return restoreScan(s, line.substring(verb.length()).trim());
            if (verb.equals("load") && arg.equals("preset"))
                return loadPreset(s);
            if (s.file != null && (verb.equals("play") || verb.equals("pause") || verb.equals("stop")))
                return playFile(s, verb);
            String[] selected = verb.equals("play") && s.current < 0 ? select(s, 0) : reply(CiplError.CI_SOK, "");
            if (!selected[0].isEmpty())
                return selected;
            if (verb.equals("play") || verb.equals("pause") || verb.equals("stop")) {
                if (!s.deviceOpen)
                    return reply(CiplError.CI_EUNEXPECTED, "");
                s.state = verb.equals("play") ? "playing" : verb.equals("pause") ? "paused" : "stopped";
                if (verb.equals("play")) {
                    String age = s.services.get(s.current).fields[11];
                    int level = number(s.values.get("parentallevel"));
                    post(s.name, "", level > 0 && !age.isEmpty() && number(age) > level
                            ? "CIPL_TVC_ParentalBlock" : "CIPL_TVC_ParentalPass", "0");
                }
                return reply(CiplError.CI_SOK, "");
            }
            if (verb.equals("sethwnd")) {
                s.values.put("window", line.substring(verb.length()).trim());
                return reply(CiplError.CI_SOK, "");
            }
            return reply(CiplError.CI_ENOTIMPL, "");
        }

        String[] show(Session s, String[] w) {
            String what = w.length > 1 ? w[1] : "";
            int i = w.length > 2 ? number(w[2]) : -1;
            if (what.equals("license"))
                return reply(CiplError.CI_SOK, row("CIPL stand-in", "1.0", setting("cipl.oemid", "OEM0001"),
                        deviceName(), "Expiration:----/--/--"));
            if (what.equals("service") && w.length == 2) {
                StringBuilder b = new StringBuilder();
                for (int n = 0; n < s.services.size(); n++)
                    b.append(serviceRow(s, n)).append('\n');
                return reply(CiplError.CI_SOK, b.toString());
            }
            if (i < 0 || i >= s.services.size())
                return reply(CiplError.CI_EINVALIDARG, "");
            if (what.equals("service"))
                return reply(CiplError.CI_SOK, serviceRow(s, i));
            if (what.equals("programpresent"))
                return reply(CiplError.CI_SOK, eventRow(s.services.get(i), 5));
            if (what.equals("programfollowing"))
                return reply(CiplError.CI_SOK, eventRow(s.services.get(i), 8));
            return reply(CiplError.CI_ENOTIMPL, "");
        }

        String[] get(Session s, String name) {
            if (name.equals("nservice"))
                return reply(CiplError.CI_SOK, String.valueOf(s.services.size()));
            if (name.equals("state"))
                return reply(CiplError.CI_SOK, s.state);
            if (s.file != null && name.equals("duration"))
                return reply(CiplError.CI_SOK, String.valueOf(s.fileDuration));
            if (s.file != null && name.equals("position"))
                return reply(CiplError.CI_SOK, String.valueOf(s.filePosition()));
            if (name.equals("duration")) {
                if (s.current < 0)
                    return reply(CiplError.CI_EUNEXPECTED, "");
                Service v = s.services.get(s.current);
                SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                try {
                    long ms = f.parse(v.fields[7]).getTime() - f.parse(v.fields[6]).getTime();
                    return reply(CiplError.CI_SOK, String.valueOf(ms));
                } catch (ParseException e) {
                    return reply(CiplError.CI_EUNEXPECTED, "");
                }
            }
            if (name.equals("position") && !s.values.containsKey(name))
                return reply(CiplError.CI_SOK, "0");
            String value = s.values.get(name);
            return value == null ? reply(CiplError.CI_EPROPIDUNSUPPORTED, "") : reply(CiplError.CI_SOK, value);
        }

        String[] set(Session s, String name, String value) {
            if (name.equals("servicesort")) {
                if (!Arrays.asList(SORTS.split(" ")).contains(value))
                    return reply(CiplError.CI_EINVALIDARG, "");
                s.values.put(name, value);
                Service playing = s.current >= 0 ? s.services.get(s.current) : null;
                Collections.sort(s.services, order(value));
                s.current = s.services.indexOf(playing);
                post(s.name, "", "CIPL_PGD_ServiceResorting", "0");
                return reply(CiplError.CI_SOK, "");
            }
            if (name.equals("position") || name.equals("mute") || name.equals("servicefilter")) {
                if (number(value) == Integer.MAX_VALUE || number(value) < 0)
                    return reply(CiplError.CI_EINVALIDARG, "");
            }
            if (s.file != null && name.equals("position")) {
                // a seek: playing goes on from the new position
                s.position = Math.min(s.fileDuration, number(value));
                if (s.state.equals("playing"))
                    startFile(s);
                return reply(CiplError.CI_SOK, "");
            }
            s.values.put(name, value);
            return reply(CiplError.CI_SOK, "");
        }

        String[] open(final Session s, String device) {
            if (!device.equals("0"))
                return reply(CiplError.CI_EINVALIDARG, "");
            synchronized (s) {
                s.opening = true;
            }
            events.execute(() -> {
                synchronized (s) {
                    if (!s.opening)
                        return;
                    s.opening = false;
                    s.deviceOpen = true;
                    s.state = "stopped";
                    s.notifyAll();
                }
            });
            post(s.name, "", "CIPL_TVC_InitialEnd", "0");
            String[] battery = setting("cipl.battery", "80,0").split(",");
            post(s.name, "", "CIPL_TVC_SDBatteryChanged", battery[0], battery.length > 1 ? battery[1] : "0");
            return reply(CiplError.CI_SOK, "");
        }

        /** A file plays at a fixed byte rate (cipl.byterate bytes a second), so its size gives its length. */
        String[] openFile(Session s, String path) {
            File f = new File(path);
            if (!f.isFile())
                return reply(CiplError.CI_EINVALIDARG, "");
            s.file = path;
            s.fileDuration = Math.max(1, f.length() * 1000 / Long.parseLong(setting("cipl.byterate", "50000")));
            s.position = 0;
            s.state = "stopped";
            s.generation++;
            return reply(CiplError.CI_SOK, "");
        }

        String[] playFile(Session s, String verb) {
            if (verb.equals("play")) {
                if (s.state.equals("playing"))
                    return reply(CiplError.CI_SOK, "");
                if (s.position >= s.fileDuration)
                    s.position = 0;
                startFile(s);
            } else {
                s.position = verb.equals("pause") ? s.filePosition() : 0;
                s.state = verb.equals("pause") ? "paused" : "stopped";
                s.generation++;
            }
            return reply(CiplError.CI_SOK, "");
        }

        /** Plays the file from its position and reports CurrFileEOF once it runs out. */
        void startFile(final Session s) {
            s.state = "playing";
            s.playStarted = System.nanoTime();
            final int generation = ++s.generation;
            final CiplCallback target = callback;
            events.schedule(() -> {
                synchronized (Manager.this) {
                    if (s.generation != generation || !s.state.equals("playing"))
                        return;
                    s.position = s.fileDuration;
                    s.state = "stopped";
                }
                if (target != null)
                    target.eventCallback(new String[]{s.name, row("CIPL_MPL_CurrFileEOF", "0"), ""});
            }, s.fileDuration - s.position, TimeUnit.MILLISECONDS);
        }

        String[] select(Session s, int n) {
            if (!s.deviceOpen && !s.state.equals("closed"))
                return reply(CiplError.CI_EUNEXPECTED, "");
            if (n == -2) {
                s.closeDevice();
                s.state = "closed";
            } else if (n == -1) {
                if (s.state.equals("playing")) {
                    s.state = "paused";
                } else if (s.state.equals("paused") || s.state.equals("closed")) {
                    s.deviceOpen = true;
                    s.state = s.current >= 0 ? "playing" : "stopped";
                    if (s.current >= 0)
                        post(s.name, "", "CIPL_TVC_ServiceChanged", String.valueOf(s.current));
                }
            } else {
                if (!s.deviceOpen)
                    return reply(CiplError.CI_EUNEXPECTED, "");
                if (n < 0 || n >= s.services.size())
                    return reply(CiplError.CI_EINVALIDARG, "");
                post(s.name, "", "CIPL_TVC_ServiceChanging", String.valueOf(n));
                s.current = n;
                s.state = "stopped";
                s.values.remove("position");
                post(s.name, "", "CIPL_TVC_ServiceChanged", String.valueOf(n));
                post(s.name, row(setting("cipl.signal", "4"), setting("cipl.quality", "90")),
                        "CIPL_TVC_SignalReport", "0");
            }
            return reply(CiplError.CI_SOK, "");
        }

        String[] scan(final Session s) {
            if (!s.deviceOpen)
                return reply(CiplError.CI_EUNEXPECTED, "");
            final List<Service> found;
            try {
                found = readServices(setting("cipl.services", "stubs/engine/services.txt"));
            } catch (IOException e) {
                Log.e(TAG, "cannot read services: " + e);
                return reply(CiplError.CI_EFAIL, "");
            }
            List<String> frequencies = new ArrayList<String>();
            for (Service v : found)
                if (!frequencies.contains(v.frequency()))
                    frequencies.add(v.frequency());
            int programs = 0;
            for (int f = 0; f < frequencies.size(); f++) {
                for (Service v : found)
                    if (v.frequency().equals(frequencies.get(f)))
                        programs++;
                post(s.name, row(String.valueOf(f + 1), String.valueOf(frequencies.size()),
                        String.valueOf(programs), frequencies.get(f), "Locked"),
                        "CIPL_TVC_ScanProgress", "0");
            }
            s.setServices(found);
            s.state = "stopped";
            post(s.name, "", "CIPL_TVC_ScanEnd", String.valueOf(found.size()));
            return reply(CiplError.CI_SOK, "");
        }

        String[] storeScan(Session s) {
            String path = s.values.get("cachepath");
            if (path == null || path.isEmpty())
                return reply(CiplError.CI_EUNEXPECTED, "");
            List<Service> byId = new ArrayList<Service>(s.services);
            Collections.sort(byId, order("ID"));
            try {
                Writer out = new OutputStreamWriter(new FileOutputStream(path), "UTF-8");
                try {
                    for (Service v : byId)
                        out.write(String.join("|", v.fields) + "\n");
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "cannot store scan: " + e);
                return reply(CiplError.CI_EFAIL, "");
            }
            return reply(CiplError.CI_SOK, "");
        }

        String[] restoreScan(Session s, String path) {
            try {
                s.setServices(readServices(path));
            } catch (IOException e) {
                return reply(CiplError.CI_EFAIL, "");
            }
            return reply(CiplError.CI_SOK, "");
        }

        /** A preset is the list of known services, loaded without a scan. */
        String[] loadPreset(Session s) {
            return restoreScan(s, setting("cipl.services", "stubs/engine/services.txt"));
        }
    }
}
