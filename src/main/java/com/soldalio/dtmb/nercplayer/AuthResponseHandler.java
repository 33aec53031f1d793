/*
 * Handles the tuner's reply to the auth2.sh request and sets authDone on the requesting task's
 * application, but only for an exact "true\n" body.
 */
package com.soldalio.dtmb.nercplayer;

import android.util.Log;

class AuthResponseHandler implements com.android.volley.Response.Listener {
    final AuthRequestTask request;

    AuthResponseHandler(AuthRequestTask req) {
        this.request = req;
    }

    @Override // com.android.volley.Response.Listener
    public void onResponse(Object response) {
        handleResponse((String) response);
    }

    public void handleResponse(String response) {
        // compareTo returns 0 only for an exact match, so "true" or "true\r\n" leave authDone
        // unchanged.
        int compare = response.compareTo("true\n");
        if (compare == 0) {
            Log.d("SysApplication", "Done");
            this.request.application.authDone = true;
        }
    }
}
