/*
 * Runs phone-number verification in two server round trips on the working handler's thread.
 * setAuthMethods maps server auth types to request URLs. startAuth then picks a method, and
 * AuthRunnable asks the server for a code, stores the follow-up URL in authNextUrls and reports
 * PHONE_VERIFY_CODE_READY. verify runs VerifyCodeRunnable, which polls that follow-up URL until it
 * gets a token, a failure or a two-minute timeout. cancelAuth flags both runnables so their later
 * events are dropped, and clearData resets the state for a new attempt.
 */
package com.tormerio.account.tpaccount.phonenumber;

import android.content.Context;
import android.view.ViewGroup;

import com.tormerio.account.account.AccountManagerImpl;
import com.tormerio.account.api.tpaccount.HSTPAccountEvent;
import com.tormerio.account.api.tpaccount.HSTPAccountManager;
import com.tormerio.account.api.tpaccount.ITPAccountPhone;
import com.tormerio.account.tpaccount.TPAccount;
import com.tormerio.account.util.HttpJsonFetcher;
import com.tormerio.commons.utils.HSLog;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TPAccountPhone extends TPAccount implements ITPAccountPhone
{
	/**
	 * Total time the verify loop may keep polling while the server answers 205, measured from the
	 * first request.
	 */
	private static final long TIMEOUT_OF_VERIFY_RETRY = 120 * 1000; // 2min
	/**
	 * Lower bound on the wait between polls, and the value the interval is reset to after each
	 * verify loop ends.
	 */
	private static final long MIN_INTERVAL_OF_VERIFY_RETRY = 10 * 1000; // 10s

	/**
	 * Request-code URL per method, filled by setAuthMethods; a method with no entry counts as
	 * disabled.
	 */
	private HashMap<HSPhoneAuthType, String> authUrls = new HashMap<HSPhoneAuthType, String>();
	/**
	 * Verify URL per method, written by AuthRunnable from the server's authNextUrl and read by
	 * VerifyCodeRunnable.
	 */
	private HashMap<HSPhoneAuthType, String> authNextUrls = new HashMap<HSPhoneAuthType, String>();

	private String phoneNumber;
	private String accessToken;
	/**
	 * Kept as 0 or 1 because it is sent as a number in need_verify.
	 */
	private int needVerify;
	/**
	 * Filled only when the request-code response carries both targetAddr and verifyCode.
	 */
	private String targetAddr;
	private String verifyCode;
	/**
	 * Wait in milliseconds between verify polls. It starts at 0, so on the first run a 205 without
	 * retryPeriod is retried at once; after any loop it is 10000.
	 */
	private long intervalOfVerifyRequest;
	private String packageName;

	private VerifyCodeRunnable verifyCodeRunnable;
	private AuthRunnable authRunnable;

	public TPAccountPhone(Context context)
	{
		super(context);
	}

	public HSTPAccountManager.HSSocialType getSocialType()
	{
		return HSTPAccountManager.HSSocialType.PHONE;
	}

    @Override
    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }
    
	public void setPhoneNumber(String phoneNumber)
	{
		this.phoneNumber = phoneNumber;
	}

	/**
	 * Replaces the URL map entirely. Unknown auth_type values are ignored, and an entry missing
	 * either key is logged and skipped. A repeated type keeps its last URL.
	 */
	public void setAuthMethods(JSONArray json)
	{
		authUrls = new HashMap<HSPhoneAuthType, String>();

		for (int i = 0; i < json.length(); i++)
		{
			try
			{
				JSONObject authTypeJson = json.getJSONObject(i);

				String authType = authTypeJson.getString("auth_type");
				String authUrl = authTypeJson.getString("auth_url");

				if (authType.equals("sms"))
				{
					authUrls.put(HSPhoneAuthType.SMS_MT, authUrl);
				}
				else if (authType.equals("upsms"))
				{
					authUrls.put(HSPhoneAuthType.SMS_MO, authUrl);
				}
				else if (authType.equals("upmms"))
				{
					authUrls.put(HSPhoneAuthType.MMS_MO, authUrl);
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
	}
	
    private HSPhoneAuthType phoneAuthType;
	/**
	 * An explicit choice here overrides the automatic pick in startAuth, even for a method with no
	 * configured URL, which then fails with GetVerifyCodeFailed.
	 */
	public void setPhoneAuthType(HSPhoneAuthType type)
	{
	    phoneAuthType = type;
	}
	public HSPhoneAuthType getPhoneAuthType()
	{
	    return phoneAuthType;
	}
    @Override
    public boolean isPhoneAuthTypeEnabled(HSPhoneAuthType type) {
        return authUrls.get(type) != null;
    }
	
	/**
	 * Uses the current phoneAuthType. If no verify URL was stored for it by a successful
	 * request-code step, the check fails with AuthFailed.
	 */
	public void verify(String code)
	{
	    verify(phoneAuthType, code);
	}

	private void verify(HSPhoneAuthType authType, String code)
	{
		// A new runnable replaces the previous reference, so cancelAuth only reaches the latest
		// verify attempt.
		verifyCodeRunnable = new VerifyCodeRunnable();
		verifyCodeRunnable.verifyCode = code;
		getWorkingHandler().post(verifyCodeRunnable);
	}

	public String getVerifyCode()
	{
		return verifyCode;
	}

	public String getVerifyAddr()
	{
		return targetAddr;
	}

	public void setNeedVerify(boolean needVerify)
	{
		this.needVerify = needVerify ? 1 : 0;
	}

	@Override
	protected void save()
	{
	}

	/**
	 * sid is the phone number, and need_verify and client_verified are numeric flags. auth_token
	 * appears only after a verify that returned 200.
	 */
	@Override
	public JSONObject getTPAccountInfo()
	{
		JSONObject jsonObject = new JSONObject();
		try
		{
			jsonObject.put("acnt_typ", "phone");
			jsonObject.put("need_verify", needVerify);
			jsonObject.put("client_verified", clientVerified);
			jsonObject.put("sid", phoneNumber);
			if (accessToken != null)
			{
				jsonObject.put("auth_token", accessToken);
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		return jsonObject;
	}

	@Override
	public void fetchTPAccountInfo()
	{

	}

	@Override
	public void startAuth(ViewGroup activity)
	{
		startAuth();
	}

	/**
	 * An explicitly set type wins. Otherwise the first enabled method in the order SMS_MT, SMS_MO,
	 * MMS_MO is chosen and remembered. Example: with only upsms and upmms configured, SMS_MO is
	 * picked. With none, UnsupportedOperationException is thrown on the caller's thread.
	 */
	private void startAuth()
	{
		if (phoneAuthType != null)
		{
		    startAuthInternal(phoneAuthType);
		}
		else if (authUrls.get(HSPhoneAuthType.SMS_MT) != null)
		{
		    phoneAuthType = HSPhoneAuthType.SMS_MT;
		    startAuthInternal(HSPhoneAuthType.SMS_MT);
		}
		else if (authUrls.get(HSPhoneAuthType.SMS_MO) != null)
		{
		    phoneAuthType = HSPhoneAuthType.SMS_MO;
		    startAuthInternal(HSPhoneAuthType.SMS_MO);
		}
		else if (authUrls.get(HSPhoneAuthType.MMS_MO) != null)
		{
		    phoneAuthType = HSPhoneAuthType.MMS_MO;
		    startAuthInternal(HSPhoneAuthType.MMS_MO);
		}
		else
		{
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Only sets flags. A request already in flight still completes, but its events are no longer
	 * delivered, and the verify loop exits at its next check.
	 */
	@Override
	public synchronized void cancelAuth()
	{
		if (verifyCodeRunnable != null)
		{
			verifyCodeRunnable.setNeedStopPendingRequest(true);
		}
		if (authRunnable != null)
		{
			authRunnable.setNeedStopPendingRequest(true);
		}
	}

	/**
	 * Resets every field listed for a new attempt, while packageName is kept. Dropping the
	 * runnable references means a later cancelAuth cannot reach requests already posted.
	 */
	@Override
	public void clearData()
	{
		authUrls.clear();
		authNextUrls.clear();
		phoneNumber = null;
		accessToken = null;
		needVerify = 0;
		targetAddr = null;
		verifyCode = null;
		intervalOfVerifyRequest = 0;
		verifyCodeRunnable = null;
		authRunnable = null;
		phoneAuthType = null;
	}

	/**
	 * Requests a verification code for one method on the working handler's thread; its events are
	 * dropped once its stop flag is set.
	 */
	private class AuthRunnable implements Runnable
	{

		private boolean needStopPendingRequest;

		public HSPhoneAuthType authType;

		@Override
		public void run()
		{
			sendRequestGetVerifyCode(authType);
		}

		private void sendRequestGetVerifyCode(HSPhoneAuthType authenticationType)
		{
			String getVerifyCodeUrl = authUrls.get(authenticationType);
			// A method with no configured URL fails at once without a network call.
			if (getVerifyCodeUrl == null)
			{
				notifyEvent(HSTPAccountEvent.HSTPAccountEventType.AUTH_FAILED, "GetVerifyCodeFailed");
				return;
			}

			try
			{
				JSONObject jsonObject = new JSONObject();
				// A missing package name is sent as an empty string.
				jsonObject.put("bundleId", (packageName != null ? packageName : ""));
				jsonObject.put("accountName", phoneNumber);
				jsonObject.put("deviceId", AccountManagerImpl.getInstance().getDeviceID());
				jsonObject.put("deviceToken", AccountManagerImpl.getInstance().deviceToken());
				jsonObject.put("platform", "Android");

				HSLog.i(String.format("sendRequestGetVerifyCode(%s,%s) json=%s", phoneNumber, authenticationType.toString(), jsonObject.toString()));

				JSONObject json = HttpJsonFetcher.fetch(getVerifyCodeUrl, jsonObject);

				if (json == null)
				{
					notifyEvent(HSTPAccountEvent.HSTPAccountEventType.AUTH_FAILED, "GetVerifyCodeFailed");
					return;
				}

				HSLog.i(String.format("sendRequestGetVerifyCode(%s,%s) response=%s", phoneNumber, authenticationType.toString(), json.toString()));

				JSONObject result = json.getJSONObject("result");

				int statusCode = result.getInt("statusCode");
				// 200 and 406 are both treated as success. Any other status, a null response, a
				// missing field or any exception reports GetVerifyCodeFailed.
				switch (statusCode)
				{
				case 200:
				case 406:
				{
					JSONObject data = json.getJSONObject("data");
					// Stored for the verify step. A missing authNextUrl throws and ends as
					// GetVerifyCodeFailed.
					authNextUrls.put(authenticationType, data.getString("authNextUrl"));
					if (data.has("verifyCode") && data.has("targetAddr"))
					{
						targetAddr = data.getString("targetAddr");
						verifyCode = data.getString("verifyCode");
					}
					notifyEvent(HSTPAccountEvent.HSTPAccountEventType.PHONE_VERIFY_CODE_READY, null);    // 获取验证码成功
					break;
				}
				default:
					notifyEvent(HSTPAccountEvent.HSTPAccountEventType.AUTH_FAILED, "GetVerifyCodeFailed");
					break;
				}
			}
			catch (Exception e)
			{
				notifyEvent(HSTPAccountEvent.HSTPAccountEventType.AUTH_FAILED, "GetVerifyCodeFailed");
				e.printStackTrace();
			}
		}

		/**
		 * Synchronized because the flag is set from cancelAuth's thread and read on the working
		 * thread.
		 */
		public synchronized boolean isNeedStopPendingRequest()
		{
			return needStopPendingRequest;
		}

		public synchronized void setNeedStopPendingRequest(boolean needStopPendingRequest)
		{
			this.needStopPendingRequest = needStopPendingRequest;
		}

		/**
		 * Every event this runnable raises passes through this gate, so a cancelled request stays
		 * silent.
		 */
		protected void notifyEvent(HSTPAccountEvent.HSTPAccountEventType eventType, String errorInfo)
		{
			if (isNeedStopPendingRequest())
			{
				return;
			}

			TPAccountPhone.this.notifyEvent(eventType, errorInfo);
		}

	}

	private void startAuthInternal(HSPhoneAuthType authType)
	{
		authRunnable = new AuthRunnable();
		// The type is fixed before posting, so later changes to phoneAuthType do not affect this
		// request.
		authRunnable.authType = authType;
		getWorkingHandler().post(authRunnable);
	}

	/**
	 * Checks the entered code against the verify URL and polls while the server reports the result
	 * as pending. The method is read from phoneAuthType when the runnable runs, not when it is
	 * posted.
	 */
	private class VerifyCodeRunnable implements Runnable
	{

		private boolean needStopPendingRequest;

		public String verifyCode;

		@Override
		public void run()
		{
			doAuthentication(phoneNumber, phoneAuthType, verifyCode);
		}

		private void doAuthentication(String phoneNumber, HSPhoneAuthType authenticationType, String verifyCode)
		{
			HSLog.d("doAuthentication(" + phoneNumber + "," + authenticationType + ")");

			long startStamp = System.currentTimeMillis();
			// sendRequestVerify returns true only for a 205; every other outcome has already
			// raised its own event and ends the loop. Example: with a 10 s interval, polls go out
			// at about 0, 10, 20 s and so on, and the first 205 that arrives after the 120 s mark
			// raises TimeOut instead of sleeping.
			while (sendRequestVerify(phoneNumber, authenticationType, verifyCode))
			{
				HSLog.d("doAuthentication(), needStopPendingRequest=" + isNeedStopPendingRequest() + ", isTimeout="
						+ (System.currentTimeMillis() - startStamp > TIMEOUT_OF_VERIFY_RETRY));
				if (isNeedStopPendingRequest())
				{
					break;
				}
				else if (System.currentTimeMillis() - startStamp > TIMEOUT_OF_VERIFY_RETRY)
				{
					notifyEvent(HSTPAccountEvent.HSTPAccountEventType.AUTH_FAILED, "TimeOut");
					break;
				}
				else
				{
					try
					{
						// An interrupted sleep is logged, and the loop polls again at once.
						Thread.sleep(intervalOfVerifyRequest);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
			}
			// Resets the wait so the next verify call does not start with a long server period
			// left from this run.
			intervalOfVerifyRequest = MIN_INTERVAL_OF_VERIFY_RETRY;
			HSLog.d("doAuthentication(), end");
		}

		protected boolean sendRequestVerify(String phoneNumber, HSPhoneAuthType authenticationType, String verifyCode)
		{
			HSLog.i("sendRequestVerify()," + phoneNumber + "," + authenticationType + ")");

			// Present only after a successful request-code step for the same method.
			String urlVerify = authNextUrls.get(authenticationType);
			if (urlVerify == null)
			{
				HSLog.i("sendRequestVerifySms(), urlVerifySms is null");
				notifyEvent(HSTPAccountEvent.HSTPAccountEventType.AUTH_FAILED, "AuthFailed");
				return false;
			}
			try
			{
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("verifyCode", verifyCode);
				jsonObject.put("bundleId", (packageName != null ? packageName : ""));
				jsonObject.put("accountName", phoneNumber);
				jsonObject.put("deviceId", AccountManagerImpl.getInstance().getDeviceID());
				jsonObject.put("deviceToken", AccountManagerImpl.getInstance().deviceToken());
				jsonObject.put("platform", "Android");

				HSLog.i("sendRequestVerify(), request sent");

				JSONObject json = HttpJsonFetcher.fetch(urlVerify, jsonObject);
				if (json == null)
				{
					notifyEvent(HSTPAccountEvent.HSTPAccountEventType.AUTH_FAILED, "NetworkError");
					return false;
				}
				else
				{
					HSLog.i("sendRequestVerify(), response received");
				}

				JSONObject result = json.getJSONObject("result");
				JSONObject data = null;

				int statusCode = result.getInt("statusCode");
				switch (statusCode)
				{
				case 200:
				{
					data = json.getJSONObject("data");
					// The token is kept in accessToken and sent later as auth_token by
					// getTPAccountInfo.
					accessToken = data.getString("authToken");
					notifyEvent(HSTPAccountEvent.HSTPAccountEventType.AUTH_SUCCEEDED, null);
					return false;
				}
				case 205:
				{
					// verification still pending; retry after the server's period, but never sooner than the minimum
					data = json.getJSONObject("data");
					if (data.has("retryPeriod"))
					{
						intervalOfVerifyRequest = data.getLong("retryPeriod");
						// Example: a retryPeriod of 3000 becomes 10000, while 30000 stays 30000.
						// Without retryPeriod the previous interval is kept.
						intervalOfVerifyRequest = intervalOfVerifyRequest > MIN_INTERVAL_OF_VERIFY_RETRY ? intervalOfVerifyRequest : MIN_INTERVAL_OF_VERIFY_RETRY;
					}
					return true;
				}
				// 403, 408 and 409 map to WrongVerifyCode, TimeOut and WrongNumber; all other
				// codes give AuthFailed.
				case 403:
				{
					notifyEvent(HSTPAccountEvent.HSTPAccountEventType.AUTH_FAILED, "WrongVerifyCode");
					return false;
				}
				case 408:
				{
					notifyEvent(HSTPAccountEvent.HSTPAccountEventType.AUTH_FAILED, "TimeOut");
					return false;
				}
				case 409:
				{
					notifyEvent(HSTPAccountEvent.HSTPAccountEventType.AUTH_FAILED, "WrongNumber");
					return false;
				}
				default:
				{
					notifyEvent(HSTPAccountEvent.HSTPAccountEventType.AUTH_FAILED, "AuthFailed");
					return false;
				}
				}
			}
			catch (Exception e)
			{
				// Missing result, data or authToken fields also end here as AuthFailed, which
				// stops the polling loop.
				notifyEvent(HSTPAccountEvent.HSTPAccountEventType.AUTH_FAILED, "AuthFailed");
				e.printStackTrace();
				return false;
			}
		}

		public synchronized boolean isNeedStopPendingRequest()
		{
			return needStopPendingRequest;
		}

		public synchronized void setNeedStopPendingRequest(boolean needStopPendingRequest)
		{
			this.needStopPendingRequest = needStopPendingRequest;
		}

		/**
		 * Shared gate for this runnable's events, so nothing is reported after cancelAuth sets the
		 * flag.
		 */
		protected void notifyEvent(HSTPAccountEvent.HSTPAccountEventType eventType, String errorInfo)
		{
			if (isNeedStopPendingRequest())
			{
				return;
			}

			TPAccountPhone.this.notifyEvent(eventType, errorInfo);
		}
	}


}
