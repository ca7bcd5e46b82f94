package com.dormelix.sipphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.provider.Settings;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowWifiManager;

/** Its own class: the adapter creates its Wi-Fi and wake locks once, with the first activity. */
public class LocksTest extends PhoneTestBase {

    @Test
    public void registeringRingingAndImportingReleaseTheirLocks() throws Exception {
        Settings.System.putInt(activity.getContentResolver(), Settings.System.WIFI_SLEEP_POLICY,
                Settings.System.WIFI_SLEEP_POLICY_DEFAULT);
        // No realm: the account's URL, sip:100@, does not parse and the account is not added.
        exec("init_pjsua", new JSONArray(), "127.0.0.1", peer.port, "100", "secret", "pbx", "", 10);
        PowerManager.WakeLock cpu = ShadowPowerManager.getLatestWakeLock();
        assertReleased(cpu);
        register();
        assertReleased(cpu);
        peer.callIn();
        awaitEvents("'incomingcall'", 1);
        exec("rejectCall", 0, 0);
        assertReleased(cpu);
        Robolectric.setupContentProvider(PluginTest.Contacts.class, ContactsContract.AUTHORITY);
        exec("importContacts", "sip:100@pbx");
        assertReleased(cpu);
    }

    /** Waits up to five seconds for the locks to be released and the user's sleep policy restored. */
    private void assertReleased(PowerManager.WakeLock cpu) throws Exception {
        ShadowWifiManager wifi = shadowOf((WifiManager) activity.getSystemService(Context.WIFI_SERVICE));
        for (int i = 0; i < 100 && (cpu.isHeld() || wifi.getActiveLockCount() > 0); i++) {
            Thread.sleep(50);
        }
        assertFalse(cpu.isHeld());
        assertEquals(0, wifi.getActiveLockCount());
        assertEquals(Settings.System.WIFI_SLEEP_POLICY_DEFAULT,
                Settings.System.getInt(activity.getContentResolver(), Settings.System.WIFI_SLEEP_POLICY));
    }
}
