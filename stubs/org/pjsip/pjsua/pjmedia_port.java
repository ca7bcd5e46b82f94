/* Stand-in for the pjsua Java binding (native pjsip through JNI, not served): a media port. Media is a device here: the port keeps what is set on it
 * and the tones played, and produces no audio. */
package org.pjsip.pjsua;

import java.util.ArrayList;
import java.util.List;

public class pjmedia_port {
    long clockRate;
    long samplesPerFrame;
    final List<pjmedia_tone_desc> tones = new ArrayList<pjmedia_tone_desc>();

    public pjmedia_port() {
    }
}
