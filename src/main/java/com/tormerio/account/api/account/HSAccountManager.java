/*
 * Abstract front for account work. getInstance and the static operation factories hand each call
 * to AccountManagerImpl. Signin, logout, bind, unbind and validation are abstract void calls. The
 * constants name broadcast notifications, the keys of the info they carry, and two callback
 * actions. Processers are registered and removed per action string.
 */
package com.tormerio.account.api.account;

import android.content.Intent;

import com.tormerio.account.account.AccountManagerImpl;
import com.tormerio.account.api.tpaccount.ITPAccount;

import org.json.JSONObject;

public abstract class HSAccountManager {

	/**
	 * Key of the response info. The KEY_..._INFO_ constants below name entries inside that info.
	 */
	public static final String KEY_HS_ACCOUNT_NOTIFICATION_BUDDLE_INFO = "response_info";
	public static final String KEY_HS_ACCOUNT_NOTIFICATION_INFO_ERROR = "error";
	public static final String KEY_HS_ACCOUNT_NOTIFICATION_INFO_AUTH_TYPES = "auth_types";
	public static final String KEY_HS_ACCOUNT_NOTIFICATION_INFO_AUTH_INFO = "auth_info";
	public static final String KEY_HS_ACCOUNT_NOTIFICATION_INFO_SESSION_ERROR_INFO = "session_info";
	public static final String KEY_HS_ACCOUNT_NOTIFICATION_INFO_IS_FIRSTTIME_SIGNUP = "is_firsttime_signup";
	public static final String KEY_HS_ACCOUNT_NOTIFICATION_INFO_KICKOUT_SUBACCOUNT = "kickout_sub_account";

	public static final String KEY_HS_ACCOUNT_NOTIFICATION_INFO_ACCOUNT_INFO = "account_info";

	/**
	 * Each notification name equals its constant's name. Signin, logout and session validation
	 * have WILL_FINISH, DID_FINISH and FAILED forms, while bind and unbind have only DID_FINISH
	 * and FAILED.
	 */
	public static final String HS_ACCOUNT_NOTIFICATION_SIGNIN_WILL_FINISH = "HS_ACCOUNT_NOTIFICATION_SIGNIN_WILL_FINISH";

	public static final String HS_ACCOUNT_NOTIFICATION_SIGNIN_DID_FINISH = "HS_ACCOUNT_NOTIFICATION_SIGNIN_DID_FINISH";

	public static final String HS_ACCOUNT_NOTIFICATION_SIGNIN_FAILED = "HS_ACCOUNT_NOTIFICATION_SIGNIN_FAILED";

	public static final String HS_ACCOUNT_NOTIFICATION_LOGOUT_WILL_FINISH = "HS_ACCOUNT_NOTIFICATION_LOGOUT_WILL_FINISH";

	public static final String HS_ACCOUNT_NOTIFICATION_LOGOUT_DID_FINISH = "HS_ACCOUNT_NOTIFICATION_LOGOUT_DID_FINISH";

	public static final String HS_ACCOUNT_NOTIFICATION_LOGOUT_FAILED = "HS_ACCOUNT_NOTIFICATION_LOGOUT_FAILED";

	public static final String HS_ACCOUNT_NOTIFICATION_SESSION_VALIDATE_WILL_FINISH = "HS_ACCOUNT_NOTIFICATION_SESSION_VALIDATE_WILL_FINISH";

	public static final String HS_ACCOUNT_NOTIFICATION_SESSION_VALIDATE_DID_FINISH = "HS_ACCOUNT_NOTIFICATION_SESSION_VALIDATE_DID_FINISH";

	public static final String HS_ACCOUNT_NOTIFICATION_SESSION_VALIDATE_FAILED = "HS_ACCOUNT_NOTIFICATION_SESSION_VALIDATE_FAILED";

	public static final String HS_ACCOUNT_NOTIFICATION_BIND_DID_FINISH = "HS_ACCOUNT_NOTIFICATION_BIND_DID_FINISH";

	public static final String HS_ACCOUNT_NOTIFICATION_BIND_FAILED = "HS_ACCOUNT_NOTIFICATION_BIND_FAILED";

	public static final String HS_ACCOUNT_NOTIFICATION_UNBIND_DID_FINISH = "HS_ACCOUNT_NOTIFICATION_UNBIND_DID_FINISH";

	public static final String HS_ACCOUNT_NOTIFICATION_UNBIND_FAILED = "HS_ACCOUNT_NOTIFICATION_UNBIND_FAILED";


	/**
	 * Unlike the notifications, these two name points before signin and session validation begin.
	 */
	public static final String HS_ACCOUNT_CALLBACK_SIGNIN_WILL_BEGIN = "HS_ACCOUNT_CALLBACK_SIGNIN_WILL_BEGIN";

	public static final String HS_ACCOUNT_CALLBACK_SESSION_VALIDATE_WILL_BEGIN = "HS_ACCOUNT_CALLBACK_SESSION_VALIDATE_WILL_BEGIN";


	/**
	 * MainAccount stores the chosen name() and reads back any other stored string as INVALID.
	 */
	public static enum HSAccountSessionState {
		VALID, INVALID
	}

	/**
	 * Every call goes to AccountManagerImpl.getInstance, so the concrete manager is decided there.
	 */
	public static HSAccountManager getInstance() {
		return AccountManagerImpl.getInstance();
	}

	public abstract int getAppID();

	public abstract HSAccountSessionState getSessionState();

	public abstract HSMainAccount getMainAccount();

	public abstract long getServerTime();

	public abstract void signin(ITPAccount account);

	public abstract void logout();

	public abstract void bind(ITPAccount account, boolean isForce);

	public abstract void unbind(HSSubAccount subAccount);

	public abstract void validateAccountInfo();

	/**
	 * These return an operation object instead of acting directly. The caller drives it through
	 * start and cancel.
	 */
	public static HSAccountOperation  updateAccountInfo(ITPAccount account) {
		return AccountManagerImpl.updateAccountInfo(account);
	}

	public static HSAccountOperation updatePushNotificationSettings(String pushNotificationSettings) {
		return AccountManagerImpl.updatePushNotificationSettings(pushNotificationSettings);
	}

	public static HSAccountOperation auth(ITPAccount tpAccount) {
		return AccountManagerImpl.auth(tpAccount);
	}

	public abstract boolean handlePushInfo(Intent intent);

	/**
	 * Callback that takes the action it was registered for and returns a JSON result. It is
	 * registered per action through addProcesser.
	 */
	public interface IAccountProcesser {
		/**
		 * the processer interface, json process here, and return your result;
		 */
		JSONObject processerCallBack(String action);
	}

	/**
	 * Removal takes both the processer and the action it was added under.
	 */
	public abstract void addProcesser(IAccountProcesser processer, String action);
	public abstract void removeProcesser(IAccountProcesser processer, String action);
}
