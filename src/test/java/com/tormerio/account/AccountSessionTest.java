package com.tormerio.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tormerio.account.account.AccountManagerImpl;
import com.tormerio.account.api.account.HSAccountManager;
import com.tormerio.account.api.account.HSAccountManager.HSAccountSessionState;
import com.tormerio.account.api.account.HSMainAccount;
import com.tormerio.account.api.tpaccount.HSTPAccountManager;
import com.tormerio.account.api.tpaccount.HSTPAccountManager.HSSocialType;

import org.json.JSONObject;
import org.junit.Test;

public class AccountSessionTest extends AccountTestBase {

    private static final String SIGNIN_DID = HSAccountManager.HS_ACCOUNT_NOTIFICATION_SIGNIN_DID_FINISH;

    private HSAccountManager manager() {
        return HSAccountManager.getInstance();
    }

    private void signInDevice() throws Exception {
        manager().signin(HSTPAccountManager.getInstance().getTPAccount(HSSocialType.DEVICE));
        awaitNotification(SIGNIN_DID);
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
        assertEquals(AccountManagerImpl.getInstance().getDeviceID(), account.getSubAccount(HSSocialType.DEVICE).getSID());
        assertTrue(heard.indexOf(HSAccountManager.HS_ACCOUNT_NOTIFICATION_SIGNIN_WILL_FINISH) < heard.indexOf(SIGNIN_DID));
        assertNull(info.opt("error"));
    }
}
