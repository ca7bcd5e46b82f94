package com.dormelix.sipphone;

import android.os.Bundle;

import com.dormelix.phonegap.plugins.sip.Adapter;
import com.phonegap.api.PhonegapActivity;

/**
 * The app's main activity: sets up the adapter as Adapter.init requires before the page calls the
 * plug-in, and is the activity an incoming call wakes up.
 */
public class MainActivity extends PhonegapActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Adapter adapter = Adapter.getInstance();
        adapter.setActivity(this);
        adapter.setUserAgentName("DormelixSipPhone/1.0 (Android)");
        adapter.setWakeUpIntentName(MainActivity.class.getName());
        adapter.loadNativeLibrary();
    }
}
