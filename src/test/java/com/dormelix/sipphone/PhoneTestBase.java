package com.dormelix.sipphone;

import static org.junit.Assert.assertEquals;

import com.dormelix.phonegap.plugins.sip.SipPlugin;
import com.phonegap.api.PluginResult;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The host as the tests play it: the main activity built by Robolectric, SipPlugin called as
 * PhoneGap calls it, the events read from what ctx.c logged, and a peer on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PhoneTestBase {
    protected Peer peer;
    protected MainActivity activity;
    protected SipPlugin plugin;
    private boolean started;

    @Before
    public void startPhone() throws Exception {
        peer = new Peer();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        plugin = new SipPlugin();
        plugin.ctx = activity;
    }

    @After
    public void stopPhone() {
        if (started) {
            plugin.onDestroy();
        }
        peer.close();
    }

    protected PluginResult.Status exec(String action, Object... args) {
        return plugin.execute(action, new JSONArray(Arrays.asList(args)), "test").getStatus();
    }

    /** init_pjsua against the peer; waits for the registrar's answer when it is to be 200. */
    protected void init(String password, int timeout, String... stunServers) throws Exception {
        peer.password = password;
        started = true;
        exec("init_pjsua", new JSONArray(Arrays.asList(stunServers)), "127.0.0.1", peer.port, "100",
                "secret", "ignored", "pbx", timeout);
    }

    protected void register() throws Exception {
        init("secret", 10);
        awaitEvents("'registered'", 2);
    }

    /** Registers, calls sip:300 and waits until the peer has answered. */
    protected String connectCall() throws Exception {
        register();
        exec("call", 0, "sip:300@127.0.0.1:" + peer.port, 30);
        awaitEvents("'connected'", 1);
        return peer.await("INVITE sip:300");
    }

    protected List<String> events(String fragment) {
        return ShadowLog.getLogsForTag("PhoneGap").stream().map(log -> log.msg)
                .filter(msg -> msg.contains(fragment)).collect(Collectors.toList());
    }

    /** Waits up to ten seconds for count events containing fragment, and returns the last. */
    protected String awaitEvents(String fragment, int count) throws InterruptedException {
        for (int i = 0; i < 200 && events(fragment).size() < count; i++) {
            Thread.sleep(50);
        }
        List<String> found = events(fragment);
        assertEquals("events with " + fragment + ": " + found, count, Math.min(found.size(), count));
        return found.get(count - 1);
    }
}
