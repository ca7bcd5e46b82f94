package com.dormelix.sipphone;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

/** Its own class: the event receiver keeps the context of the first activity it is started with. */
public class WatchdogTest extends PhoneTestBase {

    @Test
    public void theReregisterAlarmResetsAStackThatGotNoRegistration() throws Exception {
        register();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        alarms.getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        awaitEvents("'reset'", 1);
        // The page starts again: nothing of the destroyed stack is unregistered.
        register();
        assertTrue(ShadowLog.getLogsForTag("Adapter.java").stream().noneMatch(log -> log.msg.contains("acc_del fail")));
    }
}
