package com.tormerio.account.api.tpaccount;

/**
 * Device-based account type that adds nothing to ITPAccount.
 */
public interface ITPAccountDevice extends ITPAccount {
}
