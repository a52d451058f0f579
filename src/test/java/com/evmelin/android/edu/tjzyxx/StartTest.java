package com.evmelin.android.edu.tjzyxx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.evmelin.android.edu.tjzyxx.push.Push;
import com.evmelin.android.edu.tjzyxx.push.PushService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends TestSupport {

    @Test
    public void launchStartsPushServiceWhichBindsTheMeEngine() throws Exception {
        signIn("alice", "T1", "");
        Robolectric.buildActivity(MainActivity.class).setup();

        Intent started = waitFor(() -> shadowOf(app).getNextStartedService());
        assertEquals(PushService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(PushService.class, started).create().startCommand(0, 1);

        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(Push.APP_PUSH_RECEIVER)));
        // The binding exists only once the service's POST to user/UIDME with usr=alice has reached
        // the server, so it is polled rather than read once.
        assertEquals("alice", waitFor(() -> server.getBinding("ME")));
        assertEquals("ME", app.getSharedPreferences(Push.APP_PREFERENCES, Context.MODE_PRIVATE)
                .getString(Push.APP_PUSH_ENG_UID + Push.APP_PUSH_ENG_SELF, null));
    }
}
