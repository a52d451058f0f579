package com.evmelin.android.edu.tjzyxx;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.evmelin.android.edu.tjzyxx.push.PushService;
import com.evmelin.server.SiteServer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): launches MainActivity in Robolectric against the server stand-in on the
 * sites' default address, with a stored account and one message waiting, and prints what the app
 * does. Run with `mvn -q test -Dtest=Start`; `mvn test` leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Start extends TestSupport {

    @Test
    public void start() throws Exception {
        // @After stops only the server the field holds at the end, so the free-port server from
        // setup is stopped here before the field is replaced.
        server.stop();
        server = new SiteServer(8765);
        config.setValue(Config.CONF_SITE_MAIN, "");
        config.setValue(Config.CONF_SITE_PUSH, "");
        signIn("alice", "T1", "Alice");
        // The message is queued before launch, so the server hands it out on alice's first
        // missed-messages request and marks it fetched, and later requests leave it out.
        server.send("alice", PushServiceTest.message("MID00000001", "G1", "teacher"));

        Robolectric.buildActivity(MainActivity.class).setup();
        Intent started = waitFor(() -> shadowOf(app).getNextStartedService());
        // Robolectric records a started service without running it, so the service is built from
        // that same intent and started here.
        PushService service = Robolectric.buildService(PushService.class, started).create().startCommand(0, 1).get();
        System.out.println("[start] MainActivity started " + started.getComponent().getClassName()
                + "; main site " + config.getMainSiteCache() + ", push site " + config.getPushSite());
        System.out.println("[start] ME engine bound for " + waitFor(() -> server.getBinding("ME")));

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification fore = waitFor(() -> shadowOf(nm).getNotification(Notifier.NOTIFY_FORE_ID));
        System.out.println("[start] foreground notification: " + shadowOf(fore).getContentText());
        // Moves the main looper's clock forward by the startup span, so work posted with that
        // delay runs without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Config.RULE_SERVICE_POOLING_STARTUP));
        Notification message = waitFor(() -> shadowOf(nm).getNotification(1));
        System.out.println("[start] missed message notified: " + shadowOf(message).getContentText());
        service.onDestroy();
    }
}
