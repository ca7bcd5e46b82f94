/* Stand-in for the pjsua Java binding (native pjsip through JNI, not served): a transport's configuration. */
package org.pjsip.pjsua;

public class pjsua_transport_config {
    int port;

    public void setPort(int value) {
        port = value;
    }
}
