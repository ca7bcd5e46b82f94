/*
 * Checks that losing and regaining the network makes the phone register again. After a normal
 * registration, setNetwork flips the shadowed active network to disconnected and then to
 * connected, and broadcasts each change. The test then waits for the peer to receive a REGISTER
 * whose CSeq comes right after the last one it saw.
 */
package com.dormelix.sipphone;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Its own class: the adapter registers its connectivity receiver once, with the first activity. */
public class NetworkTest extends PhoneTestBase {

    @Test
    public void theNetworkComingBackRegistersAgain() throws Exception {
        register();
        // Counts the REGISTERs the peer has received so far, the challenged one and the authorized
        // one. For example, a count of 2 means the test waits for "CSeq: 3 REGISTER".
        long registers = peer.received.stream().filter(message -> message.startsWith("REGISTER")).count();
        setNetwork(NetworkInfo.State.DISCONNECTED);
        setNetwork(NetworkInfo.State.CONNECTED);
        peer.await("REGISTER", "CSeq: " + (registers + 1) + " REGISTER");
    }

    private void setNetwork(NetworkInfo.State state) {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network is shadowed as Wi-Fi, available and in the given state.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(null,
                ConnectivityManager.TYPE_WIFI, 0, true, state));
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling the main looper delivers the broadcast to receivers registered on the main
        // thread, such as the adapter's ConnectivityReceiver, before the method returns.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
