/*
 * Answers the tuner's first reply by sending an MD5 authentication request back to it. The task
 * takes the response body, drops its last character and joins it with the prefix and the
 * upper-case MAC address of the interface named by AppLibHelper.getWifiInterface(). It hashes that
 * string, hex-encodes the digest through application.bytesToHex and sends a GET to the tuner's
 * auth2.sh. The reply goes to an AuthResponseHandler holding this task, so both share the same
 * application, and failures go to the errorListener supplied here.
 */
package com.soldalio.dtmb.nercplayer;

import android.util.Log;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.List;

class AuthRequestTask implements com.android.volley.Response.Listener {
    final SysApplication application;
    final String prefix;
    final com.android.volley.Response.ErrorListener errorListener;
    final com.android.volley.RequestQueue requestQueue;

    AuthRequestTask(SysApplication app, String pfx, com.android.volley.Response.ErrorListener listener, com.android.volley.RequestQueue queue) {
        this.application = app;
        this.prefix = pfx;
        this.errorListener = listener;
        this.requestQueue = queue;
    }

    @Override // com.android.volley.Response.Listener
    public void onResponse(Object response) {
        requestAuth((String) response);
    }

    public void requestAuth(String response) {
        MessageDigest m = null;
        List<NetworkInterface> interfaces = null;
        try {
            interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
        } catch (SocketException e) {
            e.printStackTrace();
        }
        String macAddress = null;
        // Every interface is checked, so if several match the Wi-Fi name, the last one with a
        // hardware address sets macAddress.
        for (NetworkInterface intf : interfaces) {
            if (intf.getName().equalsIgnoreCase(AppLibHelper.getWifiInterface())) {
                byte[] mac = new byte[0];
                try {
                    mac = intf.getHardwareAddress();
                } catch (SocketException e2) {
                    e2.printStackTrace();
                }
                if (mac != null) {
                    // Format as colon-separated two-digit hex
                    StringBuilder buf = new StringBuilder();
                    for (byte aMac : mac) {
                        // OR-ing 256 always gives three hex digits, and substring(1) keeps the
                        // last two with a leading zero, e.g. byte 0x0A gives 0x10A, then "10a",
                        // then "0a"; the digits are lower case until toUpperCase below.
                        buf.append(Integer.toHexString((aMac & 255) | 256).substring(1) + ":");
                    }
                    // Drops the trailing colon, so six bytes give "aa:bb:cc:dd:ee:ff".
                    if (buf.length() > 0) {
                        buf.deleteCharAt(buf.length() - 1);
                    }
                    macAddress = buf.toString();
                }
            }
        }
        // Removes exactly one final character, e.g. "abc\n" becomes "abc"; the body must be at
        // least one character long.
        String strAfterTrim = response.substring(0, response.length() - 1);
        String stringCBeforeMd5 = this.prefix + " " + strAfterTrim + " " + macAddress.toUpperCase();
        Log.d("SysApplication", "stringCBeforeMd5 computed");
        try {
            m = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e3) {
            e3.printStackTrace();
        }
        // getBytes() encodes with the platform default charset, which decides the exact bytes that
        // are hashed.
        m.update(stringCBeforeMd5.getBytes());
        byte[] stringCAfterMd5 = m.digest();
        String authurl = "http://" + AppLibHelper.getTunerAddress() + "/cgi-bin/auth2.sh?stringC=" + this.application.bytesToHex(stringCAfterMd5);
        // Method 0 is Volley's GET; the reply is parsed by AuthResponseHandler.
        com.android.volley.toolbox.StringRequest req = new com.android.volley.toolbox.StringRequest(0, authurl, new AuthResponseHandler(this), this.errorListener);
        this.requestQueue.add(req);
    }
}
