/* Stand-in for the pjsua Java binding (native pjsip through JNI, not served): the media status of a call. */
package org.pjsip.pjsua;

public enum pjsua_call_media_status {
    PJSUA_CALL_MEDIA_NONE, PJSUA_CALL_MEDIA_ACTIVE, PJSUA_CALL_MEDIA_LOCAL_HOLD,
    PJSUA_CALL_MEDIA_REMOTE_HOLD
}
