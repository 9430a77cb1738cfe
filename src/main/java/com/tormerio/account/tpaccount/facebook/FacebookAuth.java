/*
 * An Auth subclass in which start and cancel do nothing and getSocialType returns null. Nothing
 * here calls the notify methods.
 */
package com.tormerio.account.tpaccount.facebook;

import android.content.Context;

import com.tormerio.account.api.tpaccount.HSTPAccountManager;
import com.tormerio.account.tpaccount.auth.Auth;

public class FacebookAuth extends Auth
{
	public FacebookAuth(Context context)
	{
		super(context);
	}

	@Override
	public void start()
	{
	}

	@Override
	public void cancel()
	{
	}

	@Override
	public HSTPAccountManager.HSSocialType getSocialType()
	{
		return null;
	}
}
