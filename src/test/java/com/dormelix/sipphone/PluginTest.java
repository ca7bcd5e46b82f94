/*
 * Drives SipPlugin through PhoneTestBase the way the page would, against the Peer. Each test
 * checks the events logged under the PhoneGap tag, the SIP traffic the peer recorded, or both. The
 * Contacts provider is a fixture for importContacts, and the last test exercises
 * XmlPullParserAdapter on its own.
 */
package com.dormelix.sipphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dormelix.inflater.XmlPullParserAdapter;
import com.phonegap.api.PluginResult.Status;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

public class PluginTest extends PhoneTestBase {

    @Test
    public void initRegistersTheAccountAtTheRegistrar() throws Exception {
        register();
        // The second 'registered' event carries the account URI built from the user "100" and the
        // realm "pbx" given to init.
        assertTrue(awaitEvents("'registered'", 2).contains("data.sipuri = 'sip:100@pbx'"));
        // Only the retry that answers the peer's 401 carries "Authorization: Digest", so this
        // checks the registration the registrar accepted.
        assertTrue(peer.await("REGISTER", "Authorization: Digest", "username=\"100\"").contains("Expires: 120"));
    }

    @Test
    public void aWrongPasswordIsRefused() throws Exception {
        // The peer expects "other" while the plugin sends "secret", so the digest check fails and
        // the peer answers 403.
        init("other", 10);
        awaitEvents("fireEvent('error','init',-12", 1);
        awaitEvents("'unregistered'", 1);
    }

    @Test
    public void aSilentStunServerFailsInit() throws Exception {
        // The STUN server is the peer itself. The peer drops anything that is not SIP, so STUN
        // never gets an answer.
        init("secret", 10, "127.0.0.1:" + peer.port);
        awaitEvents("fireEvent('error','init',-14", 1);
        assertTrue(events("'registered'").isEmpty());
    }

    @Test
    public void initSlowerThanItsTimeoutReportsARegisterError() throws Exception {
        // The same silent STUN server with a timeout of 1. Here the test expects a register error
        // and no 'init' event at all.
        init("secret", 1, "127.0.0.1:" + peer.port);
        awaitEvents("fireEvent('error','register',-2", 1);
        assertTrue(events("'init'").isEmpty());
    }

    @Test
    public void actionsCheckTheirArguments() {
        // Seven arguments instead of eight. Next: a port that is not a number, unholdCall before
        // any init, dtmf without its digit, an unknown action, and reset, which takes no
        // arguments.
        assertEquals(Status.INVALID_ACTION, exec("init_pjsua", new JSONArray(), "127.0.0.1", 5060, "100", "s", "d", "r"));
        assertEquals(Status.JSON_EXCEPTION, exec("init_pjsua", new JSONArray(), "127.0.0.1", "port", "100", "s", "d", "r", 5));
        assertEquals(Status.INSTANTIATION_EXCEPTION, exec("unholdCall", 0));
        assertEquals(Status.INVALID_ACTION, exec("dtmf", 0));
        assertEquals(Status.INVALID_ACTION, exec("noSuchAction"));
        assertEquals(Status.OK, exec("reset"));
        assertEquals(Status.INVALID_ACTION, exec("reset", 1));
    }

    @Test
    public void unregisterSendsExpiresZero() throws Exception {
        register();
        assertEquals(Status.OK, exec("unregisterAccount", 0, 0));
        // The registrar challenges the un-REGISTER too; destroy lets the answer with credentials out.
        assertTrue(peer.received.stream().anyMatch(
                message -> Peer.containsAll(message, "REGISTER", "Expires: 0", "Authorization: Digest")));
        // The peer's 200 echoes "Expires: 0" from the un-REGISTER it answers.
        assertTrue(peer.sent.stream().anyMatch(head -> Peer.containsAll(head, "SIP/2.0 200", "Expires: 0")));
        awaitEvents("'unregistered'", 1);
    }

    @Test
    public void anAnsweredCallConnectsAndEndsWithTheRemoteBye() throws Exception {
        // connectCall returns the INVITE the peer recorded, which hangUp needs to rebuild the
        // dialog's From, To and Call-ID.
        String invite = connectCall();
        awaitEvents("'calling'", 1);
        assertTrue(awaitEvents("'connected'", 1).contains("data.sipuri = 'sip:100@pbx'"));
        assertTrue(invite.contains("User-Agent: DormelixSipPhone/1.0 (Android)"));
        peer.hangUp(invite);
        awaitEvents("'disconnected'", 1);
    }

    @Test
    public void aSecondCallIsRefusedWhileOneIsActive() throws Exception {
        connectCall();
        // While sip:300 is still connected, the second call only produces 'disconnected' and never
        // reaches the peer.
        exec("call", 0, "sip:301@127.0.0.1:" + peer.port, 30);
        awaitEvents("'disconnected'", 1);
        assertTrue(peer.received.stream().noneMatch(message -> message.startsWith("INVITE sip:301")));
    }

    @Test
    public void aBusyCalleeGivesACallError() throws Exception {
        register();
        // Set before the call, so the peer answers busy at once, without a 180.
        peer.inviteAnswer = 486;
        exec("call", 0, "sip:300@127.0.0.1:" + peer.port, 30);
        awaitEvents("fireEvent('error','call',486", 1);
        awaitEvents("'disconnected'", 1);
        assertTrue(events("'connected'").isEmpty());
    }

    @Test
    public void anIncomingCallRingsAndWakesTheActivity() throws Exception {
        register();
        peer.callIn();
        // The last argument is the user part of the caller's From, sip:300.
        assertTrue(awaitEvents("'incomingcall'", 1).contains("'incomingcall', 0, 0, '300'"));
        peer.await("SIP/2.0 180", "CSeq: 1 INVITE");
        // The started activity is the one named by setWakeUpIntentName in MainActivity.onCreate.
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void doNotDisturbRefusesIncomingCalls() throws Exception {
        register();
        // While do-not-disturb is on, the incoming INVITE is answered 480 and no 'incomingcall'
        // event fires.
        exec("dnd", 0, 0);
        awaitEvents("'dndon'", 1);
        peer.callIn();
        peer.await("SIP/2.0 480");
        assertTrue(events("'incomingcall'").isEmpty());
        exec("undnd", 0, 0);
        awaitEvents("'dndoff'", 1);
    }

    @Test
    public void acceptCallAnswersWith200() throws Exception {
        register();
        peer.callIn();
        awaitEvents("'incomingcall'", 1);
        assertEquals(Status.OK, exec("acceptCall", 0, 0));
        // The phone's 200 must answer the peer's CSeq 1 INVITE and carry its own SDP. Two
        // 'connected' events are awaited.
        peer.await("SIP/2.0 200", "CSeq: 1 INVITE", "m=audio 4000");
        awaitEvents("'connected'", 2);
    }

    @Test
    public void rejectCallAnswersBusy() throws Exception {
        register();
        peer.callIn();
        awaitEvents("'incomingcall'", 1);
        exec("rejectCall", 0, 0);
        peer.await("SIP/2.0 486", "CSeq: 1 INVITE");
        awaitEvents("'disconnected'", 1);
    }

    @Test
    public void hangupCallSendsByeOnAConnectedCall() throws Exception {
        connectCall();
        exec("hangupCall", 0);
        peer.await("BYE sip:300");
        awaitEvents("'disconnected'", 1);
    }

    @Test
    public void hangupCallCancelsAnUnansweredCall() throws Exception {
        register();
        // The peer keeps ringing after 180, so the call is still unanswered and hangupCall has to
        // send CANCEL instead of BYE.
        peer.inviteAnswer = 0;
        exec("call", 0, "sip:300@127.0.0.1:" + peer.port, 30);
        peer.await("INVITE sip:300");
        exec("hangupCall", 0);
        peer.await("CANCEL sip:300");
        awaitEvents("'disconnected'", 1);
    }

    @Test
    public void holdAndUnholdSendReinvites() throws Exception {
        connectCall();
        assertEquals(Status.OK, exec("holdCall", 0, 0));
        // The call's INVITE was CSeq 1, so hold is 2 and offers sendonly. The peer delays
        // re-INVITE answers by 300 ms.
        peer.await("INVITE sip:300", "CSeq: 2 INVITE", "a=sendonly");
        // The phone's ACK with CSeq 2 shows the peer's 200 for the hold arrived.
        peer.await("ACK sip:300", "CSeq: 2 ACK");
        assertEquals(Status.OK, exec("unholdCall", 0, 0));
        peer.await("INVITE sip:300", "CSeq: 3 INVITE", "a=sendrecv");
        // Held again before the unhold is answered: the media still shows hold (-10), the call is held.
        exec("holdCall", 0, 0);
        // An ACK with CSeq 4 shows the second hold went out as INVITE 4 and was answered.
        peer.await("ACK sip:300", "CSeq: 4 ACK");
        exec("unholdCall", 0, 0);
        // INVITE 5 offering sendrecv shows unhold works again after the repeated hold.
        peer.await("INVITE sip:300", "CSeq: 5 INVITE", "a=sendrecv");
    }

    @Test
    public void dtmfSendsTheDigitOnTheCall() throws Exception {
        connectCall();
        exec("dtmf", 0, "#");
        // The digit travels as a SIP INFO whose body is application/dtmf-relay.
        peer.await("INFO sip:300", "application/dtmf-relay", "Signal=#");
        awaitEvents("'dtmfsent',0,'#'", 1);
    }

    @Test
    public void speexBandwidthOrdersTheNextOffer() throws Exception {
        register();
        exec("setWidebandSpeex", 8, 2);
        exec("call", 0, "sip:300@127.0.0.1:" + peer.port, 30);
        // After setWidebandSpeex, the first rtpmap in the offer must be speex/16000.
        assertEquals("speex/16000", firstCodec(peer.await("INVITE sip:300")));
        exec("hangupCall", 0);
        exec("setNarrowbandSpeex", 8, 2);
        exec("call", 0, "sip:300@127.0.0.1:" + peer.port, 30);
        // await scans from the first message, so "INVITE sip:300" alone would return the first
        // call's INVITE again. The rtpmap fragment picks the second offer.
        assertEquals("speex/8000", firstCodec(peer.await("INVITE sip:300", "a=rtpmap:96 speex/8000")));
    }

    private static String firstCodec(String invite) {
        // Cuts from the first rtpmap line: "a=rtpmap:96 speex/16000\r" gives "speex/16000".
        String rtpmap = invite.substring(invite.indexOf("a=rtpmap:"));
        return rtpmap.substring(rtpmap.indexOf(' ') + 1, rtpmap.indexOf('\r'));
    }

    @Test
    public void inCallAudioIsSetForTheCallAndRestoredAfter() throws Exception {
        connectCall();
        // During the call the volume keys control the voice-call stream; after hangup they return
        // to the ring stream.
        assertEquals(AudioManager.STREAM_VOICE_CALL, activity.getVolumeControlStream());
        exec("hangupCall", 0);
        assertEquals(AudioManager.STREAM_RING, activity.getVolumeControlStream());
    }

    @Test
    public void onDestroyStopsTheStack() throws Exception {
        register();
        plugin.onDestroy();
        // After onDestroy a call only gives 'disconnected'. The half second of extra waiting gives
        // a stray INVITE time to reach the peer.
        exec("call", 0, "sip:300@127.0.0.1:" + peer.port, 30);
        awaitEvents("'disconnected'", 1);
        Thread.sleep(500);
        assertTrue(peer.received.stream().noneMatch(message -> message.startsWith("INVITE")));
    }

    @Test
    public void logWritesTheMessageAtItsLevel() {
        assertEquals(Status.OK, exec("log", "e", "boom"));
        // The level "e" maps to Log.ERROR, and the message gets the prefix "JS log : " under the
        // tag SipPlugin.
        assertTrue(ShadowLog.getLogsForTag("SipPlugin").stream()
                .anyMatch(log -> log.type == Log.ERROR && log.msg.equals("JS log : boom")));
    }

    @Test
    public void importContactsSendsBatchesOfContactsWithPhones() throws Exception {
        // Registering the fixture under the contacts authority makes the plugin's query read from
        // Contacts.query.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        assertEquals(Status.OK, exec("importContacts", "sip:100@pbx"));
        List<String> batches = events("'contactsImported'");
        // Contact 100 has no phone and is left out. The 250 others arrive in batches of 100, 100
        // and 50, and only the last ends with true.
        assertEquals(3, batches.size());
        int[] sizes = new int[3];
        for (int i = 0; i < 3; i++) {
            String batch = batches.get(i);
            sizes[i] = new JSONArray(batch.substring(batch.indexOf('['), batch.lastIndexOf(']') + 1)).length();
            assertEquals(i == 2, batch.endsWith(", true, SipPlug);"));
        }
        assertEquals("[100, 100, 50]", Arrays.toString(sizes));
        assertFalse(String.join("", batches).contains("Nophone"));
        String first = batches.get(0);
        JSONObject contact = new JSONObject(new JSONArray(first.substring(first.indexOf('['),
                first.lastIndexOf(']') + 1)).getString(0));
        // Given name "." followed by middle name "B".
        assertEquals(".B", contact.getString("firstName"));
        // The family name's "&" arrives escaped as "&amp;".
        assertEquals("Smith &amp; Sons", contact.getString("lastName"));
        // The phone "555-01-23" arrives without its dashes.
        assertEquals("5550123", contact.getString("firstPhoneNumber"));
        // A phone book of one contact: stored once, with the data of all its rows.
        Contacts.onlyFirst = true;
        exec("importContacts", "sip:100@pbx");
        // Index 3 is the fourth event, the only batch of the second import.
        String single = events("'contactsImported'").get(3);
        JSONArray only = new JSONArray(single.substring(single.indexOf('['), single.lastIndexOf(']') + 1));
        assertEquals(1, only.length());
        assertEquals("5550123", new JSONObject(only.getString(0)).getString("firstPhoneNumber"));
        assertEquals(".B", new JSONObject(only.getString(0)).getString("firstName"));
    }

    /**
     * The phone's contacts: 250 with a name and a phone, and one, the 100th, with a name and an
     * email only. The first has the given name "." and a middle name.
     */
    public static class Contacts extends ContentProvider {
        /**
         * Static, so the test can switch the provider instance that Robolectric created.
         */
        static boolean onlyFirst;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Raw ContactsContract.Data columns. For a name row, data2, data3 and data5 hold the
            // given, family and middle names; for phone and email rows, data1 holds the value.
            MatrixCursor cursor = new MatrixCursor(new String[] {"contact_id", "mimetype", "data1", "data2",
                    "data3", "data5"});
            // Each contact gets a name row and then a phone or email row, two rows per id, in id
            // order.
            for (int id = 1; id <= (onlyFirst ? 1 : 251); id++) {
                cursor.addRow(id == 1 ? new Object[] {id, "vnd.android.cursor.item/name", null, ".", "Smith & Sons", "B"}
                        : new Object[] {id, "vnd.android.cursor.item/name", null, id == 100 ? "Nophone" : "Given", "Family", null});
                if (id == 100) {
                    cursor.addRow(new Object[] {id, "vnd.android.cursor.item/email_v2", "Nophone@pbx", null, null, null});
                } else {
                    cursor.addRow(new Object[] {id, "vnd.android.cursor.item/phone_v2", "555-01-23", null, null, null});
                }
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void xmlPullParserAdapterCreatesTheNamedView() {
        LayoutInflater inflater = LayoutInflater.from(activity);
        View[] views = new View[1];
        try {
            // The test passes only if inflating throws InflateException after the adapter has put
            // the created TextView into views[0].
            inflater.inflate(new XmlPullParserAdapter(inflater, views, null, "android.widget.TextView"), null);
        } catch (InflateException expected) {
            assertTrue(views[0] instanceof TextView);
            return;
        }
        throw new AssertionError("inflate ended without InflateException");
    }
}
