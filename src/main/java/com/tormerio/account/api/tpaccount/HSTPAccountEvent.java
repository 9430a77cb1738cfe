/*
 * Value object for one third-party account notification: an event type, the account it concerns
 * and an optional error description. TPAccount.notifyEvent builds one on the main looper and hands
 * it to each observer's onTPAccountUpdated. The string constants define a set of error codes for
 * account failures.
 */
package com.tormerio.account.api.tpaccount;

public class HSTPAccountEvent {
    /**
     * Kinds of account notification. Auth, account-info fetch, web view loading, phone verify code
     * and cookie fetch each have their own values.
     */
    public enum HSTPAccountEventType {
        UNKNOWN,
        AUTH_SUCCEEDED,
        AUTH_FAILED,
        FETCH_TPINFO_SUCCEEDED,
        FETCH_TPINFO_FAILED,
        WEBVIEW_START_LOAD,
        WEBVIEW_FINISH_LOAD,
        WEBVIEW_FAIL_LOAD,
        PHONE_VERIFY_CODE_READY,
        FETCH_COOKIE_SUCCEEDED,
        FETCH_COOKIE_FAILED
    }

    public static final String EXCEPTION_MISSING_SDK = "MissingSdk";

    public static final String EXCEPTION_MISSING_USERNAME_OR_PASSWORD = "MissingUsernameOrPassword";

    public static final String EXCEPTION_CONFIG_ERROR = "ConfigError";

    public static final String EXCEPTION_INVALID_USERNAME_PASSWORD = "InvalidUsernamePassword";

    public static final String EXCEPTION_UNEXPECTED_URL = "UnexpectedUrl";

    public static final String EXCEPTION_USER_DENIED = "UserDenied";

    public static final String EXCEPTION_FORBIDDEN = "Forbidden";

    public static final String EXCEPTION_TIME_OUT = "TimeOut";

    public static final String EXCEPTION_AUTH_FAILED = "AuthFailed";

    public static final String EXCEPTION_GET_VERIFY_CODE_FAILED = "GetVerifyCodeFailed";

    public static final String EXCEPTION_WRONG_NUMBER = "WrongNumber";

    public static final String EXCEPTION_NETWORK_ERROR = "NetworkError";

    public static final String EXCEPTION_WRONG_VERIFY_CODE = "WrongVerifyCode";

    /**
     * TPAccount sets this to AUTH_SUCCEEDED or AUTH_FAILED.
     */
    private HSTPAccountEventType tpAccountEventType;

    private ITPAccount tpAccount;

    /**
     * TPAccount passes null for AUTH_SUCCEEDED and the auth error message for AUTH_FAILED.
     */
    private String errorDesc;

    /**
     * Does no checking, so any of the three values may be null.
     */
    public HSTPAccountEvent(HSTPAccountEventType tpAccountEventType, ITPAccount tpAccount, String errorDesc) {
        this.tpAccountEventType = tpAccountEventType;
        this.tpAccount = tpAccount;
        this.errorDesc = errorDesc;
    }

    public HSTPAccountEventType getEventType() {
        return tpAccountEventType;
    }

    public ITPAccount getTPAccount() {
        return tpAccount;
    }

    public String getErrorDesc() {
        return errorDesc;
    }
}
