package com.soldalio.dtmb.nercplayer;

import android.util.Log;

class ErrorLogListener implements com.a.a.t {
    final SysApplication application;

    ErrorLogListener(SysApplication app) {
        this.application = app;
    }

    @Override // com.a.a.t
    public void a(com.a.a.z error) {
        Log.d("SysApplication", "Error:" + error);
        this.application.tunerReachable = false;
    }
}
