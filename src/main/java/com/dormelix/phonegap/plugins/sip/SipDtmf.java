/*
 * Sends DTMF digits on a pjsua call. When call_dial_dtmf returns the status kept in
 * dtmfSentStatus, it also plays the digit's dual tone into the call through a pjmedia tone
 * generator. initTonegen builds the generator on the first such digit, and it is reused while
 * tonePort is set. deinitTonegen tears down whatever part was built when setup fails, and the lock
 * guards both setup and teardown.
 */
package com.dormelix.phonegap.plugins.sip;

import java.util.HashMap;

import org.pjsip.pjsua.pj_pool_t;
import org.pjsip.pjsua.pj_str_t;
import org.pjsip.pjsua.pjmedia_port;
import org.pjsip.pjsua.pjmedia_tone_desc;
import org.pjsip.pjsua.pjsua;
import org.pjsip.pjsua.pjsua_call_info;

public final class SipDtmf {

    private Object lock = new Object();
    private pj_pool_t pool;
    private pjmedia_port tonePort;
    private int dialtoneSlot = -1;

    private final int dtmfSentStatus = 220107;

    /**
     * Maps each keypad key to its low and high frequency in Hz, the standard DTMF row and column
     * pair.
     */
    private HashMap toneTable = new HashMap();

    public SipDtmf() {
        // Tone Buttons
        toneTable.put("0", new short[]{941, 1336});
        toneTable.put("1", new short[]{697, 1209});
        toneTable.put("2", new short[]{697, 1336});
        toneTable.put("3", new short[]{697, 1477});
        toneTable.put("4", new short[]{770, 1209});
        toneTable.put("5", new short[]{770, 1336});
        toneTable.put("6", new short[]{770, 1477});
        toneTable.put("7", new short[]{852, 1209});
        toneTable.put("8", new short[]{852, 1336});
        toneTable.put("9", new short[]{852, 1477});
        toneTable.put("*", new short[]{941, 1209});
        toneTable.put("#", new short[]{941, 1477});

    }

    /**
     * Init tonegen.
     */
    private int initTonegen(int call_id) {
        int status;

        synchronized (lock) {
            pjsua_call_info call_info = new pjsua_call_info();
            pjsua.call_get_info(call_id, call_info);

            // The pool owns the generator's memory and is released in deinitTonegen.
            pool = pjsua.pjsua_pool_create("mycall", 512, 512);
            pj_str_t name = pjsua.pj_str_copy("mediaPort");
            int slot[] = new int[1];

            tonePort = new pjmedia_port();

            // Mono 16-bit generator at 8000 Hz with 160-sample frames, so one frame is 20 ms.
            status = pjsua.pjmedia_tonegen_create2(pool, name, 8000, 1, 160,
                    16, 0, tonePort);

            // Each failing step tears down what exists so far and leaves a non-success status to
            // return.
            if (status != pjsua.PJ_SUCCESS) {
                deinitTonegen();
            } else {

                status = pjsua.conf_add_port(pool, tonePort, slot);
                if (status != pjsua.PJ_SUCCESS) {
                    deinitTonegen();
                } else {
                    dialtoneSlot = slot[0];

                    // Connecting the tone slot to the call's conference slot mixes the tone into
                    // the audio sent on the call.
                    status = pjsua.conf_connect(dialtoneSlot,
                            call_info.getConf_slot());
                    if (status != pjsua.PJ_SUCCESS) {
                        dialtoneSlot = -1;

                        deinitTonegen();
                    }
                    else status = pjsua.PJ_SUCCESS;
                }
            }
        }

        return status;
    }

    /**
     * Deinit tonegen.
     */
    private void deinitTonegen() {
        synchronized (lock) {
            if (dialtoneSlot != -1) {
                // Remove the tone port from the conference bridge
                pjsua.conf_remove_port(dialtoneSlot);
                dialtoneSlot = -1;
            }

            if (tonePort != null) {
                // Clearing tonePort makes the next playDigit build a new generator.
                tonePort = null;
            }

            if (pool != null) {
                //Release the pool
                pjsua.pj_pool_release(pool);
                pool = null;
            }
        }
    }

    /**
     * Play Digit.
     */
    public final int playDigit(int call_id, String digit) {
        int status = -1;

        status = pjsua.call_dial_dtmf(call_id, pjsua.pj_str_copy(digit));

        // Any other result of call_dial_dtmf is returned unchanged and no tone is played.
        if (status == dtmfSentStatus) {
            if (!toneTable.containsKey(digit)) {
                // A digit outside the table gives -1.
                status = -1;
            } else {
                if (tonePort == null) {
                    status = initTonegen(call_id);
                    if (status != pjsua.PJ_SUCCESS) {
                        // A setup failure returns -1 rather than the pjsua status.
                        status = -1;
                        return status;
                    }
                }

                short freq1 = ((short[]) toneTable.get(digit))[0];
                short freq2 = ((short[]) toneTable.get(digit))[1];
                pjmedia_tone_desc[] tone = new pjmedia_tone_desc[1];
                tone[0] = new pjmedia_tone_desc();
                tone[0].setFreq1(freq1);
                tone[0].setFreq2(freq2);
                // Each press is one tone of 100 ms followed by 200 ms of silence.
                tone[0].setOn_msec((short) 100);
                tone[0].setOff_msec((short) 200);
                tone[0].setVolume((short) 0);

                // Queues the single tone described above with no options; its status is returned.
                status = pjsua.pjmedia_tonegen_play(tonePort, 1, tone, 0);
            }
        }

        return status;
    }
}
