/*
 * Sends an authentication request for one third-party account through AccountManagerImpl. The
 * result goes to the caller's callback unless cancel() has cleared it first. start stores the
 * callback, wraps it in a request callback that checks the field under the operation's lock, and
 * keeps the returned message so cancel can withdraw the request.
 */
package com.tormerio.account.operation;

import android.os.Handler;

import com.tormerio.account.account.AccountManagerImpl;
import com.tormerio.account.api.tpaccount.ITPAccount;
import com.tormerio.commons.utils.HSLog;

import org.json.JSONObject;

public class AccountOperationAuth extends AccountOperation {
    private ITPAccount tpAccount;

    public AccountOperationAuth(ITPAccount tpAccount){
    	this.tpAccount = tpAccount;
    }
	
    @Override
    public void start(Handler handler, IAccountOperationCallBack callBack) {
    	
    	// The callback is stored in the field rather than captured, so cancel() can null it and
    	// stop delivery.
    	this.callBack = callBack;
    	
    	AccountManagerImpl.IAccountRequestCallBack requestCallBack = new AccountManagerImpl.IAccountRequestCallBack() {
			@Override
			public void onRequestFinish(boolean success, String errorMessage,
					JSONObject bundle) {
				// lock on the operation itself, the callback field may have been cleared by cancel()
				synchronized(AccountOperationAuth.this) {
					// A null field here means cancel() ran first, and the result is dropped.
					if(AccountOperationAuth.this.callBack != null) {
						HSLog.d(
								"\n************ notify Account CallBack ************" + 
								"\n Type : Auth " +
								"\n suc : " + success +
								" \n error : " + errorMessage + 
								" \n bundle : " + bundle);
						AccountOperationAuth.this.callBack.onOperationFinish(success, errorMessage, bundle);
					}
				}
			}
		};
		
		// With no account, no request is made, message stays null and the callback is never
		// called.
		if(tpAccount != null){
			// cancel() uses this message to find and cancel the pending request.
			message = AccountManagerImpl.getInstance().auth(tpAccount, handler, requestCallBack);
		}
    }
}
