/*
 * Declares the contract for an authentication flow: how it is started, cancelled and revoked,
 * where its web view is placed, and which listener callbacks report success, failure and
 * revocation. IOAuthListener adds page-loading callbacks for flows that show a web page.
 */
package com.tormerio.account.tpaccount.auth;

import android.view.ViewGroup;

import com.tormerio.account.api.tpaccount.HSTPAccountManager;

public interface IAuth
{
	public enum AuthType
	{
		kAuthType_Unknown, kAuthType_Phone, kAuthType_Facebook, kAuthType_Twitter, kAuthType_Instagram, kAuthType_Instagram_BACKGROUND
	}

	public interface IAuthListener
	{
		public void onAuthSucceeded(IAuth auth);
		public void onAuthFailed(IAuth auth, String errorDesc);
		public void onAuthRevoked(IAuth auth);
	}

	/**
	 * Only listeners of this subtype receive the page-load calls sent by OAuth.
	 */
	public interface IOAuthListener extends IAuthListener
	{
		void onWebViewStartLoad(IAuth auth);

		void onWebViewFinishLoad(IAuth auth);

		void onWebViewFailedLoad(IAuth auth);
	}

	public void addAuthListener(IAuthListener observer);
	public void removeAuthListener(IAuthListener observer);
	public void setWebViewGroup(ViewGroup viewGroup);
	public void start();
	public void cancel();
	public void revoke();
	public HSTPAccountManager.HSSocialType getSocialType();
	AuthType getAuthType();
	String getToken();
}
