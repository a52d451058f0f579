package com.evmelin.android.edu.tjzyxx;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.evmelin.android.edu.tjzyxx.auth.Authentication;
import com.evmelin.android.edu.tjzyxx.data.Group;
import com.evmelin.android.edu.tjzyxx.data.Message;
import com.evmelin.android.edu.tjzyxx.push.Push;
import com.evmelin.android.edu.tjzyxx.push.PushService;
import com.evmelin.server.SiteServer;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

/**
 * What the tests share: a fresh server stand-in that the sites point at, the app's singletons
 * made anew for each test's application, a stored account, and waiting on the app's threads.
 */
public abstract class TestSupport {
    protected Application app;
    protected SiteServer server;
    protected Config config;

    @Before
    public void setUpApp() throws Exception {
        // Each test gets a new Application, but static instance fields outlive a test. Clearing
        // them makes getInstance build each singleton against this test's app. A class without an
        // "instance" field makes setup throw.
        for (Class<?> type : new Class<?>[] {Config.class, Message.class, Group.class, Authentication.class}) {
            java.lang.reflect.Field field = type.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        // The static alias state is cleared for the same reason, so an alias from an earlier test
        // is not reused.
        Push.isAliasLoaded = false;
        Push.APP_PUSH_RECEIVER_ALIAS = "";
        app = RuntimeEnvironment.getApplication();
        // Port 0 takes a free port, so tests don't clash with each other or with the start on
        // 8765.
        server = new SiteServer(0);
        config = Config.getInstance(app);
        config.setValue(Config.CONF_SITE_MAIN, server.getUrl());
        config.setValue(Config.CONF_SITE_PUSH, server.getUrl());
    }

    @After
    public void stopServer() {
        // Stops whichever server the field holds at the end, including one a test put in its
        // place.
        server.stop();
    }

    /** Stores the account as the sign-in keeps it. */
    protected void signIn(String name, String token, String nickname) {
        config.setValue(Authentication.CONF_AUTH_NAME, name);
        config.setValue(Authentication.CONF_AUTH_TOKEN, token);
        config.setValue(Authentication.CONF_AUTH_NICKNAME, nickname);
    }

    /** Runs the main looper until the value is neither null nor false, for 10 s at most. */
    protected <T> T waitFor(Callable<T> value) throws Exception {
        // 500 rounds with 20 ms sleeps give about 10 s, plus the time spent idling. Each round
        // idles the looper before reading the value, so posted work runs first.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T result = value.call();
            // Boolean.FALSE counts as not ready, so boolean conditions can be waited on. Any other
            // non-null value, such as 0 or "", is returned at once.
            if (result != null && !Boolean.FALSE.equals(result)) {
                return result;
            }
            Thread.sleep(20);
        }
        // fail throws, so the return below is never reached.
        fail("timed out");
        return null;
    }

    /** Lets the app's threads and the looper settle, for what must not happen. */
    protected void settle() throws Exception {
        // About 300 ms with no condition checked. This only shows that something did not happen
        // within that time.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(30);
        }
    }

    /** Starts PushService as the system would. */
    protected PushService startService() {
        return Robolectric.buildService(PushService.class).create().startCommand(0, 1).get();
    }
}
