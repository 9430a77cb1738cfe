/*
 * Holds the shared state and listener plumbing for one authentication attempt, while subclasses
 * supply start, cancel and the social type. Listeners are kept in one list. Subclasses report the
 * outcome through notifySuccess or notifyFailureWithError, which call each non-null listener in
 * turn.
 */
package com.tormerio.account.tpaccount.auth;

import android.content.Context;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Map;

public abstract class Auth implements IAuth
{
	protected Context context;
	protected ArrayList<IAuthListener> authListener;
	protected String token;
	protected Map<String, ?> config;
	protected ViewGroup webViewGroup;
	protected AuthType authType;

	public Auth(Context context)
	{
		this.context = context;
		authListener = new ArrayList<IAuthListener>();
	}

	public void addAuthListener(IAuthListener observer)
	{
		authListener.add(observer);
	}

	public void removeAuthListener(IAuthListener observe)
	{
		authListener.remove(observe);
	}

	@Override
	public void setWebViewGroup(ViewGroup viewGroup)
	{
		this.webViewGroup = viewGroup;
	}
	
	/**
	 * Does nothing here, and nothing in this class raises onAuthRevoked.
	 */
	public void revoke()
	{
	}

	public AuthType getAuthType()
	{
		return authType;
	}

	public String getToken()
	{
		return token;
	}

	public void notifySuccess()
	{
		// Null entries are skipped. A copy is walked, so a listener may remove itself from inside
		// its callback, as TPAccount does.
		for (IAuthListener listener : new ArrayList<IAuthListener>(authListener))
		{
			if (null != listener)
			{
				listener.onAuthSucceeded(this);
			}
		}
	}

	/**
	 * Uses the same copy-and-skip-null walk as notifySuccess and passes the error text unchanged
	 * to each listener.
	 */
	public void notifyFailureWithError(String errorDesc)
	{
		for (IAuthListener listener : new ArrayList<IAuthListener>(authListener))
		{
			if (null != listener)
			{
				listener.onAuthFailed(this, errorDesc);
			}
		}
	}
}
