/*
 * Wraps a native tuner SDK. The constructor loads the library, creates and opens the manager,
 * registers this object for events, creates a default session and reads the license expiry. Up to
 * three SessionHolder objects are kept: the default session, a playback and record session, and a
 * thumbnail session. The SDK delivers events through eventCallback and subtitleCallback, which
 * share a static lock. onEventCallback uses getSession to pick a holder by session name and calls
 * the listener fields on that holder. Static state holds the chosen tuner type, which
 * getDeviceIndex and useLcnToDisplay read, and a flag that pairs closeLivingTuner with
 * restoreLivingTuner.
 */
package com.soldalio.dtmb.nercplayer;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;

import com.soldalio.cipl.CSplitBlob;
import com.soldalio.cipl.Cipl;
import com.soldalio.cipl.CiplCallback;
import com.soldalio.cipl.CiplError;
import com.soldalio.cipl.CiplSession;

/**
 * Holds the Cipl SDK manager and its sessions and dispatches the SDK events
 * to the listeners of the matching SessionHolder.
 */
public class CiplContainer implements CiplCallback {
	/**
	 * Shared instance, created on the first call to getCiplContainerInstance and returned by every
	 * later call.
	 */
	private static CiplContainer mCiplContainer = null;
	private static final String TAG = "CiplContainer";
	private Context mContext = null;
	private Cipl mCiplMgr = null;
	/**
	 * Last stream time text from a CIPL_TVC_StreamTimeGet event. It is set only when the session
	 * has a playerListener and is null until then.
	 */
	private String mStreamTime = null;
	/**
	 * Created only after the default session is created, so it stays null if the constructor
	 * returns early. The battery event branch updates it for every session.
	 */
	private BatteryStatus mTunerBattery = null;
	/**
	 * Holder for the default session. getSession falls back to it for any name other than the two
	 * extra session names.
	 */
	private SessionHolder mGESessoinItem = null;
	private SessionHolder mTNSessionItem = null;// playback & record
	private SessionHolder mGTNSessionItem = null;// get Thumbnail
	/**
	 * Static, and the constructor overwrites it with a non-empty sessionStr. isLivingTuner and
	 * getSession compare against this current value.
	 */
	public static String mDefSessionStr = "sessionA";
	public static String mSessionStr_Ex1 = "ThumbnailSession";// playback &
																// record
	public static String mSessionStr_Ex2 = "GetThumbnailSession";// get
																	// Thumbanil
	public String mStrExtraVersionInfo = "";
	/**
	 * Text between the first and second ':' of license column 4. It stays empty when no license
	 * blob is returned.
	 */
	private String mExpirationTime = "";
	/**
	 * Sentinel expiry text, which getExpirationTime reports as an empty string.
	 */
	public static String mUnlimitVersion = "----/--/--";
	/**
	 * Static lock that serializes eventCallback and subtitleCallback, so event and subtitle
	 * dispatch never run at the same time.
	 */
	static Object mLock = new Object();
	/**
	 * Set by closeLivingTuner and cleared by restoreLivingTuner. While it is set, pauseLivingTuner
	 * does nothing.
	 */
	private static boolean g_IsTunerCloseByInternal = false;
	/**
	 * Stays TUNER_TYPE_UNDEFINE until setTunerType is called. In that state getDeviceIndex matches
	 * no device.
	 */
	private static int mTunerType = CiplContainer.TUNER_TYPE_UNDEFINE;
	final static int TUNER_TYPE_UNDEFINE = -1;
	/**
	 * These values are also the keys of mFrontendArray. getTunerTypeByString loops i from 0 to
	 * size-1 and returns i, so the keys must stay contiguous from 0.
	 */
	final static int TUNER_TYPE_DVBT2 = 0;
	final static int TUNER_TYPE_DVBT = 1;
	final static int TUNER_TYPE_ISDBT = 2;
	final static int TUNER_TYPE_ATSC = 3;
	/**
	 * Maps each tuner type constant to the frontend type text that appears in column 4 of the
	 * device list.
	 */
	public SparseArray mFrontendArray = new SparseArray<String>();
	public static String ST_UNKNOWN = "Unknown";
	public static String ST_TIME = "TIME";
	public static String ST_NAME = "NAME";
	public static String ST_ID = "ID";
	public static String ST_LCN = "LCN";
	public static String ST_CA = "CA";
	public static String ST_REGION = "REGION";

	/**
	 * Each setup step that fails undoes the earlier steps in reverse order and returns, which
	 * leaves mGESessoinItem and mTunerBattery null. A failed setEventCallback is only logged.
	 */
	public CiplContainer(Context context, String sessionStr) {
		mFrontendArray.put(TUNER_TYPE_DVBT2, "DVB-T2");
		mFrontendArray.put(TUNER_TYPE_DVBT, "DVB-T");
		mFrontendArray.put(TUNER_TYPE_ISDBT, "ISDB-T");
		mFrontendArray.put(TUNER_TYPE_ATSC, "ATSC");
		// Only a non-empty name replaces the default, and the change is static, so later instances
		// see it too.
		if (sessionStr != null && !sessionStr.isEmpty())
			mDefSessionStr = sessionStr;
		Log.d(TAG, "java.library.path: "+System.getProperty("java.library.path"));
		Log.d(TAG, "sun.arch.data.model: "+System.getProperty("sun.arch.data.model"));
		mContext = context;
		CiplError cipl_err = null;
		mCiplMgr = new Cipl();
		// The session wrapper is built before the SDK session exists. It is used later for the
		// holder and for the license query.
		CiplSession session = new CiplSession(mDefSessionStr, mCiplMgr,
				(char) 26);
		String AppLibPath = GetAppLibPath();
		cipl_err = mCiplMgr.loadLibrary(AppLibPath);
		if (cipl_err.failed()) {
			Log.e(TAG, "Cannot load library: " + cipl_err.errname());
			return;
		}
		cipl_err = mCiplMgr.createManager();
		// Only the library has been loaded at this point, so freeing it is the only cleanup
		// needed.
		if (cipl_err.failed()) {
			Log.e(TAG, "Cannot create manager: " + cipl_err.errname());
			mCiplMgr.freeLibrary();
			return;
		}
		mCiplMgr.setMgrEnv("MyPathname", "10ismypath");
		mCiplMgr.setMgrEnv("MyPathname", "20ismypath");
		mCiplMgr.getMgrEnv("MyPathname");
		cipl_err = mCiplMgr.openManager(context, (char) 26);// 26 is the
															// delimiter of
															// 'SUB(ESC)'
		if (cipl_err.failed()) {
			// The manager was created but not opened, so only destroyManager and freeLibrary are
			// needed.
			Log.e(TAG, "Cannot open manager: " + cipl_err.errname());
			mCiplMgr.destroyManager();
			mCiplMgr.freeLibrary();
			return;
		}

		cipl_err = mCiplMgr.setEventCallback(this, false);
		if (cipl_err.failed()) {
			Log.e(TAG, "Cannot set event callback: " + cipl_err.errname());
		}

		// I. Create a session
		cipl_err = mCiplMgr.createSession(mDefSessionStr, 0);
		// The manager is open here, so cleanup also needs closeManager, ahead of destroy and free.
		if (cipl_err.failed()) {
			Log.e(TAG, "Cannot open session: " + cipl_err.errname());
			mCiplMgr.closeManager();
			mCiplMgr.destroyManager();
			mCiplMgr.freeLibrary();
			return;
		}
		// II. Select the session and wait for the device manager
		mCiplMgr.execute(null, "select session " + mDefSessionStr); //
		mCiplMgr.execute(null, "wait device manager"); //
		mCiplMgr.execute(null, "show device");

		// Config session
		String strConfPath = AppSettings.getConfigPath(mContext); // get
																	// config
																	// path
		if (strConfPath != null && !strConfPath.isEmpty()) {
			// The config path is applied only when AppSettings returns a non-empty path.
			mCiplMgr.execute(mDefSessionStr, "set configpath " + strConfPath);
		}

		// The holder is set only here, after the event callback was registered. Until then
		// getSession returns null for the default name, so onEventCallback drops earlier events.
		mGESessoinItem = new SessionHolder();
		mGESessoinItem.session = session;
		mGESessoinItem.sessionName = mDefSessionStr;
		mTunerBattery = new BatteryStatus();

		// get expiration info from license
		CSplitBlob obj_license = session.show("license");
		// Logs every column of row 0, then takes column 4, which must contain ':'. For "A:B:C" the
		// stored value is "B". For "A:----/--/--" it is the unlimited sentinel.
		if (obj_license != null) {
			Log.i(TAG, "License info:");
			int iCols = obj_license.getNumberCols(0);
			for (int iCol = 0; iCol < iCols; iCol++)
				Log.i(TAG, obj_license.getItem(0, iCol));
			String strVersionDate = obj_license.getItem(0, 4);
			String[] strTemp = strVersionDate.split(":");
			mExpirationTime = strTemp[1];
			Log.i(TAG, "mExpirationTime: " + mExpirationTime);

		}
	}

	/*
	 * Library path of the Cipl SDK
	 */
	private String GetAppLibPath() {
		// The path comes from AppLibHelper and is passed to loadLibrary in the constructor.
		String AppLibPath = AppLibHelper.getLibraryPath(mContext);
		Log.d(TAG, "libPath: " + AppLibPath);
		return AppLibPath;
	}

	/**
	 * context and sessionStr matter only on the first call; later calls ignore them. An instance
	 * whose constructor returned early is still cached and returned.
	 */
	public static CiplContainer getCiplContainerInstance(Context context,
			String sessionStr) {
		if (mCiplContainer == null) {
			mCiplContainer = new CiplContainer(context, sessionStr);
		}
		return mCiplContainer;
	}

	/**
	 * Runs onEventCallback under the shared static lock, so events from the SDK are handled one at
	 * a time and never overlap with subtitle frames.
	 */
	@Override
	public void eventCallback(String[] event_data) {
		synchronized (mLock) {
			onEventCallback(event_data);
		}
	}

	/**
	 * Type 0 is only logged. Type 1 goes to the default and the playback/record holders, but not
	 * the thumbnail holder: onSubtitleFrame when isUpdate is true, onSubtitleClear when it is
	 * false. Other types are ignored.
	 */
	@Override
	public void subtitleCallback(int[] dst_img, int width, int height,
			int type, boolean isUpdate) {
		synchronized (mLock) {
			Log.d(TAG, (dst_img != null ? "buffer[0]=" + Integer.toHexString(dst_img[0])
					: "buffer==null") + " --> [width:" + width + "],[height:" + height
					+ "],[type:" + type + "],[display:" + isUpdate + "]");
			if (type == 0) {// yuv420
				Log.d(TAG, "buffer type is yuv420!");
			} else if (type == 1) {
				if (mGESessoinItem != null
						&& mGESessoinItem.subtitleFrameListener != null) {
					if (isUpdate)
						mGESessoinItem.subtitleFrameListener.onSubtitleFrame(dst_img, width,
								height);
					else
						mGESessoinItem.subtitleFrameListener.onSubtitleClear();
				}
				if (mTNSessionItem != null
						&& mTNSessionItem.subtitleFrameListener != null) {
					if (isUpdate)
						mTNSessionItem.subtitleFrameListener.onSubtitleFrame(dst_img, width,
								height);
					else
						mTNSessionItem.subtitleFrameListener.onSubtitleClear();
				}
			}
		}
	}

	/**
	 * Video frames are accepted and discarded.
	 */
	@Override
	public void videoFrameCallback(String sessionName, long[] info,
			int width, int height, int[] pixels) {
	}

	/**
	 * event_data[0] is the session name, event_data[1] is the event blob with the event name in
	 * column 0 followed by its arguments, and event_data[2] is an extra payload used by some
	 * events. An event whose row 0 has only the name column is dropped at the check below.
	 */
	public void onEventCallback(String[] event_data) {
		String strPath = null;
		// A null name, or a name whose holder is not created, gives null and the event is dropped.
		// An unknown name routes to the default holder.
		SessionHolder sessionItem = getSession(event_data[0]);
		if(sessionItem == null)
			return;
		// True only for the current default session name. Several branches below notify their
		// listener only in that case.
		boolean bLivingTuner = true;
		if (!isLivingTuner(sessionItem.sessionName))
			bLivingTuner = false;
		CSplitBlob obj_blob = new CSplitBlob(event_data[1], (char) 26);

		if (obj_blob.getNumberCols(0) <= 1) {
			return;
		}
		// Progress, total and program counts come from payload columns 0 to 2. Locked is column 4
		// equal to "Locked" when the payload has exactly five columns; otherwise it is the event's
		// column 1 equal to "0". For example, payload "50,100,3,x,Locked" gives 50, 100, true, 3.
		if (obj_blob.getItem(0, 0).equals("CIPL_TVC_ScanProgress")) {
			if (sessionItem.scanListener != null) {
				CSplitBlob scanProgressBlob = new CSplitBlob(event_data[2],
						(char) 26);
				boolean bLocked;
				if (scanProgressBlob.getNumberCols(0) == 5)
					bLocked = scanProgressBlob.getItem(0, 4).equals("Locked");
				else
					bLocked = obj_blob.getItem(0, 1).equals("0");
				// These parses are not caught, so a non-numeric column throws out of
				// onEventCallback and out of eventCallback.
				int progress = Integer.parseInt(scanProgressBlob.getItem(0, 0));
				int totalCount = Integer.parseInt(scanProgressBlob.getItem(0, 1));
				int programCount = Integer.parseInt(scanProgressBlob.getItem(0, 2));
				ScanRowHandler.parseRow(scanProgressBlob.getRow(0));
				 
				sessionItem.scanListener.onScanProgress(false, progress, totalCount, bLocked, programCount);
			}
		} else if (obj_blob.getItem(0, 0).equals("CIPL_TVC_ScanEnd")) {
			// The end of a scan is reported as a finished progress call with all counts zero and
			// unlocked.
			if (sessionItem.scanListener != null) {
				sessionItem.scanListener.onScanProgress(true, 0, 0, false, 0);
			}
		} else if (obj_blob.getItem(0, 0).equals("CIPL_MPL_CurrFileEOF")) {
			// End of file is reported to both the player and the file-EOF listener when each is
			// set.
			if (sessionItem.playerListener != null)
				sessionItem.playerListener.onFileEof();
			if (sessionItem.fileEofListener != null)
				sessionItem.fileEofListener.onFileEof();
		} else if (obj_blob.getItem(0, 0).equals("CIPL_TVC_InitialEnd")) {
			if (sessionItem.initEndListener != null) {
				// The code is parsed as decimal and logged in hex, so "16" logs 0x10.
				int iErrCode = Integer.parseInt(obj_blob.getItem(0, 1));
				Log.i(TAG, String.format("[%s] CIPL_TVC_InitialEnd: 0x%x",
						sessionItem.sessionName, iErrCode));
				sessionItem.initEndListener.onInitEnd(sessionItem.sessionName, iErrCode);
			}
		} else if (obj_blob.getItem(0, 0).equals("CIPL_TVC_DeinitialEnd")) {
			if (sessionItem.playerListener != null) {
				int iErrCode = Integer.parseInt(obj_blob.getItem(0, 1));
				sessionItem.playerListener.onDeinitialEnd(sessionItem.sessionName, iErrCode);
			}
		} else if (obj_blob.getItem(0, 0).equals("CIPL_MPL_VideoSrcChanged")) {
			// Parse failures are caught, so any dimension not parsed stays 0. For "1920" and "abc"
			// the listener gets 1920 by 0.
			if (sessionItem.playerListener != null) {
				int mWidth = 0;
				int mHeight = 0;
				try {
					mWidth = Integer.parseInt(obj_blob.getItem(0, 1));
					mHeight = Integer.parseInt(obj_blob.getItem(0, 2));
				} catch (Exception e) {
					e.printStackTrace();
				}
				sessionItem.playerListener.onVideoSizeChanged(mWidth, mHeight);
			}
		} else if (obj_blob.getItem(0, 0).equals("CIPL_MPL_VideoInfoReady")) {
			if (sessionItem.playerListener != null)
				sessionItem.playerListener.onVideoInfoReady();
		} else if (obj_blob.getItem(0, 0).equals("CIPL_MPL_AudioInfoReady")) {
			if (sessionItem.playerListener != null)
				sessionItem.playerListener.onAudioInfoReady();
		}

		else if (obj_blob.getItem(0, 0).equals("CIPL_TVC_StreamTimeGet")) {
			if (sessionItem.playerListener != null) {
				CSplitBlob serviceInfoBlob = new CSplitBlob(event_data[2],
						(char) 26);
				mStreamTime = serviceInfoBlob.getItem(0, 0);
				Log.d(TAG, " Streaming time:" + mStreamTime);
				sessionItem.playerListener.onStreamTimeUpdated();
			}
		} else if (obj_blob.getItem(0, 0).equals("CIPL_TVC_SignalChanged")) {
			// Reported only for the default session, only when column 1 is not "2"
			// (case-insensitive), and only when column 2 is a non-empty message.
			if (sessionItem.playerListener != null) {
				if (bLivingTuner) {
					if (!obj_blob.getItem(0, 1).equalsIgnoreCase("2")) {
						String display_msg = obj_blob.getItem(0, 2);
						if (display_msg != null && !display_msg.equals(""))
							sessionItem.playerListener.onSignalChanged(display_msg);
					}
				}
			}
		} else if (obj_blob.getItem(0, 0).equals("CIPL_PGD_ProgramUpdate")) {
			// The two column reads have no effect. The listener gets no arguments and is called
			// only for the default session.
			if (sessionItem.programListener != null) {
				if (bLivingTuner) {
					Log.d(TAG, "PGD_ProgramUpdate-->");
					obj_blob.getItem(0, 1);
					obj_blob.getItem(0, 2);
					sessionItem.programListener.onProgramUpdate();
				}
			}
		} else if (obj_blob.getItem(0, 0).equals("CIPL_TVC_SDBatteryChanged")) {
			// The battery state is updated even without a listener. A null level gives 0, and
			// charging means column 2 parses to a non-zero integer. For "75" and "1" the state is
			// level 75, charging.
			String strLevel = obj_blob.getItem(0, 1);
			String strCharge = obj_blob.getItem(0, 2);
			Log.d(TAG, "Battery status changed, level: " + strLevel
					+ ", charge:" + strCharge);
			mTunerBattery
					.setLevel((strLevel != null) ? Integer.parseInt(strLevel) : 0);
			mTunerBattery
					.setCharging((strCharge != null) && (0 != Integer.parseInt(strCharge)));
			if (sessionItem.playerListener != null) {
				Log.d(TAG, "Battery status changed 2, level: "
						+ mTunerBattery.getLevel() + ", charge:"
						+ mTunerBattery.isCharging());
				sessionItem.playerListener
						.onBatteryChanged(mTunerBattery);
			}
		} else if (obj_blob.getItem(0, 0).equals("CIPL_PGD_ServiceInfoUpdated")) {
			// This branch, and the service update and resorting branches below, reach the player
			// listener only for the default session.
			Log.d(TAG, "PGD_ServiceInfoUpdated");
			if (sessionItem.playerListener != null) {
				if (bLivingTuner) {
					sessionItem.playerListener.onServiceInfoUpdated();
				}
			}
		}

		else if (obj_blob.getItem(0, 0).equals("CIPL_PGD_ServiceUpdate")) {
			Log.d(TAG, "CIPL_PGD_ServiceUpdate");
			if (sessionItem.playerListener != null) {
				if (bLivingTuner) {
					sessionItem.playerListener.onServiceUpdate();
				}
			}
		} else if (obj_blob.getItem(0, 0).equals("CIPL_PGD_ServiceResorting")) {
			Log.d(TAG, "CIPL_PGD_ServiceResorting");
			if (sessionItem.playerListener != null) {
				if (bLivingTuner) {
					sessionItem.playerListener.onServiceResorting();
				}
			}
		} else if (obj_blob.getItem(0, 0).equals("CIPL_MPL_SubtitleText")) {
			// The payload is passed unchanged to the listener, even when it is null.
			if (sessionItem.subtitleTextListener != null) {
				Log.d(TAG, "======MPL_SubtitleText");
				if (event_data[2] != null)
					Log.i(TAG, "Subtitle-->" + event_data[2]);
				if (sessionItem.subtitleTextListener != null)
					sessionItem.subtitleTextListener.onSubtitleText(event_data[2]);
			}
		} else if (obj_blob.getItem(0, 0).equals("CIPL_TVC_CaptionChanged")
				|| obj_blob.getItem(0, 0).equals("CIPL_TVC_SubtitleChanged")) {
			// Caption and subtitle change events both map to the same callback.
			if (sessionItem.captionListener != null) {
				Log.d(TAG, "TVC_CC Changed!");
				sessionItem.captionListener.onCaptionChanged();
			}
		}

		else if (obj_blob.getItem(0, 0).equals("CIPL_MSS_ThumbnailEnd")) {
			if (sessionItem.thumbnailListener != null) {
				try {
					strPath = new CSplitBlob(event_data[2], (char) 26).getItem(
							0, 0);
					Log.d(TAG, "file Path = " + strPath);
					sessionItem.thumbnailListener.onThumbnailReady(sessionItem, strPath);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else if (obj_blob.getItem(0, 0).equals("CIPL_MSS_ThumbnailBmpMem")) {
			// Same handling as the thumbnail end event, without logging the path.
			if (sessionItem.thumbnailListener != null) {
				try {
					strPath = new CSplitBlob(event_data[2], (char) 26).getItem(
							0, 0);
					sessionItem.thumbnailListener.onThumbnailReady(sessionItem, strPath);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else if (obj_blob.getItem(0, 0).equals("CIPL_MSS_ThumbnailCancel")) {
			// A cancel is reported through the same callback, with a null path.
			if (sessionItem.thumbnailListener != null) {
				Log.d(TAG, "CIPL_MSS_ThumbnailCancel");
				sessionItem.thumbnailListener.onThumbnailReady(sessionItem, null);
			}
		}

		else if (obj_blob.getItem(0, 0).equals("CIPL_TVC_ServiceChanged")) {
			if (sessionItem.serviceListener != null) {
				sessionItem.serviceListener.onServiceChanged();
			}
		} else if (obj_blob.getItem(0, 0).equals("CIPL_TVC_ServiceChanging")) {
			if (sessionItem.serviceListener != null) {
				sessionItem.serviceListener.onServiceChanging();
			}
		}

		else if (obj_blob.getItem(0, 0).equals("CIPL_MRE_CreateNewFile")) {
			Log.i(TAG, "-->CIPL_MRE_CreateNewFile");
			if (sessionItem.recordListener != null) {
				Log.i(TAG, "CIPL_MRE_CreateNewFile------->1");
				try {
					strPath = new CSplitBlob(event_data[2], (char) 26).getItem(
							0, 0);
					Log.d(TAG, "file Path = " + strPath);
					if (strPath != null && !strPath.equals(""))
						sessionItem.recordListener.onNewFile(strPath);
				} catch (Exception e) {
					e.printStackTrace();
				}
				Log.i(TAG, "CIPL_MRE_CreateNewFile------->2");
			}
		} else if (obj_blob.getItem(0, 0).equals("CIPL_MRE_NoDiskSpace")) {
			// event_data[2] must not be null here. An empty payload reports an empty path;
			// otherwise the path is column 0.
			Log.i(TAG, "CIPL_MRE_NoDiskSpace------->");
			if (sessionItem.recordListener != null) {
				strPath = "";
				if (event_data[2].length() != 0) {
					CSplitBlob infoBlob = new CSplitBlob(event_data[2],
							(char) 26);
					strPath = infoBlob.getItem(0, 0);
				}

				Log.d(TAG, "record file Path = " + strPath);
				sessionItem.recordListener.onNoDiskSpace(strPath);
			}
		} else if (obj_blob.getItem(0, 0).equals("CIPL_MRE_OutOfFileLmt")) {
			Log.i(TAG, "CIPL_MRE_OutOfFileLmt------->");
			if (sessionItem.recordListener != null) {
				sessionItem.recordListener.onFileLimitReached();
			}
		} else if (obj_blob.getItem(0, 0).equals("CIPL_MRE_FileFinished")) {
			// The path is read only for the log. onFileFinished takes no argument.
			Log.i(TAG, "CIPL_MRE_FileFinished------->");
			if (sessionItem.recordListener != null) {
				strPath = "";
				if (event_data[2].length() != 0) {
					CSplitBlob infoBlob = new CSplitBlob(event_data[2],
							(char) 26);
					strPath = infoBlob.getItem(0, 0);
				}
				Log.d(TAG, "file finished Path = " + strPath);
				sessionItem.recordListener.onFileFinished();
			}
		} else if (obj_blob.getItem(0, 0).equals("CIPL_MSS_FileSaveEnd")) {
			// An empty payload is only logged. Otherwise payload column 0, if non-empty, is
			// reported as the saved snapshot path.
			if (sessionItem.recordListener != null) {
				Log.i(TAG, "CIPL_MSS_FileSaveEnd------->1");
				try {
					strPath = event_data[2];
					if (strPath.length() == 0) {
						Log.i(TAG,
								"cannot got snapshot directly from sdk!");
					} else {
						strPath = new CSplitBlob(event_data[2], (char) 26)
								.getItem(0, 0);
						Log.d(TAG, "file Path = " + strPath);
						if (strPath != null && !strPath.equals(""))
							sessionItem.recordListener
									.onSnapshotSaved(strPath);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				Log.i(TAG, "CIPL_MSS_FileSaveEnd------->2");
			}
		} else if (obj_blob.getItem(0, 0).equals("CIPL_TVC_ParentalBlock")) {
			if (sessionItem.parentalListener != null) {
				sessionItem.parentalListener.onParentalBlock();
			}
		} else if (obj_blob.getItem(0, 0).equals("CIPL_TVC_ParentalPass")) {
			if (sessionItem.parentalListener != null) {
				sessionItem.parentalListener.onParentalPass();
			}
		} else if (obj_blob.getItem(0, 0).equals("CIPL_TVC_SignalInfo")) {
			// The raw payload is kept in the public field and sent to both listeners. A null
			// payload leaves the field unchanged.
			if (event_data[2] != null) {
				mStrExtraVersionInfo = event_data[2];
				if (sessionItem.versionInfoListener != null)
					sessionItem.versionInfoListener
							.onExtraVersionInfo(mStrExtraVersionInfo);
				if (sessionItem.playerListener != null)
					sessionItem.playerListener
							.onSignalInfo(event_data[2]);
			}
		} else if (obj_blob.getItem(0, 0).equals("CIPL_SDM_DeviceOpTimeout")) {
			if (sessionItem.playerListener != null) {
				sessionItem.playerListener.onDeviceOpTimeout();
			}
		} else if (obj_blob.getItem(0, 0).equals("CIPL_TVC_LockUpdating")) {
			Log.i(TAG, "-->CIPL_TVC_LockUpdating");
			if (sessionItem.playerListener != null) {
				if (bLivingTuner) {
					sessionItem.playerListener.onLockUpdating();
				}
			}
		} else if (obj_blob.getItem(0, 0).equals("CIPL_TVC_UnlockUpdated")) {
			Log.i(TAG, "-->CIPL_TVC_UnlockUpdated");
			if (sessionItem.playerListener != null) {
				if (bLivingTuner) {
					sessionItem.playerListener.onUnlockUpdated();
				}
			}
		} else if (obj_blob.getItem(0, 0).equals("CIPL_MPL_FirstVideoFrame")) {
			Log.i(TAG, "-->CIPL_MPL_FirstVideoFrame");
			if (sessionItem.playerListener != null) {
				sessionItem.playerListener.onFirstVideoFrame();
			}
		} else if (obj_blob.getItem(0, 0).equals("CIPL_MPL_FirstAudioFrame")) {
			Log.i(TAG, "-->CIPL_MPL_FirstAudioFrame");
			if (sessionItem.playerListener != null) {
				sessionItem.playerListener.onFirstAudioFrame();
			}
		} else if (obj_blob.getItem(0, 0).equals("CIPL_TVC_DSMCCMessage")) {
			// The message file path is payload column 0.
			if (sessionItem.dsmccListener != null) {
				CSplitBlob infoBlob = new CSplitBlob(event_data[2],
						(char) 26);
				String filePath = infoBlob.getItem(0, 0);
				sessionItem.dsmccListener.onDsmccMessage(filePath);
			}
		} else if (obj_blob.getItem(0, 0).equals("CIPL_TVC_SignalReport")) {
			// The payload is parsed even when there is no listener. Columns 0 and 1 are passed as
			// two strings.
			CSplitBlob infoBlob = new CSplitBlob(event_data[2],
					(char) 26);
			if (sessionItem.playerListener != null)
				sessionItem.playerListener.onSignalReport(
						infoBlob.getItem(0, 0), infoBlob.getItem(0, 1));
		} else if (obj_blob.getItem(0, 0).equals("CIPL_SDK_LicenseFailed")) {
			// The reason is parsed from column 1 and the path is column 2. Both are logged before
			// the listener is checked.
			int reson = Integer.parseInt(obj_blob.getItem(0, 1));
			String path = obj_blob.getItem(0, 2);
			Log.i(TAG, String.format(
					"[%s] CIPL_SDK_LicenseFailed: %d (%s)",
					sessionItem.sessionName, reson, path));
			if (sessionItem.playerListener != null) {
				sessionItem.playerListener.onLicenseFailed(sessionItem.sessionName,
						reson, path);
			}
		} else if (obj_blob.getItem(0, 0).equals("CIPL_SDK_RegisterSuccess")) {
			// Success, failure and status events all use onPhoneRegisterReturn. Success passes 0
			// and null, failure passes the error and its text, and status passes a count and an
			// expiry string.
			if (sessionItem.registerListener != null) {
				sessionItem.registerListener.onPhoneRegisterReturn(0, null);
			}
		} else if (obj_blob.getItem(0, 0).equals("CIPL_SDK_RegisterFailed")) {
			int error = Integer.parseInt(obj_blob.getItem(0, 1));
			String content = obj_blob.getItem(0, 2);
			if (sessionItem.registerListener != null) {
				sessionItem.registerListener.onPhoneRegisterReturn(error, content);
			}
		} else if (obj_blob.getItem(0, 0).equals("CIPL_SDK_RegisterStatus")) {
			int number = Integer.parseInt(obj_blob.getItem(0, 1));
			String expired_date = obj_blob.getItem(0, 2);
			if (sessionItem.registerListener != null) {
				sessionItem.registerListener.onPhoneRegisterReturn(number, expired_date);
			}
		} else if (obj_blob.getItem(0, 0).equals("CIPL_SDK_VersionStr")) {
			String version = obj_blob.getItem(0, 1);
			// This is the only branch that reads a second row of the event blob.
			String url = obj_blob.getItem(1, 0);
			Log.i(TAG, String.format(
					"CIPL_SDK_VersionStr: version(%s) url(%s)", version, url));
			if (sessionItem.versionListener != null) {
				sessionItem.versionListener.onVersionInfo(version, url);
			}
		} else if (obj_blob.getItem(0, 0).equals("CIPL_SDK_VersionErr")) {
			// A version error is only logged; no listener is called.
			int error = Integer.parseInt(obj_blob.getItem(0, 1));
			Log.i(TAG, "CIPL_SDK_VersionErr: " + error);
		}
	}

	/**
	 * Looks up the device whose name AppLibHelper reports.
	 */
	public static int getDeviceIndex(Context context, Cipl cipl) {
		return getDeviceIndex(cipl, AppLibHelper.getDeviceName(), 1);
	}

	/**
	 * Runs "show device" and scans its rows, where column 1 is the name and column 4 is the
	 * frontend type. It returns the first row whose name equals devName and whose type text
	 * matches mTunerType, and -1 otherwise. With mTunerType DVBT, a matching row 2 of type "DVB-T"
	 * gives 2; the same row with type "ATSC" is skipped.
	 */
	public static int getDeviceIndex(Cipl cipl, String devName, int usbver) {
		boolean bError = true;
		int index = -1;
		if (cipl == null || devName == null) {
			Log.e(TAG, "Cannot find device -- ");
			return index;
		}
		// show device
		String[] result = cipl.execute(null, "show device");
		// The command result needs at least two elements. A null or empty device list leaves
		// bError set, so the result is -1.
		if (result[1] != null && !result[1].equals("")) {
			CSplitBlob dev_blob = new CSplitBlob(result[1], (char) 26);
			for (int i = 0; i < dev_blob.getNumberRows(); ++i) {
				String item = dev_blob.getItem(i, 1);
				Log.i(TAG,
						"[" + dev_blob.getItem(i, 4) + "]: "
								+ dev_blob.getItem(i, 1));
				if (item != null && item.equals(devName))
				{
					String tunerType = dev_blob.getItem(i, 4);
					Log.i(TAG, "found device: [" + dev_blob.getItem(i, 4)
							+ "]: " + dev_blob.getItem(i, 1));
					if (mTunerType == TUNER_TYPE_DVBT && tunerType != null
							&& tunerType.equals("DVB-T")) {
						Log.e(TAG, "FOUND DVBT Device, index:" + i);
						index = i;
						bError = false;
						break;
					} else if (mTunerType == TUNER_TYPE_ISDBT
							&& tunerType != null
							&& tunerType.equals("ISDB-T")) {
						Log.e(TAG, "FOUND ISDBT Device, index:" + i);
						index = i;
						bError = false;
						break;
					} else if (mTunerType == TUNER_TYPE_ATSC
							&& tunerType != null && tunerType.equals("ATSC")) {
						Log.e(TAG, "FOUND ATSC Device, index:" + i);
						index = i;
						bError = false;
						break;
					} else if (mTunerType == TUNER_TYPE_DVBT2
							&& tunerType != null && tunerType.equals("DVB-T2")) {
						Log.e(TAG, "FOUND DVBT2 Device, index:" + i);
						index = i;
						bError = false;
						break;
					}
				}
			}
		}

		// bError is cleared only when a row matched, so this path returns -1 whenever index was
		// not set.
		if (bError) {
			Log.e(TAG, "Cannot find device -- " + devName);
			return -1;
		}
		return index;
	}

	public static int getTunerType() {
		return mTunerType;
	}

	/**
	 * Set this before calling getDeviceIndex or useLcnToDisplay, which both read the static value.
	 */
	public static void setTunerType(int tunerType) {
		mTunerType = tunerType;
	}

	public static boolean useLcnToDisplay() {
		// ATSC tuners use the stored setting, all others always use LCN
		return (mTunerType != TUNER_TYPE_ATSC ? true : AppLibHelper.isLcnEnabled());
	}

	public Cipl getCiplMgr() {
		return mCiplMgr;
	}

	public CiplSession getCiplSession() {
		// Returns null when the constructor stopped before the default holder was created.
		return mGESessoinItem == null ? null : mGESessoinItem.session;
	}

	public String getStreamTime() {
		return mStreamTime;
	}

	public BatteryStatus getTunerBatteryStatus() {
		return mTunerBattery;
	}

	public String getExpirationTime() {
		// A sentinel expiry becomes an empty string, and so does an empty value when no license
		// was read.
		if (mExpirationTime.equals(mUnlimitVersion))
			return "";
		else
			return mExpirationTime;
	}

	public void checkVersionInfo(String session) {
		mCiplMgr.retrieveVersionInfo(session, null);
	}

	public int getTunerTypeByString(String type) {
		// The comparison ignores case, so "dvb-t2" gives 0 and unknown text gives -1. type must
		// not be null.
		int feType = TUNER_TYPE_UNDEFINE;
		for (int i = 0; i < mFrontendArray.size(); i++) {
			if (type.equalsIgnoreCase((String) mFrontendArray.get(i))) {
				feType = i;
				break;
			}
		}
		return feType;
	}

	public String getChannelSortType(String session) {
		// The holder for the name must exist. Unknown names use the default holder, but a null
		// name or a destroyed extra session gives a null holder here.
		String type = getSession(session).session.getString("servicesort");
		Log.i(TAG, "current sort type is " + type);
		return type;
	}

	public void setChannelSortType(String session, String type) {
		getSession(session).session.setString("servicesort", type);
		// The chosen sort type is also saved through AppSettings, beyond being set on the session.
		AppSettings.saveChannelSortType(mContext, type);
		Log.i(TAG, "set sort type to " + type);
	}

	public boolean isLivingTuner(String session) {
		// session must not be null. The comparison uses the current static default name.
		if (session.equals(mDefSessionStr))
			return true;
		return false;
	}

	public void closeLivingTuner(String info) {
		Log.i(TAG, info + ": closeLivingTuner");
		CiplSession session = getCiplSession();
		if (session != null) {
			// Selecting service -2 closes the tuner. The flag is set whenever the session exists,
			// even if the select failed, so restoreLivingTuner will still act.
			CiplError error = session.select("service", -2);
			if (error.failed()) {
				Log.e(TAG, info
						+ ": select -2 found error, close tuner failed");
			} else {
				Log.e(TAG, info + ": select -2 OK, close tuner succeed");
			}
			g_IsTunerCloseByInternal = true;
		}
	}

	public void pauseLivingTuner(String info) {
		Log.i(TAG, info + ": pauseLivingTuner");
		// For example, close followed by pause skips the pause; a restore then selects -1 and
		// clears the flag, after which pause selects -1 again.
		if (g_IsTunerCloseByInternal) {
			Log.i(TAG,
					info + ": tuner also closed, not need pause it");
		} else {
			CiplSession session = getCiplSession();
			if (session != null) {
				CiplError error = session.select("service", -1);
				if (error.failed()) {
					Log.e(TAG, info + ": select -1 found error");
				} else {
					Log.i(TAG, info + ": select -1 succeed");
				}
			}
		}
	}

	public void restoreLivingTuner(String info) {
		Log.i(TAG, info + ": restoreLivingTuner");
		if (!g_IsTunerCloseByInternal) {
			Log.i(TAG,
					info + ": tuner is working, not need restore it");
		} else {
			CiplSession session = getCiplSession();
			if (session != null) {
				CiplError error = session.select("service", -1);
				if (error.failed()) {
					Log.e(TAG, info + ": select -1 found error");
				} else {
					Log.i(TAG, info + ": select -1 succeed");
				}
				// The flag is cleared whatever the select returned, but only when a session
				// exists.
				g_IsTunerCloseByInternal = false;
			}
		}
	}

	/**
	 * this is for thumbnail by play back & record
	 */
	public CiplSession createRecordSession() {
		// On failure the method returns null and leaves mTNSessionItem as it was. A second
		// successful call replaces the holder, so listeners set on the old holder stop receiving
		// events.
		CiplSession session = new CiplSession(mSessionStr_Ex1, mCiplMgr,
				(char) 26);
		CiplError cipl_err = mCiplMgr.createSession(mSessionStr_Ex1, 0);
		if (cipl_err.failed()) {
			Log.e(TAG,
					"Can not create session[" + mSessionStr_Ex1 + "] : "
							+ cipl_err.errname());
			session = null;
		} else {
			Log.i(TAG, "createSession succes:" + mSessionStr_Ex1);
			String strConfPath = AppSettings.getConfigPath(mContext); // get
																		// config
																		// path
			if (strConfPath != null && !strConfPath.isEmpty()) {
				mCiplMgr.execute(mSessionStr_Ex1, "set configpath "
						+ strConfPath);
			}
			mTNSessionItem = new SessionHolder();
			mTNSessionItem.session = session;
			mTNSessionItem.sessionName = mSessionStr_Ex1;
		}
		return session;
	}

	/**
	 * this is for get Thumbnail
	 */
	public CiplSession createGTNSession() {
		// Same steps as createRecordSession, but for the thumbnail session name and
		// mGTNSessionItem.
		CiplSession session = new CiplSession(mSessionStr_Ex2, mCiplMgr,
				(char) 26);
		CiplError cipl_err = mCiplMgr.createSession(mSessionStr_Ex2, 0);
		if (cipl_err.failed()) {
			Log.e(TAG,
					"Can not create session[" + mSessionStr_Ex2 + "] : "
							+ cipl_err.errname());
			session = null;
		} else {
			Log.i(TAG, "createSession succes:" + mSessionStr_Ex2);
			String strConfPath = AppSettings.getConfigPath(mContext); // get
																		// config
																		// path
			if (strConfPath != null && !strConfPath.isEmpty()) {
				mCiplMgr.execute(mSessionStr_Ex2, "set configpath "
						+ strConfPath);
			}
			mGTNSessionItem = new SessionHolder();
			mGTNSessionItem.session = session;
			mGTNSessionItem.sessionName = mSessionStr_Ex2;
		}
		return session;
	}

	/**
	 * close session of playback & record
	 */
	public void destoryRecordSession() {
		// Close session
		if (mTNSessionItem != null) {
			// The holder is cleared even if destroySession fails. Later events for this name then
			// get a null holder and are dropped.
			Log.d(TAG, "Delete session : " + mSessionStr_Ex1);
			CiplError err = mCiplMgr.destroySession(mSessionStr_Ex1);
			if (err.failed()) {
				Log.e(TAG, "Destroy session[" + mSessionStr_Ex1
						+ "] error: " + err.errname());
			}
			mTNSessionItem = null;
		}
	}

	/**
	 * close session of get Thumbnail
	 */
	public void destoryGTNSession() {
		// Close session
		if (mGTNSessionItem != null) {
			// Runs only when the holder exists, and clears it whether or not destroySession
			// succeeds.
			Log.d(TAG, "Delete session : " + mSessionStr_Ex2);
			CiplError err = mCiplMgr.destroySession(mSessionStr_Ex2);
			if (err.failed()) {
				Log.e(TAG, "Destroy session[" + mSessionStr_Ex2
						+ "] error: " + err.errname());
			}
			mGTNSessionItem = null;
		}
	}

	/**
	 * The two extra names map to their own holders, and any other non-null name maps to the
	 * default holder. A result can be null when that holder is not created.
	 */
	public SessionHolder getSession(String sessionStr) {
		SessionHolder sessionItem = null;
		if(sessionStr == null)
			return sessionItem;
		if (sessionStr.equals(mSessionStr_Ex1))
			sessionItem = mTNSessionItem;
		else if (sessionStr.equals(mSessionStr_Ex2))
			sessionItem = mGTNSessionItem;
		else
			sessionItem = mGESessoinItem;

		return sessionItem;
	}
}
