/* Stand-in for the pjsua Java binding (native pjsip through JNI, not served): the callbacks the stack makes, on its own threads. */
package org.pjsip.pjsua;

public class Callback {
    public void on_reg_state(int acc_id) {
    }

    public void on_incoming_call(int acc_id, int call_id, SWIGTYPE_p_pjsip_rx_data rdata) {
    }

    public void on_call_state(int call_id, pjsip_event e) {
    }

    public void on_call_media_state(int call_id) {
    }
}
