/*
 * Builds a main-account JSON record from a member id, session id, optional push-notification
 * settings and a list of sub-accounts. It wraps that record in a MainAccount, marks it VALID,
 * commits it and installs it as the main account of the AccountManagerImpl singleton.
 * HSSubAccountData turns each sub-account into the JSON object placed in the sub_accounts array.
 */
package com.tormerio.account.upgrade;

import android.content.Context;

import com.tormerio.account.account.AccountManagerImpl;
import com.tormerio.account.account.MainAccount;
import com.tormerio.account.api.account.HSAccountManager;
import com.tormerio.account.api.tpaccount.HSTPAccountManager;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HSAccountUpgradeManager {
    /**
     * sid: string,
     * acnt_typ: 'parse',
     * usr_nm: string
     */
    public static class HSSubAccountData {
        private String sid;
        private String type;
        private String userName;

        /**
         * The social type is stored as its lowerCaseName string, so a null type throws
         * NullPointerException here.
         */
        public HSSubAccountData(String sid, HSTPAccountManager.HSSocialType type, String userName) {
            this.sid = sid;
            this.type = type.lowerCaseName();
            this.userName = userName;
        }

        public JSONObject toJson() {
            JSONObject subAccount = new JSONObject();
            try {
                // putOpt leaves a key out when its value is null, so a sub-account with no
                // userName produces an object without usr_nm.
                subAccount.putOpt("sid", sid);
                subAccount.putOpt("acnt_typ", type);
                subAccount.putOpt("usr_nm", userName);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return subAccount;
        }
    }


    /**
     * Returns false without touching the account manager when mid or sessionID is null or JSON
     * building fails. subAccounts must be non-null, but an empty list still yields an empty
     * sub_accounts array.
     */
    public static boolean setAccountInfo(Context context, String mid, String sessionID, String pushNotificationSettings, List<HSSubAccountData> subAccounts) {
        if (mid == null || sessionID == null) {
            return false;
        }
        JSONObject info = new JSONObject();
        try {
            JSONObject main = new JSONObject();
            main.put("mid", mid);
            main.put("sesn_id", sessionID);
            if (pushNotificationSettings != null) {
                main.put("psh_ntfctn_set", pushNotificationSettings);
            }
            info.put("main_account", main);
            JSONArray subs = new JSONArray();
            for (HSSubAccountData sub : subAccounts) {
                subs.put(sub.toJson());
            }
            info.put("sub_accounts", subs);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }

        // The session state is set before commit and before the account is handed to
        // AccountManagerImpl, so the registered object is already VALID.
        MainAccount mainAccount = new MainAccount(context, info);
        mainAccount.setSessionState(HSAccountManager.HSAccountSessionState.VALID);
        mainAccount.commit();

        AccountManagerImpl.getInstance().setMainAccount(mainAccount);

        return true;
    }
}
