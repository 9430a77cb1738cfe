/*
 * Drives the account manager's public operations end to end against either StandInAccountServer or
 * a LocalResponder with scripted answers, both started through AccountTestBase on the same port.
 * Each test starts an operation, then blocks in awaitNotification or await until the matching
 * notification or callback lands. It then checks the order in heard, the info in infos, the
 * session state and what the server received. A direct HTTP client acting as a second device
 * changes server-side state, so that bind, validate and push handling meet conflicts. Because
 * infos keeps only the latest info per name, tests clear or remove entries before waiting again
 * for a name already heard.
 */
package com.tormerio.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.tormerio.account.account.AccountManagerImpl;
import com.tormerio.account.account.MainAccount;
import com.tormerio.account.account.SubAccount;
import com.tormerio.account.api.account.HSAccountManager;
import com.tormerio.account.api.account.HSAccountManager.HSAccountSessionState;
import com.tormerio.account.api.account.HSAccountOperation;
import com.tormerio.account.api.account.HSMainAccount;
import com.tormerio.account.api.tpaccount.HSTPAccountManager;
import com.tormerio.account.api.tpaccount.HSTPAccountManager.HSSocialType;
import com.tormerio.account.api.tpaccount.ITPAccount;
import com.tormerio.account.api.tpaccount.ITPAccountGoogle;
import com.tormerio.account.upgrade.HSAccountUpgradeManager;
import com.tormerio.commons.connection.HSServerAPIConnection;
import com.tormerio.commons.connection.httplib.HttpRequest;
import com.tormerio.commons.notificationcenter.HSGlobalNotificationCenter;
import com.tormerio.commons.utils.HSBundle;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

public class AccountSessionTest extends AccountTestBase {

    private static final String SIGNIN_DID = HSAccountManager.HS_ACCOUNT_NOTIFICATION_SIGNIN_DID_FINISH;
    private static final String SIGNIN_FAILED = HSAccountManager.HS_ACCOUNT_NOTIFICATION_SIGNIN_FAILED;
    private static final String LOGOUT_WILL = HSAccountManager.HS_ACCOUNT_NOTIFICATION_LOGOUT_WILL_FINISH;
    private static final String LOGOUT_DID = HSAccountManager.HS_ACCOUNT_NOTIFICATION_LOGOUT_DID_FINISH;
    private static final String BIND_DID = HSAccountManager.HS_ACCOUNT_NOTIFICATION_BIND_DID_FINISH;
    private static final String BIND_FAILED = HSAccountManager.HS_ACCOUNT_NOTIFICATION_BIND_FAILED;
    private static final String UNBIND_DID = HSAccountManager.HS_ACCOUNT_NOTIFICATION_UNBIND_DID_FINISH;
    private static final String VALIDATE_WILL = HSAccountManager.HS_ACCOUNT_NOTIFICATION_SESSION_VALIDATE_WILL_FINISH;
    private static final String VALIDATE_DID = HSAccountManager.HS_ACCOUNT_NOTIFICATION_SESSION_VALIDATE_DID_FINISH;

    /**
     * Canned success body for LocalResponder: main account m1 with session s1, one device
     * sub-account d1, and the given server_time, so a test controls the offset between server and
     * local clocks.
     */
    private static String accountAnswer(long serverTime) {
        return "{\"meta\":{\"code\":200},\"data\":{\"main_account\":{\"mid\":\"m1\",\"sesn_id\":\"s1\",\"updt_tm\":1},"
                + "\"sub_accounts\":[{\"sid\":\"d1\",\"acnt_typ\":\"device\"}],\"server_time\":" + serverTime + "}}";
    }

    private HSAccountManager manager() {
        return HSAccountManager.getInstance();
    }

    private ITPAccount tpAccount(HSSocialType type) {
        return HSTPAccountManager.getInstance().getTPAccount(type);
    }

    /**
     * Sets the email on the GOOGLE account the manager hands out; the bind tests show that email
     * becoming the Google sub-account's sid.
     */
    private ITPAccountGoogle google(String email) {
        ITPAccountGoogle google = (ITPAccountGoogle) tpAccount(HSSocialType.GOOGLE);
        google.setEmail(email);
        return google;
    }

    /**
     * Waits only for success, so a failed sign-in shows up as the await timing out after 20
     * seconds rather than as an early error.
     */
    private void signInDevice() {
        manager().signin(tpAccount(HSSocialType.DEVICE));
        awaitNotification(SIGNIN_DID);
    }

    /**
     * The stale entry is removed first, because infos keeps the last info per name and an earlier
     * bind result would otherwise end the wait at once.
     */
    private void bind(ITPAccount account, boolean force, String expected) {
        infos.remove(expected);
        manager().bind(account, force);
        awaitNotification(expected);
    }

    /** Another device talking to the stand-in directly. */
    private JSONObject otherDevice(String path, JSONObject body) {
        // Posts synchronously to the server URL with the library's HTTP connection, outside the
        // account manager and its session, so the server's state changes as if another device
        // acted.
        return new HSServerAPIConnection(server.url() + path, HttpRequest.Method.POST, body).startSync().getJSONData();
    }

    /**
     * Signs up a third-party identity from outside; the returned data holds that other device's
     * main_account, whose mid and sesn_id later requests reuse.
     */
    private JSONObject otherDeviceSignsIn(String type, String sid) throws Exception {
        JSONObject tpInfo = new JSONObject().put("acnt_typ", type).put("sid", sid);
        return otherDevice("/account/v1/signup", new JSONObject().put("tp_info", tpInfo)).getJSONObject("data");
    }

    /**
     * Starts an operation and blocks until its callback: result[0] holds success, [1] the error
     * and [2] the response. success is written last because the await polls result[0] != null, so
     * once it is seen the other two slots are already filled.
     */
    private static Object[] run(HSAccountOperation operation) {
        Object[] result = new Object[3];
        operation.start(null, (success, error, response) -> {
            result[1] = error;
            result[2] = response;
            result[0] = success;
        });
        await(() -> result[0] != null);
        return result;
    }

    /**
     * Sends a global notification with an empty bundle, as the host app would; it is delivered
     * when the main looper is next idled.
     */
    private static void postGlobal(String name) {
        HSGlobalNotificationCenter.sendNotificationOnMainThread(name, new HSBundle());
    }

    @Test
    public void signinStoresTheMainAccountAndPostsWillThenDid() throws Exception {
        startServer();
        signInDevice();

        JSONObject info = infos.get(SIGNIN_DID);
        HSMainAccount account = manager().getMainAccount();
        assertEquals(HSAccountSessionState.VALID, manager().getSessionState());
        assertEquals(info.getJSONObject("main_account").getString("mid"), account.getMID());
        assertNotNull(account.getSessionID());
        // The device sub-account's sid equals the library's device ID, so a DEVICE sign-in uses
        // that ID as its identity.
        assertEquals(AccountManagerImpl.getInstance().getDeviceID(), account.getSubAccount(HSSocialType.DEVICE).getSID());
        assertTrue(heard.indexOf(HSAccountManager.HS_ACCOUNT_NOTIFICATION_SIGNIN_WILL_FINISH) < heard.indexOf(SIGNIN_DID));
        // A successful sign-in carries no error key in its info.
        assertNull(info.opt("error"));
    }

    @Test
    public void signinFailsWithTheNetworkErrorOrTheServersErrorType() throws Exception {
        // No server is running yet, so the request cannot connect and the failure info names
        // NetWorkErrorException.
        manager().signin(tpAccount(HSSocialType.DEVICE));
        assertEquals("NetWorkErrorException", awaitNotification(SIGNIN_FAILED).getString("error"));

        // Clears the first failure so the next wait sees only the new one.
        infos.clear();
        startResponder();
        // A 400 answer whose meta gives error_type and session_info; its data reaches observers
        // under auth_info, and the session ends up INVALID.
        responder.answer("/account/v1/signup", 400, "{\"meta\":{\"code\":400,\"error_type\":\"AuthFailedException\","
                + "\"session_info\":\"AccountFreeze\"},\"data\":{\"sid\":\"s9\",\"usr_nm\":\"frozen\"}}");
        manager().signin(tpAccount(HSSocialType.DEVICE));
        JSONObject info = awaitNotification(SIGNIN_FAILED);
        assertEquals("AuthFailedException", info.getString("error"));
        assertEquals("AccountFreeze", info.getString("session_info"));
        assertEquals("frozen", info.getJSONObject("auth_info").getString("usr_nm"));
        assertEquals(HSAccountSessionState.INVALID, manager().getSessionState());
    }

    @Test
    public void logoutEndsTheSessionOrFailsWhenTheServerIsGone() throws Exception {
        startServer();
        signInDevice();
        manager().logout();
        awaitNotification(LOGOUT_DID);
        assertTrue(heard.indexOf(LOGOUT_WILL) < heard.indexOf(LOGOUT_DID));
        assertEquals(HSAccountSessionState.INVALID, manager().getSessionState());

        infos.clear();
        signInDevice();
        // The server is stopped and the field set to null, so stopServers does not stop it again;
        // the logout that follows cannot connect.
        server.stop();
        server = null;
        manager().logout();
        assertEquals("NetWorkErrorException", awaitNotification(HSAccountManager.HS_ACCOUNT_NOTIFICATION_LOGOUT_FAILED).getString("error"));
        // A logout that fails leaves the local session VALID.
        assertEquals(HSAccountSessionState.VALID, manager().getSessionState());
    }

    @Test
    public void bindAddsTheAccountAndTakesOneOwnedElsewhereOnlyWhenForced() throws Exception {
        startServer();
        signInDevice();
        bind(google("a@example.com"), false, BIND_DID);
        assertEquals("a@example.com", manager().getMainAccount().getSubAccount(HSSocialType.GOOGLE).getSID());

        otherDeviceSignsIn("google", "b@example.com");
        bind(google("b@example.com"), false, BIND_FAILED);
        assertEquals("AlreadyExistException", infos.get(BIND_FAILED).getString("error"));
        bind(google("b@example.com"), true, BIND_DID);
        // Three sub-accounts: the device one plus both Google bindings.
        assertEquals(3, manager().getMainAccount().getSubAccounts().size());
    }

    @Test
    public void unbindDropsTheSubAccountAndRefusesAnEmptySid() throws Exception {
        startServer();
        signInDevice();
        bind(google("a@example.com"), false, BIND_DID);

        manager().unbind(manager().getMainAccount().getSubAccount(HSSocialType.GOOGLE));
        awaitNotification(UNBIND_DID);
        assertNull(manager().getMainAccount().getSubAccount(HSSocialType.GOOGLE));

        // A SubAccount built from an empty JSON object has no sid, and unbinding it is answered
        // with ParameterError.
        manager().unbind(new SubAccount(new JSONObject()));
        assertEquals("ParameterError", awaitNotification(HSAccountManager.HS_ACCOUNT_NOTIFICATION_UNBIND_FAILED).getString("error"));
    }

    @Test
    public void sessionRequestsWithoutAValidSessionSendNothing() throws Exception {
        // Nobody has signed in, so no session is valid: logout, bind, unbind and validate must
        // neither reach the responder nor post any account notification. drainWorker first runs
        // whatever they queued.
        startResponder();
        manager().logout();
        manager().bind(tpAccount(HSSocialType.DEVICE), false);
        manager().unbind(new SubAccount(new JSONObject().put("sid", "d1").put("acnt_typ", "device")));
        manager().validateAccountInfo();
        drainWorker();

        assertTrue(responder.paths.isEmpty());
        assertTrue(heard.isEmpty());
    }

    @Test
    public void validateRefreshesTheAccountAndReportsKickedOutSubAccounts() throws Exception {
        startServer();
        signInDevice();
        bind(google("a@example.com"), false, BIND_DID);

        // another device takes the Google account away
        JSONObject other = otherDeviceSignsIn("device", "other-device").getJSONObject("main_account");
        // Force-binds the same Google identity to the other device's account with that device's
        // mid and session, which takes the identity away from this account on the server.
        otherDevice("/account/bind", new JSONObject().put("mid", other.getString("mid"))
                .put("sesn_id", other.getString("sesn_id")).put("force_bind", 1)
                .put("tp_info", google("a@example.com").getTPAccountInfo()));

        // Validation reports the lost Google account as UNBIND_DID with SubAccountKickoutException
        // and a one-entry kickout list, and removes it from the local account.
        manager().validateAccountInfo();
        JSONObject info = awaitNotification(UNBIND_DID);
        assertEquals("SubAccountKickoutException", info.getString("error"));
        assertEquals(1, info.getJSONArray("kickout_sub_account").length());
        assertNull(manager().getMainAccount().getSubAccount(HSSocialType.GOOGLE));
        // After the worker drains, a plain validateAccountInfo has still posted no VALIDATE_DID;
        // only the validation started by SESSION_START below produces the will and did pair.
        drainWorker();
        assertFalse(heard.contains(VALIDATE_DID));

        postGlobal("hs.app.session.SESSION_START");
        awaitNotification(VALIDATE_DID);
        assertTrue(heard.indexOf(VALIDATE_WILL) < heard.indexOf(VALIDATE_DID));
    }

    @Test
    public void aSessionErrorEndsTheSessionWithTheLogoutPair() throws Exception {
        startServer();
        signInDevice();
        // signing in the same device elsewhere ends this session on the server
        otherDeviceSignsIn("device", AccountManagerImpl.getInstance().getDeviceID());

        // The server no longer accepts this session, so validation ends it through the logout
        // pair, with SessionError and HasLogout, rather than through a validate notification.
        manager().validateAccountInfo();
        JSONObject info = awaitNotification(LOGOUT_DID);
        assertEquals("SessionError", info.getString("error"));
        assertEquals("HasLogout", info.getString("session_info"));
        assertEquals("SessionError", infos.get(LOGOUT_WILL).getString("error"));
        assertEquals(HSAccountSessionState.INVALID, manager().getSessionState());
    }

    @Test
    public void updatePushSettingsReachesTheAccount() throws Exception {
        // the stand-in takes psh_ntfctn_set from account_info only
        startServer();
        signInDevice();
        // run blocks until the callback; true means the server accepted the change, and the main
        // account then reports the new setting.
        Object[] result = run(HSAccountManager.updatePushNotificationSettings("daily"));
        assertEquals(true, result[0]);
        assertEquals("daily", manager().getMainAccount().getPushNotificationSettings());
    }

    @Test
    public void updateSendsOnlyChangedDeviceInfoAndFailsOrStaysSilentWithoutASession() throws Exception {
        startResponder();
        // Each path has a single scripted body, so it answers every signup or update request.
        responder.answer("/account/v1/signup", 200, accountAnswer(System.currentTimeMillis()))
                .answer("/account/update", 200, accountAnswer(System.currentTimeMillis()));
        signInDevice();

        // a device token notification with nothing changed sends nothing
        postGlobal("hs.app.push.DEVICETOKEN_RECEIVED");
        drainWorker(); // delivers the notification
        drainWorker(); // runs what it may have queued
        assertFalse(responder.paths.contains("/account/update"));

        Locale locale = Locale.getDefault();
        try {
            // Switching the default locale makes the device info differ from what sign-in sent, so
            // the token notification now sends an update with device_info only; the finally block
            // restores the JVM-wide default for later tests.
            Locale.setDefault(Locale.FRANCE);
            postGlobal("hs.app.push.DEVICETOKEN_RECEIVED");
            await(() -> responder.paths.contains("/account/update"));
            JSONObject sent = responder.lastRequest.get("/account/update");
            assertEquals("fr_FR", sent.getJSONObject("device_info").getString("locl"));
            assertFalse(sent.has("account_info"));
        } finally {
            Locale.setDefault(locale);
        }

        // a cancelled operation never calls back
        CountDownLatch release = block(AccountManagerImpl.getInstance().accountWorkingHandler());
        boolean[] called = new boolean[1];
        HSAccountOperation operation = HSAccountManager.updatePushNotificationSettings("never");
        operation.start(null, (success, error, response) -> called[0] = true);
        operation.cancel();
        release.countDown();
        drainWorker();
        assertFalse(called[0]);
        HSAccountManager.updateAccountInfo(null).cancel(); // never started: nothing to cancel

        ((MainAccount) manager().getMainAccount()).setSessionState(HSAccountSessionState.INVALID);
        assertEquals("SessionError", run(HSAccountManager.updatePushNotificationSettings("x"))[1]);
    }

    @Test
    public void authOperationAnswersForTheAccountsOwnSubAccountOnly() throws Exception {
        startServer();
        signInDevice();
        Object[] result = run(HSAccountManager.auth(tpAccount(HSSocialType.DEVICE)));
        assertEquals(true, result[0]);
        assertEquals(manager().getMainAccount().getMID(), ((JSONObject) result[2]).getJSONObject("main_account").getString("mid"));

        // An identity that is not one of the account's sub-accounts fails with SubAccountNotFound.
        result = run(HSAccountManager.auth(google("nobody@example.com")));
        assertEquals(false, result[0]);
        assertEquals("SubAccountNotFound", result[1]);
    }

    @Test
    public void upgradeInstallsAnAccountFromOlderData() {
        HSAccountUpgradeManager.HSSubAccountData sub =
                new HSAccountUpgradeManager.HSSubAccountData("g@example.com", HSSocialType.GOOGLE, "Gee");
        // A null mid is refused with false.
        assertFalse(HSAccountUpgradeManager.setAccountInfo(RuntimeEnvironment.getApplication(), null, "s1", null, Collections.singletonList(sub)));
        assertTrue(HSAccountUpgradeManager.setAccountInfo(RuntimeEnvironment.getApplication(), "m7", "s7", "on", Collections.singletonList(sub)));

        HSMainAccount account = manager().getMainAccount();
        assertEquals("m7", account.getMID());
        assertEquals("on", account.getPushNotificationSettings());
        assertEquals("Gee", account.getSubAccount(HSSocialType.GOOGLE).getUserName());
        assertEquals(HSAccountSessionState.VALID, manager().getSessionState());
        // Loading from storage shows that the upgrade also persisted the account, not only the
        // in-memory instance.
        assertEquals("s7", MainAccount.load(RuntimeEnvironment.getApplication()).getSessionID());
    }

    @Test
    public void kickoutPushValidatesAndOtherPushesAreLeft() throws Exception {
        startServer();
        signInDevice();
        otherDeviceSignsIn("device", AccountManagerImpl.getInstance().getDeviceID());

        // handlePushInfo returns false for an act it does not handle and true for ac-kickout. That
        // validation ends in the logout pair because the other sign-in ended this session.
        assertFalse(manager().handlePushInfo(new Intent().putExtra("act", "news")));
        assertTrue(manager().handlePushInfo(new Intent().putExtra("act", "ac-kickout")));
        assertEquals("SessionError", awaitNotification(LOGOUT_DID).getString("error"));
    }

    @Test
    public void processersMergeKeysIntoSigninAndSessionStartValidateOnly() throws Exception {
        startResponder();
        responder.answer("/account/v1/signup", 200, accountAnswer(System.currentTimeMillis()))
                .answer("/account/v1/validate", 200, accountAnswer(System.currentTimeMillis()));
        // The processer returns the callback name under campaign, so each request shows which
        // registered callback merged keys into it.
        HSAccountManager.IAccountProcesser processer = name -> {
            try {
                return new JSONObject().put("campaign", name);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        };
        manager().addProcesser(processer, HSAccountManager.HS_ACCOUNT_CALLBACK_SIGNIN_WILL_BEGIN);
        manager().addProcesser(processer, HSAccountManager.HS_ACCOUNT_CALLBACK_SESSION_VALIDATE_WILL_BEGIN);
        signInDevice();
        assertEquals(HSAccountManager.HS_ACCOUNT_CALLBACK_SIGNIN_WILL_BEGIN, responder.lastRequest.get("/account/v1/signup").getString("campaign"));

        // A direct validateAccountInfo does not merge the validate processer's keys; the
        // SESSION_START validation does, and it also sends session_start 1.
        manager().validateAccountInfo();
        await(() -> responder.paths.contains("/account/v1/validate"));
        assertFalse(responder.lastRequest.get("/account/v1/validate").has("campaign"));

        postGlobal("hs.app.session.SESSION_START");
        awaitNotification(VALIDATE_DID);
        JSONObject sent = responder.lastRequest.get("/account/v1/validate");
        assertEquals(1, sent.getInt("session_start"));
        assertEquals(HSAccountManager.HS_ACCOUNT_CALLBACK_SESSION_VALIDATE_WILL_BEGIN, sent.getString("campaign"));

        manager().removeProcesser(processer, HSAccountManager.HS_ACCOUNT_CALLBACK_SIGNIN_WILL_BEGIN);
        // Clearing infos makes signInDevice wait for a fresh SIGNIN_DID; after removal, that
        // request has no campaign key.
        infos.clear();
        signInDevice();
        assertFalse(responder.lastRequest.get("/account/v1/signup").has("campaign"));
    }

    @Test
    public void serverTimeKeepsTheDeltaAndDeviceInfoCarriesTheAppGroup() throws Exception {
        // Registers a package with Robolectric's package manager so that one app-group key reports
        // as installed.
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.tormerio.installed";
        installed.applicationInfo = new ApplicationInfo();
        installed.applicationInfo.packageName = installed.packageName;
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(installed);
        startResponder();
        // Server time is one hour ahead, so getServerTime should run about 3600000 ms ahead of the
        // local clock, checked within 60000 ms.
        long hour = 3600 * 1000;
        responder.answer("/account/v1/signup", 200, accountAnswer(System.currentTimeMillis() + hour));
        signInDevice();

        // keys 0 and 2: 0 installed, 1 absent, 2 not installed
        assertEquals("inu", responder.lastRequest.get("/account/v1/signup").getJSONObject("device_info").getString("app_grp"));
        long delta = manager().getServerTime() - System.currentTimeMillis();
        assertTrue("delta " + delta, Math.abs(delta - hour) < 60 * 1000);
    }
}
