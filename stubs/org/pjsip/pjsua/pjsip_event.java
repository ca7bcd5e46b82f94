/* Stand-in for the pjsua Java binding (native pjsip through JNI, not served): the event behind a call state change, with the status code of the
 * SIP transaction that caused it (read through pjsua.get_msg_code). */
package org.pjsip.pjsua;

public class pjsip_event {
    private final pjsip_event_id_e type;
    final int code;

    pjsip_event(pjsip_event_id_e type, int code) {
        this.type = type;
        this.code = code;
    }

    public pjsip_event_id_e getType() {
        return type;
    }
}
