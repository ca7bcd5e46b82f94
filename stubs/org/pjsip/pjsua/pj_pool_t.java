/* Stand-in for the pjsua Java binding (native pjsip through JNI, not served): a memory pool, which Java does not need; it keeps its name. */
package org.pjsip.pjsua;

public class pj_pool_t {
    final String name;

    pj_pool_t(String name) {
        this.name = name;
    }
}
