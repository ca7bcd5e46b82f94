/* Stand-in for the pjsua Java binding (native pjsip through JNI, not served): an account's configuration. */
package org.pjsip.pjsua;

public class pjsua_acc_config {
    pj_str_t id, regUri;
    int regTimeout, credCount;
    final pjsip_cred_info cred = new pjsip_cred_info();

    public void setId(pj_str_t value) {
        id = value;
    }

    public void setReg_timeout(int value) {
        regTimeout = value;
    }

    public void setReg_uri(pj_str_t value) {
        regUri = value;
    }

    public void setCred_count(int value) {
        credCount = value;
    }

    public pjsip_cred_info getCred_info() {
        return cred;
    }
}
