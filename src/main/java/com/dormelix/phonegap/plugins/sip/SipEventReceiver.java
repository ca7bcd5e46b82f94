/*
 * Receives pjsua callbacks for call state, call media, incoming calls and registration, and turns
 * them into SipPlugin notifications and Adapter updates. One instance is shared through
 * getInstance, and the adapter, context and tag from its first call are kept in static fields that
 * the callbacks read. Do-not-disturb is a static flag that makes incoming calls be refused. Each
 * registration report also schedules an alarm to re-register shortly before the registration
 * expires.
 */
package com.dormelix.phonegap.plugins.sip;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Calendar;
import java.util.HashMap;

import org.pjsip.pjsua.Callback;
import org.pjsip.pjsua.SWIGTYPE_p_pjsip_rx_data;
import org.pjsip.pjsua.pjsip_event;
import org.pjsip.pjsua.pjsip_event_id_e;
import org.pjsip.pjsua.pjsip_inv_state;
import org.pjsip.pjsua.pjsua;
import org.pjsip.pjsua.pjsua_acc_info;
import org.pjsip.pjsua.pjsua_call_info;
import org.pjsip.pjsua.pjsua_call_media_status;

public final class SipEventReceiver extends Callback {

    private static String logTag = "EventReceiver";
    private static SipEventReceiver instance = null;
    private static boolean doNotDisturb = false;
    private static String pendingId = "";
    private static Adapter adapter = null;
    private static Context context = null;
    private static String sipTag = null;
    /**
     * Cleared by on_reg_state after every registration report, whatever the outcome.
     */
    private volatile boolean reRegister = false;
    /**
     * True from a connecting call's switch to in-call audio until its disconnect, so the audio
     * mode is restored once.
     */
    private boolean inCallAudio = false;
    /**
     * Set by on_reg_state; until then null, which cancelRegisterAlarm tolerates.
     */
    private AlarmManager alarmManager;
    private Intent alarmIntent;
    private PendingIntent pendingIntent;

    public static SipEventReceiver getInstance(Adapter adapter, String sipTag, Context context) {
        // Only the first call stores its arguments; later calls return the existing instance and
        // ignore theirs.
        if (instance == null) {
            SipEventReceiver.context = context;
            SipEventReceiver.adapter = adapter;
            SipEventReceiver.sipTag = sipTag;
            instance = new SipEventReceiver();
        }

        return instance;
    }

    public static void enableDnd() {
        doNotDisturb = true;
    }

    public static void setPendingId(String pendingCallId) {
        pendingId = pendingCallId;
    }

    public static void disableDnd() {
        doNotDisturb = false;
    }

    public final void setReRegister(boolean reRegister) {
        this.reRegister = reRegister;
    }

    public final boolean isReRegister() {
        return reRegister;
    }

    public final void cancelRegisterAlarm() {
        // Cancels the alarm set by the latest on_reg_state; before any registration report it does
        // nothing.
        if (alarmManager != null && pendingIntent != null) {
            alarmManager.cancel(pendingIntent);
        }
    }

    /*
     * On media state callback
     */
    @Override
    public final void on_call_media_state(int call_id) {

        // Retrieve the call information
        pjsua_call_info ci = new pjsua_call_info();
        pjsua.call_get_info(call_id, ci);

        if (ci.getMedia_status() == pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE) {

            Log.i(logTag, "on_call_state, ci.getMedia_status = pjsua_call_media_active");

            // When media is active, connect call to sound device
            pjsua.conf_connect(ci.getConf_slot(), 0);
            // Together with the previous connect, this bridges the call and slot 0, the sound
            // device, in both directions.
            pjsua.conf_connect(0, ci.getConf_slot());

            // Slot 0's transmit level stays at 1.0 and its receive level is scaled by
            // DeviceAudioConfig, for example 0.5 on Motorola, or 1.0 when no device rule matches.
            pjsua.conf_adjust_tx_level(0, 1.0f);

            // Slight adjustment to the incoming volume if required
            pjsua.conf_adjust_rx_level(0, DeviceAudioConfig.getRxVolumeScale());
        }
    }

    /*
     * The state has changed for a call
     */
    @Override
    public final void on_call_state(int call_id, pjsip_event e) {

        Log.i(logTag, "on_call_state, call_id = " + call_id);

        pjsua_call_info ci = new pjsua_call_info();

        pjsua.call_get_info(call_id, ci);

        Log.i(logTag, "State is " + ci.getState_text().getPtr());

        if (ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {

            Log.i(logTag, "on_call_state, pjsip_inv_state_disconnected");

            adapter.stopRinging();

            // In-call audio, set when the call connected, is restored once.
            if (inCallAudio) {
                inCallAudio = false;
                Adapter.unsetAudioInCall();
            }

            Adapter.getInstance().setIsCallActive(false);
            SipPlugin.Disconnected(call_id);

        } else if (ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_CONNECTING) {

            Log.i(logTag, "on_call_state, pjsip_inv_state_connecting");

            // Connecting follows the answer, so ringing stops here and audio switches to in-call
            // mode below.
            adapter.stopRinging();

            //get information of the call
            pjsua_call_info call_info = new pjsua_call_info();
            pjsua.call_get_info(call_id, call_info);
            //get acc id
            int acc_id = call_info.getAcc_id();
            //get account information
            pjsua_acc_info acc_info = new pjsua_acc_info();
            pjsua.acc_get_info(acc_id, acc_info);
            String sipUri = acc_info.getAcc_uri().getPtr();
            int schemePosition = sipUri.indexOf("sip:");
            int atPosition = sipUri.indexOf("@");
            String user = sipUri.substring(schemePosition + 4, atPosition);
            String realm = sipUri.substring(atPosition + 1);

            // Assume only one call is active.
            Adapter.getInstance().setCallId(call_id);

            Adapter.getInstance().setIsCallActive(true);

            Adapter.setAudioInCall();
            inCallAudio = true;

            SipPlugin.Connected(acc_id, user, realm, sipUri, call_id);
        }

        // Runs for every state except confirmed, so a disconnect or connect handled above can also
        // report an error here.
        if (ci.getState() != pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
            pjsip_event_id_e ev = e.getType();

            if (ev == pjsip_event_id_e.PJSIP_EVENT_TSX_STATE) {
                int code = pjsua.get_msg_code(call_id, e);

                Log.i(logTag, "on_call_state, code = " + code);

                // Request timeout (408), busy (486), forbidden (403) and any code from 500 to 600
                // inclusive go to the plugin as a call error, with the account's user and realm.
                if (code == 408 || code == 486 || code == 403 || (code >= 500 && code <= 600)) {
                    //get information of the call
                    pjsua_call_info call_info = new pjsua_call_info();
                    pjsua.call_get_info(call_id, call_info);
                    //get acc id
                    int acc_id = call_info.getAcc_id();
                    //get account information
                    pjsua_acc_info acc_info = new pjsua_acc_info();
                    pjsua.acc_get_info(acc_id, acc_info);
                    String sipUri = acc_info.getAcc_uri().getPtr();
                    int schemePosition = sipUri.indexOf("sip:");
                    int atPosition = sipUri.indexOf("@");
                    String user = sipUri.substring(schemePosition + 4, atPosition);
                    String realm = sipUri.substring(atPosition + 1);
                    HashMap params = new HashMap();
                    params.put("user", user);
                    params.put("realm", realm);
                    SipPlugin.Error("call", code, params);
                }
            }
        }
    }

    /*
     * Incoming call indication.
     */
    @Override
    public final void on_incoming_call(int acc_id, int call_id, SWIGTYPE_p_pjsip_rx_data p_rx_data) {

        Log.i(logTag, "on_incomming_call, acc_id = " + acc_id + " call_id = " + call_id);

        pjsua_call_info callInfo = new pjsua_call_info();
        pjsua.call_get_info(call_id, callInfo);

        if (doNotDisturb) {
            // Auto reject call for Do Not Disturb (480)
            pjsua.call_answer(call_id, 480L, null, null);
        } else {
            // Answer with 180 Ringing
            pjsua.call_answer(call_id, 180L, null, null);

            String uri = callInfo.getRemote_info().getSlen() + callInfo.getRemote_info().getPtr();

            pjsua_acc_info acc_info = new pjsua_acc_info();
            pjsua.acc_get_info(acc_id, acc_info);
            String sipUri = acc_info.getAcc_uri().getPtr();
            int schemePosition = sipUri.indexOf("sip:");
            int atPosition = sipUri.indexOf("@");
            String user = sipUri.substring(schemePosition + 4, atPosition);
            String realm = sipUri.substring(atPosition + 1);
            String incommingUser = uri.substring(uri.indexOf("sip:") + 4, uri.indexOf("@"));

            // Assume only one call is active.
            Adapter.getInstance().setCallId(call_id);

            // The account's user and realm, the caller's user and the stored tag go to the plugin.
            SipPlugin.Incomming(acc_id, user, realm, sipUri, call_id, incommingUser, sipTag);
        }

        Log.i(logTag, "on_incomming_call out >>>>>>>>>>>>>>>>>>");
    }

    /*
     * Registration state has changed for a contact.
     */
    @Override
    public final void on_reg_state(int acc_id) {
        pjsua_acc_info info = new pjsua_acc_info();
        pjsua.acc_get_info(acc_id, info);

        // Expiry minus 10 seconds, so a 300 s registration gives 290 s, which is also put in the
        // alarm extras.
        final int registerTimeout = info.getExpires() - 10;

        // Schedule the re-register alarm 10 seconds before the registration expires
        Calendar now = Calendar.getInstance();
        now.add(Calendar.SECOND, registerTimeout);
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmIntent = new Intent(context, RegisterAlarmReceiver.class);
        alarmIntent.putExtra("extras_timeout", registerTimeout);
        // FLAG_CANCEL_CURRENT with request code 0 replaces the previous pending intent, so one
        // re-register alarm exists at a time.
        pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        // RTC_WAKEUP fires at that wall-clock time even if the device sleeps.
        alarmManager.set(AlarmManager.RTC_WAKEUP, now.getTimeInMillis(), pendingIntent);

        String sipUri = info.getAcc_uri().getPtr();
        int schemePosition = sipUri.indexOf("sip:");
        int atPosition = sipUri.indexOf("@");
        String user = sipUri.substring(schemePosition + 4, atPosition);
        String realm = sipUri.substring(atPosition + 1);

        int statusCode = info.getStatus().swigValue();

        // Status 200 counts as registered. Any other code is reported as init error
        // E_UNAUTHORIZED, whatever the real code, followed by Unregistered.
        if (statusCode == 200) {

            Log.i(logTag, "on_reg_state, info.getStatus = " + statusCode);

            // StopTimer runs in both branches before the result is reported.
            SipPlugin.StopTimer();

            SipPlugin.Registered(acc_id, user, realm, sipUri);
        } else {

            Log.i(logTag, "on_reg_state, info.getStatus = " + statusCode);

            SipPlugin.StopTimer();

            Log.i(logTag, "on_reg_state, Error");

            SipPlugin.Error("init", SipPlugin.E_UNAUTHORIZED);

            SipPlugin.Unregistered(acc_id);
        }

        reRegister = false;
    }
}
