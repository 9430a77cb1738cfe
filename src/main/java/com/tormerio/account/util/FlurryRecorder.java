/*
 * Logs account-related analytics events through HSAnalytics.logEvent: third-party auth success and
 * failure, sign-up, bind, unbind and logout. Each method that takes a social type sends the type's
 * lowerCaseName under the From key. The sign-up, bind, unbind and logout failure methods also send
 * the caller's reason under Reason. Each call builds a fresh map, so no state is shared between
 * events.
 */
package com.tormerio.account.util;

import com.tormerio.account.api.tpaccount.HSTPAccountManager;
import com.tormerio.app.analytics.HSAnalytics;

import java.util.HashMap;

public class FlurryRecorder {

    /**
     * Parameter keys shared by every event that carries parameters, so all dashboards group events
     * by the same names.
     */
    private static final String KEY_FROM = "From";
    private static final String KEY_REASON = "Reason";

    /**
     * The type must be non-null, because lowerCaseName is called on it before anything is logged.
     */
    public static void addTPAccountAuthSucceededFlurry(HSTPAccountManager.HSSocialType type) {
        HashMap<String, String> flurryval = new HashMap<>();
        flurryval.put(KEY_FROM, type.lowerCaseName());
        HSAnalytics.logEvent("TPAccount_Auth_Succeeded ", flurryval);
    }

    public static void addTPAccountAuthFailedFlurry(HSTPAccountManager.HSSocialType type) {
        HashMap<String, String> flurryval = new HashMap<>();
        flurryval.put(KEY_FROM, type.lowerCaseName());
        HSAnalytics.logEvent("TPAccount_Auth_Failed ", flurryval);
    }

    public static void addHSAccountSignUpSucceededFlurry(HSTPAccountManager.HSSocialType type) {
        HashMap<String, String> flurryval = new HashMap<>();
        flurryval.put(KEY_FROM, type.lowerCaseName());
        HSAnalytics.logEvent("HSAccount_SignUp_Succeeded", flurryval);
    }

    /**
     * For example, a reason of "timeout" logs HSAccount_SignUp_Failed with From set to the type's
     * lowercase name and Reason set to "timeout". A null reason is stored as a null map value.
     */
    public static void addHSAccountSignUpFailedFlurry(HSTPAccountManager.HSSocialType type, String reason) {
        HashMap<String, String> flurryval = new HashMap<>();
        flurryval.put(KEY_FROM, type.lowerCaseName());
        flurryval.put(KEY_REASON, reason);
        HSAnalytics.logEvent("HSAccount_SignUp_Failed", flurryval);
    }

    public static void addHSAccountBindSucceededFlurry(HSTPAccountManager.HSSocialType type) {
        HashMap<String, String> flurryval = new HashMap<>();
        flurryval.put(KEY_FROM, type.lowerCaseName());
        HSAnalytics.logEvent("HSAccount_Bind_Succeeded", flurryval);
    }

    public static void addHSAccountBindFailedFlurry(HSTPAccountManager.HSSocialType type, String reason) {
        HashMap<String, String> flurryval = new HashMap<>();
        flurryval.put(KEY_FROM, type.lowerCaseName());
        flurryval.put(KEY_REASON, reason);
        HSAnalytics.logEvent("HSAccount_Bind_Failed", flurryval);
    }

    public static void addHSAccountUnbindSucceededFlurry(HSTPAccountManager.HSSocialType type) {
        HashMap<String, String> flurryval = new HashMap<>();
        flurryval.put(KEY_FROM, type.lowerCaseName());
        HSAnalytics.logEvent("HSAccount_Unbind_Succeeded", flurryval);
    }

    public static void addHSAccountUnbindFailedFlurry(HSTPAccountManager.HSSocialType type, String reason) {
        HashMap<String, String> flurryval = new HashMap<>();
        flurryval.put(KEY_FROM, type.lowerCaseName());
        flurryval.put(KEY_REASON, reason);
        HSAnalytics.logEvent("HSAccount_Unbind_Failed", flurryval);
    }

    /**
     * Logout has no social type, so this event is logged with no parameter map at all.
     */
    public static void addHSAccountLogoutSucceededFlurry() {
        HSAnalytics.logEvent("HSAccount_Logout_Succeeded");
    }

    /**
     * Logout failure carries only Reason, with no From entry.
     */
    public static void addHSAccountLogoutFailedFlurry(String reason) {
        HashMap<String, String> flurryval = new HashMap<>();
        flurryval.put(KEY_REASON, reason);
        HSAnalytics.logEvent("HSAccount_Logout_Failed", flurryval);
    }

}
