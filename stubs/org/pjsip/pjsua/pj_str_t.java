/* Stand-in for the pjsua Java binding (native pjsip through JNI, not served): a pjsip string. */
package org.pjsip.pjsua;

public class pj_str_t {
    private final String ptr;

    pj_str_t(String ptr) {
        this.ptr = ptr;
    }

    public String getPtr() {
        return ptr;
    }

    public int getSlen() {
        return ptr == null ? 0 : ptr.length();
    }
}
