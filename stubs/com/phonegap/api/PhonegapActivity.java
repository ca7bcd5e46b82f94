/* Stand-in for PhoneGap's activity (PhoneGap is not served). Its obfuscated member c hands a
 * JavaScript statement to the page; here, with no page, it prints the statement and logs it. */
package com.phonegap.api;

import android.app.Activity;
import android.util.Log;

public class PhonegapActivity extends Activity {
    public void c(String statement) {
        System.out.println("[js] " + statement);
        Log.i("PhoneGap", statement);
    }
}
