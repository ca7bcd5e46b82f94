/* Stand-in for the pjsua Java binding (native pjsip through JNI, not served): what call_get_info tells of a call. */
package org.pjsip.pjsua;

public class pjsua_call_info {
    pjsip_inv_state state = pjsip_inv_state.PJSIP_INV_STATE_NULL;
    pj_str_t stateText = new pj_str_t("");
    int accId = -1;
    pj_str_t remoteInfo = new pj_str_t("");
    pjsua_call_media_status mediaStatus = pjsua_call_media_status.PJSUA_CALL_MEDIA_NONE;
    int confSlot = -1;

    public pjsip_inv_state getState() {
        return state;
    }

    public pj_str_t getState_text() {
        return stateText;
    }

    public int getAcc_id() {
        return accId;
    }

    public pj_str_t getRemote_info() {
        return remoteInfo;
    }

    public pjsua_call_media_status getMedia_status() {
        return mediaStatus;
    }

    public int getConf_slot() {
        return confSlot;
    }
}
