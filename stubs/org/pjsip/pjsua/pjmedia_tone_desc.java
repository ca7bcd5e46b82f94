/* Stand-in for the pjsua Java binding (native pjsip through JNI, not served): one tone of a tone generator. */
package org.pjsip.pjsua;

public class pjmedia_tone_desc {
    short freq1, freq2, onMsec, offMsec, volume;

    public void setFreq1(short value) {
        freq1 = value;
    }

    public void setFreq2(short value) {
        freq2 = value;
    }

    public void setOn_msec(short value) {
        onMsec = value;
    }

    public void setOff_msec(short value) {
        offMsec = value;
    }

    public void setVolume(short value) {
        volume = value;
    }
}
