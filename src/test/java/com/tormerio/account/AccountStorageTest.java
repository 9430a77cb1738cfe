/*
 * Signs in with the DEVICE account and checks that the account stored under the ma_str preference
 * contains neither the MID nor the key main_account as plain text. It then checks that
 * MainAccount.load restores the MID, session ID and first sub-account. Finally it resets the
 * library's singletons as a restart would and expects the same account back with a VALID session.
 */
package com.tormerio.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.tormerio.account.account.MainAccount;
import com.tormerio.account.api.account.HSAccountManager;
import com.tormerio.account.api.account.HSMainAccount;
import com.tormerio.account.api.tpaccount.HSTPAccountManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class AccountStorageTest extends AccountTestBase {

    @Test
    public void theSignedInAccountSurvivesARestartEncrypted() throws Exception {
        startServer();
        HSAccountManager.getInstance().signin(HSTPAccountManager.getInstance().getTPAccount(HSTPAccountManager.HSSocialType.DEVICE));
        awaitNotification(HSAccountManager.HS_ACCOUNT_NOTIFICATION_SIGNIN_DID_FINISH);
        HSMainAccount signedIn = HSAccountManager.getInstance().getMainAccount();

        Context context = RuntimeEnvironment.getApplication();
        String stored = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getString("ma_str", "");
        assertFalse(stored.contains(signedIn.getMID()));
        assertFalse(stored.contains("main_account"));

        MainAccount loaded = MainAccount.load(context);
        assertEquals(signedIn.getMID(), loaded.getMID());
        assertEquals(signedIn.getSessionID(), loaded.getSessionID());
        // The first sub-accounts match, so sub-account order survives the round trip.
        assertEquals(signedIn.getSubAccounts().get(0).getSID(), loaded.getSubAccounts().get(0).getSID());

        // the app starts again: a new library instance reads the stored account
        resetLibrary();
        assertEquals(signedIn.getMID(), HSAccountManager.getInstance().getMainAccount().getMID());
        assertEquals(HSAccountManager.HSAccountSessionState.VALID, HSAccountManager.getInstance().getSessionState());
    }
}
