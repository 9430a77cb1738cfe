/*
 * Drives phone sign-in from the first refused sign-in through code verification to a finished
 * sign-in, then checks the failure paths: a wrong code, cancelled auth and a verify step that asks
 * for a retry. preparePhone must run first, since it sets the shared phone and hooks its observer
 * into the shared events list. Each test reads events through awaitEvent, which returns the first
 * matching event, so a test clears the list before a phase that may repeat an event type.
 */
package com.tormerio.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tormerio.account.api.account.HSAccountManager;
import com.tormerio.account.api.tpaccount.HSTPAccountEvent;
import com.tormerio.account.api.tpaccount.HSTPAccountEvent.HSTPAccountEventType;
import com.tormerio.account.api.tpaccount.HSTPAccountManager;
import com.tormerio.account.api.tpaccount.ITPAccountPhone;
import com.tormerio.account.api.tpaccount.ITPAccountPhone.HSPhoneAuthType;
import com.tormerio.account.tpaccount.TPAccount;
import com.tormerio.account.tpaccount.phonenumber.TPAccountPhone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class PhoneAccountTest extends AccountTestBase {
    /**
     * Used as the number under verification, and later expected back as the verify address and as
     * the SID of the phone sub-account.
     */
    private static final String NUMBER = "+15550100";

    /**
     * Filled only by the observer added in preparePhone, in the order the events arrive.
     */
    private final List<HSTPAccountEvent> events = new ArrayList<>();
    private ITPAccountPhone phone;

    private void preparePhone() {
        // Fetches the manager's PHONE account instead of building one, so the phone that signin
        // and the tests use is that same instance.
        phone = (ITPAccountPhone) HSTPAccountManager.getInstance().getTPAccount(HSTPAccountManager.HSSocialType.PHONE);
        phone.setPhoneNumber(NUMBER);
        phone.addObserver(events::add);
    }

    /**
     * Returns the earliest event of the type in the list, so a same-type event left over from an
     * earlier phase would be returned instead of the new one.
     */
    private HSTPAccountEvent awaitEvent(HSTPAccountEventType type) {
        await(() -> events.stream().anyMatch(e -> e.getEventType() == type));
        return events.stream().filter(e -> e.getEventType() == type).findFirst().get();
    }

    /**
     * Installs one SMS auth method pointing at codeUrl, which lets a test start phone auth against
     * any endpoint without a failed sign-in first.
     */
    private void startAuthAt(String codeUrl) throws Exception {
        ((TPAccountPhone) phone).setAuthMethods(new JSONArray()
                .put(new JSONObject().put("auth_type", "sms").put("auth_url", codeUrl)));
        phone.startAuth(null);
    }

    @Test
    public void phoneSignInRunsTheVerificationEndToEnd() throws Exception {
        startServer();
        preparePhone();
        HSAccountManager.getInstance().signin(phone);
        // The first signin is expected to fail with NeedAuthException, because the number has not
        // been verified yet.
        JSONObject info = awaitNotification(HSAccountManager.HS_ACCOUNT_NOTIFICATION_SIGNIN_FAILED);
        assertEquals("NeedAuthException", info.getString("error"));
        // After that failure only SMS_MT is expected to be enabled, not SMS_MO.
        assertTrue(phone.isPhoneAuthTypeEnabled(HSPhoneAuthType.SMS_MT));
        assertFalse(phone.isPhoneAuthTypeEnabled(HSPhoneAuthType.SMS_MO));

        phone.startAuth(null);
        awaitEvent(HSTPAccountEventType.PHONE_VERIFY_CODE_READY);
        assertEquals(NUMBER, phone.getVerifyAddr());
        // Verifies with the code the account holds once the code-ready event has arrived, so this
        // step is expected to succeed.
        phone.verify(phone.getVerifyCode());
        awaitEvent(HSTPAccountEventType.AUTH_SUCCEEDED);

        // The same signin is repeated after AUTH_SUCCEEDED and must now finish with the number as
        // the phone SID.
        HSAccountManager.getInstance().signin(phone);
        awaitNotification(HSAccountManager.HS_ACCOUNT_NOTIFICATION_SIGNIN_DID_FINISH);
        assertEquals(NUMBER, HSAccountManager.getInstance().getMainAccount()
                .getSubAccount(HSTPAccountManager.HSSocialType.PHONE).getSID());
    }

    @Test
    public void aWrongCodeFailsAndCancelledAuthReportsNothing() throws Exception {
        startServer();
        preparePhone();
        // No auth has been started yet, so this verify is expected to fail with AuthFailed rather
        // than WrongVerifyCode.
        phone.verify("1234");
        assertEquals("AuthFailed", awaitEvent(HSTPAccountEventType.AUTH_FAILED).getErrorDesc());
        events.clear();
        startAuthAt(server.url() + "/phone/code");
        awaitEvent(HSTPAccountEventType.PHONE_VERIFY_CODE_READY);
        phone.verify("wrong");
        assertEquals("WrongVerifyCode", awaitEvent(HSTPAccountEventType.AUTH_FAILED).getErrorDesc());

        events.clear();
        TPAccount account = (TPAccount) phone;
        // Blocks the working handler so the work queued by startAuth cannot run before cancelAuth,
        // and is only released afterwards; without the block a code-ready event could arrive
        // before the cancel.
        CountDownLatch release = block(account.getWorkingHandler());
        phone.startAuth(null);
        phone.cancelAuth();
        release.countDown();
        // Drains the worker looper and then the main looper, so any event still on its way is in
        // the list before the emptiness check.
        Shadows.shadowOf(account.getWorkingHandler().getLooper()).idle();
        ShadowLooper.idleMainLooper();
        assertTrue(events.isEmpty());
    }

    @Test
    public void verifyRetriesWhileTheServerAnswers205() throws Exception {
        startResponder();
        // The code answer points the next step at /phone/verify, and two answers follow for that
        // path, a 205 status first and then a 200 with the token t1.
        responder.answer("/phone/code", 200, "{\"result\":{\"statusCode\":200},\"data\":{\"authNextUrl\":\"" + responder.url() + "/phone/verify\"}}")
                .answer("/phone/verify", 200, "{\"result\":{\"statusCode\":205},\"data\":{}}",
                        "{\"result\":{\"statusCode\":200},\"data\":{\"authToken\":\"t1\"}}");
        preparePhone();
        startAuthAt(responder.url() + "/phone/code");
        awaitEvent(HSTPAccountEventType.PHONE_VERIFY_CODE_READY);
        phone.verify("1234");
        awaitEvent(HSTPAccountEventType.AUTH_SUCCEEDED);

        // Two verify requests show that the 205 answer led to a second try with the same code
        // rather than a failure.
        assertEquals(2, responder.paths.stream().filter("/phone/verify"::equals).count());
        assertEquals("1234", responder.lastRequest.get("/phone/verify").getString("verifyCode"));
        assertEquals("t1", phone.getTPAccountInfo().getString("auth_token"));
    }
}
