/* Stand-in for an obfuscated library helper (not served under this name): it escapes a value
 * for HTML, handing on to Apache Commons Text. */
package org.a.a.a;

import org.apache.commons.text.StringEscapeUtils;

public final class g {
    public static String a(String value) {
        return StringEscapeUtils.escapeHtml4(value);
    }
}
