package com.dormelix.phonegap.plugins.sip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands connectivity changes on to the adapter, which re-creates RTP and re-registers when the
 * network comes back.
 */
public final class ConnectivityReceiver extends BroadcastReceiver {

    private final Adapter adapter;

    public ConnectivityReceiver(Adapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        adapter.onNetworkChange();
    }
}
