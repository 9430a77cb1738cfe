/*
 * Names account error kinds as plain strings. The first group names exception types, and the group
 * after the Session Error marker names causes of a session error.
 */
package com.tormerio.account.api.account;

public class HSAccountError {

    public static final String EXCEPTION_REQUEST_CANCELED = "RequestCanceledException";

    public static final String EXCEPTION_PARAMS_ERROR = "ParameterError";

    public static final String EXCEPTION_SERVER_ERROR = "ServerError";

    /**
     * Matching uses the value "OperationConflictedError", which differs from the constant's name.
     */
    public static final String EXCEPTION_NEED_RETRY = "OperationConflictedError";

    public static final String EXCEPTION_SUBACCOUNT_KICKED = "SubAccountKickoutException";

    public static final String EXCEPTION_NEED_AUTH = "NeedAuthException";

    public static final String EXCEPTION_AUTH_FAILED = "AuthFailedException";

    public static final String EXCEPTION_SESSION_ERROR = "SessionError";

    public static final String EXCEPTION_NETWORK_ERROR = "NetWorkErrorException";

    public static final String EXCEPTION_ALREADY_EXIST = "AlreadyExistException";

    public static final String EXCEPTION_USER_ALREADY_EXIST = "UserAlreadyExist";

    public static final String EXCEPTION_SUB_ACCOUNT_NOT_FOUND = "SubAccountNotFound";

    /* Session Error */
    public static final String SESSION_ERROR_MAIN_ACCOUNT_NOT_FOUND = "MainAccountNotFound";

    public static final String SESSION_ERROR_ACCOUNT_DEACTIVE = "AccountDeactive";

    public static final String SESSION_ERROR_ACCOUNT_FREEZE = "AccountFreeze";

    public static final String SESSION_ERROR_HAS_LOGOUT = "HasLogout";

    public static final String SESSION_ERROR_SIGNUP_REQUIRED = "SignupRequired";

}
