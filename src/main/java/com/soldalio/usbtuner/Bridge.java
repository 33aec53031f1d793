/*
 * Drives one USB tuner (vendor 0x04B4, product 0x1004) through the Android USB host API. Init
 * finds the device, waits for permission, opens it, claims the interface holding endpoint 0x82,
 * checks an identifier read from a raw resource, hands a pool of direct buffers to a native
 * library and starts TSDumpThread. Tune, the signal getters and TS start/stop are vendor control
 * transfers on that same mConnection, so they need a successful Init first; StartTSData also needs
 * a locked Tune. Received data moves through two shared lists: the dump thread takes buffers from
 * m_EmptyList, fills them and appends them to m_ReadyList, and ReadData hands out the oldest ready
 * buffer by its pool index.
 */
package com.soldalio.usbtuner;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Bridge {
    private final static String TAG = "Bridge";

    private final static int DEVICE_VID = 0x04B4;
    private final static int DEVICE_PID = 0x1004;
    private static final String ACTION_USB_PERMISSION = "com.soldalio.USB_PERMISSION";
    /**
     * bmRequestType for vendor requests: 0x40 is host-to-device and 0xC0 is device-to-host, both
     * vendor type with device as recipient.
     */
    private static final int REQUEST_COMMAND_WRITE = 0x40;
    private static final int REQUEST_COMMAND_READ  = 0xC0;   ///< 0xC0 read operation
    /**
     * Sent as wValue in every control transfer this class makes.
     */
    private static final int FIXED_VALUE           = 0xFE;   ///< 0xFE
    /**
     * Bit 7 set marks an IN endpoint, so this is IN endpoint number 2; Init searches for this
     * address.
     */
    private static final int EP2_IN                = 0x82;
    private static final int EP2_OUT               = 0x02;
    private static final int FREQ_UNLOCK           = 0;  ///unlocked
    private static final int FREQ_LOCKED           = 1;  ///locked

    private static final int CON_TS_RECV_ON        = 0XAB;   ///< turn on the receive the TS.
    private static final int CON_TS_RECV_OFF       = 0XAC;   ///< turn off the TS
    private static final int CON_DEVICE_STANDBY_OFF =0XAD;
    private static final int CON_DEVICE_STANDBY_ON  =0XAE;

    private final static int SET_MFR_ID_AUTH   = 0xBE;
    private final static int GET_MFR_ID        = 0xBF;
    private final static int GET_SIGNAL_SNR    = 0xE8;
    private final static int GET_SIGNAL_BER    = 0xE9;
    private final static int GET_SIGNAL_LOCKRESULT = 0xEA;
    private final static int GET_FIELD_STRENGTH    = 0xEB;
    private final static int GET_DEMO_LOCKRESULT    = 0xEC;
    private final static int SET_SIGNAL_BYCH   = 0xfd;
    private final static int SET_SIGNAL_BYFREQ = 0xfc;
    private final static int GET_FW_VERSION    = 0xED;
    private final static int GET_PRIVATE_ID    = 0xEE; //get tuner private id
    private final static int GET_MFR_STR       = 0xF1;

    /**
     * Codes returned by GetDeviceType; CheckDeviceID only ever yields DVBT or ERROR.
     */
    public static final int TUNER_TYPE_ERROR     = -1;
    public static final int TUNER_TYPE_DVBT      = 0;
    public static final int TUNER_TYPE_ISDBT     = 1;
    public static final int TUNER_TYPE_DVBT2     = 2;

    /**
     * Static and shared; checkInit treats ERROR as not initialised, and DeInit and a failed
     * CheckDevice scan both set it back to ERROR.
     */
    private static int m_TunerType = TUNER_TYPE_ERROR;

    /**
     * 16 KiB per buffer; the same value is the capacity of each direct buffer and the length
     * queued for every USB request.
     */
    private final static int size = 16*1024;
    /**
     * TSDumpThread creates 100 requests and binds request i to m_DataBuffer[i], so this count must
     * be at least 100; the pool totals 100 × 16384 = 1,638,400 bytes.
     */
    private final static int BUFFER_COUNT = 100;

    private String mStrOEMId = "HDIC DTMB";

    private int mReadSize = size;
    /**
     * Package-private because TSDumpThread issues requests on it; null until Init opens the device
     * and again after DeInit.
     */
    UsbDeviceConnection mConnection = null;
    private UsbDevice mDevice = null;
    private UsbInterface mInterface = null;
    /**
     * Endpoint 0x82 found by Init; every request in TSDumpThread is initialised against it.
     */
    UsbEndpoint mEP2 = null;
    /**
     * Fixed pool. ReadData and TSDumpThread map a buffer to its index by reference identity (==),
     * and that index is what ReadData returns for use with the same array passed to NInitLibrary.
     */
    ByteBuffer[] m_DataBuffer;
    /**
     * True from just before openDevice until Init returns; while set, CheckDevice returns early
     * without scanning.
     */
    private boolean mInitializing = false;

    /**
     * Set by CheckDevice from UsbManager.hasPermission and by UsbPermissionReceiver when a grant
     * arrives; Init refuses to open the device while it is false.
     */
    boolean mIsValidDevice = false;
    private boolean m_Attached = false;
    /**
     * Created when the class is initialised, so the native library is loaded and the buffers are
     * allocated before the first getBridge call returns.
     */
    private static Bridge m_Instance = new Bridge();

    /**
     * Registered only while Init waits for the permission answer, then unregistered.
     */
    private final BroadcastReceiver mUsbReceiver = new UsbPermissionReceiver(this);

    // Define expiration for test use of the features, current is 3 months
    private final long TIMEBOMB = 1000L*60*60*24*90;

    /**
     * allocateDirect gives memory the native side can address without copying; the library must be
     * loaded before NInitLibrary is called.
     */
    private Bridge(){
        System.loadLibrary("CiUSBTuner");
        m_DataBuffer = new ByteBuffer[BUFFER_COUNT];
        for (int i = 0; i < m_DataBuffer.length; i++) {
            m_DataBuffer[i] = ByteBuffer.allocateDirect(GetMaxBufferSize());
        }
    }

    /**
     * Gives DVBT only for the exact 0x04B4/0x1004 pair; any other product of the same vendor, or
     * another vendor, gives ERROR. Logging happens only when the vendor matches.
     */
    private int CheckDeviceID(int nVID, int nPID){
        int nType = TUNER_TYPE_ERROR;
        if(nVID == DEVICE_VID) {
            switch (nPID){
                case DEVICE_PID:
                    nType = TUNER_TYPE_DVBT;
                    break;
                default:
                    nType = TUNER_TYPE_ERROR;
                    break;
            }
            Log.i(TAG, "vid: " +nVID + " pid:" + nPID);
        }
        return nType;
    }

    private void CheckOEMId(byte[] oemId) {
    }

    private boolean GetBerErr(){
        int ber = GetBer();
        return ber > 80;
    }

    /**
     * TSDumpThread drains its outstanding requests before calling this, so no buffer is still held
     * by the USB stack when all 100 go back into m_EmptyList in array order. Any ready data and
     * the buffer held by ReadData are discarded.
     */
    final void ResetBufferState(){
        // Reset the Ready and Empty Buffer
        m_EmptyList.clear();
        m_ReadyList.clear();
        m_InUseBuffer = null;
        for (int i = 0; i < m_DataBuffer.length; i++) {
            m_EmptyList.add(m_DataBuffer[i]);
        }
    }

    // Jni Interface
    private static native int NInitLibrary(Bridge instance, ByteBuffer[] buffers);
    private static native int  NDeInitLibrary();

    /**
     * m_EmptyList holds buffers free to be queued; m_ReadyList holds filled buffers in completion
     * order until ReadData takes them. Synchronized wrappers make each single add or remove atomic
     * across the two threads.
     */
    List m_EmptyList = Collections.synchronizedList(new LinkedList());
    List m_ReadyList = Collections.synchronizedList(new LinkedList());
    /**
     * Buffer last handed out by ReadData; the caller may use it until the next ReadData call,
     * which returns it to m_EmptyList.
     */
    private ByteBuffer m_InUseBuffer = null;
    private TSDumpThread m_DumpThread = null;

    private int nReadDataCount = 0;
    private long lReadTick = System.currentTimeMillis();

    private boolean ClearPIDFilter(){
        // TO-DO: Implement if needed

        return true;
    }

    /**
     * m_Attached is set only at the end of a successful Init, so this also implies mConnection is
     * open.
     */
    private boolean checkInit() {
        if(!IsAttached() || m_TunerType == TUNER_TYPE_ERROR){
            Log.e(TAG, "Device not initialized!");
            return false;
        }
        return true;
    }

    private boolean checkTunerAuthorize() {
        byte[] data;
        int rtn = 0;

        data = new byte[16];
        rtn = mConnection.controlTransfer(
                REQUEST_COMMAND_READ,
                GET_MFR_STR,
                FIXED_VALUE,
                0,
                data,
                data.length,
                0);
        if(rtn != data.length){
            Log.i(TAG, "GET_MFR_STR get bytes: " + rtn);
            Log.w(TAG, "Tuner can not be verified!");
            return true;
        }

        for(int i = 0; i < data.length; i++){
            Log.i(TAG, "MFR_STR[" + i +"]: " + data[i]);
        }

        byte[] reserved = new byte[6];
        System.arraycopy(reserved, 0, data, 0, reserved.length);
        byte flag = data[6];

        byte[] oem_id = new byte[3];
        System.arraycopy(oem_id, 0, data, 7, oem_id.length);

        byte b10 = data[10];
        byte b11 = data[11];

        byte OEM_ID_SIZE = data[12];
        byte b13 = data[13];

        byte CheckSum = data[14];
        byte CheckSumKey = data[15];
        byte check = 0;
        if(OEM_ID_SIZE > 15) return false;
        for(int i = 0; i < OEM_ID_SIZE; i++){
            check = (byte)(check ^ data[i]);
        }
        check = (byte)(check ^ CheckSumKey);

        Log.i(TAG, "verify: " + check);
        Log.i(TAG, "cheksum: " + CheckSum);
        return check==CheckSum;
    }

    /**
     * Null fails. One fixed identifier is accepted outright and another enables a test mode
     * limited by time. Any other identifier goes through a challenge and response: the keyword is
     * written to the tuner, a 4-byte checksum is mixed from the keyword and the identifier's first
     * four characters, and the 22-byte reply read next must match it.
     */
    private boolean checkTunerAuthorize(String tunerId, long time) {
        int rtn = 0;

        if (tunerId == null) {
            return false;
        } else if (tunerId.equals("LeTV")) {
            return true;
        } else if (tunerId.equals("CiTest")) {
            // Test Mode version: For checking the release time
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Log.i(TAG, "Test Version: " + formatter.format(new Date(time)) + "-->" + formatter.format(new Date()));
            // TIMEBOMB is 90 days, 7,776,000,000 ms. time is the classes.dex entry time; when that
            // lookup fails it is 0, so this check always fails.
            if (new Date().getTime() - time > TIMEBOMB) {
                Log.i(TAG, "TIMEBOMB failed!!");
                return false;
            }
            return true;
        }

        // The four characters below feed the checksum, so a shorter identifier cannot be checked.
        if (tunerId.length() < 4) {
            return false;
        }

        // For securing the autherization of tuner
        byte[] buf = new byte[4];
        // This String.getBytes overload keeps only the low 8 bits of each char.
        tunerId.getBytes(0, 4, buf, 0);

        byte[] data;
        String keyword = "soldalioKEY";
        data = keyword.getBytes();

        // The transfer result is not checked; only the later GET_MFR_ID reply decides the outcome.
        rtn = mConnection.controlTransfer(
                REQUEST_COMMAND_WRITE,
                SET_MFR_ID_AUTH,
                FIXED_VALUE,
                0,
                data,
                data.length,
                0);

        // checkSum[i] = keyword[i] ^ keyword[i+4] ^ id[i]; for i = 0 that mixes keyword bytes 0
        // and 4 with the first identifier byte.
        byte[] checkSum = new byte[4];
        checkSum[0] = (byte)(data[0] ^ data[4] ^ buf[0]);
        checkSum[1] = (byte)(data[1] ^ data[5] ^ buf[1]);
        checkSum[2] = (byte)(data[2] ^ data[6] ^ buf[2]);
        checkSum[3] = (byte)(data[3] ^ data[7] ^ buf[3]);

        data = new byte[22];
        rtn = mConnection.controlTransfer(
                REQUEST_COMMAND_READ,
                GET_MFR_ID,
                FIXED_VALUE,
                0,
                data,
                data.length,
                0);
        // A reply of any length other than 22 bytes rejects the tuner.
        if(rtn != data.length){
            Log.i(TAG, "GET_MFR_ID get bytes: " + rtn);
            Log.w(TAG, "Tuner can not be verified!");
            return false;
        }

        // Reference value: reply bytes 18 to 21.
        byte[] mfr_mac = new byte[4];
        System.arraycopy(data, data.length - 4, mfr_mac, 0, 4);

        byte[] key = new byte[4];
        // key[i] = reply[i] ^ reply[i+8] ^ reply[i+12] ^ checkSum[i]. Reply bytes 4–7 and 16–17
        // take no part, and all four key bytes must equal reply[18+i].
        key[0] = (byte)(data[0] ^ data[8] ^ data[12] ^ checkSum[0]);
        key[1] = (byte)(data[1] ^ data[9] ^ data[13] ^ checkSum[1]);
        key[2] = (byte)(data[2] ^ data[10] ^ data[14] ^ checkSum[2]);
        key[3] = (byte)(data[3] ^ data[11] ^ data[15] ^ checkSum[3]);

        boolean valid = true;
        for(int i = 0; i < key.length; i++){
            if(key[i] != mfr_mac[i]) {
                valid = false;
            }
       }
       return valid;
    }


    /**
     * Reads the modification time of the classes.dex entry inside the installed APK, and returns 0
     * when the archive cannot be opened. The finally block closes the zip on both paths.
     */
    private static long getApkUpdateTime(Context context) {

        ApplicationInfo app_info = context.getApplicationInfo();
        long time = 0;
        String source_dir = app_info.sourceDir;

        ZipFile zf = null;
        try {
            zf = new ZipFile(source_dir);
            String dexName = "classes.dex";
            ZipEntry ze = zf.getEntry(dexName);
            time = ze.getTime();
        } catch(IOException e) {
            e.printStackTrace();
            return time;
        } finally {
            if (zf != null) {
                try {
                    zf.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return time;
    }

    public static Bridge getBridge() {
        return m_Instance;
    }

    /**
     * Returns 0 when the package has no raw resource of that name.
     */
    private int getRawID(Context context, String name){
        return context.getResources().getIdentifier(name, "raw", context.getPackageName());
    }

    /**
     * Reads the raw resource "bridgecf" into a string using the platform default charset. The
     * buffer is sized by available() and filled by a single read. Returns null when the resource
     * is missing or the read returns 0 bytes.
     */
    private String loadConfig(Context context) {
        String result = "";
        byte[] buffer = null;
        int rid = getRawID(context, "bridgecf");
        if (rid == 0) {
            result = null;
        } else {
            InputStream input = context.getResources().openRawResource(rid);
            try {
                int length = input.available(); // get input stream size
                buffer = new byte[length];      // create a buffer
                length = input.read(buffer);    // read data to buffer
                input.close();
                if (length == 0) {
                    return null;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            result = new String(buffer);
        }
        return result;
    }

    /**
     * Reads a 4-byte firmware version and logs each byte. Returns the bytes decoded as a
     * default-charset string, or null when the transfer returns any other length.
     */
    private String printVersion(){
        final int length = 4;
        byte[] data = new byte[length];
        int rtn = 0;

        rtn = mConnection.controlTransfer(
                REQUEST_COMMAND_READ,
                GET_FW_VERSION,
                FIXED_VALUE,
                0,
                data,
                data.length,
                0);

        if(rtn != data.length){
            Log.i(TAG, "VERSION get bytes: " + rtn);
            Log.w(TAG, "Tuner can not get version!");
            return null;
        }

        for(int i = 0; i < data.length; i++){
            Log.i(TAG, "VERSION[" + i +"]: " + data[i]);
        }
        return new String(data);
    }

    /**
     * Returns 32767 for a null manager during init, and 0 while initialising without scanning.
     * Otherwise it scans devices in map order and returns 0 at the first match, recording the
     * device and whether permission is already held; with no match it returns -1. m_TunerType is
     * overwritten by each device examined, so a failed scan leaves ERROR.
     */
    public int CheckDevice(UsbManager manager){
        if(manager == null && mInitializing)
            return 32767;
        if(mInitializing){
            Log.i(TAG, "Tuner is initializing... type: " + m_TunerType);
            return 0;
        }

        if(manager != null) {
            for (UsbDevice device : manager.getDeviceList().values()) {
                if (device != null) {
                    m_TunerType = CheckDeviceID(device.getVendorId(), device.getProductId());
                    if (m_TunerType != TUNER_TYPE_ERROR) {
                        mDevice = device;
                        if (manager.hasPermission(mDevice)) {
                            mIsValidDevice = true;
                        } else {
                            mIsValidDevice = false;
                        }
                        return 0;
                    }
                }
            }
            return -1;
        } else{
            return -1;
        }
    }

    /**
     * Result of the last Tune; Tune resets it to false before asking the tuner.
     */
    public boolean CheckLock() {
        return mLockState;
    }

    /**
     * Set by UsbPermissionReceiver once any answer arrives; Init polls it.
     */
    boolean bCheckPermission = false;
    /**
     * Also read by TSDumpThread, which queues no requests while it is false.
     */
    boolean mLockState = false;

    public int GetDeviceType() {
        return m_TunerType;
    }

    /**
     * Same as printVersion, so it needs an open connection and returns null on a short reply.
     */
    public String GetDriverVersion() {
        return printVersion();
    }

    public String GetExtraData() {
        return "";
    }

    public int GetMaxBufferSize() {
        return size;
    }


    /**
     * Returns GetStrength's bucketed level (-1, 20, 40, 60, 80 or 100).
     */
    public int GetSignalQuality() {
        return GetStrength();
    }

    /**
     * Returns the first reply byte as a signed value; the second byte is unused. The transfer
     * count is ignored, so the zero-filled array gives 0 if nothing is read.
     */
    public int GetSnr() {
        int rtn = 0;
        byte[] data = new byte[2];
        rtn = mConnection.controlTransfer(
                REQUEST_COMMAND_READ,
                GET_SIGNAL_SNR,
                FIXED_VALUE,
                0,
                data,
                data.length,
                0);
        return data[0];
    }

    public long GetT2PlpNumbers(int[] PlpIDs) {
        return 0;
    }

    public boolean Init(UsbManager manager, Context context, int PlpID){
        return Init(manager, context, PlpID, 0);
    }

    /**
     * Runs device lookup, the blocking permission wait, open, endpoint search and identifier check
     * in that order. Each failure after the device is opened closes it and clears mInitializing
     * before returning false.
     */
    public boolean Init(UsbManager manager, Context context, int nDefaultPlpID, int oemId) {
        Log.i(TAG, "Start Init Tuner");
        int nRlt = CheckDevice(manager);
        if(nRlt != 0) return false;
        if(mDevice == null) {
            Log.i(TAG, "Can not find device");
            return false;
        }

        if(!mIsValidDevice){
            // The permission answer comes back as this broadcast and is handled by mUsbReceiver.
            PendingIntent mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);
            IntentFilter permissionFilter = new IntentFilter(ACTION_USB_PERMISSION);
            context.registerReceiver(mUsbReceiver, permissionFilter);
            manager.requestPermission(mDevice, mPermissionIntent);

            bCheckPermission = false;
            // The receiver is registered without a Handler, so its broadcast arrives on the main
            // thread; Init must therefore run on another thread, or this loop never ends.
            while(!bCheckPermission)
            {
                Log.i(TAG, "wait for permission");
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            context.unregisterReceiver(mUsbReceiver);
        }

        // A denial leaves mIsValidDevice false, since the receiver sets it only on a grant.
        if(!mIsValidDevice)
        {
            Log.i(TAG, "no permission");
            return false;
        }

        // From here isInitializing reports true and CheckDevice skips scanning until one of the
        // exits below clears it.
        mInitializing = true;
        // Init the Library
        mConnection = manager.openDevice(mDevice);
        if(mConnection != null){
            int countIntf = mDevice.getInterfaceCount();
            Log.i(TAG, "countIntf: " + countIntf);
            // Every interface is examined, so mInterface ends as the last one visited. If several
            // endpoints have address 0x82, the last one found wins.
            for(int i = 0; i < countIntf; i++){
                mInterface = mDevice.getInterface(i);
                Log.i(TAG, "mInterface: " + mInterface);
                if(null == mInterface) continue;
                // for ep
                final int countEp = mInterface.getEndpointCount();
                for(int j = 0; j < countEp; j++){
                    int epAddress = mInterface.getEndpoint(j).getAddress();
                    Log.i(TAG, "EP Address: " + epAddress);
                    switch(epAddress){
                        case EP2_IN:
                            mEP2 = mInterface.getEndpoint(j);
                            // force = true detaches any kernel driver bound to the interface so
                            // requests can be queued on it.
                            mConnection.claimInterface(mInterface, true);
                            int nBufferSize = mEP2.getMaxPacketSize();
                            Log.i(TAG, "EP2 BufferSize " + nBufferSize);
                            break;
                        default:
                            break;
                    }
                }
            }
            // mEP2 stays null when no interface exposes endpoint 0x82.
            if(mInterface == null || mEP2 == null){
                Log.i(TAG, "Can not get EndPoint!");
                mConnection.close();
                mConnection = null;
                mInitializing = false;
                return false;
            }

            // Called only so the firmware version is logged; the result is discarded.
            printVersion();

            String tunerID = loadConfig(context);
            if(!checkTunerAuthorize(tunerID, getApkUpdateTime(context))) {
                Log.e(TAG, "Checksum verification failed! Tuner is not authorized!!! tunerID: " + tunerID);
                mConnection.close();
                mConnection = null;
                mInitializing = false;
                return false;
            }

            //pass any parameter to the Native Layer
            NInitLibrary(this, m_DataBuffer);
            ClearPIDFilter();
            // Set before the thread starts, so checkInit passes for every call that follows.
            m_Attached = true;
            mInitializing = false;

            // The thread creates its requests on the open connection at once, then parks until
            // StartTSData calls StartDump.
            m_DumpThread = new TSDumpThread(this);
            m_DumpThread.start();

            Log.i(TAG, "Init Tuner OK!");
            return true;
        } else {
            Log.i(TAG, "Init Tuner failed!");
            mInitializing = false;
            return false;
        }
    }


    /**
     * DeInit runs while m_Attached still holds, so an initialised tuner's connection is closed;
     * the tuner counts as detached either way.
     */
    public void SetDetach() {
        Log.i(TAG, "SetDetach");
        DeInit();
        m_Attached = false;
    }

    /**
     * The dump thread is told to exit first, so it stops waiting on the connection before the
     * connection is closed. Teardown runs only when checkInit passes, otherwise the method returns
     * false. The buffer pool itself is kept for a later Init.
     */
    public boolean DeInit() {
        Log.i(TAG, "DeInit");
        if (m_DumpThread != null) {
            m_DumpThread.ExitDump();
            m_DumpThread = null;
        }

        if (checkInit()) {
            if (mConnection != null) {
                mConnection.close();
            }
            mEP2 = null;
            mInterface = null;
            mConnection = null;

            NDeInitLibrary();
            mIsValidDevice = false;
            m_Attached = false;
            m_TunerType = TUNER_TYPE_ERROR;
            return true;
        }
        return false;
    }

    /**
     * Combines three signed reply bytes as base-100 digits, for example {1,2,3} → 10000 + 200 + 3
     * = 10203. Bytes above 127 count as negative because they are not masked.
     */
    public int GetBer() {
        int rtn = 0;
        byte[] data = new byte[3];
        rtn = mConnection.controlTransfer(
                REQUEST_COMMAND_READ,
                GET_SIGNAL_BER,
                FIXED_VALUE,
                0,
                data,
                data.length,
                0);

        return data[0]*10000 + data[1]*100 +data[2];
    }

    /**
     * Reads a big-endian 32-bit value, with only the top byte sign-extended, and maps it to a
     * level. For example, 35 becomes 80, exactly 40 also becomes 80, and 0 or below becomes -1.
     */
    public int GetStrength() {
        int strength = 0;
        int rtn = 0;
        byte[] data = new byte[4];
        rtn = mConnection.controlTransfer(
                REQUEST_COMMAND_READ,
                GET_FIELD_STRENGTH,
                FIXED_VALUE,
                0,
                data,
                data.length,
                0);

        strength = (data[0] << 24) + ((data[1] & 0xFF) << 16) + ((data[2] & 0xFF) << 8) + (data[3] & 0xFF);
        if(strength > 40) {
            strength = 100;
        } else if(strength > 30) {
            strength = 80;
        } else if(strength > 15) {
            strength = 60;
        } else if(strength > 10) {
            strength = 40;
        } else if(strength > 0) {
            strength = 20;
        } else {
            strength = -1;
        }

        return strength;
    }

    public boolean IsAttached() {
        return m_Attached;
    }

    public void PowerOff() {

    }

    public void PowerOn() {

    }

    /**
     * First returns the buffer handed out last time to m_EmptyList. It then pops the oldest ready
     * buffer and returns its pool index, 0 to 99, or -1 when nothing is ready.
     */
    public int ReadData() {
        if(m_InUseBuffer != null){
            for (int i = 0; i < m_DataBuffer.length; i++) {
                if(m_InUseBuffer == m_DataBuffer[i]){
                    m_EmptyList.add(m_InUseBuffer);
                    m_InUseBuffer = null;
                }
            }
            // The held buffer was not found in the pool, so it is dropped without being recycled.
            if(m_InUseBuffer != null){
                m_InUseBuffer = null;
                return -1; // Shall not be the case, no buffer index identified
            }
        }

        if(m_ReadyList.size() != 0){
            m_InUseBuffer = (ByteBuffer) m_ReadyList.remove(0);

            for (int i = 0; i < m_DataBuffer.length; i++) {
                if(m_InUseBuffer == m_DataBuffer[i]){
                    int nDataCnt = m_InUseBuffer.array().length;
                    return i;
                }
            }
            return -1; // Shall not be the case, as no buffer index identified
        }else {
            return -1;
        }
    }

    public int SetEnablePidFilter(int nEnable) {
        m_enablePidFilter = nEnable;
        return  m_enablePidFilter;
    }

    public boolean SetPIDFilter(int[] pids) {
        if(!checkInit())
            return false;
        return true;
    }

    /**
     * Accepts sizes up to 16384 and echoes them back; a larger size, for example 20000, returns -1
     * and leaves mReadSize unchanged.
     */
    public int SetReadSize(int size) {
        if (size > GetMaxBufferSize()) {
            size = -1;
        } else {
            Log.i(TAG, "Set Read Data Size: " + size);
            //to do enable the size the being set
            mReadSize = size;
        }
        return size;
    }

    /**
     * Requires an initialised, locked tuner. The device is told to start streaming before the
     * thread is woken to queue requests.
     */
    public boolean StartTSData() {
        Log.i(TAG, "StartTSData");
        if(!checkInit())
            return false;

        if(!CheckLock()) {
            Log.i(TAG, "Not locked");
            return false;
        }

        // start the data transfer now. file the ts mode
        mConnection.controlTransfer(
                REQUEST_COMMAND_WRITE,
                CON_TS_RECV_ON,
                FIXED_VALUE,
                0,
                null,
                0,
                0);

        // checkInit passing implies Init created the thread, so it is non-null here.
        m_DumpThread.StartDump();

        return true;
    }

    /**
     * Stops the thread first, waiting up to 500 ms for its work loop to end, then tells the device
     * to stop streaming. The thread is stopped even when the tuner is not initialised.
     */
    public boolean StopTSData() {
        Log.i(TAG, "StopTSData");

        if (m_DumpThread != null) {
            m_DumpThread.StopDump();
        }

        if(!checkInit()){
            return false;
        }
        //stop the dump
        ClearPIDFilter();
        mConnection.controlTransfer(
                REQUEST_COMMAND_WRITE,
                CON_TS_RECV_OFF,
                FIXED_VALUE,
                0,
                null,
                0,
                0);
        return true;
    }

    /**
     * Only frequency reaches the tuner; bandwidth and isDVBT2 are only logged. The lock result is
     * read immediately after the tune command.
     */
    public boolean Tune(int frequency, int bandwidth, int isDVBT2) {

        if(!checkInit()){
            return false;
        }
        mLockState = false;
        Log.i(TAG, "Tune: " + frequency + "@" + bandwidth);

        byte [] data;
        int rtn = 0;

        // Sent big-endian: for example 474000 becomes 474000000, sent as bytes 1C 40 AA 80. Inputs
        // above 2,147,483 overflow the int product.
        int fre =  frequency * 1000;
        data = new byte[4];
        data[0] = (byte)(fre>>24&0xff);
        data[1] = (byte)(fre>>16&0xff);
        data[2] = (byte)(fre>>8&0xff);
        data[3] = (byte)(fre&0xff);

        rtn = mConnection.controlTransfer(
                REQUEST_COMMAND_WRITE,
                SET_SIGNAL_BYFREQ,
                FIXED_VALUE,
                0,
                data,
                4,
                0);

        byte[] status = new byte[1];
        rtn = mConnection.controlTransfer(
                REQUEST_COMMAND_READ,
                GET_SIGNAL_LOCKRESULT,
                FIXED_VALUE,
                0,
                status,
                1,
                0);

        Log.i(TAG, "Tune Status: " + frequency + "@" + bandwidth + "==" + status[0]);
        // Any non-zero status byte counts as locked.
        if(status[0] == 0){
            mLockState = false;
        }else{
            mLockState = true;
        }
        return mLockState;
    }

    private int m_enablePidFilter = 1;

    public String getOEMId() {
        return mStrOEMId;
    }

    public boolean isValidDevice() {
        return mIsValidDevice;
    }

    public boolean isInitializing() {
        return mInitializing;
    }
}
