package com.tormerio.account.api.tpaccount;

/**
 * INSTAGRAM account; setServerAuthInfo takes token, client secret and client id together.
 */
public interface ITPAccountInstagram extends ITPAccount {
    void setServerAuthInfo(String token, String clientSecret, String clientId);
}
