/*
 * Replays a page session against the real plug-in under Robolectric, printing the result of each
 * call. Each entry of the JSON array is either an action with its argument array, passed to
 * execute with callback id "call" plus its index, or a pause during which the main looper keeps
 * running. After the last entry, onDestroy stops the stack.
 */
package com.dormelix.sipphone;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dormelix.phonegap.plugins.sip.SipPlugin;
import com.phonegap.api.PluginResult;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The host's part: runs the app under Robolectric and plays a session file (-Dsession=FILE), a JSON
 * array of the page's calls, ["action", [args]], with ["wait", seconds] between them.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionPlayer {

    @Test
    public void play() throws Exception {
        JSONArray session = new JSONArray(new String(Files.readAllBytes(
                Paths.get(System.getProperty("session", "examples/session.json"))), "UTF-8"));
        SipPlugin plugin = new SipPlugin();
        plugin.ctx = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int i = 0; i < session.length(); i++) {
            JSONArray call = session.getJSONArray(i);
            String action = call.getString(0);
            if (action.equals("wait")) {
                // ["wait", 1.5] waits 1500 ms, idling the main looper every 50 ms so broadcasts
                // and posted work run during the pause.
                for (long end = System.currentTimeMillis() + (long) (call.getDouble(1) * 1000);
                        System.currentTimeMillis() < end; Thread.sleep(50)) {
                    shadowOf(Looper.getMainLooper()).idle();
                }
                continue;
            }
            // A "wait" entry needs no argument array; every other entry must have one at index 1,
            // or getJSONArray throws and the run stops.
            PluginResult result = plugin.execute(action, call.getJSONArray(1), "call" + i);
            System.out.println("[result] " + action + ": " + result.getStatus()
                    + (result.getMessage() != null ? " " + result.getMessage() : ""));
        }
        // Without this the stack started by the session would keep running after the test.
        plugin.onDestroy();
    }
}
