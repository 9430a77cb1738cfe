package com.tormerio.account.api.tpaccount;

import android.os.Handler;
import android.view.ViewGroup;

import org.json.JSONObject;

/**
 * Contract for one third-party account. It covers starting and cancelling authentication, clearing
 * stored data, reading id, token and user name, fetching extra account info, and registering
 * observers. TPAccount delivers the observers' events on the main looper.
 */
public interface ITPAccount {
    public interface ITPAccountObserver {
        void onTPAccountUpdated(HSTPAccountEvent event);
    }

    /**
     * TPAccount clears existing data before starting a new flow in this view group.
     */
    void startAuth(ViewGroup webViewGroup);

    void cancelAuth();

    void clearData();

    String getAccountId();

    String getToken();

    String getUserName();

    HSTPAccountManager.HSSocialType getSocialType();

    void fetchTPAccountInfo();

    JSONObject getTPAccountInfo();

    void setLastMediaTime(String lastMediaTime);

    void addObserver(ITPAccountObserver observer);

    void removeObserver(ITPAccountObserver observer);

    void setWorkingHandler(Handler workingHandler);

    /**
     * TPAccount stores this flag as 1 or 0.
     */
    void setClientVerified(boolean clientVerified);

}
