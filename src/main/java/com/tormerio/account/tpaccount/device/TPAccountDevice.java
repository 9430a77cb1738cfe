/*
 * Treats the device itself as an account that is client-verified from construction. It has no
 * fetch or save step and builds its account info straight from the device ID.
 */
package com.tormerio.account.tpaccount.device;

import android.content.Context;

import com.tormerio.account.account.AccountManagerImpl;
import com.tormerio.account.api.tpaccount.HSTPAccountManager;
import com.tormerio.account.api.tpaccount.ITPAccountDevice;
import com.tormerio.account.tpaccount.TPAccount;

import org.json.JSONException;
import org.json.JSONObject;

public class TPAccountDevice extends TPAccount implements ITPAccountDevice
{
	public TPAccountDevice(Context context)
	{
		super(context);
		clientVerified = 1;
	}
	
	public HSTPAccountManager.HSSocialType getSocialType()
	{
		return HSTPAccountManager.HSSocialType.DEVICE;
	}

	public void fetchTPAccountInfo()
	{
	}

	@Override
	protected void save()
	{
	}
	
	/**
	 * Sends the device ID as sid, need_verify fixed at 0 and client_verified as set in the
	 * constructor. Returns null if any put throws.
	 */
	public JSONObject getTPAccountInfo()
	{
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("sid", AccountManagerImpl.getInstance().getDeviceID());
			jsonObject.put("acnt_typ", getSocialType().lowerCaseName());
			jsonObject.put("client_verified", clientVerified);
			jsonObject.put("need_verify", 0);
			
			return jsonObject;
			
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}
}
