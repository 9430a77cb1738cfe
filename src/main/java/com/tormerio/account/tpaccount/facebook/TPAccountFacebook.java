/*
 * Facebook account type: reports the FACEBOOK social type and supplies a FacebookAuth as its
 * authentication flow, with empty fetch and save.
 */
package com.tormerio.account.tpaccount.facebook;

import android.content.Context;
import android.view.ViewGroup;

import com.tormerio.account.api.tpaccount.HSTPAccountManager;
import com.tormerio.account.api.tpaccount.ITPAccountFacebook;
import com.tormerio.account.tpaccount.TPAccount;
import com.tormerio.account.tpaccount.auth.Auth;

/**
 * Facebook TPAccount
 */
public class TPAccountFacebook extends TPAccount implements ITPAccountFacebook
{
	public TPAccountFacebook(Context context)
	{
		super(context);
	}

	@Override
	public HSTPAccountManager.HSSocialType getSocialType()
	{
		return HSTPAccountManager.HSSocialType.FACEBOOK;
	}

	@Override
	public void fetchTPAccountInfo()
	{
	}

	@Override
	protected void save()
	{
	}

	/**
	 * The web view group is not passed on; the new FacebookAuth receives only the context.
	 */
	@Override
	protected Auth createAuth(ViewGroup webViewGroup)
	{
		return new FacebookAuth(context);
	}
}
