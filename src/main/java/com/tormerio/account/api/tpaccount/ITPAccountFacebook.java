package com.tormerio.account.api.tpaccount;

/**
 * Facebook account type that adds nothing to ITPAccount.
 */
public interface ITPAccountFacebook extends ITPAccount {
}
