package com.tormerio.account.api.tpaccount;

/**
 * INSTAGRAM account; setServerAuthInfo takes user id, client id and auth code together.
 */
public interface ITPAccountInstagram extends ITPAccount {
    void setServerAuthInfo(String userID, String clientID, String code);
}
