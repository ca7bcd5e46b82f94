/*
 * Plays a Ringtone over and over on its own thread, waiting in 100 ms steps while it plays. It
 * stops when interrupted or when no ringtone was given, and halts playback on the way out.
 */
package com.dormelix.phonegap.plugins.sip;

import android.media.Ringtone;
import android.util.Log;

final class RingThread extends Thread {

    private final String fileName = "RingThread.java";
    /**
     * Static, so every RingThread shares one ringtone, and a newly built thread replaces the one
     * older threads play and stop.
     */
    private static Ringtone ringtone = null;

    public RingThread(Ringtone ringtone) {
        this.ringtone = ringtone;
    }

    @Override
    public final void run() {
        try {
            while (true) {
                try {
                    ringtone.play();

                    // Play periodically
                    while (ringtone.isPlaying()) {
                        Thread.sleep(100);
                    }
                } catch (NullPointerException ex) {
                    Log.e(fileName, "No ringtone specified to play");
                    this.interrupt();
                    return;
                }
            }
        } catch (InterruptedException e) {
            return;
        } finally {
            if (ringtone != null) {
                ringtone.stop();
            }
        }
    }
}
