/*
 * Pairs an engine session and its name with one slot for each kind of listener. Every field starts
 * null, so code that dispatches must check a slot before calling it.
 */
package com.soldalio.dtmb.nercplayer;

import com.soldalio.cipl.CiplSession;

/**
 * A session of the engine with the listeners its events are dispatched to.
 */
public class SessionHolder {
    /**
     * Stays null until a session is assigned. Its name is kept separately in sessionName.
     */
    public CiplSession session = null;
    public String sessionName = null;
    public ScanListener scanListener = null;
    public PlayerListener playerListener = null;
    public FileEofListener fileEofListener = null;
    public ProgramListener programListener = null;
    public SubtitleTextListener subtitleTextListener = null;
    public CaptionListener captionListener = null;
    public ThumbnailListener thumbnailListener = null;
    public ServiceListener serviceListener = null;
    public RecordListener recordListener = null;
    public ParentalListener parentalListener = null;
    public VersionInfoListener versionInfoListener = null;
    public DsmccListener dsmccListener = null;
    public VersionListener versionListener = null;
    public SubtitleFrameListener subtitleFrameListener = null;
    /**
     * This field is named differently from its type, and setPhoneRegisterListener writes it.
     */
    public PhoneRegisterListener registerListener = null;
    public InitEndListener initEndListener = null;

    /**
     * Only this slot and registerListener have setters. The other slots are assigned through their
     * public fields.
     */
    public void setInitEndListener(InitEndListener listener) {
        initEndListener = listener;
    }

    public void setPhoneRegisterListener(PhoneRegisterListener listener) {
        registerListener = listener;
    }
}
