/*
 * Schedules a one-shot RegisterTimeoutTask after a number of seconds and can cancel it, clearing
 * SipPlugin's error flag in both cases.
 */
package com.dormelix.phonegap.plugins.sip;

import java.util.HashMap;
import java.util.Timer;

public final class AppTimer {

    private Timer timer = null;

    public AppTimer() {
        timer = new Timer();
    }

    public final void cancelTimer() {
        if (timer != null) {
            timer.cancel();

            // A cancelled Timer cannot be reused, so scheduleTimeout makes a new one.
            timer = null;

            SipPlugin.setError(false);
        }
    }

    public final void scheduleTimeout(int seconds, HashMap params) {
        SipPlugin.setError(false);

        if (timer == null) {
            timer = new Timer();
        }

        timer.schedule(new RegisterTimeoutTask(params), seconds * 1000);
    }
}
