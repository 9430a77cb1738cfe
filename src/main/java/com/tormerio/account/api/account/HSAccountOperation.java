/*
 * Declares an account operation that a caller runs with start, passing a Handler and a callback,
 * and can stop with cancel. The callback gets a success flag, an error string and the response
 * JSON.
 */
package com.tormerio.account.api.account;

import android.os.Handler;

import org.json.JSONObject;

public abstract class HSAccountOperation {

	public interface IAccountOperationCallBack {
		public void onOperationFinish(boolean isSuccess, String error, JSONObject responseObject);
	}

	public abstract void start(Handler handler, IAccountOperationCallBack callBack);

	public abstract void cancel();


}
