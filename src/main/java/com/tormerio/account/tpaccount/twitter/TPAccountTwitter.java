/*
 * Ties the TWITTER social type to the TPAccount base class: getSocialType reports it, and
 * createAuth returns a new TwitterAuth built from the inherited context.
 */
package com.tormerio.account.tpaccount.twitter;

import android.content.Context;
import android.view.ViewGroup;

import com.tormerio.account.api.tpaccount.HSTPAccountManager;
import com.tormerio.account.api.tpaccount.ITPAccountTwitter;
import com.tormerio.account.tpaccount.TPAccount;
import com.tormerio.account.tpaccount.auth.Auth;

public class TPAccountTwitter extends TPAccount implements ITPAccountTwitter {

    public TPAccountTwitter(Context context) {
        super(context);
    }

    public HSTPAccountManager.HSSocialType getSocialType() {
        return HSTPAccountManager.HSSocialType.TWITTER;
    }

    @Override
    protected void save() {

    }

    public void fetchTPAccountInfo() {

    }

    /**
     * The webViewGroup argument is not used, so a new TwitterAuth is made from the context alone
     * on each call.
     */
    @Override
    protected Auth createAuth(ViewGroup webViewGroup) {
        return new TwitterAuth(context);
    }
}
