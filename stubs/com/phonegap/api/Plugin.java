/* Stand-in for PhoneGap's plug-in base class (PhoneGap is not served): the activity the plug-in
 * runs in, the action entry point the page calls, and the destroy hook. */
package com.phonegap.api;

import org.json.JSONArray;

public abstract class Plugin {
    public PhonegapActivity ctx;

    public abstract PluginResult execute(String action, JSONArray args, String callbackId);

    public void onDestroy() {
    }
}
