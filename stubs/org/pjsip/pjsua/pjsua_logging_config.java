/* Stand-in for the pjsua Java binding (native pjsip through JNI, not served): the logging configuration, kept as set. */
package org.pjsip.pjsua;

public class pjsua_logging_config {
    int consoleLevel = 4, level = 5;
    long decor = 0x3ffL;

    public void setConsole_level(int value) {
        consoleLevel = value;
    }

    public void setLevel(int value) {
        level = value;
    }

    public long getDecor() {
        return decor;
    }

    public void setDecor(long value) {
        decor = value;
    }
}
