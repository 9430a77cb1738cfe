/*
 * Phone-number account. It takes a package name, the number, the auth type and a verify code, and
 * reports the verify code and address.
 */
package com.tormerio.account.api.tpaccount;

public interface ITPAccountPhone extends ITPAccount {

    /**
     * The three ways a phone can be verified; isPhoneAuthTypeEnabled reports which ones are
     * available.
     */
    enum HSPhoneAuthType {
        SMS_MT, SMS_MO, MMS_MO
    }

    void setPackageName(String packageName);

    void setPhoneNumber(String phoneNumber);

    void setPhoneAuthType(HSPhoneAuthType phoneAuthType);

    HSPhoneAuthType getPhoneAuthType();

    boolean isPhoneAuthTypeEnabled(HSPhoneAuthType phoneAuthType);

    void verify(String verifyCode);

    String getVerifyCode();

    String getVerifyAddr();

    void setNeedVerify(boolean need);

}
