/*
 * Stand-in for the pjsua Java binding (native pjsip through JNI, with the extra calls
 * csipsimple_init / csipsimple_destroy; not served by any registry). Only the members this project
 * calls. SIP signalling is real, over UDP through JAIN-SIP (SipAgent); media is a device: the
 * conference bridge and the tone generator keep their slots, links, levels and tones and send no
 * audio.
 */
package org.pjsip.pjsua;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Routes every stack call through the one SipAgent that create makes; until create, and after
 * csipsimple_destroy, those calls return PJ_EINVALIDOP. Conference slots, links and levels sit in
 * static maps under the confPorts lock, and media is only recorded.
 */
public class pjsua implements pjsuaConstants {
    static final int PJ_EUNKNOWN = 70001;
    static final int PJ_EINVAL = 70004;
    static final int PJ_ETOOMANY = 70010;
    static final int PJ_EINVALIDOP = 70013;
    static final int PJ_EADDRINUSE = 120098;
    static final int PJSIP_EINVALIDURI = 171039;
    static final int DTMF_SENT_AS_INFO = 220107;
    static final int STUN_SERVER_FAIL = 320007;

    private static final Map<Integer, String> MESSAGES = new HashMap<Integer, String>();

    static {
        MESSAGES.put(PJ_SUCCESS, "Success");
        MESSAGES.put(PJ_EUNKNOWN, "Unknown error");
        MESSAGES.put(PJ_EINVAL, "Invalid argument");
        MESSAGES.put(PJ_ETOOMANY, "Too many objects of the specified type");
        MESSAGES.put(PJ_EINVALIDOP, "Invalid operation");
        MESSAGES.put(PJ_EADDRINUSE, "Address already in use");
        MESSAGES.put(PJSIP_EINVALIDURI, "Invalid URI");
        MESSAGES.put(DTMF_SENT_AS_INFO, "DTMF sent as SIP INFO");
        MESSAGES.put(STUN_SERVER_FAIL, "No STUN server answered");
    }

    static volatile Callback callback = new Callback();
    /** Codec name ("speex/16000") to priority; the offer lists those above zero, highest first. */
    static final Map<String, Integer> codecs = new LinkedHashMap<String, Integer>();
    /** Conference bridge: slot to port (slot 0 is the sound device), links "src>dst", levels. */
    static final Map<Integer, Object> confPorts = new HashMap<Integer, Object>();
    static final Set<String> confLinks = new HashSet<String>();
    static final Map<Integer, Float> rxLevels = new HashMap<Integer, Float>();
    static final Map<Integer, Float> txLevels = new HashMap<Integer, Float>();
    private static volatile SipAgent agent;

    public static void setCallbackObject(Callback cb) {
        callback = cb;
    }

    public static pj_str_t pj_str_copy(String value) {
        return new pj_str_t(value);
    }

    /**
     * Knows only the codes in MESSAGES and gives "Error <code>" for any other, where pjsip looks
     * the text up in its own error tables.
     */
    public static pj_str_t get_error_message(int status) {
        String message = MESSAGES.get(status);
        return new pj_str_t(message != null ? message : "Error " + status);
    }

    public static int create() {
        agent = new SipAgent();
        return PJ_SUCCESS;
    }

    public static pj_pool_t pool_create(String name, long initialSize, long increment) {
        return new pj_pool_t(name);
    }

    public static pj_pool_t pjsua_pool_create(String name, long initialSize, long increment) {
        return new pj_pool_t(name);
    }

    /**
     * Does nothing, where pjsip frees the pool's memory.
     */
    public static void pj_pool_release(pj_pool_t pool) {
    }

    /**
     * Leaves the config untouched, where pjsip fills in its defaults.
     */
    public static void config_default(pjsua_config cfg) {
    }

    public static void logging_config_default(pjsua_logging_config cfg) {
    }

    public static void media_config_default(pjsua_media_config cfg) {
    }

    public static void transport_config_default(pjsua_transport_config cfg) {
        cfg.port = 5060;
    }

    public static void acc_config_default(pjsua_acc_config cfg) {
        cfg.regTimeout = 300;
    }

    /**
     * Passes only cfg to the agent; logCfg and mediaCfg are ignored.
     */
    public static int csipsimple_init(pjsua_config cfg, pjsua_logging_config logCfg,
            pjsua_media_config mediaCfg) {
        SipAgent a = agent;
        return a == null ? PJ_EINVALIDOP : a.init(cfg);
    }

    public static int csipsimple_destroy() {
        SipAgent a = agent;
        if (a != null) {
            a.destroy();
        }
        agent = null;
        synchronized (confPorts) {
            confPorts.clear();
            confLinks.clear();
        }
        return PJ_SUCCESS;
    }

    public static int transport_create(pjsip_transport_type_e type, pjsua_transport_config cfg,
            int[] p_id) {
        SipAgent a = agent;
        return a == null ? PJ_EINVALIDOP : a.createTransport(cfg.port, p_id);
    }

    public static int media_transports_create(pjsua_transport_config cfg) {
        SipAgent a = agent;
        return a == null ? PJ_EINVALIDOP : a.bindRtp(cfg.port);
    }

    public static int start() {
        SipAgent a = agent;
        if (a == null) {
            return PJ_EINVALIDOP;
        }
        int status = a.start();
        if (status == PJ_SUCCESS) {
            synchronized (confPorts) {
                confPorts.put(0, "sound device");
            }
        }
        return status;
    }

    public static int codec_set_priority(pj_str_t codec, short priority) {
        synchronized (codecs) {
            codecs.put(codec.getPtr(), (int) priority);
        }
        return PJ_SUCCESS;
    }

    public static int verify_sip_url(String url) {
        return SipAgent.isSipUri(url) ? PJ_SUCCESS : PJSIP_EINVALIDURI;
    }

    public static int acc_add(pjsua_acc_config cfg, int is_default, int[] p_acc_id) {
        SipAgent a = agent;
        return a == null ? PJ_EINVALIDOP : a.addAccount(cfg, p_acc_id);
    }

    public static int acc_del(int acc_id) {
        SipAgent a = agent;
        return a == null ? PJ_EINVALIDOP : a.deleteAccount(acc_id);
    }

    public static int acc_is_valid(int acc_id) {
        SipAgent a = agent;
        return a != null && a.account(acc_id) != null ? 1 : 0;
    }

    public static int acc_get_info(int acc_id, pjsua_acc_info info) {
        SipAgent a = agent;
        SipAgent.Account acc = a == null ? null : a.account(acc_id);
        if (acc == null) {
            return PJ_EINVAL;
        }
        info.accUri = new pj_str_t(acc.uri);
        info.status = new pjsip_status_code(acc.status);
        info.expires = acc.expires;
        return PJ_SUCCESS;
    }

    public static int acc_set_registration(int acc_id, int renew) {
        SipAgent a = agent;
        return a == null ? PJ_EINVALIDOP : a.setRegistration(acc_id, renew != 0);
    }

    /**
     * Ignores options, user_data and msg_data.
     */
    public static int call_make_call(int acc_id, pj_str_t dst_uri, long options, byte[] user_data,
            pjsua_msg_data msg_data, int[] p_call_id) {
        SipAgent a = agent;
        return a == null ? PJ_EINVALIDOP : a.makeCall(acc_id, dst_uri.getPtr(), p_call_id);
    }

    /**
     * Reason and msg_data are ignored, unlike pjsip, which puts the reason in the response.
     */
    public static int call_answer(int call_id, long code, pj_str_t reason, pjsua_msg_data msg_data) {
        SipAgent a = agent;
        return a == null ? PJ_EINVALIDOP : a.answer(call_id, (int) code);
    }

    /**
     * Ignores code, reason and msg_data; pjsip uses the code when rejecting an unanswered call.
     */
    public static int call_hangup(int call_id, long code, pj_str_t reason, pjsua_msg_data msg_data) {
        SipAgent a = agent;
        return a == null ? PJ_EINVALIDOP : a.hangup(call_id);
    }

    public static int call_set_hold(int call_id, pjsua_msg_data msg_data) {
        SipAgent a = agent;
        return a == null ? PJ_EINVALIDOP : a.reinvite(call_id, "sendonly");
    }

    /**
     * Ignores unhold and always offers sendrecv.
     */
    public static int call_reinvite(int call_id, long unhold, pjsua_msg_data msg_data) {
        SipAgent a = agent;
        return a == null ? PJ_EINVALIDOP : a.reinvite(call_id, "sendrecv");
    }

    public static int call_dial_dtmf(int call_id, pj_str_t digits) {
        SipAgent a = agent;
        return a == null ? PJ_EINVALIDOP : a.sendDtmf(call_id, digits.getPtr());
    }

    public static int call_is_active(int call_id) {
        SipAgent a = agent;
        SipAgent.Call call = a == null ? null : a.call(call_id);
        return call != null && call.state != pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED ? 1 : 0;
    }

    public static long call_get_count() {
        SipAgent a = agent;
        return a == null ? 0 : a.callCount();
    }

    public static int call_get_info(int call_id, pjsua_call_info info) {
        SipAgent a = agent;
        SipAgent.Call call = a == null ? null : a.call(call_id);
        if (call == null) {
            return PJ_EINVAL;
        }
        info.state = call.state;
        info.stateText = new pj_str_t(call.state.name().substring("PJSIP_INV_STATE_".length()));
        info.accId = call.account.id;
        info.remoteInfo = new pj_str_t(call.remote);
        info.mediaStatus = call.media;
        info.confSlot = call.slot;
        return PJ_SUCCESS;
    }

    /** The status code of the SIP transaction behind a call state event. */
    public static int get_msg_code(int call_id, pjsip_event e) {
        return e.code;
    }

    /* Conference bridge and tone generator: a device, kept as set. */

    public static int conf_add_port(pj_pool_t pool, pjmedia_port port, int[] p_slot) {
        p_slot[0] = addConfPort(port);
        return PJ_SUCCESS;
    }

    static int addConfPort(Object port) {
        synchronized (confPorts) {
            int slot = 1;
            while (confPorts.containsKey(slot)) {
                slot++;
            }
            confPorts.put(slot, port);
            return slot;
        }
    }

    public static int conf_remove_port(int slot) {
        synchronized (confPorts) {
            if (confPorts.remove(slot) == null) {
                return PJ_EINVAL;
            }
            confLinks.removeIf(link -> link.startsWith(slot + ">") || link.endsWith(">" + slot));
            return PJ_SUCCESS;
        }
    }

    public static int conf_connect(int source, int sink) {
        synchronized (confPorts) {
            if (!confPorts.containsKey(source) || !confPorts.containsKey(sink)) {
                return PJ_EINVAL;
            }
            confLinks.add(source + ">" + sink);
            return PJ_SUCCESS;
        }
    }

    public static int conf_adjust_rx_level(int slot, float level) {
        return adjustLevel(rxLevels, slot, level);
    }

    public static int conf_adjust_tx_level(int slot, float level) {
        return adjustLevel(txLevels, slot, level);
    }

    private static int adjustLevel(Map<Integer, Float> levels, int slot, float level) {
        synchronized (confPorts) {
            if (!confPorts.containsKey(slot)) {
                return PJ_EINVAL;
            }
            levels.put(slot, level);
            return PJ_SUCCESS;
        }
    }

    /**
     * Only records the clock rate and frame size; pool, name, channel count, bits per sample and
     * options are ignored, and no tone generator runs.
     */
    public static int pjmedia_tonegen_create2(pj_pool_t pool, pj_str_t name, long clock_rate,
            long channel_count, long samples_per_frame, long bits_per_sample, long options,
            pjmedia_port port) {
        port.clockRate = clock_rate;
        port.samplesPerFrame = samples_per_frame;
        return PJ_SUCCESS;
    }

    /**
     * Only appends the first count tones to port.tones; nothing is played.
     */
    public static int pjmedia_tonegen_play(pjmedia_port port, long count, pjmedia_tone_desc[] tones,
            long options) {
        for (int i = 0; i < count; i++) {
            port.tones.add(tones[i]);
        }
        return PJ_SUCCESS;
    }
}
