/*
 * Checks that the account manager hands out one cached account for each known social type and null
 * for UNKNOWN, and that clearData drops Instagram's stored id. It also checks that Facebook and
 * Twitter start auth through their own Auth class, and that results stop reaching observers once
 * the Auth is cancelled or the observer is removed.
 */
package com.tormerio.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.tormerio.account.api.tpaccount.HSTPAccountEvent;
import com.tormerio.account.api.tpaccount.HSTPAccountEvent.HSTPAccountEventType;
import com.tormerio.account.api.tpaccount.HSTPAccountManager;
import com.tormerio.account.api.tpaccount.HSTPAccountManager.HSSocialType;
import com.tormerio.account.api.tpaccount.ITPAccount;
import com.tormerio.account.api.tpaccount.ITPAccountInstagram;
import com.tormerio.account.tpaccount.TPAccount;
import com.tormerio.account.tpaccount.auth.Auth;
import com.tormerio.account.tpaccount.facebook.FacebookAuth;
import com.tormerio.account.tpaccount.twitter.TwitterAuth;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

public class TPAccountTest extends AccountTestBase {

    @Test
    public void eachTypeHasOneCachedAccountAndClearDataWipesIt() {
        HSTPAccountManager manager = HSTPAccountManager.getInstance();
        // The six types checked: each one returns an account that reports its own type, and
        // returns the same instance on every call.
        for (HSSocialType type : new HSSocialType[] {HSSocialType.PHONE, HSSocialType.FACEBOOK, HSSocialType.INSTAGRAM,
                HSSocialType.TWITTER, HSSocialType.GOOGLE, HSSocialType.DEVICE}) {
            assertEquals(type, manager.getTPAccount(type).getSocialType());
            assertSame(manager.getTPAccount(type), manager.getTPAccount(type));
        }
        assertNull(manager.getTPAccount(HSSocialType.UNKNOWN));

        ITPAccountInstagram instagram = (ITPAccountInstagram) manager.getTPAccount(HSSocialType.INSTAGRAM);
        // The first argument is expected to become the sid in the account info.
        instagram.setServerAuthInfo("user1", "client1", "code1");
        assertEquals("user1", instagram.getTPAccountInfo().optString("sid"));
        instagram.clearData();
        assertNull(instagram.getAccountId());
    }

    @Test
    public void facebookAndTwitterAuthenticateThroughTheirOwnAuth() {
        checkAuth(HSSocialType.FACEBOOK, FacebookAuth.class);
        checkAuth(HSSocialType.TWITTER, TwitterAuth.class);
    }

    /**
     * Expects exactly one event over the three auth rounds. A success adds AUTH_SUCCEEDED for this
     * account, while a failure after cancelAuth and a failure after removeObserver must both leave
     * the count at 1.
     */
    private void checkAuth(HSSocialType type, Class<? extends Auth> authClass) {
        TPAccount account = (TPAccount) HSTPAccountManager.getInstance().getTPAccount(type);
        List<HSTPAccountEvent> events = new ArrayList<>();
        ITPAccount.ITPAccountObserver observer = events::add;
        account.addObserver(observer);

        account.startAuth(null);
        // startAuth is expected to create the Auth that getAuth returns, of the class given for
        // this social type.
        Auth auth = account.getAuth();
        assertTrue(authClass.isInstance(auth));
        auth.notifySuccess();
        // Waits instead of checking at once, since the event is expected to be delivered later
        // rather than inside notifySuccess.
        await(() -> !events.isEmpty());
        assertEquals(HSTPAccountEventType.AUTH_SUCCEEDED, events.get(0).getEventType());
        assertSame(account, events.get(0).getTPAccount());

        // a cancelled Auth is detached: its results no longer reach the account
        account.startAuth(null);
        account.cancelAuth();
        account.getAuth().notifyFailureWithError("UserDenied");
        // Runs the pending main-looper work, so a stray event would already be in the list when
        // the count is checked.
        ShadowLooper.idleMainLooper();
        assertEquals(1, events.size());

        // A fresh Auth round, but the observer is removed first, so its failure has no one to
        // reach.
        account.startAuth(null);
        account.removeObserver(observer);
        account.getAuth().notifyFailureWithError("UserDenied");
        ShadowLooper.idleMainLooper();
        assertEquals(1, events.size());
    }
}
