/* Stand-in for the pjsua Java binding (native pjsip through JNI, not served): what acc_get_info tells of an account. */
package org.pjsip.pjsua;

public class pjsua_acc_info {
    pj_str_t accUri;
    pjsip_status_code status;
    int expires;

    public pj_str_t getAcc_uri() {
        return accUri;
    }

    public pjsip_status_code getStatus() {
        return status;
    }

    public int getExpires() {
        return expires;
    }
}
