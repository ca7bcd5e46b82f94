/* Stand-in for the pjsua Java binding (native pjsip through JNI, not served): transport types. */
package org.pjsip.pjsua;

public enum pjsip_transport_type_e {
    PJSIP_TRANSPORT_UDP
}
