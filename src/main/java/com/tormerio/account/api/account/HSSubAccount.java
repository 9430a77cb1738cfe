/*
 * Declares what a sub account exposes: its ID, social type, names, two verification flags and a
 * key-path lookup into its data.
 */
package com.tormerio.account.api.account;

import com.tormerio.account.api.tpaccount.HSTPAccountManager;

public abstract class HSSubAccount {
	public abstract String getSID();
	public abstract HSTPAccountManager.HSSocialType getType();
	public abstract String getUserName();
	public abstract String getFullName();
	public abstract boolean isClientVerified();
	public abstract boolean isServerVerified();
	public abstract Object getValue(String... key);
}
