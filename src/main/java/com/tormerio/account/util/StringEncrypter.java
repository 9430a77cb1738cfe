package com.tormerio.account.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Encrypts the account kept in SharedPreferences: UTF-8 bytes, AES with the library's own key,
 * then Base64 text. dencryptResponse reverses it and returns null when the text cannot be
 * decrypted.
 */
public class StringEncrypter {
    private static final String KEY = "tmAccountStore16";

    public static String encryptRequestData(String data) {
        try {
            byte[] encrypted = AESEncrypter.encrypt(data.getBytes(StandardCharsets.UTF_8), KEY);
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String dencryptResponse(String data) {
        try {
            byte[] decrypted = AESEncrypter.decrypt(Base64.decode(data, Base64.NO_WRAP), KEY);
            return new String(decrypted, StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
