/* Stand-in for the pjsua Java binding (native pjsip through JNI, not served): the media configuration. Media is a device here, so these values
 * are kept as set and drive no audio. */
package org.pjsip.pjsua;

public class pjsua_media_config {
    int channelCount, sndAutoCloseTime, ecTailLen, ecOptions, noVad, quality, clockRate;
    int sndClockRate, audioFramePtime, enableIce, enableTurn, threadCnt, hasIoqueue;

    public void setChannel_count(int value) {
        channelCount = value;
    }

    public void setSnd_auto_close_time(int value) {
        sndAutoCloseTime = value;
    }

    public void setEc_tail_len(int value) {
        ecTailLen = value;
    }

    public void setEc_options(int value) {
        ecOptions = value;
    }

    public void setNo_vad(int value) {
        noVad = value;
    }

    public void setQuality(int value) {
        quality = value;
    }

    public void setClock_rate(int value) {
        clockRate = value;
    }

    public void setSnd_clock_rate(int value) {
        sndClockRate = value;
    }

    public void setAudio_frame_ptime(int value) {
        audioFramePtime = value;
    }

    public void setEnable_ice(int value) {
        enableIce = value;
    }

    public void setEnable_turn(int value) {
        enableTurn = value;
    }

    public void setThread_cnt(int value) {
        threadCnt = value;
    }

    public void setHas_ioqueue(int value) {
        hasIoqueue = value;
    }
}
