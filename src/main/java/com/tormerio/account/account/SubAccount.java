/*
 * Wraps one sub-account JSON object and reads its fields on each call. A missing field gives a
 * fallback: null for strings, false for the verification checks and UNKNOWN for the type. getValue
 * walks a key path the same way as MainAccount.getValue.
 */
package com.tormerio.account.account;

import com.tormerio.account.api.account.HSSubAccount;
import com.tormerio.account.api.tpaccount.HSTPAccountManager;

import org.json.JSONException;
import org.json.JSONObject;

public class SubAccount extends HSSubAccount {
    JSONObject jsonObject;
    /**
     * Keeps the given object as is, without checking which keys it has.
     */
    public SubAccount(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    @Override
    public String getSID() {
        try {
            return jsonObject.getString("sid");
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * A missing "acnt_typ" leaves the type as UNKNOWN. Otherwise HSSocialType.getSocialType maps
     * the string.
     */
    @Override
    public HSTPAccountManager.HSSocialType getType() {
        HSTPAccountManager.HSSocialType type = HSTPAccountManager.HSSocialType.UNKNOWN;
        try {
            type = HSTPAccountManager.HSSocialType.getSocialType(jsonObject.getString("acnt_typ"));
        } catch (JSONException e) {
        }

        return type;
    }

    @Override
    public String getUserName() {
        try {
            return jsonObject.getString("usr_nm");
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    public String getFullName() {
        try {
            return jsonObject.getString("fl_nm");
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * "ServerVerified" also counts here, so every server-verified account is client-verified too.
     * The comparison is case-sensitive.
     */
    @Override
    public boolean isClientVerified() {
        String verifiedType;
        try {
            verifiedType = jsonObject.getString("vrfy_typ");
        } catch (JSONException e) {
            return false;
        }
        if (verifiedType.equals("ClientVerified") ||
            verifiedType.equals("ServerVerified")) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isServerVerified() {
        String verifiedType;
        try {
            verifiedType = jsonObject.getString("vrfy_typ");
        } catch (JSONException e) {
            return false;
        }
        if (verifiedType.equals("ServerVerified")) {
            return true;
        }
        return false;
    }

    /**
     * Same key-path walk as MainAccount.getValue. No keys returns the whole object, and a missing
     * key or a non-object inner step gives null.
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

    /**
     * Compares only the social type, so two sub accounts of one type with different SIDs are
     * equal.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof SubAccount) {
            SubAccount another = (SubAccount) o;
            return another.getType().equals(this.getType());
        }
        return false;
    }
}
