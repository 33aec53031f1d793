/*
 * Log helpers that, while the static flag is on, prefix each message with the calling file, line
 * and method; parseRow logs one scan-progress row.
 */
package com.soldalio.dtmb.nercplayer;

import android.util.Log;

public class ScanRowHandler {

    private static boolean enabled = true;

    private static String callerInfo() {
        // Frame 0 is callerInfo and frame 1 is logError or logInfo, so frame 2 is the method that
        // called them.
        StackTraceElement caller = new Throwable().getStackTrace()[2];
        
        return String.format("[%s:%s | %s]", caller.getFileName(), 
                caller.getLineNumber(), caller.getMethodName());
    }
    
    public static void logError(String message) {
        if (enabled) 
            Log.e("CiLogUtil", String.format("%s %s", callerInfo(), message));
    }
    
    public static void logInfo(String message) {
        if (enabled)
            Log.i("CiLogUtil", String.format("%s %s", callerInfo(), message));
    }

    /**
     * Logs the fields of a scan progress row: progress, total, programs and any more.
     */
    public static void parseRow(String row) {
        // Null rows are ignored; each character 26 in the row is turned into a space before
        // logging.
        if (row != null)
            logInfo("scan progress: " + row.replace((char) 26, ' '));
    }
}
