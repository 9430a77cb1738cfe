/*
 * Google account type, client-verified from construction, whose identity is the email given
 * through setEmail. Fetch and save do nothing.
 */
package com.tormerio.account.tpaccount.google;

import android.content.Context;

import com.tormerio.account.api.tpaccount.HSTPAccountManager;
import com.tormerio.account.api.tpaccount.ITPAccountGoogle;
import com.tormerio.account.tpaccount.TPAccount;

import org.json.JSONException;
import org.json.JSONObject;

public class TPAccountGoogle extends TPAccount implements ITPAccountGoogle
{
	protected String gmail;

	public TPAccountGoogle(Context context)
	{
		super(context);
		clientVerified = 1;
	}

	@Override
	public HSTPAccountManager.HSSocialType getSocialType()
	{
		return HSTPAccountManager.HSSocialType.GOOGLE;
	}

	@Override
	public void fetchTPAccountInfo()
	{
	}
	public void setEmail(String email)
	{
		gmail = email;
	}

	@Override
	protected void save()
	{
	}
	
	/**
	 * sid is the stored email, so without setEmail the value is null, and JSONObject.put with a
	 * null value removes the key. lst_md_tm is added only when a last media time exists. Returns
	 * null if a put throws.
	 */
	public JSONObject getTPAccountInfo()
	{
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("acnt_typ", "google");
			jsonObject.put("client_verified", clientVerified);
			jsonObject.put("sid", gmail);
			if (lastMediaTime != null)
			{
				jsonObject.put("lst_md_tm", lastMediaTime);
			}
			
			return jsonObject;
			
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}
}
