/*
 * Wraps AESEncrypter for HTTP payloads. Requests go from UTF-8 bytes through AES encryption and
 * Base64 to URL encoding. Responses go from Base64 decoding through AES decryption and UTF-8
 * decoding to a JSONObject. Both methods return null on any exception.
 */
package com.tormerio.account.util;

import android.util.Base64;

import java.net.URLEncoder;

import org.json.JSONObject;

public class AccountHttpEncrypter {

    public static String encryptRequestData(String data, String encryptionKey) {
        try {
            byte[] byte_data = data.getBytes("utf-8");
            byte[] encrypted = AESEncrypter.encrypt(byte_data, encryptionKey);
            // Base64.DEFAULT breaks long output into lines, and URL encoding then turns those
            // newlines into %0A.
            byte[] base64ed = Base64.encode(encrypted, Base64.DEFAULT);
            return URLEncoder.encode(new String(base64ed), "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static JSONObject dencryptResponse(String dataResponse, String encryptionKey) {
        try {
            // The response must be raw Base64, because unlike the request side no URL decoding is
            // done here.
            byte[] debase64ed = Base64.decode(dataResponse, Base64.DEFAULT);
            byte[] decrypted = AESEncrypter.decrypt(debase64ed, encryptionKey);
            String decryptedString = new String(decrypted, "utf-8");
            return new JSONObject(decryptedString);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
