package com.tormerio.account.api.tpaccount;

/**
 * Twitter account type that adds nothing to ITPAccount.
 */
public interface ITPAccountTwitter extends ITPAccount {
}
