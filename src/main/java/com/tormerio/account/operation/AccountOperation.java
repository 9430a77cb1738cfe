package com.tormerio.account.operation;

import android.os.Handler;
import android.os.Message;

import com.tormerio.account.account.AccountManagerImpl;
import com.tormerio.account.api.account.HSAccountOperation;

/**
 * Base operation; start does nothing here, and subclasses set callBack and message.
 */
public class AccountOperation extends HSAccountOperation {
    public IAccountOperationCallBack callBack;
    public Message message;

    @Override
    public void start(Handler handler, IAccountOperationCallBack callBack) {
    }

    @Override
    public synchronized void cancel() {
        // Cleared under the operation lock that the request callbacks take, before the request is
        // cancelled, so subclasses that check it drop a late result.
        callBack = null;
        AccountManagerImpl.getInstance().cancelRequest(message);
    }
}
