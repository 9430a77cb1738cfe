/*
 * Runs one sign-in and logout cycle through the account manager as a JUnit test. It starts
 * StandInAccountServer and registers an observer for each of the four sign-in and logout outcomes.
 * It then signs in with the DEVICE third-party account and blocks in waitFor. Observers store each
 * notification's info in heard, and waitFor polls that map while idling Robolectric's main looper,
 * so the wait returns once a result has been delivered. After sign-in it prints the main account's
 * MID, session ID and sub-accounts, and after logout it prints the session state.
 */
package com.tormerio.account.example;

import com.tormerio.account.api.account.HSAccountManager;
import com.tormerio.account.api.account.HSSubAccount;
import com.tormerio.account.api.tpaccount.HSTPAccountManager;
import com.tormerio.commons.notificationcenter.HSGlobalNotificationCenter;
import com.tormerio.server.StandInAccountServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;

/**
 * The host app's part, under Robolectric with HSApplication as the Application: it signs in with
 * the DEVICE account against the stand-in account server, prints the account, logs out and prints
 * that notification. Run it with: mvn -q -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
public class SignInExample {
    /**
     * Latest info object per notification name, written by the observers and polled by waitFor; a
     * repeated notification overwrites its earlier entry.
     */
    private final Map<String, JSONObject> heard = new HashMap<>();

    @Test
    public void signInAndLogOut() throws Exception {
        // The port must be the one the library sends its account requests to, and the finally
        // block frees it even when a wait throws.
        StandInAccountServer server = new StandInAccountServer(18531);
        server.start();
        try {
            // Observers are registered before signin so that a result posted before the wait
            // starts is still recorded, and the failure names let waitFor stop early instead of
            // running to its deadline.
            listen(HSAccountManager.HS_ACCOUNT_NOTIFICATION_SIGNIN_DID_FINISH);
            listen(HSAccountManager.HS_ACCOUNT_NOTIFICATION_SIGNIN_FAILED);
            listen(HSAccountManager.HS_ACCOUNT_NOTIFICATION_LOGOUT_DID_FINISH);
            listen(HSAccountManager.HS_ACCOUNT_NOTIFICATION_LOGOUT_FAILED);

            // signin returns before the outcome is known, which arrives only as a notification.
            HSAccountManager.getInstance().signin(
                    HSTPAccountManager.getInstance().getTPAccount(HSTPAccountManager.HSSocialType.DEVICE));
            // Throws an AssertionError carrying the failure info if SIGNIN_FAILED arrives first,
            // or after 30 seconds with neither.
            waitFor(HSAccountManager.HS_ACCOUNT_NOTIFICATION_SIGNIN_DID_FINISH, HSAccountManager.HS_ACCOUNT_NOTIFICATION_SIGNIN_FAILED);
            System.out.println("mid: " + HSAccountManager.getInstance().getMainAccount().getMID());
            System.out.println("session id: " + HSAccountManager.getInstance().getMainAccount().getSessionID());
            for (HSSubAccount sub : HSAccountManager.getInstance().getMainAccount().getSubAccounts()) {
                System.out.println("sub-account: " + sub.getType() + " " + sub.getSID());
            }

            // logout also reports only through notifications, so the same wait follows.
            HSAccountManager.getInstance().logout();
            waitFor(HSAccountManager.HS_ACCOUNT_NOTIFICATION_LOGOUT_DID_FINISH, HSAccountManager.HS_ACCOUNT_NOTIFICATION_LOGOUT_FAILED);
            System.out.println("session: " + HSAccountManager.getInstance().getSessionState());
        } finally {
            server.stop();
        }
    }

    /**
     * Each observer prints the event with its info and stores the info under the event name.
     */
    private void listen(String name) {
        HSGlobalNotificationCenter.addObserver(name, (event, bundle) -> {
            JSONObject info = (JSONObject) bundle.getObject(HSAccountManager.KEY_HS_ACCOUNT_NOTIFICATION_BUDDLE_INFO);
            System.out.println(event + " " + info);
            heard.put(event, info);
        });
    }

    /** Notifications arrive on the main looper, which the host app would run. */
    private void waitFor(String done, String failed) throws InterruptedException {
        // Deadline of 30000 ms from now; on timeout the thrown message shows the failure name with
        // a null info, because heard has no entry for it.
        long end = System.currentTimeMillis() + 30000;
        while (!heard.containsKey(done)) {
            // Failure is only checked while the success name is still absent, so if both have
            // arrived the wait returns normally.
            if (heard.containsKey(failed) || System.currentTimeMillis() > end) {
                throw new AssertionError(failed + " " + heard.get(failed));
            }
            // Delivers queued main-looper work, which includes the posted notifications; the 10 ms
            // sleep keeps the loop from spinning while a request is in flight.
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }
}
