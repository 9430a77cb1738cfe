/*
 * Before each test it clears the library's singletons by reflection, installs a new global
 * notification center and observes every HS_ACCOUNT_NOTIFICATION_ constant. Names are recorded in
 * order in heard and the latest info per name in infos. Tests then start StandInAccountServer or
 * LocalResponder on PORT and wait with await, which polls a condition while idling the main
 * looper. After each test, whichever server was started is stopped.
 */
package com.tormerio.account;

import static org.junit.Assert.assertTrue;

import com.tormerio.account.account.AccountManagerImpl;
import com.tormerio.account.api.account.HSAccountManager;
import com.tormerio.account.tpaccount.TPAccountManagerImpl;
import com.tormerio.commons.notificationcenter.HSGlobalNotificationCenter;
import com.tormerio.commons.notificationcenter.HSNotificationCenter;
import com.tormerio.server.StandInAccountServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/**
 * Each test gets a new Application while statics live on in the sandbox, so the library's
 * singletons and the global notification center start anew here. Every account notification is
 * recorded; the stand-in account server listens on the config's AccountUrl port.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AccountTestBase {
    protected static final int PORT = 18531;

    /**
     * Arrival order of every account notification, with repeats kept, for before-and-after checks.
     */
    protected final List<String> heard = new ArrayList<>();
    /**
     * Last info per notification name; a repeat overwrites, so tests clear or remove an entry
     * before waiting for that name again.
     */
    protected final Map<String, JSONObject> infos = new HashMap<>();
    protected StandInAccountServer server;
    protected LocalResponder responder;

    @Before
    public void resetLibrary() throws Exception {
        // Setting the field to null returns the previous manager, so its worker looper can be quit
        // instead of leaving that thread running into the next test.
        AccountManagerImpl old = (AccountManagerImpl) setStatic(AccountManagerImpl.class, "instance", null);
        if (old != null) {
            old.accountWorkingHandler().getLooper().quitSafely();
        }
        setStatic(TPAccountManagerImpl.class, "instance", null);
        // A fresh center drops observers registered by earlier tests, which would otherwise keep
        // recording into their own lists.
        setStatic(HSGlobalNotificationCenter.class, "center", new HSNotificationCenter());
        // getFields lists public fields, including inherited ones; each with the notification
        // prefix is read statically and its value used as the observed name.
        for (Field field : HSAccountManager.class.getFields()) {
            if (field.getName().startsWith("HS_ACCOUNT_NOTIFICATION_")) {
                HSGlobalNotificationCenter.addObserver((String) field.get(null), (name, bundle) -> {
                    heard.add(name);
                    infos.put(name, (JSONObject) bundle.getObject(HSAccountManager.KEY_HS_ACCOUNT_NOTIFICATION_BUDDLE_INFO));
                });
            }
        }
    }

    @After
    public void stopServers() {
        if (server != null) {
            server.stop();
        }
        if (responder != null) {
            responder.stop();
        }
    }

    /**
     * Returns the previous value so the caller can dispose of it.
     */
    protected static Object setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        Object old = field.get(null);
        field.set(null, value);
        return old;
    }

    protected void startServer() throws Exception {
        server = new StandInAccountServer(PORT);
        server.start();
    }

    /**
     * Binds the same PORT as startServer, so a test starts one or the other.
     */
    protected void startResponder() throws Exception {
        responder = new LocalResponder(PORT);
    }

    protected static void await(BooleanSupplier condition) {
        // 20 s deadline; each pass idles the main looper so notifications posted there get
        // delivered, then sleeps 5 ms.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the notification and returns its response_info. */
    protected JSONObject awaitNotification(String name) {
        await(() -> infos.containsKey(name));
        return infos.get(name);
    }

    /** Holds the handler's thread until the returned latch is counted down. */
    protected static CountDownLatch block(android.os.Handler handler) {
        // The posted task waits on the latch and occupies the handler's thread, so later posts
        // queue behind it until countDown is called.
        CountDownLatch release = new CountDownLatch(1);
        handler.post(() -> {
            try {
                release.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        return release;
    }

    /** Lets the account worker finish what is queued, then delivers what it posted. */
    protected void drainWorker() {
        ShadowLooper looper = org.robolectric.Shadows.shadowOf(
                AccountManagerImpl.getInstance().accountWorkingHandler().getLooper());
        // The worker's queued tasks run first, then idling the main looper delivers what they
        // posted; the reverse order would miss those posts.
        looper.idle();
        ShadowLooper.idleMainLooper();
    }
}
