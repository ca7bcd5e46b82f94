/*
 * Wraps the pjsua native SIP stack as a single shared object that loads the native library,
 * initializes and starts the stack with one UDP signalling transport and media transports,
 * registers one account, and places, answers, rejects, holds and hangs up calls. Around these SIP
 * operations it manages Android device state: it saves the audio mode, ringer, vibrate and volume
 * settings before a call and restores them after, it rings with vibration and a ringtone, and it
 * takes reference-counted Wi-Fi, screen and CPU locks while forcing the Wi-Fi sleep policy.
 * setContext must run before init and the lock helpers, because they read the context.
 * loadNativeLibrary must run before init, because it sets the legacy-CPU flag that init's media
 * settings depend on. Most public operations end by passing an action name to
 * SipEventReceiver.setPendingId. onNetworkChange rebuilds the media transports and refreshes
 * registration when the network comes up.
 */
package com.dormelix.phonegap.plugins.sip;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.accessibility.AccessibilityManager;

import java.lang.reflect.Field;

import org.pjsip.pjsua.pj_pool_t;
import org.pjsip.pjsua.pj_str_t;
import org.pjsip.pjsua.pjsip_transport_type_e;
import org.pjsip.pjsua.pjsua;
import org.pjsip.pjsua.pjsuaConstants;
import org.pjsip.pjsua.pjsua_acc_config;
import org.pjsip.pjsua.pjsua_acc_info;
import org.pjsip.pjsua.pjsua_call_info;
import org.pjsip.pjsua.pjsua_call_media_status;
import org.pjsip.pjsua.pjsua_config;
import org.pjsip.pjsua.pjsua_logging_config;
import org.pjsip.pjsua.pjsua_media_config;
import org.pjsip.pjsua.pjsua_transport_config;

/**
 * Callers reach the one instance through getInstance, and the static setAudioInCall and
 * unsetAudioInCall route to it. The fields mirror a stack configured for one account and one call,
 * so a single callId, accId and hold flag are enough.
 */
public class Adapter {
    // Native encapsulations
    private volatile static Adapter instance = null;
    /**
     * Created by init and released by destroy. A non-null pool also signals that the stack exists,
     * so setNarrowbandSpeex and setWidebandSpeex push priorities to pjsua only while it is set.
     */
    private pj_pool_t pjPool;
    private volatile Vibrator vibrator;
    private Ringtone ringtone;
    private AudioManager audioManager;

    /**
     * The saved values are valid only between configureAudioForCall and restoreAudio. If
     * restoreAudio runs first, these fields still hold their default 0.
     */
    private int savedAudioMode;
    private int savedVibrateRingerSetting;
    private int savedVibrateNotificationSetting;
    private int savedRingerMode;

    private int savedStreamVolume;

    /**
     * Written by acquireLocks only when no outer acquire holds the Wi-Fi lock, so nested acquires
     * do not overwrite the original policy with the forced NEVER value.
     */
    private int savedWifiSleepPolicy;

    private WifiManager.WifiLock wifiLock;
    private PowerManager.WakeLock cpuWakeLock;
    private PowerManager.WakeLock screenWakeLock;
    /**
     * Set while importContacts holds its extra CPU lock. Whichever of importContacts or undnd sees
     * it true clears it and releases that lock, so the lock is released only once.
     */
    private boolean importingContacts;
    
    private ContactsImporter contactImporter;

    // Current state reflection
    private String userAgent;
    /**
     * Passed to SipEventReceiver.getInstance when init first creates sipHelper. Changing it later
     * has no effect on an existing helper.
     */
    private String wakeUpIntentName;
    private boolean callOnHold = false;
    /**
     * Default codec preference: speex at 8 kHz (254) ahead of speex at 16 kHz (200), then PCMU
     * (70) and PCMA (50). The narrowband and wideband setters swap the two speex values.
     */
    private int speex8kPriority = 254;
    private int speex16kPriority = 200;
    private int pcmuPriority = 70;
    private int pcmaPriority = 50;
    /**
     * Used as the media quality by initPjsua unless legacyCpu is set, in which case 3 is used
     * instead. A change therefore applies at the next init.
     */
    private int speexQuality = 8;
    private RingThread ringtonePlayer = null;
    private boolean ringing = false;
    private boolean callActive = false;
    /**
     * Stays -1 until acceptCall or setCallId stores an id. call does not update it.
     */
    private int callId = -1;

    private Context context = null;
    private Activity activity = null;
    private String uri = null;
    private String user = null;
    private String realm = null;
    /**
     * Holds the id returned by acc_add in registerAccount. call falls back to it when the account
     * id it is given is not valid.
     */
    private int accId = 0;

    /**
     * Set only after pjsua.start succeeds and cleared by destroy. init uses it to unregister,
     * which also destroys the stack, before building a new stack.
     */
    private boolean stackStarted = false;

    private boolean nativeLibLoaded = false;
    
    private ConnectivityReceiver connectivityReceiver;
    private DataConnectionListener phoneStateHandler;
    private volatile SipEventReceiver sipHelper;
    /**
     * Last observed network state, with null meaning no active network. onNetworkChange compares
     * it with the new state to detect the transition to CONNECTED.
     */
    private NetworkInfo.State networkState = null;
    /**
     * Set by loadNativeLibrary when the ABI is not armeabi-v7a or cannot be read. It turns echo
     * cancellation off and fixes media quality at 3 in initPjsua.
     */
    private boolean legacyCpu = false;

    /**
     * Initialize the pjsua stack
     * 
     */
    private int initPjsua(String[] stunServers) {
        // Fills the general, logging and media configs and passes all three to csipsimple_init.
        // This must run after pjsua.create and before any transport is created; init destroys the
        // stack if the returned status is not PJ_SUCCESS.
        pjsua_logging_config cfgLog = new pjsua_logging_config();
        pjsua_media_config cfgMedia = new pjsua_media_config();

        pjsua_config cfg = new pjsua_config();

        // General configuration
        pjsua.config_default(cfg);
        
        // Register callback to pjsip context
        cfg.setCb(pjsuaConstants.WRAPPER_CALLBACK_STRUCT);
        // Set global static object to receive callback
        pjsua.setCallbackObject(sipHelper);

        // UA Agent
        cfg.setUser_agent(pjsua.pj_str_copy(userAgent));

        // We use only one account and one call
        cfg.setMax_calls(1);

        // Just one thread
        cfg.setThread_cnt(1);

        // Stun servers
        cfg.setStun_srv_cnt(stunServers.length);
        cfg.setNat_type_in_sdp(0);

        // The server array is read from cfg, filled in place and written back. stunServers must
        // not be null because its length is read, and each entry is trimmed of surrounding spaces
        // before being copied.
        pj_str_t[] stun_srv = cfg.getStun_srv();

        for (int i = 0; i < stunServers.length; i++) {
            stun_srv[i] = pjsua.pj_str_copy(stunServers[i].trim());
        }

        cfg.setStun_srv(stun_srv);

        // Logging configuration
        pjsua.logging_config_default(cfgLog);
        cfgLog.setConsole_level(3);
        cfgLog.setLevel(3);

        // Strip some of the log decorations
        long log_decor = cfgLog.getDecor();
        // Six flags are cleared from the default decoration mask, and every other default
        // decoration bit stays as logging_config_default set it.
        log_decor &= ~0x10L;
        log_decor &= ~0x20L;
        log_decor &= ~0x40L;
        log_decor &= ~0x80L;
        log_decor &= ~0x100L;
        log_decor &= ~0x200L;
        cfgLog.setDecor(log_decor);

        // Media configuration
        pjsua.media_config_default(cfgMedia);

        // Mono audio, one channel.
        cfgMedia.setChannel_count(1);

        // Lets pjsua close the sound device one second after it goes idle, rather than keeping it
        // open.
        cfgMedia.setSnd_auto_close_time(1);

        // No echo cancellation on legacy CPUs
        cfgMedia.setEc_tail_len(legacyCpu ? 0 : 200);

        // Echo cancellation options and the 200 tail length are both zeroed on legacy CPUs, so
        // that echo cancellation is entirely off there.
        int ec_options = legacyCpu ? 0 : 2;
        cfgMedia.setEc_options(ec_options);

        // Disable VAD
        cfgMedia.setNo_vad(1);

        cfgMedia.setQuality(legacyCpu ? 3 : speexQuality);

        // The conference clock and the sound device clock are both 16000 Hz, so no rate conversion
        // is needed between them.
        cfgMedia.setClock_rate(16000);

        cfgMedia.setSnd_clock_rate(16000);

        // Each audio frame covers 20 ms.
        cfgMedia.setAudio_frame_ptime(20);

        // Neither ICE nor TURN is used, so media relies on the STUN servers configured above.
        cfgMedia.setEnable_ice(0);
        cfgMedia.setEnable_turn(0);

        cfgMedia.setThread_cnt(1);
        cfgMedia.setHas_ioqueue(1);

        // Init the library
        int status = pjsua.csipsimple_init(cfg, cfgLog, cfgMedia);

        return status;
    }

    /**
     * Saves the ringer mode, vibrate settings, voice-call volume and audio mode, then switches to
     * in-call routing on the earpiece. It must be paired with restoreAudio, which writes the saved
     * values back and releases the locks acquired here. Both methods are synchronized so a save
     * and a restore cannot interleave. activity, context and audioManager (from init) must be set
     * first.
     */
    private synchronized void configureAudioForCall() {
        // Now configure audio for incalls
        acquireLocks();
        activity.setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

        savedVibrateRingerSetting = audioManager
                .getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER);

        savedVibrateNotificationSetting = audioManager
                .getVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION);

        savedRingerMode = audioManager.getRingerMode();

        savedStreamVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);

        savedAudioMode = audioManager.getMode();

        // The target in-call mode comes from DeviceAudioConfig; on GT-I9000 devices with a
        // different mode, MODE_IN_CALL is set first and then this mode is applied at the next
        // step.
        int mode = DeviceAudioConfig.getInCallMode();

        // Tweak for samsung i9000
        boolean isSamsungGalaxyS = Build.DEVICE.toUpperCase().startsWith("GT-I9000");
        if (mode != AudioManager.MODE_IN_CALL && isSamsungGalaxyS) {
            // Force the mode to in call mode rather than just in communication
            audioManager.setMode(AudioManager.MODE_IN_CALL);
        }
        audioManager.setMode(mode);
        // *************
        // end of hack

        audioManager.setRouting(mode, AudioManager.ROUTE_SPEAKER,
                AudioManager.ROUTE_ALL);
        // Routes the voice to the earpiece and makes sure the microphone is live at call start.
        audioManager.setSpeakerphoneOn(false);
        audioManager.setMicrophoneMute(false);

        AccessibilityManager accessibilityManager = (AccessibilityManager) context
                .getSystemService(Context.ACCESSIBILITY_SERVICE);

        // Solo mode is turned on only when accessibility is enabled. restoreAudio checks the same
        // condition again to turn it off, so the two checks must agree for solo to be cleared.
        if (accessibilityManager.isEnabled()) {
            audioManager.setStreamSolo(AudioManager.STREAM_VOICE_CALL, true);
        }

        // Set up the AudioManager the way we want it.
        audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
                audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL), 0);

        System.gc();
    }

    /**
     * Creates the partial wake lock once and acquires it on every call. Wake locks count
     * references by default, so each acquire needs its own releaseCpuWakeLock.
     */
    private void acquireCpuWakeLock(Context context) {
        if (cpuWakeLock == null) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            cpuWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    "com.dormelix.phonegap.plugins.sip.Adapter.CPU");
        }
        cpuWakeLock.acquire();
    }

    /**
     * Writes back the values saved by configureAudioForCall, in the order microphone, ringer,
     * vibrate, volume, mode. It then returns the volume keys to the ring stream and releases the
     * locks configureAudioForCall acquired.
     */
    private synchronized void restoreAudio() {
        audioManager.setMicrophoneMute(false);
        audioManager.setRingerMode(savedRingerMode);
        audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, savedVibrateRingerSetting);
        audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION,
                savedVibrateNotificationSetting);

        audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, savedStreamVolume, 0);

        audioManager.setMode(savedAudioMode);

        AccessibilityManager accessibilityManager = (AccessibilityManager) context
                .getSystemService(Context.ACCESSIBILITY_SERVICE);

        // Ends the solo mode that configureAudioForCall set with accessibility services on.
        if (accessibilityManager.isEnabled()) {
            audioManager.setStreamSolo(AudioManager.STREAM_VOICE_CALL, false);
        }

        activity.setVolumeControlStream(AudioManager.STREAM_RING);

        // Release lock
        releaseLocks();
    }

    /* *********** Locks Creation/Release *************** */
    private void acquireWifiLock(Context context) {
        // The full Wi-Fi lock is created once and acquired on every call. releaseWifiLock releases
        // one acquire, and releaseLocks reads isHeld to detect that the last one is gone.
        if (wifiLock == null) {
            WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            wifiLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL,
                    "com.dormelix.phonegap.plugins.sip.Adapter.WiFi");
        }
        wifiLock.acquire();
    }

    /**
     * Create RTP transport
     *
     * @return 0 in case of success, the error status otherwise
     */
    private int createRtpTransport() {

        // Keep the device awake while the transport is created
        acquireLocks();
        // Starts as success so the result is defined before the loop. After the loop it holds the
        // status of the last attempt.
        int status = pjsua.PJ_SUCCESS;
        pjsua_transport_config config = new pjsua_transport_config();

        // Setup rtp port
        pjsua.transport_config_default(config);
        // Media transports are created starting from local port 4000.
        config.setPort(4000);

        // Create UDP media transports

        // Make 5 retry in case of socket error
        final int maxRetry = 5;

        // Up to five attempts, stopping at the first success. The log counts from 0, so the last
        // failure logs "retrying 4" even though no further attempt follows.
        for (int i = 0; i < maxRetry; i++) {

            status = pjsua.media_transports_create(config);

            if (status == pjsua.PJ_SUCCESS) {
                break;
            }

            Log.w(
                    "Adapter.java",
                    "RTP pjsua.transport_create failed with status " + status + ", retrying "
                            + (i));

        }

        // Release the locks
        releaseLocks();

        // The pjsua error text is logged only after all attempts have failed. The status is
        // returned unchanged for init to act on.
        if (status != pjsua.PJ_SUCCESS) {
            String msg = pjsua.get_error_message(status).getPtr();
            Log.e("Adapter.java", "Creating RTP transport fail : " + msg + " ("
                    + status + ")");
        }

        return status;
    }

    /**
     * Create UDP transport
     *
     * @return 0 in case of success, the error status otherwise
     */
    private int createUdpTransport() {
        int status = pjsua.PJ_SUCCESS;
        // Out-parameter that transport_create fills with the new transport id. Here it is used
        // only in the failure log.
        int tId[] = new int[1];
        tId[0] = 0;

        pjsua_transport_config config = new pjsua_transport_config();

        // Port 0 in the overridden config lets the operating system choose a free local port for
        // SIP signalling.
        pjsua.transport_config_default(config);

        // Override the port
        config.setPort(0);

        // Make 5 retry in case of socket error
        final int maxRetry = 5;

        // Keep the device awake while the transport is created
        acquireLocks();

        // Create UDP transport
        for (int i = 0; i < maxRetry; i++) {
            status = pjsua.transport_create(pjsip_transport_type_e.PJSIP_TRANSPORT_UDP,
                    config, tId);
            // If okay set state
            if (status == pjsua.PJ_SUCCESS) {
                break;
            }
            Log.w("Adapter.java", "UDP pjsua.transport_create failed, retrying "
                    + (i));
        }

        // Release the locks
        releaseLocks();

        if (status != pjsua.PJ_SUCCESS) {
            String msg = pjsua.get_error_message(status).getPtr();
            Log.e("Adapter.java", "Creating UDP transport fail : " + msg + " (" + status
                    + ")" + "tId[0] == " + Integer.toString(tId[0]));
        }

        return status;
    }

    /**
     * Saves the current Wi-Fi sleep policy, unless an outer acquire holds the locks and saved it,
     * and forces NEVER, then takes Wi-Fi, screen and CPU locks. Each call must be matched by
     * releaseLocks, because wake and Wi-Fi locks are reference-counted by default and stay held
     * until every acquire is released.
     */
    private void acquireLocks() {
        // Performs the sleep-policy save and force, then takes the three locks, in that order.
        // releaseLocks undoes them in reverse.
        ContentResolver contentResolver = context.getContentResolver();

        try {
            // A null or unheld Wi-Fi lock marks the outermost acquire, which is the only one that
            // records the current policy.
            if (wifiLock == null || !wifiLock.isHeld()) {
                savedWifiSleepPolicy = Settings.System.getInt(contentResolver,
                        Settings.System.WIFI_SLEEP_POLICY);
            }
        } catch (Settings.SettingNotFoundException snfe) {
            // If the setting does not exist, the value restored later is NEVER_WHILE_PLUGGED.
            savedWifiSleepPolicy = Settings.System.WIFI_SLEEP_POLICY_NEVER_WHILE_PLUGGED;
        }
        // NEVER is written on every acquire, nested or not, while the value to restore is kept
        // from the outermost one.
        Settings.System.putInt(contentResolver, Settings.System.WIFI_SLEEP_POLICY,
                Settings.System.WIFI_SLEEP_POLICY_NEVER);

        acquireWifiLock(context);
        lockScreen();
        acquireCpuLock();
    }

    /**
     * Releases in the reverse order of acquireLocks, then writes back the saved sleep policy once
     * the last of the nested acquires is released.
     */
    private void releaseLocks() {
        // releaseLocks reads wifiLock.isHeld, which needs a non-null lock, so it must only follow
        // an acquireLocks. The saved policy is written back once the Wi-Fi count reaches zero.
        releaseCpuWakeLock();
        unlockScreen();
        releaseWifiLock();
        if (!wifiLock.isHeld()) {
            Settings.System.putInt(context.getContentResolver(), Settings.System.WIFI_SLEEP_POLICY,
                    savedWifiSleepPolicy);
        }
    }

    private void acquireCpuLock() {
        acquireCpuWakeLock(context);
    }

    /**
     * Returns the instance of the object.
     * 
     * @return instance of the Adapter class
     */
    public static Adapter getInstance() {
        // Creates the instance on first use; every later call returns that same object.
        if (instance == null) {
            instance = new Adapter();
        }
        return instance;
    }

    private void releaseCpuWakeLock() {
        if (cpuWakeLock != null) {
            cpuWakeLock.release();
        }
    }

    private void releaseWifiLock() {
        if (wifiLock != null) {
            wifiLock.release();
        }
    }

    /**
     * Static entry points so callers without a reference can switch call audio on and off on the
     * shared instance.
     */
    public static void setAudioInCall() {
        getInstance().configureAudioForCall();
    }

    public static void unsetAudioInCall() {
        getInstance().restoreAudio();
    }
    
    /**
     * Accept a call that is being received
     * 
     * @param callId
     *            the ID of the call
     * @param code
     *            unused
     */
    public void acceptCall(int callId, int code) {
        // call_is_active returns PJ_TRUE for an active call.
        int status = pjsua.call_is_active(callId);

        // Answers only when pjsua reports the call as active. Otherwise it logs, and callId, the
        // active flag and the pending id are all left unchanged.
        if (status != pjsua.PJ_TRUE) {
            Log.e("Adapter.java", "acceptCall() fail with status " + status);
        } else {

            // Answers with SIP 200 OK, then records the call as current and active.
            pjsua.call_answer(callId, 200, null, null);

            setCallId(callId);

            setIsCallActive(true);

            SipEventReceiver.setPendingId("acceptCall");
        }
    }

    /**
     * Make a call
     * 
     * @param accId
     *            the SIP account ID
     * @param callee
     *            the sip URI of the callee
     * @param timeout
     *            unused
     * @return the status of the call attempt
     */
    public int call(int accId, String callee, int timeout) {
        // Stays -1 when a call is already in progress, so the caller sees -1 instead of a pjsua
        // status.
        int pjStatus = -1;

        // The stack is configured for one call, so a new call is placed only when the count is 0.
        long activeCalls = pjsua.call_get_count();
        if (activeCalls < 1) {
            // An account id that pjsua does not accept is replaced by the one saved at
            // registration.
            if (pjsua.acc_is_valid(accId) != pjsua.PJ_TRUE) {
                accId = getAccId();
            }

            pj_str_t uri = pjsua.pj_str_copy(callee);

            byte[] user_data = new byte[1];

            int[] callId = new int[1];

            SipPlugin.Calling(callId[0]);

            SipEventReceiver.setPendingId("call");

            // Places the call to the callee URI. The new call id is written into callId[0], and
            // the pjsua status is returned to the caller.
            pjStatus = pjsua.call_make_call(accId, uri, 0, user_data, null,
                    callId);
        } else {
            Log.e("Adapter.java", "Call, To many calls");
        }

        return pjStatus;
    }

    /**
     * Does nothing until init has created sipHelper.
     */
    public void cancelAlarmReceiver() {
        if (sipHelper != null) {
            sipHelper.cancelRegisterAlarm();
        }
    }

    /**
     * sipHelper is set by init; before it there is no alarm or re-registration to stop. The pool
     * is released before the library is destroyed.
     */
    public void destroy() {
        if (sipHelper != null) {
            // Cancel previous register
            sipHelper.cancelRegisterAlarm();

            // Stop automatic re-registration
            sipHelper.setReRegister(false);
        }
        if (pjPool != null) {
            pjsua.pj_pool_release(pjPool);
            pjPool = null;
        }
                
        // Runs even when init failed before the stack was started. It always leaves stackStarted
        // false, so the next init starts from scratch.
        pjsua.csipsimple_destroy();
        stackStarted = false;
    }

    /**
     * Turn on do not disturb
     */
    public void dnd() {
        // Configure pjsip state
        SipEventReceiver.enableDnd();

        // Only the pending id is set here; the DND state itself lives in SipEventReceiver.
        SipEventReceiver.setPendingId("dnd");
    }
    
    /**
     * Send DTMF signal
     * 
     * @param callId
     *            the SIP call ID
     * @param key
     *            the DTMF key to be transmitted
     */
    public void dtmf(int callId, String key) {
        // Each request uses a new SipDtmf to play the given key on the given call.
        SipDtmf sipdtmf = new SipDtmf();
        sipdtmf.playDigit(callId, key);

        SipEventReceiver.setPendingId("dtmf");
    }
    
    public int getAccId() {
        return accId;
    }
    
    public Activity getActivity() {
        return activity;
    }
    
    public int getCallId() {
        return callId;
    }
    
    public String getRealm() {
        return realm;
    }
    
    public String getUri() {
        return uri;
    }
    
    public String getUser() {
        return user;
    }

    /**
     * call_hangup is attempted whether or not pjsua reports the call as active, but a failure is
     * logged only on the active path. Either way the pjsua status is returned, with code 0 passed
     * to call_hangup.
     */
    public int hangupCall(int cid) {
        SipEventReceiver.setPendingId("hangupCall");

        int state = -1;
        if (pjsua.call_is_active(cid) == pjsua.PJ_TRUE) {
            // Hangup this call
            state = pjsua.call_hangup(cid, 0, null, null);

            if (state != pjsua.PJ_SUCCESS) {
                Log.e("Adapter.java", "Problem with hanging up a call. Action status "
                        + state);

            }
        } else {
            state = pjsua.call_hangup(cid, 0, null, null);
        }

        return state;
    }
    
    /**
     * Toggle the hold state of an active call
     * 
     * @param callId
     *            the SIP call ID
     * @param timeout
     *            unused
     */
    public int holdCall(int callId, int timeout) {
        // Toggles between hold and unhold using one flag that is not tied to a call id. Returns -1
        // without changing the flag when the call is not active.
        SipEventReceiver.setPendingId("holdCall");

        int status = -1;

        // Toggle call hold status
        if (callOnHold) {
            // UNHOLD
            if (pjsua.call_is_active(callId) != pjsua.PJ_TRUE) {
                return status;
            }
            // Unhold is sent as a re-INVITE. callOnHold is cleared only on success, so after a
            // failure the next toggle tries to unhold again.
            status = pjsua.call_reinvite(0, 1, null);
            if (status != pjsua.PJ_SUCCESS) {
                Log.e("Adapter.java", "call_reinvite fail with status " + status);
            } else {
                callOnHold = false;
            }
        } else {
            // HOLD
            if (pjsua.call_is_active(callId) != pjsua.PJ_TRUE) {
                return status;
            }

            // Puts the call on hold. callOnHold is set only when the request succeeds, including
            // the hold-already-set case.
            status = pjsua.call_set_hold(callId, null);

            if (status != pjsua.PJ_SUCCESS) {
                Log.e("Adapter.java", "Holding faild with status " + status);
            } else {

                pjsua_call_info status_info = new pjsua_call_info();

                pjsua.call_get_info(callId, status_info);

                // If the media already reports local or remote hold right after the request, -10
                // (hold already set) is returned. The call is on hold either way, so the next call
                // unholds it.
                if ((status_info.getMedia_status() == pjsua_call_media_status.PJSUA_CALL_MEDIA_LOCAL_HOLD)
                        || (status_info.getMedia_status() == pjsua_call_media_status.PJSUA_CALL_MEDIA_REMOTE_HOLD)) {

                    status = SipPlugin.E_HOLD_ALREADY_SET;

                }
                callOnHold = true;
            }
        }

        return status;
    }
    
    /**
     * Holds a CPU wake lock while the contacts are read and sent.
     */
    public void importContacts(String invoke) {
        // Takes a CPU wake lock for the duration of the import. ContactsImporter runs within this
        // call and the importer reference is dropped afterwards.
        importingContacts = true;
        acquireCpuLock();

        contactImporter = new ContactsImporter(getActivity());
        contactImporter.importContacts(invoke);
        contactImporter = null;

        // undnd may already have cleared the flag and released the lock, so this check keeps the
        // CPU lock from being released twice.
        if (importingContacts) {
            importingContacts = false;
            releaseCpuWakeLock();
        }
    }

    /**
     * Steps run in a fixed order: fetch the services, tear down any running stack, create the
     * event helper, create the stack and pool, configure it, set codec priorities, create UDP and
     * then RTP transports, start, register the account and attach the network listeners. Any
     * failure after pjsua.create calls destroy and returns that status. Registration failure does
     * not change the returned 0.
     */
    public synchronized int init(String[] stunServers, String registrar, int port,
            String uid, String authUid, String password, String realm,
            int timeout) {

        if (audioManager == null) {
            audioManager = (AudioManager) context
                    .getSystemService(Context.AUDIO_SERVICE);
        }

        if (ringtone == null) {
            Uri ringtoneUri = RingtoneManager
                    .getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            ringtone = RingtoneManager.getRingtone(context, ringtoneUri);
        }

        if (vibrator == null) {
            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        }

        // unregisterAccount also destroys the running stack, so the pjsua.create that follows
        // starts a new stack.
        if (stackStarted) {
            unregisterAccount(accId);
        }

        if (sipHelper == null) {
            sipHelper = SipEventReceiver.getInstance(this, wakeUpIntentName, context);
        }

        // Init the pjsip library
        int status = pjsua.create();
        if (status != pjsua.PJ_SUCCESS) {
            return status;
        }


        // Named pool with initial size and increment both 1000. It is released by destroy.
        pjPool = pjsua.pool_create("pjsua", 1000, 1000);

        status = initPjsua(stunServers);
        if (status != pjsua.PJ_SUCCESS) {
            Log.e("Adapter.java", "Error in pjsua init()");
            destroy();
            return status;
        }

        // Set default codec priorities
        pjsua.codec_set_priority(pjsua.pj_str_copy("speex/32000"), (short) 0);
        pjsua.codec_set_priority(pjsua.pj_str_copy("speex/16000"), (short) speex16kPriority);
        pjsua.codec_set_priority(pjsua.pj_str_copy("speex/8000"), (short) speex8kPriority);
        pjsua.codec_set_priority(pjsua.pj_str_copy("G722/16000"), (short) 0);
        pjsua.codec_set_priority(pjsua.pj_str_copy("G729/16000"), (short) 0);
        pjsua.codec_set_priority(pjsua.pj_str_copy("G729/8000"), (short) 0);
        pjsua.codec_set_priority(pjsua.pj_str_copy("SILK/24000"), (short) 0);
        pjsua.codec_set_priority(pjsua.pj_str_copy("SILK/16000"), (short) 0);
        pjsua.codec_set_priority(pjsua.pj_str_copy("SILK/8000"), (short) 0);
        pjsua.codec_set_priority(pjsua.pj_str_copy("PCMA/8000"), (short) pcmaPriority);
        pjsua.codec_set_priority(pjsua.pj_str_copy("PCMU/8000"), (short) pcmuPriority);
        pjsua.codec_set_priority(pjsua.pj_str_copy("iLBC/8000"), (short) 0);
        pjsua.codec_set_priority(pjsua.pj_str_copy("GSM/8000"), (short) 0);

        // UDP
        status = createUdpTransport();
        if (status != pjsua.PJ_SUCCESS) {
            destroy();
            return status;
        }

        // RTP
        status = createRtpTransport();
        if (status != pjsua.PJ_SUCCESS) {
            destroy();
            return status;
        }

        // Initialization is done, now start pjsua
        status = pjsua.start();

        if (status != pjsua.PJ_SUCCESS) {
            Log.e("Adapter.java", "Error starting pjsua");
            destroy();
            return status;
        }

        // Set before registration, so a failed registration still leaves the stack marked as
        // started.
        stackStarted = true;
        // Register the uid to pjsip
        acquireLocks();
        int defaultSipPort = 5060;

        // Appends the port only when it is positive and differs from 5060. For example, host with
        // port 5080 becomes "host:5080", while port 5060 or 0 leaves "host" unchanged.
        String fullRegistrar = registrar;
        if (port > 0 && port != defaultSipPort) {
            /* append port number to server URL */
            fullRegistrar += ":" + port;
        }

        // registerAccount adds the "sip:" prefix to fullRegistrar, and its own lock pairs are
        // balanced inside it. Its result is not checked.
        registerAccount(uid, authUid, password, fullRegistrar, realm);

        // connectivity receiver
        if (connectivityReceiver == null) {
            // The receiver and the listener below are each attached only once, so a repeated init
            // does not register them twice.
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            connectivityReceiver = new ConnectivityReceiver(this);
            context.registerReceiver(connectivityReceiver, intentFilter);
        }

        // Phone state listener
        if (phoneStateHandler == null) {
            phoneStateHandler = new DataConnectionListener(this);
            TelephonyManager telephonyManager = ((TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE));
            telephonyManager.listen(phoneStateHandler,
                    PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
        }
        // Matches the acquireLocks taken before registration.
        releaseLocks();

        SipEventReceiver.setPendingId("init");

        return 0;
    }

    /**
     * Determine if there is an active call
     * 
     * @return whether there is an active call or not
     */
    public boolean isCallActive() {
        // Set by acceptCall or setIsCallActive; call does not change it.
        return callActive;
    }

    public boolean isRinging() {
        return ringing;
    }

    /**
     * Reads Build.CPU_ABI through reflection. If the read fails, the device is treated as legacy.
     * For example, "armeabi-v7a" loads "pjsipjni-v7a" and any other ABI loads "pjsipjni". Once
     * loading succeeds, later calls return true immediately.
     */
    public boolean loadNativeLibrary() {
        if (nativeLibLoaded) return true;
        
        boolean hasLegacyCPU = true;
        try {
            Field f = Build.class.getField("CPU_ABI");
            String cpu = f.get(null).toString();
            hasLegacyCPU = !cpu.equalsIgnoreCase("armeabi-v7a");
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }

        // Start loading the libraries
        try {
            String libName = "pjsipjni" + (hasLegacyCPU ? "" : "-v7a");
            System.loadLibrary(libName);
            nativeLibLoaded = true;
        } catch (Exception e) {
            nativeLibLoaded = false;
        } catch (UnsatisfiedLinkError e) {
            nativeLibLoaded = false;
        }

        // legacyCpu is only ever set here, never cleared.
        if (hasLegacyCPU) {
            legacyCpu = true;
        }
        
        return nativeLibLoaded;
    }

    /**
     * Takes only the Wi-Fi and CPU locks, without changing the sleep policy or the screen.
     * unlockAfterRegister releases the same pair.
     */
    public void lockForRegister(Context context) {
        acquireWifiLock(context);
        acquireCpuWakeLock(context);
    }

    /**
     * Dim screen lock with ACQUIRE_CAUSES_WAKEUP, so acquiring it also turns the screen on. It is
     * created once and counted per acquire.
     */
    public void lockScreen() {
        if (screenWakeLock == null) {
            PowerManager pm = (PowerManager) context
                    .getSystemService(Context.POWER_SERVICE);
            screenWakeLock = pm.newWakeLock(
                    PowerManager.SCREEN_DIM_WAKE_LOCK
                            | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                    "com.dormelix.phonegap.plugins.sip.Adapter.Screen");
        }
        screenWakeLock.acquire();
    }

    public void mute(int cid) {
        // Sets the receive level of conference port 0 to zero and switches speex to narrowband at
        // quality 5, which changes the speex codec priorities when the pool exists. cid is not
        // used.
        pjsua.conf_adjust_rx_level(0, 0);
        setNarrowbandSpeex(5, 0);
        
        // Turn on mute
        audioManager.setMicrophoneMute(true);

        SipEventReceiver.setPendingId("mute");
    }

    /**
     * Invoked when the network state changes
     */
    public void onNetworkChange() {
        // Acts only on a change into CONNECTED. For example, null to CONNECTED or DISCONNECTED to
        // CONNECTED triggers the rebuild, while CONNECTED to CONNECTED does not. The new state is
        // always stored at the end.
        ConnectivityManager connectivityManager = (ConnectivityManager) 
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();

        NetworkInfo.State newNetworkState = null;
        if (info != null) {
            newNetworkState = info.getState();
        }

        if ((newNetworkState == NetworkInfo.State.CONNECTED)
                && (networkState != NetworkInfo.State.CONNECTED)) {  // activated
            if (networkState == null) {
                networkState = newNetworkState;
            }
            // Recreate the RTP transport and refresh the registration
            createRtpTransport();
            // Renews the registration of account 0 after the media transports are recreated.
            pjsua.acc_set_registration(0, pjsua.PJ_TRUE);
        }

        networkState = newNetworkState;
    }

    public int registerAccount(String userName, String authUser, String passwd,
            String domain, String realm) {
        /////////////////// START : ACCOUNT CREATION

        int accId[] = new int[1];

        // The identity uses the realm, while domain is used only for the registrar URI. For
        // example, user "100" with realm "r" gives "sip:100@r".
        String idURL = "sip:" + userName + "@" + realm;

        // Keep the device awake while the account is added
        acquireLocks();
        // Locks are taken before the URL check. Each path releases them exactly once: success
        // inside the else branch, and failure after it.
        int status = pjsua.verify_sip_url(idURL);
        if (status != pjsua.PJ_SUCCESS) {
            Log.e("Adapter.java", "registerAccount() fail with status "
                    + status);
        } else {

            pjsua_acc_config acc_cfg = new pjsua_acc_config();
            pjsua.acc_config_default(acc_cfg);

            acc_cfg.setId(pjsua.pj_str_copy(idURL));

            // Registration expires after 120 seconds.
            acc_cfg.setReg_timeout(120);
            acc_cfg.setReg_uri(pjsua.pj_str_copy("sip:" + domain));

            acc_cfg.setCred_count(1);
            acc_cfg.getCred_info().setRealm(pjsua.pj_str_copy(realm));
            acc_cfg.getCred_info().setScheme(pjsua.pj_str_copy("digest"));
            acc_cfg.getCred_info().setUsername(pjsua.pj_str_copy(authUser));
            // Data type 0 marks the credential data as a plain-text password for digest
            // authentication.
            acc_cfg.getCred_info().setData_type(0);
            acc_cfg.getCred_info().setData(pjsua.pj_str_copy(passwd));

            // PJ_TRUE makes this account the default one. The new id is written into accId[0].
            status = pjsua.acc_add(acc_cfg, pjsua.PJ_TRUE, accId);

            if (status != pjsua.PJ_SUCCESS) {
                Log.e("Adapter.java", "Error adding account");

            } else {
                // Release locks
                releaseLocks();

                // Save Account ID
                this.accId = accId[0];

                // Add the user and realm vars here
                pjsua_acc_info acc_inf = new pjsua_acc_info();
                pjsua.acc_get_info(accId[0], acc_inf);
                this.uri = acc_inf.getAcc_uri().getPtr();
                // Splits the account URI reported by pjsua. For example, "sip:100@r" gives user
                // "100" and realm "r".
                int schemePosition = uri.indexOf("sip:");
                int atPosition = uri.indexOf("@");

                this.user = uri.substring(schemePosition+4, atPosition);
                this.realm = uri.substring(atPosition+1);

                Log.i("Adapter.java", "SIP account added");
                SipEventReceiver.setPendingId("register");
                return 0;
            }
        }

        /////////////// END : ACCOUNT CREATION
        releaseLocks();
        return status;
    }

    /**
     * Reject a call in this state
     * 
     * @param callId
     *            the ID of the call
     * @param code
     *            unused
     */
    public void rejectCall(int callId, int code) {
        int status;

        // When the call is not active, the reject is sent to call id 0 instead.
        int callStatus = pjsua.call_is_active(callId);

        if (callStatus != pjsua.PJ_TRUE) {
            Log.e("Adapter.java", "rejectCall() fail with status " + callStatus);
            callId = 0;
        }

        // Answers with SIP 486 Busy Here to turn the call down.
        status = pjsua.call_answer(callId, 486, null, null);

        if (status != pjsua.PJ_SUCCESS) {
            Log.e("Adapter.java", "rejectCall() fail with status " + status);
        }

        SipEventReceiver.setPendingId("rejectCall");
    }

    /**
     * Tears down the whole stack and then asks SipPlugin to register again.
     */
    public void reregister() {
        destroy();
        SipPlugin.reregister();
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setCallId(int callId) {
        this.callId = callId;
    }
    
    /**
     * Must be called before init and before any lock helper. It also records the current network
     * state so that the first onNetworkChange can tell whether the network was already connected.
     */
    public void setContext(Context context) {
        this.context = context;
        
        // Get the current network state
        ConnectivityManager connectivityManager = (ConnectivityManager) 
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();

        if (info != null) {
            networkState = info.getState();
        }
    }
    
    public void setIsCallActive(boolean isCallActive) {
        this.callActive = isCallActive;
    }
    
    /**
     * Sets the receive level of conference port 0, the same port that mute zeroes and unmute
     * restores.
     */
    public void setMicVolume(int level) {
        pjsua.conf_adjust_rx_level(0, level);
    }
    
    /**
     * Set the call to use narrowband
     * 
     * @param quality
     *            the speex quality
     * @param complexity
     *            unused
     * 
     */
    public void setNarrowbandSpeex(int quality, int complexity) {
        // Stores the quality for the next initPjsua and prefers 8 kHz speex (254 over 200). The
        // priorities reach pjsua only while the pool exists; otherwise they take effect at the
        // next init. complexity is not used.
        this.speexQuality = quality;
        speex8kPriority = 254;
        speex16kPriority = 200;

        if (pjPool != null) {
            pj_str_t speex8k = pjsua.pj_str_copy("speex/8000");
            pj_str_t speex16k = pjsua.pj_str_copy("speex/16000");

            pjsua.codec_set_priority(speex8k, (short) speex8kPriority);
            pjsua.codec_set_priority(speex16k, (short) speex16kPriority);
        }
    }
    
    /**
     * Requires init to have created sipHelper.
     */
    public void setReregisterState(boolean state) {
        sipHelper.setReRegister(state);
    }
    
    public void setSpeakerVolume(int level) {
        pjsua.conf_adjust_tx_level(0, level);
    }
    
    public void setUserAgentName(String userAgent) {
        this.userAgent = userAgent;
    }
    
    public void setWakeUpIntentName(String intentName) {
        wakeUpIntentName = intentName;
    }

    /**
     * Set the call to use wideband
     * 
     * @param quality
     *            the speex quality
     * @param complexity
     *            unused
     * 
     */
    public void setWidebandSpeex(int quality, int complexity) {
        // Mirror of setNarrowbandSpeex with the two priorities swapped, so 16 kHz speex wins.
        this.speexQuality = quality;
        speex8kPriority = 200;
        speex16kPriority = 254;
        
        if (pjPool != null) {
            pj_str_t speex8k = pjsua.pj_str_copy("speex/8000");
            pj_str_t speex16k = pjsua.pj_str_copy("speex/16000");
    
            pjsua.codec_set_priority(speex8k, (short) speex8kPriority);
            pjsua.codec_set_priority(speex16k, (short) speex16kPriority);
        }
    }
    
    /**
     * Determine whether automatic re-registration should happen.
     * 
     * @return whether automatic re-registration should happen
     */
    public boolean shouldForceReregister() {
        // Requires init to have created sipHelper.
        return sipHelper.isReRegister();
    }
    
    /**
     * Initiate ringing
     */
    public void startRinging() {
        // Takes the locks and sets ringing before the ringer check, so even in silent mode the
        // locks stay held until stopRinging releases them.
        acquireLocks();

        // Switch to ringing mode and play sound
        ringing = true;
        activity.setVolumeControlStream(AudioManager.STREAM_RING);
        int ringerMode = audioManager.getRingerMode();
        if (ringerMode != AudioManager.RINGER_MODE_SILENT) {

            audioManager.setMode(AudioManager.MODE_RINGTONE);

            if (audioManager.shouldVibrate(AudioManager.VIBRATE_TYPE_RINGER)) {
                // With repeat index 0, the pattern vibrates 500 ms and pauses 500 ms, repeating
                // until stopRinging cancels it.
                long[] vibratePattern = new long[]{
                        0, // stop-start ms
                        500, // start vibrate ms
                        500, // start-stop ms
                };
                if (vibrator == null) {
                    vibrator = (Vibrator) context
                            .getSystemService(Context.VIBRATOR_SERVICE);
                }
                vibrator.vibrate(vibratePattern, 0);
            }

            // Play the ringtone only in normal ringer mode
            if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {

                // A thread can be started only once, so stopRinging drops the player and the next
                // ring creates a fresh one.
                if (ringtonePlayer == null) {
                    ringtonePlayer = new RingThread(ringtone);
                }
                ringtonePlayer.start();
            }
        }
    }

    /**
     * Stop ringing if ringing is playing
     */
    public void stopRinging() {
        // Stop ringing thread and vibration
        if (ringtonePlayer != null) {
            ringtonePlayer.interrupt();
            ringtonePlayer = null;
        }
        // vibrator must be non-null here, which init ensures by creating it.
        vibrator.cancel();
        // Releases only when startRinging acquired the locks, which keeps the reference counts
        // balanced when stopRinging is called without a ring.
        if (ringing) {
            releaseLocks();
        }
        ringing = false;
    }

    /**
     * Turn off do not disturb
     */
    public void undnd() {
        // Configure pjsip state
        SipEventReceiver.disableDnd();

        SipEventReceiver.setPendingId("undnd");

        // Also releases the CPU lock held by importContacts, clearing the flag so that
        // importContacts does not release it a second time.
        if(importingContacts) {
            importingContacts = false;
            releaseCpuWakeLock();
        }
    }

    // Release the wifi/CPU locks once registration is done
    public void unlockAfterRegister() {
        // Releases the pair taken by lockForRegister, one acquire each.
        releaseWifiLock();
        releaseCpuWakeLock();
    }

    public void unlockScreen() {
        if (screenWakeLock != null) {
            screenWakeLock.release();
        }
    }

    public void unmute(int cid) {
        // Restores the receive level to the DeviceAudioConfig scale. The speex priorities changed
        // by mute are not reverted.
        pjsua.conf_adjust_rx_level(0, DeviceAudioConfig.getRxVolumeScale());
        
        // Turn off mute
        audioManager.setMicrophoneMute(false);
        SipEventReceiver.setPendingId("unmute");
    }

    public void unregisterAccount(int accountId) {
        int status;

        // The result of the validity check is only logged, and acc_del is attempted regardless.
        if ((status = pjsua.acc_is_valid(accountId)) != pjsua.PJ_TRUE) {
            Log.e("Adapter.java", "unregisterAccoutn() acc_is_valid fail with status "
                    + status);
        }

        if ((status = pjsua.acc_del(accountId)) != pjsua.PJ_SUCCESS) {
            Log.e("Adapter.java", "unregisterAccoutn() acc_del fail with status "
                    + status);
        }

        // Destroys the whole stack after deleting the account, so any further SIP use needs init
        // again.
        destroy();
        SipEventReceiver.setPendingId("unregister");
    }
}
