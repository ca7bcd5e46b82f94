/* Stand-in for the pjsua Java binding (native pjsip through JNI, not served): its constants. */
package org.pjsip.pjsua;

public interface pjsuaConstants {
    int PJ_SUCCESS = 0;
    int PJ_TRUE = 1;
    /** The native callback table that routes to the object given to setCallbackObject. */
    Object WRAPPER_CALLBACK_STRUCT = new Object();
}
