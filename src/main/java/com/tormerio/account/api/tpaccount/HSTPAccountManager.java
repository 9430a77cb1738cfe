/*
 * Abstract entry point for third-party accounts. getInstance hands out the TPAccountManagerImpl
 * singleton, whose getTPAccount turns a social type into an account object. HSSocialType maps
 * numeric codes and names to types and falls back to UNKNOWN.
 */
package com.tormerio.account.api.tpaccount;

import android.annotation.SuppressLint;
import android.util.SparseArray;

import com.tormerio.account.tpaccount.TPAccountManagerImpl;

import java.util.Locale;

public abstract class HSTPAccountManager {

    public static HSTPAccountManager getInstance() {
        return TPAccountManagerImpl.getInstance();
    }

    public enum HSSocialType {
        UNKNOWN(-1), PHONE(0), FACEBOOK(1), INSTAGRAM(2), TWITTER(3), GOOGLE(4), DEVICE(5);
        private int value;
        /**
         * Lookup from numeric code to type. It is filled once by the static block after all
         * constants exist.
         */
        private static final SparseArray<HSSocialType> map = new SparseArray<HSSocialType>();

        static{
            for (HSSocialType type:HSSocialType.values()) {
                map.put(type.value(), type);
            }
        }

        /**
         * Looks the code up in the map and returns UNKNOWN for any code with no type. For example,
         * get(3) gives TWITTER and get(7) gives UNKNOWN.
         */
        public static HSSocialType get(int value){
            HSSocialType type = map.get(value);
            if(type == null){
                type = HSSocialType.UNKNOWN;
            }
            return type;
        }

        HSSocialType(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }

        @SuppressLint("DefaultLocale")
        public static HSSocialType getSocialType(String socialTypeName) {
            for (HSSocialType type : HSSocialType.values()) {
                if (socialTypeName.equalsIgnoreCase(type.name())) {
                    return type;
                }
            }
            return HSSocialType.UNKNOWN;
        }

        /**
         * Locale.ENGLISH keeps the result the same under any device locale, so INSTAGRAM always
         * becomes "instagram".
         */
        public String lowerCaseName() {
            return this.name().toLowerCase(Locale.ENGLISH);
        }
    }

    /**
     * Returns the account for the given type; TPAccountManagerImpl caches it per type.
     */
    public abstract ITPAccount getTPAccount(HSSocialType socialType);

}
