/*
 * Callback for program updates, held in a SessionHolder's programListener field.
 */
package com.soldalio.dtmb.nercplayer;

public interface ProgramListener {
    void onProgramUpdate();
}
