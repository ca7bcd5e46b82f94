/* Stand-in for the pjsua Java binding (native pjsip through JNI, not served): an account's credential. */
package org.pjsip.pjsua;

public class pjsip_cred_info {
    pj_str_t realm, scheme, username, data;
    int dataType;

    public void setRealm(pj_str_t value) {
        realm = value;
    }

    public void setScheme(pj_str_t value) {
        scheme = value;
    }

    public void setUsername(pj_str_t value) {
        username = value;
    }

    public void setData_type(int value) {
        dataType = value;
    }

    public void setData(pj_str_t value) {
        data = value;
    }
}
