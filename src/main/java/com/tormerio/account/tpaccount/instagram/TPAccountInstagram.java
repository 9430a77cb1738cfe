/*
 * Instagram account type whose server login data (user ID, client ID and authorization code)
 * arrives through setServerAuthInfo and is sent back by getTPAccountInfo.
 */
package com.tormerio.account.tpaccount.instagram;

import android.content.Context;

import com.tormerio.account.api.tpaccount.HSTPAccountManager;
import com.tormerio.account.api.tpaccount.ITPAccountInstagram;
import com.tormerio.account.tpaccount.TPAccount;

import org.json.JSONException;
import org.json.JSONObject;

public class TPAccountInstagram extends TPAccount implements ITPAccountInstagram
{
	protected String code;
	protected String clientID;
	
	public TPAccountInstagram(Context context)
	{
		super(context);
	}

	@Override
	public void fetchTPAccountInfo()
	{
	}

	@Override
	protected void save()
	{
	}

	@Override
	public HSTPAccountManager.HSSocialType getSocialType()
	{
		return HSTPAccountManager.HSSocialType.INSTAGRAM;
	}

	/**
	 * userID becomes the inherited accountId, which is later sent as sid.
	 */
	@Override
	public void setServerAuthInfo(String userID, String clientID, String code) {
	    this.accountId = userID;
        this.clientID = clientID;
        this.code = code;		
	}

	/**
	 * sid, auth_code and lst_md_tm are added only when present. auth_client_id is always put, and
	 * a null clientID leaves that key out. Unlike the device and Google versions, a put failure
	 * still returns the partly filled object instead of null.
	 */
	public JSONObject getTPAccountInfo()
	{
		JSONObject jsonObject = new JSONObject();
		try {
			if (accountId != null)
			{
				jsonObject.put("sid", accountId);
			}
			jsonObject.put("acnt_typ", getSocialType().lowerCaseName());
			jsonObject.put("client_verified", clientVerified);
			if (code != null)
			{
				jsonObject.put("auth_code", code);
			}
            if (lastMediaTime != null)
            {
                jsonObject.put("lst_md_tm", lastMediaTime);
            }
            jsonObject.put("auth_client_id", clientID);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jsonObject;
	}
}
