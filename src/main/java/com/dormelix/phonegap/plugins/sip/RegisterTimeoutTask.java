/*
 * When its timer fires, sets SipPlugin's error flag and reports a register error with code
 * E_TIMEOUT and the params given at scheduling.
 */
package com.dormelix.phonegap.plugins.sip;

import java.util.HashMap;
import java.util.TimerTask;

final class RegisterTimeoutTask extends TimerTask {

    private HashMap params = null;

    public RegisterTimeoutTask(HashMap params) {
        this.params = params;
    }

    /*
     * @see java.util.TimerTask#run()
     */
    @Override
    public final void run() {
        SipPlugin.setError(true);

        SipPlugin.Error("register", SipPlugin.E_TIMEOUT, params);
    }
}
