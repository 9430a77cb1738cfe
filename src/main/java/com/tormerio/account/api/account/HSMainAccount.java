/*
 * Base for a main account. Subclasses supply the field getters and fill the protected subAccounts
 * list, which getSubAccounts returns directly.
 */
package com.tormerio.account.api.account;

import com.tormerio.account.api.tpaccount.HSTPAccountManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public abstract class HSMainAccount {

	protected ArrayList<HSSubAccount> subAccounts;

	public abstract String getMID();
	public abstract String getSessionID();
	public abstract long getUpdateTime();
	public abstract long getRegisterTime();
	public abstract JSONObject getTags();
	public abstract String getPushNotificationSettings();
	public final List<HSSubAccount> getSubAccounts() {
		return subAccounts;
	}

	/**
	 * Returns the first entry whose type is the same enum constant as the one given, or null when
	 * none matches.
	 */
	public final HSSubAccount getSubAccount(HSTPAccountManager.HSSocialType type) {
		for (HSSubAccount subAccount : subAccounts) {
			if (type == subAccount.getType()) {
				return subAccount;
			}
		}

		return null;
	}
	public abstract Object getValue(String... key);
}
