package com.dormelix.sipphone;

import org.junit.Test;

/** Its own class: the adapter is a process singleton, and here no init_pjsua has run in it. */
public class DestroyBeforeInitTest extends PhoneTestBase {

    @Test
    public void onDestroyBeforeAnyInitDestroysTheStack() {
        exec("log", "i", "page loaded");
        plugin.onDestroy();
    }
}
