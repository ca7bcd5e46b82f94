/* Stand-in for the pjsua Java binding (native pjsip through JNI, not served): a SIP status code; any code can occur, so it is not an enum. */
package org.pjsip.pjsua;

public class pjsip_status_code {
    private final int value;

    pjsip_status_code(int value) {
        this.value = value;
    }

    public int swigValue() {
        return value;
    }
}
