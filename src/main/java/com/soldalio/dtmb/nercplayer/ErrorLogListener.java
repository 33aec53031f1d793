/*
 * Logs any Volley error it is attached to and marks the tuner unreachable by clearing
 * application.tunerReachable.
 */
package com.soldalio.dtmb.nercplayer;

import android.util.Log;

class ErrorLogListener implements com.android.volley.Response.ErrorListener {
    final SysApplication application;

    ErrorLogListener(SysApplication app) {
        this.application = app;
    }

    @Override
    public void onErrorResponse(com.android.volley.VolleyError error) {
        Log.d("SysApplication", "Error:" + error);
        this.application.tunerReachable = false;
    }
}
