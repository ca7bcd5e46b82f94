/* Stand-in for the pjsua Java binding (native pjsip through JNI, not served): the received message handed to on_incoming_call. */
package org.pjsip.pjsua;

public class SWIGTYPE_p_pjsip_rx_data {
    final Object message;

    SWIGTYPE_p_pjsip_rx_data(Object message) {
        this.message = message;
    }
}
