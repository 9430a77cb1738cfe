/*
 * Sends an update request through AccountManagerImpl, either for a third-party account or for
 * push-notification settings, depending on the constructor used. The result goes to the caller's
 * callback unless cancel() has cleared it first. The returned message is kept so cancel can
 * withdraw the request.
 */
package com.tormerio.account.operation;

import android.os.Handler;

import com.tormerio.account.account.AccountManagerImpl;
import com.tormerio.account.api.tpaccount.ITPAccount;
import com.tormerio.commons.utils.HSLog;

import org.json.JSONObject;

public class AccountOperationUpdate extends AccountOperation {
	
	private ITPAccount tpAccount;
	/**
	 * Set only by the string constructor; the account constructor leaves it null.
	 */
	private String pushNotificationSettings;
	
	public AccountOperationUpdate(ITPAccount tpAccount){
		this.tpAccount = tpAccount;
	}
	
	public AccountOperationUpdate(String pushNotificationSettings) {
		this.pushNotificationSettings = pushNotificationSettings;
	}
	
	@Override
	public void start(Handler handler, IAccountOperationCallBack callBack) {
		
		// Stored in the field so cancel() can null it before the result arrives.
		this.callBack = callBack;
		
		AccountManagerImpl.IAccountRequestCallBack requestCallBack = new AccountManagerImpl.IAccountRequestCallBack() {
			@Override
			public void onRequestFinish(boolean success, String errorMessage, JSONObject bundle) {
				// lock on the operation itself, the callback field may have been cleared by cancel()
				synchronized(AccountOperationUpdate.this) {
					// Null means the operation was cancelled, and the result is dropped.
					if(AccountOperationUpdate.this.callBack != null) {
						HSLog.d(
								"\n************ notify Account CallBack ************" + 
								"\n Type : Update " +
								"\n suc : " + success +
								" \n error : " + errorMessage + 
								" \n bundle : " + bundle);
						AccountOperationUpdate.this.callBack.onOperationFinish(success, errorMessage, bundle);
					}
				}
			}
		};
		
		// Only one target is set per instance, so only one branch applies. If that target is null,
		// nothing is sent and the callback never fires.
		if(tpAccount != null) {
			message = AccountManagerImpl.getInstance().update(tpAccount, handler, requestCallBack);
		} else if(pushNotificationSettings != null) {
			message = AccountManagerImpl.getInstance().update(pushNotificationSettings, handler, requestCallBack);
		}
	}
}
