/*
 * Adds web-view load notifications to Auth for page-based flows.
 */
package com.tormerio.account.tpaccount.auth;

import android.content.Context;

public abstract class OAuth extends Auth
{
	public OAuth(Context context)
	{
		super(context);
	}

	/**
	 * Plain IAuthListener entries are skipped. The list itself is walked rather than a copy, so a
	 * listener must not add or remove listeners from inside these callbacks.
	 */
	protected void notifyWebViewStartLoad()
	{
		for (IAuthListener listener : authListener)
		{
			if (null != listener && listener instanceof IOAuthListener)
			{
				((IOAuthListener) listener).onWebViewStartLoad(this);
			}
		}
	}

	protected void notifyWebViewFinishLoad()
	{
		for (IAuthListener listener : authListener)
		{
			if (null != listener && listener instanceof IOAuthListener)
			{
				((IOAuthListener) listener).onWebViewFinishLoad(this);
			}
		}
	}

	protected void notifyWebViewFailedLoad()
	{
		for (IAuthListener listener : authListener)
		{
			if (null != listener && listener instanceof IOAuthListener)
			{
				((IOAuthListener) listener).onWebViewFailedLoad(this);
			}
		}
	}
}
