package com.dormelix.sipphone;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;

import org.junit.Test;

/** Its own class: the adapter keeps the AudioManager of the first activity it is started with. */
public class MuteTest extends PhoneTestBase {

    @Test
    public void muteAndUnmuteSwitchTheMicrophone() throws Exception {
        register();
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        exec("mute", 0);
        awaitEvents("'muteon'", 1);
        assertTrue(audio.isMicrophoneMute());
        exec("unmute", 0);
        awaitEvents("'muteoff'", 1);
        assertFalse(audio.isMicrophoneMute());
    }
}
