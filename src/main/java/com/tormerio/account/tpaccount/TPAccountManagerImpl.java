/*
 * Lazy singleton that creates one account object per social type and caches it. Each account is
 * built with the application context. Repeated calls with the same type return the same object.
 */
package com.tormerio.account.tpaccount;

import android.content.Context;

import com.tormerio.account.api.tpaccount.HSTPAccountManager;
import com.tormerio.account.api.tpaccount.ITPAccount;
import com.tormerio.account.tpaccount.device.TPAccountDevice;
import com.tormerio.account.tpaccount.facebook.TPAccountFacebook;
import com.tormerio.account.tpaccount.google.TPAccountGoogle;
import com.tormerio.account.tpaccount.instagram.TPAccountInstagram;
import com.tormerio.account.tpaccount.phonenumber.TPAccountPhone;
import com.tormerio.account.tpaccount.twitter.TPAccountTwitter;
import com.tormerio.app.framework.HSApplication;

import java.util.HashMap;
import java.util.Map;

public class TPAccountManagerImpl extends HSTPAccountManager {

    private static TPAccountManagerImpl instance;

    /**
     * Read when the singleton is first created and shared by every account it creates.
     */
    private Context context = HSApplication.getContext();

    /**
     * Cache of account objects keyed by social type.
     */
    private Map<HSSocialType, ITPAccount> tpAccounts = new HashMap<>();

    /**
     * Synchronized so concurrent first calls create only one instance.
     */
    public static synchronized TPAccountManagerImpl getInstance() {
        if (instance == null) {
            instance = new TPAccountManagerImpl();
        }
        return instance;
    }

    private TPAccountManagerImpl() {
    }

    @Override
    public ITPAccount getTPAccount(HSSocialType socialType) {
        // A cached account is returned as is. Only a miss goes on to create one.
        ITPAccount tpAccount = tpAccounts.get(socialType);

        if (tpAccount == null) {
            // A null socialType throws NullPointerException at this switch.
            switch (socialType) {
                case FACEBOOK:
                    tpAccount = new TPAccountFacebook(context);
                    break;
                case INSTAGRAM:
                    tpAccount = new TPAccountInstagram(context);
                    break;
                case TWITTER:
                	tpAccount = new TPAccountTwitter(context);
                	break;
                case PHONE:
                	tpAccount = new TPAccountPhone(context);
                	break;
                case GOOGLE:
                	tpAccount = new TPAccountGoogle(context);
                	break;
                case DEVICE:
                    tpAccount = new TPAccountDevice(context);
                    break;
                // UNKNOWN has no account class, so the result is null.
                default:
                    tpAccount = null;
                    break;
            }

            // The null for UNKNOWN is also stored. A later lookup finds null again and repeats the
            // switch, so UNKNOWN always returns null.
            tpAccounts.put(socialType, tpAccount);
        }

        return tpAccount;
    }

}
