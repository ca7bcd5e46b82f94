/*
 * On every data connection state change, starts a new NetworkChangeThread handed this listener,
 * then lets PhoneStateListener handle the state as well.
 */
package com.dormelix.phonegap.plugins.sip;

import android.telephony.PhoneStateListener;

public final class DataConnectionListener extends PhoneStateListener {

    Adapter adapter = null;

    public DataConnectionListener(Adapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public final void onDataConnectionStateChanged(int state) {
        new NetworkChangeThread(this).start();

        super.onDataConnectionStateChanged(state);
    }
}
