/* Stand-in for the pjsua Java binding (native pjsip through JNI, not served): what caused an event. */
package org.pjsip.pjsua;

public enum pjsip_event_id_e {
    PJSIP_EVENT_TX_MSG, PJSIP_EVENT_RX_MSG, PJSIP_EVENT_TSX_STATE
}
