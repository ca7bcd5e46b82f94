/* Stand-in for the pjsua Java binding (native pjsip through JNI, not served): the stack's configuration. */
package org.pjsip.pjsua;

/**
 * Keeps the stack's settings as set; csipsimple_init hands them to SipAgent.init.
 */
public class pjsua_config {
    Object cb;
    int maxCalls = 4, threadCnt = 1, stunSrvCnt, natTypeInSdp = 1;
    pj_str_t[] stunSrv = new pj_str_t[8];
    pj_str_t userAgent;

    public void setCb(Object value) {
        cb = value;
    }

    public void setMax_calls(int value) {
        maxCalls = value;
    }

    public void setThread_cnt(int value) {
        threadCnt = value;
    }

    public void setStun_srv_cnt(int value) {
        stunSrvCnt = value;
    }

    public void setNat_type_in_sdp(int value) {
        natTypeInSdp = value;
    }

    public pj_str_t[] getStun_srv() {
        return stunSrv;
    }

    public void setStun_srv(pj_str_t[] value) {
        stunSrv = value;
    }

    public void setUser_agent(pj_str_t value) {
        userAgent = value;
    }
}
