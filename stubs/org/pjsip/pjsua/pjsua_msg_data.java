/* Stand-in for the pjsua Java binding (native pjsip through JNI, not served): extra message data; the project passes null. */
package org.pjsip.pjsua;

public class pjsua_msg_data {
}
