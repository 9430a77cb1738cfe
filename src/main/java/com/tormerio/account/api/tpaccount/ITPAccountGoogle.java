package com.tormerio.account.api.tpaccount;

/**
 * Google account type that also accepts an email address.
 */
public interface ITPAccountGoogle extends ITPAccount {
    void setEmail(String email);
}
