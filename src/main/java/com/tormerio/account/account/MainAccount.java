/*
 * Holds one signed-in account as a JSON object with a "main_account" object and a "sub_accounts"
 * array, and wraps each array entry in a SubAccount. load reads an encrypted string from the
 * SharedPreferences file named after the app package, decrypts it and parses it. commit encrypts
 * the JSON and writes it back, or removes the entry once clear has nulled the JSON. Session state
 * is kept apart from that blob, as an enum name under its own key in the same preferences file.
 */
package com.tormerio.account.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.tormerio.account.api.account.HSAccountManager;
import com.tormerio.account.api.account.HSMainAccount;
import com.tormerio.account.api.account.HSSubAccount;
import com.tormerio.account.api.tpaccount.HSTPAccountManager;
import com.tormerio.account.api.tpaccount.ITPAccount;
import com.tormerio.account.util.StringEncrypter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainAccount extends HSMainAccount {

    static final String KEY_MAIN_ID = "mid";
    static final String KEY_SESSION_ID = "sesn_id";
    static final String KEY_FORCE_BIND = "force_bind";
    static final String KEY_UPDATE_TIME = "updt_tm";
    static final String KEY_MAIN_ACCOUNT = "main_account";
    static final String KEY_SUB_ACCOUNT = "sub_accounts";
    static final String KEY_PUSH_NOTIFICATION_SETTING = "psh_ntfctn_set";
    static final String KEY_TAGS = "tags";

    private JSONObject jsonObject;
    private JSONObject mainAccountJSON;
    private JSONArray subAccountJSON;

    private Context context;

    /**
     * Parsing stops at the first JSONException, such as a missing key or a non-object array entry.
     * The exception is printed and the fields after that point stay unset, and initSessionState
     * still runs afterwards.
     */
    public MainAccount(Context context, JSONObject json) {
        this.context = context;
        try {
            jsonObject = json;
            mainAccountJSON = jsonObject.getJSONObject(KEY_MAIN_ACCOUNT);
            subAccountJSON = jsonObject.getJSONArray(KEY_SUB_ACCOUNT);

            subAccounts = new ArrayList<HSSubAccount>();
            for(int i = 0; i < subAccountJSON.length(); i++) {
                JSONObject accountJSONObject = subAccountJSON.getJSONObject(i);
                SubAccount subAccount = new SubAccount(accountJSONObject);
                subAccounts.add(subAccount);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        initSessionState();
    }

    private static final String KEY_SP_MAIN_ACCOUNT = "ma_str";
    /**
     * Returns null in three cases: nothing is stored, the decrypted text is empty, or anything in
     * decrypting, parsing or constructing throws.
     */
    public static MainAccount load(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        String encryptedString = sharedPref.getString(KEY_SP_MAIN_ACCOUNT, null);
        if (encryptedString == null) {
            return null;
        }

        try {
            String jsonString = StringEncrypter.dencryptResponse(encryptedString);
            if (TextUtils.isEmpty(jsonString)) {
                return null;
            }
            return new MainAccount(context, new JSONObject(jsonString));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Nulling jsonObject is what makes a later commit delete the stored entry. Each sub account's
     * third-party account is looked up by its social type. After this, getSubAccounts returns
     * null.
     */
    public void clear() {
        jsonObject = null;
        mainAccountJSON = null;
        subAccountJSON = null;

        // clear each sub account's third-party data first
        for (HSSubAccount subAccount : subAccounts) {
            HSTPAccountManager.HSSocialType socialType = subAccount.getType();
            ITPAccount tpAccount = HSTPAccountManager.getInstance().getTPAccount(socialType);
            tpAccount.clearData();
        }

        subAccounts.clear();
        subAccounts = null;
    }

    /**
     * Uses the editor's synchronous commit, so the write has finished on return. Call it after
     * construction to persist the account, or after clear to delete it.
     */
    public void commit() {
        if (jsonObject == null) {
            context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit().remove(KEY_SP_MAIN_ACCOUNT).commit();
        } else {
            context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit().putString(KEY_SP_MAIN_ACCOUNT, StringEncrypter.encryptRequestData(jsonObject.toString())).commit();
        }
    }

    /**
     * Each getter below reads one field of the main-account object. A missing or mistyped field
     * turns its JSONException into null for strings and objects, and into 0 for times.
     */
    @Override
    public String getMID() {
        try {
            return mainAccountJSON.getString(KEY_MAIN_ID);
        }catch (JSONException e) {
            return null;
        }
    }

    @Override
    public String getSessionID() {
        try {
            return mainAccountJSON.getString(KEY_SESSION_ID);
        }catch (JSONException e) {
            return null;
        }
    }

    @Override
    public long getUpdateTime() {
        try {
            return mainAccountJSON.getLong(KEY_UPDATE_TIME);
        } catch (JSONException e) {
            return 0;
        }
    }

    private static final String KEY_REGISTER_TIME = "regist_tm";
    @Override
    public long getRegisterTime() {
        try {
            return mainAccountJSON.getLong(KEY_REGISTER_TIME);
        } catch (JSONException e) {
            return 0;
        }
    }

    @Override
    public JSONObject getTags() {
        try {
            return mainAccountJSON.getJSONObject(KEY_TAGS);
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    public String getPushNotificationSettings() {
        try {
            return mainAccountJSON.getString(KEY_PUSH_NOTIFICATION_SETTING);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Stored outside the encrypted account blob, so commit and clear never change it.
     */
    private static final String KEY_ACCOUNT_SESSION_STATE = "sp_account_session_state";

    /**
     * Writes a default only when no state has been stored yet, which is read as an empty string.
     * For example, a first load with mid "abc" stores VALID, while a stored INVALID is left as it
     * is.
     */
    private void initSessionState() {
        String stateString = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getString(KEY_ACCOUNT_SESSION_STATE, "");

        if (stateString.length() <= 0) {
            if (getMID() != null && getMID().length() > 0) {
                setSessionState(HSAccountManager.HSAccountSessionState.VALID);
            }
        }
    }

    /**
     * Only a stored "VALID", in any letter case, counts as valid. An empty or any other value
     * returns INVALID.
     */
    public HSAccountManager.HSAccountSessionState getSessionState() {
        String stateString = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getString(KEY_ACCOUNT_SESSION_STATE, "");

        if (stateString.equalsIgnoreCase(HSAccountManager.HSAccountSessionState.VALID.name())) {
            return HSAccountManager.HSAccountSessionState.VALID;
        } else {
            return HSAccountManager.HSAccountSessionState.INVALID;
        }
    }

    public void setSessionState(HSAccountManager.HSAccountSessionState sessionState) {
        context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit().putString(KEY_ACCOUNT_SESSION_STATE, sessionState.name()).commit();
    }

    /**
     * Walks a key path from the root object. For example, getValue("main_account", "mid") returns
     * the mid value. A missing key at any step, or a non-object at an inner step, gives null, and
     * the last value may be of any type. With no keys the loop never runs and the whole root
     * object is returned.
     */
    @Override
    public Object getValue(String... key) {
        if (null == jsonObject) {
            return null;
        }

        Object subData = jsonObject;
        String objectKey = null;
        Object object = null;
        for (int i = 0; i < key.length; i++) {
            objectKey = key[i];
            try {
                object = ((JSONObject)subData).get(objectKey);
            } catch (JSONException e) {
                object = null;
            }
            if (i == (key.length - 1)) {
                subData = object;
                break;
            } else {
                if (null != object && object instanceof JSONObject) {
                    subData = object;
                } else {
                    subData = null;
                    break;
                }
            }
        }
        return subData;
    }
}
