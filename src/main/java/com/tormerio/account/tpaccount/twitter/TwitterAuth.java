/*
 * Subclass of OAuth built from a Context; TPAccountTwitter.createAuth creates a fresh instance
 * each time one is needed.
 */
package com.tormerio.account.tpaccount.twitter;

import android.content.Context;

import com.tormerio.account.api.tpaccount.HSTPAccountManager;
import com.tormerio.account.tpaccount.auth.OAuth;

public class TwitterAuth extends OAuth{

    public TwitterAuth(Context context) {
        super(context);
    }

    public HSTPAccountManager.HSSocialType getSocialType() {
        return null;
    }

    public void start() {

    }

    public void cancel() {

    }

}
