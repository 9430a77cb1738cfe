/*
 * Base for each third-party account. startAuth clears old data and starts the Auth that a subclass
 * builds in createAuth. IAuth callbacks then store the token, call the subclass's save and
 * broadcast an HSTPAccountEvent. Events go through a private notification center and are posted
 * onto the main looper, so observers always run there. Observers are wrapped in notification
 * observers, and a map keeps each wrapper so it can be unregistered later. A working Handler is
 * created on demand unless one is supplied.
 */
package com.tormerio.account.tpaccount;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.v4.util.ArrayMap;
import android.view.ViewGroup;

import com.tormerio.account.api.tpaccount.HSTPAccountEvent;
import com.tormerio.account.api.tpaccount.ITPAccount;
import com.tormerio.account.tpaccount.auth.Auth;
import com.tormerio.account.tpaccount.auth.IAuth;
import com.tormerio.account.util.FlurryRecorder;
import com.tormerio.commons.notificationcenter.HSNotificationCenter;
import com.tormerio.commons.notificationcenter.INotificationObserver;
import com.tormerio.commons.utils.HSBundle;

import org.json.JSONObject;

public abstract class TPAccount implements ITPAccount, IAuth.IAuthListener {

    public static String HS_NOTIFICATION_TPACCOUNT_UPDATE = "hs.tpaccount.ACCOUNT_UPDATE";
    public static String HS_NOTIFICATION_TPACCOUNT_UPDATE_PARAM_EVENT_OBJECT = "TPACCOUNT_EVENT";

    /**
     * Keys are the caller's observers and values are the wrappers registered with tpAccountNC.
     * removeObserver needs this to find the same wrapper again.
     */
    private ArrayMap<ITPAccountObserver, INotificationObserver> observerMap;

    protected Auth auth;
    protected Context context;
    protected String accountId;
    protected String token;
    protected String lastMediaTime;
    protected String userName;
    /**
     * 1 when verified and 0 otherwise, as set by setClientVerified.
     */
    protected int clientVerified;

    private Handler workingHandler;
    private HSNotificationCenter tpAccountNC;

    public TPAccount(Context context) {
        this.context = context;
        tpAccountNC = new HSNotificationCenter();
        observerMap = new ArrayMap<>();
    }

    /**
     * The default returns null, so startAuth only clears data unless a subclass supplies an Auth.
     */
    protected Auth createAuth(ViewGroup webViewGroup) {
        return null;
    }

    /**
     * Called from onAuthSucceeded after the new token is set, so it persists the fresh value.
     */
    protected abstract void save();

    public void setClientVerified(boolean clientVerified) { this.clientVerified = clientVerified ? 1 : 0;}

    @Override
    public void startAuth(ViewGroup webViewGroup) {
    	// Runs first so a previous flow is revoked and detached and the old id, token and name are
    	// gone before the new flow starts.
    	clearData();
        auth = createAuth(webViewGroup);
        if(auth != null){
            // Registered before start() so no result is missed.
            auth.addAuthListener(this);
            auth.setWebViewGroup(webViewGroup);
            auth.start();
        }
    }

    @Override
    public void cancelAuth() {
        if(auth != null){
            // Revokes first, then detaches this listener so the old flow reports nothing more. The
            // auth reference itself is kept.
            auth.revoke();
            auth.removeAuthListener(this);
        }
    }

    @Override
    public void clearData() {
        // Stops any running flow before the fields are cleared. clientVerified is left unchanged.
        cancelAuth();
        
        token = null;
        accountId = null;
        lastMediaTime = null;
        userName = null;
    }

    public Auth getAuth() {
        return auth;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getToken() {
        return token;
    }

    public String getUserName() {
        return userName;
    }

    @Override
    public JSONObject getTPAccountInfo() {
        return null;
    }

    @Override
    public void setLastMediaTime(String lastMediaTime) {
        this.lastMediaTime = lastMediaTime;
    }

    @Override
    public synchronized void addObserver(final ITPAccountObserver observer) {
        // Wraps the caller's observer. It pulls the event out of the bundle under the event key
        // and passes it on.
        INotificationObserver obs = new INotificationObserver() {
            @Override
            public void onReceive(String eventName, HSBundle notification) {
                HSTPAccountEvent event = (HSTPAccountEvent) notification.getObject(HS_NOTIFICATION_TPACCOUNT_UPDATE_PARAM_EVENT_OBJECT);
                observer.onTPAccountUpdated(event);
            }
        };
        tpAccountNC.addObserver(HS_NOTIFICATION_TPACCOUNT_UPDATE, obs);
        observerMap.put(observer, obs);
    }

    @Override
    public synchronized void removeObserver(ITPAccountObserver observer) {
        // Looks up the wrapper made in addObserver, since the notification center knows only the
        // wrapper.
        INotificationObserver obs = observerMap.get(observer);
        tpAccountNC.removeObserver(HS_NOTIFICATION_TPACCOUNT_UPDATE, obs);
        observerMap.remove(observer);
    }

    @Override
    public void onAuthSucceeded(IAuth auth) {
        // The token is set before save() so it gets persisted. The listener is removed so this
        // flow reports nothing more, and the event is sent last.
        this.token = auth.getToken();
        save();
        auth.removeAuthListener(this);
        notifyEvent(HSTPAccountEvent.HSTPAccountEventType.AUTH_SUCCEEDED, null);
    }

    @Override
    public void onAuthFailed(IAuth auth, String errorMsg) {
        auth.removeAuthListener(this);
        notifyEvent(HSTPAccountEvent.HSTPAccountEventType.AUTH_FAILED, errorMsg);
    }

    @Override
    public void onAuthRevoked(IAuth auth) {
        // A revoked auth wipes the account data and also cancels the flow again through clearData.
        clearData();
    }

    /**
     * Success and failure are recorded for analytics right away on the calling thread. The event
     * itself is built and sent on the main thread. errorDesc is null for success.
     */
    protected void notifyEvent(final HSTPAccountEvent.HSTPAccountEventType type, final String errorDesc){
        if(type == HSTPAccountEvent.HSTPAccountEventType.AUTH_SUCCEEDED){
            FlurryRecorder.addTPAccountAuthSucceededFlurry(this.getSocialType());
        }else if (type == HSTPAccountEvent.HSTPAccountEventType.AUTH_FAILED){
            FlurryRecorder.addTPAccountAuthFailedFlurry(this.getSocialType());
        }

        // Posting defers delivery, so observers run after the current call returns, even when it
        // already runs on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                HSTPAccountEvent event = new HSTPAccountEvent(type, TPAccount.this, errorDesc);
                HSBundle bundle = new HSBundle();
                bundle.putObject(HS_NOTIFICATION_TPACCOUNT_UPDATE_PARAM_EVENT_OBJECT, event);
                tpAccountNC.sendNotificationOnMainLooper(HS_NOTIFICATION_TPACCOUNT_UPDATE, bundle);
            }
        });
    }

    public void setWorkingHandler(Handler workingHandler) {
        this.workingHandler = workingHandler;
    }

    /**
     * Created lazily on a dedicated HandlerThread named after the subclass, such as
     * "TPAccountFacebook - executor". That thread is started and kept for later calls.
     */
    public Handler getWorkingHandler() {
        if (workingHandler == null) {
            HandlerThread handlerThread = new HandlerThread(getClass().getSimpleName() + " - executor");
            handlerThread.start();
            workingHandler = new Handler(handlerThread.getLooper());
        }
        return workingHandler;
    }

}
