/*
 * Keeps one account session for the app in step with a remote account service by sign-in, logout,
 * bind, unbind, validate, update and re-auth calls. Public methods do no network work themselves:
 * they queue a tagged Message on one background HandlerThread, and the matching handle method
 * there builds a JSON body, posts it synchronously and reads the meta code and error type from the
 * reply. Results reach callers in one of two ways: as named notifications through
 * HSGlobalNotificationCenter, or, for update and auth, through an IAccountRequestCallBack posted
 * to a Handler. The mainAccount field, the registered request processers and a set of
 * SharedPreferences entries are shared between caller threads and the worker. Those entries hold
 * the device UUID, the server time offset and snapshots of the last account and device info the
 * server accepted.
 */
package com.tormerio.account.account;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.tormerio.account.api.account.HSAccountManager;
import com.tormerio.account.api.account.HSAccountOperation;
import com.tormerio.account.api.account.HSMainAccount;
import com.tormerio.account.api.account.HSSubAccount;
import com.tormerio.account.api.tpaccount.HSTPAccountManager;
import com.tormerio.account.api.tpaccount.ITPAccount;
import com.tormerio.account.operation.AccountOperationAuth;
import com.tormerio.account.operation.AccountOperationUpdate;
import com.tormerio.account.tpaccount.TPAccountManagerImpl;
import com.tormerio.account.tpaccount.phonenumber.TPAccountPhone;
import com.tormerio.account.util.FlurryRecorder;
import com.tormerio.app.framework.HSApplication;
import com.tormerio.app.push.HSPushMgr;
import com.tormerio.commons.config.HSConfig;
import com.tormerio.commons.connection.HSServerAPIConnection;
import com.tormerio.commons.connection.httplib.HttpRequest;
import com.tormerio.commons.notificationcenter.HSGlobalNotificationCenter;
import com.tormerio.commons.notificationcenter.INotificationObserver;
import com.tormerio.commons.utils.HSBundle;
import com.tormerio.commons.utils.HSLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton reached through getInstance; the private constructor starts the worker
 * thread and loads the stored main account, so the first getInstance call does that setup.
 */
@SuppressLint({ "InlinedApi", "NewApi" })
public class AccountManagerImpl extends HSAccountManager {
    // Created lazily under the class lock in getInstance and never replaced afterwards.
    private static AccountManagerImpl instance;
    // Current main account, shared by caller threads and the worker thread. It is loaded once at
    // construction, then replaced as a whole by sign-in, bind, unbind and any successful validate
    // or update reply that carries account data.
    private MainAccount mainAccount;
    // Application context taken when the instance is built; every SharedPreferences call below
    // goes through it, using the package name as the file name.
    private Context context = HSApplication.getContext();
    // Constants from here to KEY_USER_NAME are field names inside request and response JSON
    // bodies.
    private static final String KEY_SID                 = "sid";
    private static final String KEY_ACCOUNT_TYPE        = "acnt_typ";
    private static final String KEY_LOCATION_SET        = "dvc_lctn_set";
    private static final String KEY_LOCALE              = "locl";
    private static final String KEY_DEVICE_TYPE         = "dvc_typ";
    private static final String KEY_DEVICE_ID           = "dvc_id";
    private static final String KEY_ENABLE_FEATURE      = "enbl_ftur";
    private static final String KEY_SEGMENT             = "usr_seg";
    private static final String KEY_RESTRICT_USER       = "restrct_usr";
    private static final String KEY_APP_VERSION         = "app_vrsn";
    private static final String KEY_APP_GROUP           = "app_grp";
    private static final String KEY_DEVICE_TIMEZONE     = "dvc_tzone";
    private static final String KEY_DEVICE_OS_VERSION   = "dvc_os_vrsn";
    private static final String KEY_DEVICE_TOKEN        = "dvc_tkn";
    private static final String KEY_APP_ID              = "app_id";
    private static final String KEY_ACCOUNT_INFO_JSON   = "account_info";
    private static final String KEY_TPACCOUNT_JSON      = "tp_info";
    private static final String KEY_DEVICE_INFO_JSON    = "device_info";
    private static final String KEY_META                = "meta";
    private static final String KEY_DATA                = "data";
    private static final String KEY_CODE                = "code";
    private static final String KEY_ERROR_TYPE          = "error_type";
    private static final String KEY_SERVER_TIME         = "server_time";
    private static final String KEY_SESSION_START       = "session_start";
    private static final String KEY_SESSION_INFO        = "session_info";
    private static final String KEY_USER_NAME           = "usr_nm";
    // KEY_PREF_ and KEY_SP_ constants are keys in SharedPreferences, not JSON fields, even where
    // their values match a JSON field name.
    private static final String KEY_PREF_DEVICE_INFO    = "device_info";
    private static final String KEY_PREF_ACCOUNT_INFO   = "account_info";
    private static final String KEY_SP_DEVICE_UUID      = "sp_device_uuid";
    // Stores server time minus local time in milliseconds, so getServerTime can adjust the local
    // clock.
    private static final String KEY_SP_SERVER_TIME_DELTA = "sp_server_time_delta";
    public static final String INTENT_ACTION_PUSH_TOKEN_UPDATE = "com.tormerio.push.token.updated.ACTION";
    // Sent as the device token when the push manager has none yet.
    private static final String DEFAULT_DEVICE_TOKEN = "ffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffff";

    // Lazily creates the single instance; synchronized so two threads racing on first use cannot
    // build two worker threads.
    public static synchronized AccountManagerImpl getInstance() {
        if (instance == null) {
            instance = new AccountManagerImpl();
        }
        return instance;
    }

    @SuppressLint("UseSparseArrays")
    private AccountManagerImpl() {
        processers = new HashMap<String, ArrayList<IAccountProcesser>>();
        mainAccount = MainAccount.load(context);

        // A dedicated thread, so the blocking HTTP calls in the handle methods never run on the
        // caller's thread; its looper runs one message at a time, so account requests never
        // overlap.
        HandlerThread handlerThread = new HandlerThread(getClass().getSimpleName() + " - executor");
        handlerThread.start();

        // Routes each queued request by its tag to its handler; the cast of msg.obj must match
        // what the sending method put there (for example a Boolean for validate, a HashMap for
        // update and auth).
        workingHandler = new Handler(handlerThread.getLooper()) {
            @SuppressWarnings("unchecked")
            @Override
            public void handleMessage (Message msg) {
                switch (msg.what) {
                    case MESSAGE_SIGNIN_TAG:
                        handleSignInMessage((ITPAccount) msg.obj);
                        break;
                    case MESSAGE_LOGOUT_TAG:
                        handleLogoutMessage();
                        break;
                    case MESSAGE_BIND_TAG:
                        handleBindMessage((ITPAccount) msg.obj, msg.arg1);
                        break;
                    case MESSAGE_UNBIND_TAG:
                        handleUnBindMessage((SubAccount) msg.obj);
                        break;
                    case MESSAGE_UPDATE_TAG:
                        handleUpdateMessage((HashMap<String, Object>) msg.obj);
                        break;
                    case MESSAGE_VALIDATE_TAG:
                        handleValidateMessage((Boolean) msg.obj);
                        break;
                    case MESSAGE_AUTH_TAG:
                        handleAuthMessage((HashMap<String, Object>) msg.obj);
                        break;
                }
                // Passes the message on to the base Handler, which does nothing extra here.
                super.handleMessage(msg);
            }
        };

        // add Notification Observer
        HSGlobalNotificationCenter.addObserver("hs.app.session.SESSION_START", new INotificationObserver() {
            @Override
            public void onReceive(String eventName, HSBundle bundle) {
                // At every app session start a validate with sessionStart set to true is queued,
                // but only if the session is currently valid.
                validateAccountInfoInternal(true);
            }
        });

        HSPushMgr.addObserver("hs.app.push.DEVICETOKEN_RECEIVED", new INotificationObserver() {
            @Override
            public void onReceive(String eventName, HSBundle bundle) {
                // A newly received push token changes the device info, so an update is queued;
                // updateAccount drops it again if neither stored snapshot differs.
                updateAccountInternal(null);
            }
        });
    }

    @Override
    public int getAppID() {
        // App identifier read from configuration and sent as app_id in every request body.
        return HSConfig.getInteger("libAccount", "ServiceConfig", "AppID");
    }

    @Override
    public long getServerTime() {
        // Adds the stored offset to the local clock; for example a stored delta of 500 with a
        // local time of 1,000,000 gives 1,000,500. With no offset saved the default 0 makes this
        // plain local time.
        long delta = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getLong(KEY_SP_SERVER_TIME_DELTA, 0);
        return delta + System.currentTimeMillis();
    }

    private void saveServerTimeDelta(long serverTime) {
        // Computed against the local clock at the moment the reply is read; a server time of
        // 1,000,500 read at local 1,000,000 stores 500. Network delay is not subtracted.
        context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit().putLong(KEY_SP_SERVER_TIME_DELTA, (serverTime - System.currentTimeMillis())).commit();
    }

    @Override
    public HSAccountManager.HSAccountSessionState getSessionState() {
        // With no loaded main account the session counts as INVALID, which makes every handle
        // method that checks the state return early.
        if (mainAccount == null)
            return HSAccountSessionState.INVALID;
        else
            return mainAccount.getSessionState();
    }
    
    @Override
    public boolean handlePushInfo(Intent intent) {
        // Reads the "act" extra of a push intent; a kickout or unbind action queues a normal
        // validate, without session-start processing, so the server reply updates or ends the
        // local session.
        String action = intent.getStringExtra("act");
        if ("ac-kickout".equals(action) || "ac-unbind".equals(action)) {
            validateAccountInfoInternal(false);
            // True tells the caller the push was consumed here; any other action returns false.
            return true;
        }
        return false;
    }

    // Connect timeout in milliseconds (30 * 1000 = 30,000, thirty seconds) applied to each request
    // in startRequest.
    protected int timeout = 30 * 1000;

    // Message.what tags; each one maps to exactly one handle method in the worker handler's
    // switch.
    private static final int MESSAGE_SIGNIN_TAG     = 0;
    private static final int MESSAGE_LOGOUT_TAG     = 1;
    private static final int MESSAGE_BIND_TAG       = 2;
    private static final int MESSAGE_UNBIND_TAG     = 3;
    private static final int MESSAGE_UPDATE_TAG     = 4;
    private static final int MESSAGE_VALIDATE_TAG   = 5;
    private static final int MESSAGE_AUTH_TAG       = 6;

    // Handler bound to the worker thread's looper; hasMessages checks on it see only messages
    // still queued, not the one currently running.
    private Handler workingHandler;
    // Processers keyed by callback name, for example HS_ACCOUNT_CALLBACK_SIGNIN_WILL_BEGIN;
    // guarded by the instance lock in add, remove and beforeProcesserRequest.
    private HashMap<String, ArrayList<IAccountProcesser>> processers;

    // Exposes the worker handler so other code can post onto the same serial thread.
    public Handler accountWorkingHandler() {
        return workingHandler;
    }

    // Removes only messages that match both what and the exact obj instance. A message that was
    // never sent (null) or was already handled and recycled (null obj) removes nothing.
    public void cancelRequest(Message msg) {
        if (msg != null && msg.obj != null && workingHandler.hasMessages(msg.what, msg.obj)) {
            workingHandler.removeMessages(msg.what, msg.obj);
        }
    }

    // Drops every queued message with this tag, whatever its obj; a request already running is not
    // stopped.
    private void cancelRequest(int what) {
        if (workingHandler.hasMessages(what))
            workingHandler.removeMessages(what);
    }

    // Factory methods returning operation objects; they do not queue anything here themselves.
    public static HSAccountOperation updateAccountInfo(ITPAccount tpAccount) {
        return new AccountOperationUpdate(tpAccount);
    }

    public static HSAccountOperation updatePushNotificationSettings(String settings) {
        return new AccountOperationUpdate(settings);
    }

    public static HSAccountOperation auth(ITPAccount tpAccount) {
        return new AccountOperationAuth(tpAccount);
    }

    @Override
    public synchronized void addProcesser(IAccountProcesser processer, String callBackName) {
        ArrayList<IAccountProcesser> list = processers.get(callBackName);

        if (list == null) {
            list = new ArrayList<IAccountProcesser>();
        }

        list.add(processer);

        processers.put(callBackName, list);
    }

    @Override
    public synchronized void removeProcesser(IAccountProcesser processer, String callBackName) {
        ArrayList<IAccountProcesser> list = processers.get(callBackName);

        if (list != null) {
            list.remove(processer);

            processers.put(callBackName, list);
        }
    }

    // Lets registered processers add fields to an outgoing request body just before it is sent.
    // The keys each processer returns are copied into json, and a key already present, including
    // base fields such as app_id, is overwritten; later processers in the list win over earlier
    // ones.
    private void beforeProcesserRequest(JSONObject json, String callBackName) throws JSONException {
        ArrayList<IAccountProcesser> requestProcesser = null;

        // The list is copied under the lock and the processers are then called outside it, so a
        // processer may add or remove processers without a ConcurrentModificationException or a
        // held lock.
        synchronized (this) {
            if (processers.get(callBackName) == null) {
                return;
            }

            requestProcesser = new ArrayList<IAccountProcesser>(processers.get(callBackName));
        }

        if (requestProcesser != null) {
            for (IAccountProcesser iRequestProcesser : requestProcesser) {
                if (iRequestProcesser.processerCallBack(callBackName) != null) {
                    // processerCallBack is called again for the keys and again for every value, so
                    // a processer that builds a new object on each call supplies keys from one
                    // object and values from later ones.
                    Iterator<String> iterator = iRequestProcesser.processerCallBack(callBackName).keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        json.put(key, iRequestProcesser.processerCallBack(callBackName).opt(key));
                    }
                }
            }
        }
    }

    @Override
    public HSMainAccount getMainAccount() {
        return mainAccount;
    }

    public void setMainAccount(MainAccount mainAccount) {
        this.mainAccount = mainAccount;
    }

    @Override
    public synchronized void signin(ITPAccount tpAccount) {
        if (workingHandler.hasMessages(MESSAGE_SIGNIN_TAG)) {
            return;
        }

        Message msg = new Message();
        msg.what = MESSAGE_SIGNIN_TAG;
        msg.obj = tpAccount;
        workingHandler.sendMessage(msg);
        
        // A queued validate is dropped because it would check the old session; validate also
        // refuses to queue while a sign-in is pending.
        cancelRequest(MESSAGE_VALIDATE_TAG);
    }

    // Runs on the worker thread. It sends app id, account info, the third-party account's info and
    // device info to the signup endpoint, then on success replaces mainAccount, marks it VALID and
    // persists it. Every outcome is reported as a SIGNIN notification. Any exception, not only
    // JSONException, is caught and reported as SIGNIN_FAILED with the exception message.
    private void handleSignInMessage(ITPAccount tpAccount) {
        HSLog.d("signin - start");
        JSONObject signInJSON = new JSONObject();
        int appid = getAppID();
        try {
            // create sign in post data
            signInJSON.put(KEY_APP_ID, appid);
            // Built fresh from the maps rather than from the stored snapshots, so a sign-in always
            // sends current account and device info.
            signInJSON.put(KEY_ACCOUNT_INFO_JSON, new JSONObject(getAccountInfo()));
            signInJSON.put(KEY_TPACCOUNT_JSON, tpAccount.getTPAccountInfo());
            signInJSON.put(KEY_DEVICE_INFO_JSON, new JSONObject(getDeviceInfo()));
            // Processers registered for the will-begin callback run last, after the base fields
            // are set, so their keys take precedence.
            beforeProcesserRequest(signInJSON, "HS_ACCOUNT_CALLBACK_SIGNIN_WILL_BEGIN");
            HSLog.d("signInJSON:" + signInJSON);

            String accountUrl = HSConfig.getString("libAccount", "ServiceConfig", "AccountUrl");
            String signInUrl = String.format("%s/account/v1/signup", accountUrl);

            // send signin request to server
            JSONObject response = startRequest(signInUrl, signInJSON);
            // A null reply from startRequest is treated as a network error and reported with the
            // fixed error string NetWorkErrorException.
            if (response == null) {
                FlurryRecorder.addHSAccountSignUpFailedFlurry(tpAccount.getSocialType(), "NetWorkErrorException");
                notifyAccountEvent("HS_ACCOUNT_NOTIFICATION_SIGNIN_FAILED", "NetWorkErrorException", null);
                return;
            }
            HSLog.d("signIn - responseJSON:" + response);
            JSONObject json_meta = response.getJSONObject(KEY_META);
            int code = json_meta.getInt(KEY_CODE);
            JSONObject data = null;
            if (response.has(KEY_DATA)) {
                data = response.getJSONObject(KEY_DATA);
            }
            if (code == 200) {
                // The account and device info that were actually sent are saved as snapshots;
                // later isInfoChanged checks compare against them, so an update is queued only
                // once these values drift.
                FlurryRecorder.addHSAccountSignUpSucceededFlurry(tpAccount.getSocialType());
                // save account info and device info to sharepreference
                context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit().putString(KEY_PREF_ACCOUNT_INFO, signInJSON.getJSONObject(KEY_ACCOUNT_INFO_JSON).toString()).commit();
                context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit().putString(KEY_PREF_DEVICE_INFO, signInJSON.getJSONObject(KEY_DEVICE_INFO_JSON).toString()).commit();
                // reset mainAccount object and save to local file
                mainAccount = new MainAccount(context, data);
                // The account built from the reply data is marked VALID and written out before any
                // notification goes out, so listeners reading getSessionState see the new session.
                mainAccount.setSessionState(HSAccountSessionState.VALID);
                mainAccount.commit();
                // The reply's server_time is optional; without it the previous offset stays in
                // effect.
                if (response.getJSONObject(KEY_DATA).has(KEY_SERVER_TIME)) {
                    saveServerTimeDelta(response.getJSONObject(KEY_DATA).getLong(KEY_SERVER_TIME));
                }
                notifyAccountEvent("HS_ACCOUNT_NOTIFICATION_SIGNIN_WILL_FINISH", null, data);
                notifyAccountEvent("HS_ACCOUNT_NOTIFICATION_SIGNIN_DID_FINISH", null, data);
            } else {
                // A 400 with NeedAuthException means the server needs extra verification; for a
                // phone account the allowed auth types from the reply are handed to the phone
                // account object before the failure is reported with the reply data.
                if (code == 400 && "NeedAuthException".equals(json_meta.getString(KEY_ERROR_TYPE))) {
                    // set up auth methods
                    if (tpAccount.getSocialType().equals(HSTPAccountManager.HSSocialType.PHONE)) {
                        TPAccountPhone accountPhone = (TPAccountPhone)TPAccountManagerImpl.getInstance().getTPAccount(HSTPAccountManager.HSSocialType.PHONE);
                        accountPhone.setAuthMethods(data.getJSONArray("auth_types"));
                    }
                    notifyAccountEvent("HS_ACCOUNT_NOTIFICATION_SIGNIN_FAILED", "NeedAuthException", data);
                    return;
                }
                String error_type = json_meta.getString(KEY_ERROR_TYPE);
                FlurryRecorder.addHSAccountSignUpFailedFlurry(tpAccount.getSocialType(), error_type);
                // Other errors are reported with the server's error type and, where the reply
                // carries session info, the extra info built by getSessionExtraInfo.
                notifyAccountEvent("HS_ACCOUNT_NOTIFICATION_SIGNIN_FAILED", error_type, getSessionExtraInfo(response));
            }
        } catch (Exception e) {
            // The exception message is used as the error string, so it can be null.
            FlurryRecorder.addHSAccountSignUpFailedFlurry(tpAccount.getSocialType(), e.getMessage());
            HSLog.d("HSAccountManager", "SIGNIN_FAILED Exception " + e.toString());
            notifyAccountEvent("HS_ACCOUNT_NOTIFICATION_SIGNIN_FAILED", e.getMessage(), null);
        }
    }

    @Override
    public synchronized void logout() {
        if (workingHandler.hasMessages(MESSAGE_LOGOUT_TAG)) {
            return;
        }

        Message msg = new Message();
        msg.what = MESSAGE_LOGOUT_TAG;
        workingHandler.sendMessage(msg);
        
        cancelRequest(MESSAGE_VALIDATE_TAG);
    }

    private void handleLogoutMessage() {
        // Logout is skipped silently when the session is not VALID; no notification is sent in
        // that case.
        if (HSAccountManager.getInstance().getSessionState() != HSAccountSessionState.VALID) {
            return;
        }
        HSLog.d("logout - start");
        int appid = getAppID();
        try {
            // create sign out post data
            JSONObject signOutJSON = new JSONObject();
            signOutJSON.put(KEY_APP_ID, appid);
            // Identifies the session to end by its session id and main id.
            signOutJSON.put("sesn_id", mainAccount.getSessionID());
            signOutJSON.put("mid", mainAccount.getMID());
            HSLog.d("logout - signOutJSON:" + signOutJSON);

            String accountUrl = HSConfig.getString("libAccount", "ServiceConfig", "AccountUrl");
            String logoutUrl = String.format("%s/account/logout", accountUrl);

            // send logout request to server
            JSONObject response = startRequest(logoutUrl, signOutJSON);
            if (response == null) {
                FlurryRecorder.addHSAccountLogoutFailedFlurry("NetWorkErrorException");
                notifyAccountEvent("HS_ACCOUNT_NOTIFICATION_LOGOUT_FAILED", "NetWorkErrorException", null);
                return;
            }
            HSLog.d("signout - responseJSON:" + response);
            JSONObject json_meta = response.getJSONObject(KEY_META);
            int code = json_meta.getInt(KEY_CODE);
            // Once any reply is parsed the local session is marked INVALID and saved, whatever the
            // code; only a missing reply or a JSON error leaves it unchanged.
            mainAccount.setSessionState(HSAccountSessionState.INVALID);
            mainAccount.commit();
            String error_type = json_meta.optString(KEY_ERROR_TYPE);
            // Both 200 and 400 count as a finished logout. optString returns an empty string when
            // error_type is absent, so the equals check below cannot throw.
            if (code == 200 || code == 400) {
                FlurryRecorder.addHSAccountLogoutSucceededFlurry();
                // A SessionError reply posts the LOGOUT will-finish and did-finish notifications
                // with error SessionError instead of the plain ones.
                if (error_type.equals("SessionError")) {
                    checkSessionStateAndNotifyMainAccountKickOut(error_type, getSessionExtraInfo(response));
                } else {
                    notifyAccountEvent("HS_ACCOUNT_NOTIFICATION_LOGOUT_WILL_FINISH", null, null);
                    notifyAccountEvent("HS_ACCOUNT_NOTIFICATION_LOGOUT_DID_FINISH", null, null);
                }
            } else {
                FlurryRecorder.addHSAccountLogoutFailedFlurry(error_type);
                notifyAccountEvent("HS_ACCOUNT_NOTIFICATION_LOGOUT_FAILED", error_type, null);
            }
        } catch (JSONException e) {
            FlurryRecorder.addHSAccountLogoutFailedFlurry(e.getMessage());
            notifyAccountEvent("HS_ACCOUNT_NOTIFICATION_LOGOUT_FAILED", e.getMessage(), null);
        }
    }

    @Override
    public synchronized void bind(ITPAccount tpAccount, boolean force) {
        if (workingHandler.hasMessages(MESSAGE_BIND_TAG)) {
            return;
        }
        Message msg = new Message();
        msg.what = MESSAGE_BIND_TAG;
        msg.obj = tpAccount;
        msg.arg1 = force ? 1 : 0;
        workingHandler.sendMessage(msg);
    }

    private void handleBindMessage(ITPAccount tpAccount, int force) {
        if (HSAccountManager.getInstance().getSessionState() != HSAccountSessionState.VALID) {
            return;
        }
        HSLog.d("bind - start");
        int appid = getAppID();
        try {
            // create bind post data
            JSONObject bindJSON = new JSONObject();
            bindJSON.put(KEY_APP_ID, appid);
            bindJSON.put("mid", mainAccount.getMID());
            bindJSON.put("sesn_id", mainAccount.getSessionID());
            // Sent as the integer 0 or 1, not as a JSON boolean.
            bindJSON.put("force_bind", force);
            bindJSON.put(KEY_TPACCOUNT_JSON, tpAccount.getTPAccountInfo());
            HSLog.d("bindJSON:" + bindJSON);

            String accountUrl = HSConfig.getString("libAccount", "ServiceConfig", "AccountUrl");
            String bindUrl = String.format("%s/account/bind", accountUrl);

            // send bind request to server
            JSONObject response = startRequest(bindUrl, bindJSON);
            if (response == null) {
                FlurryRecorder.addHSAccountBindFailedFlurry(tpAccount.getSocialType(), "NetWorkErrorException");
                notifyAccountEvent("HS_ACCOUNT_NOTIFICATION_BIND_FAILED", "NetWorkErrorException", null);
                return;
            }
            HSLog.d("bind - responseJSON:" + response);
            JSONObject json_meta = response.getJSONObject(KEY_META);
            int code = json_meta.getInt(KEY_CODE);
            JSONObject data = null;
            if (response.has(KEY_DATA)) {
                data = response.getJSONObject(KEY_DATA);
            }
            if (code == 200) {
                FlurryRecorder.addHSAccountBindSucceededFlurry(tpAccount.getSocialType());
                // save valid response data to local file
                mainAccount = new MainAccount(context, data);
                mainAccount.commit();
                notifyAccountEvent("HS_ACCOUNT_NOTIFICATION_BIND_DID_FINISH", null, data);
            } else {
                // Same NeedAuthException handling as sign-in: phone accounts receive the auth
                // types, and the failure carries the reply data.
                if (code == 400 && "NeedAuthException".equals(json_meta.getString(KEY_ERROR_TYPE))) {
                    // set up auth methods
                    if (tpAccount.getSocialType().equals(HSTPAccountManager.HSSocialType.PHONE)) {
                        TPAccountPhone accountPhone = (TPAccountPhone)TPAccountManagerImpl.getInstance().getTPAccount(HSTPAccountManager.HSSocialType.PHONE);
                        accountPhone.setAuthMethods(data.getJSONArray("auth_types"));
                    }
                    notifyAccountEvent("HS_ACCOUNT_NOTIFICATION_BIND_FAILED", "NeedAuthException", data);
                    return;
                }
                String error_type = json_meta.getString(KEY_ERROR_TYPE);
                FlurryRecorder.addHSAccountBindFailedFlurry(tpAccount.getSocialType(), error_type);
                // A SessionError ends the local session through the kick-out path instead of
                // posting BIND_FAILED.
                if (error_type.equals("SessionError")) {
                    checkSessionStateAndNotifyMainAccountKickOut(error_type, getSessionExtraInfo(response));
                } else {
                    notifyAccountEvent("HS_ACCOUNT_NOTIFICATION_BIND_FAILED", error_type, getSessionExtraInfo(response));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            FlurryRecorder.addHSAccountBindFailedFlurry(tpAccount.getSocialType(), e.getMessage());
            notifyAccountEvent("HS_ACCOUNT_NOTIFICATION_BIND_FAILED", e.getMessage(), null);
        }
    }

    @Override
    public void unbind(HSSubAccount subAccount) {
        if (workingHandler.hasMessages(MESSAGE_UNBIND_TAG)) {
            return;
        }
        Message msg = new Message();
        msg.what = MESSAGE_UNBIND_TAG;
        msg.obj = subAccount;
        workingHandler.sendMessage(msg);
    }

    private void handleUnBindMessage(HSSubAccount subAccount) {
        if (HSAccountManager.getInstance().getSessionState() != HSAccountSessionState.VALID) {
            return;
        }
        // An unbind needs a sub account with a non-empty SID; otherwise it fails at once with
        // ParameterError and no request is sent.
        if (subAccount == null || TextUtils.isEmpty(subAccount.getSID())) {
            notifyAccountEvent("HS_ACCOUNT_NOTIFICATION_UNBIND_FAILED", "ParameterError", null);
            return;
        }
        HSLog.d("unbind - start");
        int appid = getAppID();
        try {
            // create unbind post data
            JSONObject unbindJSON = new JSONObject();
            unbindJSON.put(KEY_APP_ID, appid);
            unbindJSON.put("mid", mainAccount.getMID());
            unbindJSON.put(KEY_SID, subAccount.getSID());
            unbindJSON.put("sesn_id", mainAccount.getSessionID());
            // The account type goes in lower case, taken from the sub account's type.
            unbindJSON.put(KEY_ACCOUNT_TYPE, subAccount.getType().lowerCaseName());
            HSLog.d("unbindJSON:" + unbindJSON);

            String accountUrl = HSConfig.getString("libAccount", "ServiceConfig", "AccountUrl");
            String unbindUrl = String.format("%s/account/unbind", accountUrl);

            // send unbind request to server
            JSONObject response = startRequest(unbindUrl, unbindJSON);
            if (response == null) {
                FlurryRecorder.addHSAccountUnbindFailedFlurry(subAccount.getType(), "NetWorkErrorException");
                notifyAccountEvent("HS_ACCOUNT_NOTIFICATION_UNBIND_FAILED", "NetWorkErrorException", null);
                return;
            }
            HSLog.d("unbind - responseJSON:" + response);
            JSONObject json_meta = response.getJSONObject(KEY_META);
            int code = json_meta.getInt(KEY_CODE);
            // SubAccountNotFound is also treated as success, since the sub account is then already
            // absent on the server. The error type is read only when the code is not 200, because
            // of the short-circuit.
            if (code == 200 || "SubAccountNotFound".equals(json_meta.getString(KEY_ERROR_TYPE))) {
                FlurryRecorder.addHSAccountUnbindSucceededFlurry(subAccount.getType());
                // save valid response data to local file
                mainAccount = new MainAccount(context, response.getJSONObject(KEY_DATA));
                // The rebuilt account from the reply data replaces the local one and is persisted
                // before UNBIND_DID_FINISH is posted.
                mainAccount.commit();
                notifyAccountEvent("HS_ACCOUNT_NOTIFICATION_UNBIND_DID_FINISH", null, null);
            } else {
                String error_type = json_meta.getString(KEY_ERROR_TYPE);
                FlurryRecorder.addHSAccountUnbindFailedFlurry(subAccount.getType(), error_type);
                if (error_type.equals("SessionError")) {
                    checkSessionStateAndNotifyMainAccountKickOut(error_type, getSessionExtraInfo(response));
                } else {
                    notifyAccountEvent("HS_ACCOUNT_NOTIFICATION_UNBIND_FAILED", error_type, getSessionExtraInfo(response));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            FlurryRecorder.addHSAccountUnbindFailedFlurry(subAccount.getType(), e.getMessage());
            notifyAccountEvent("HS_ACCOUNT_NOTIFICATION_UNBIND_FAILED", e.getMessage(), null);
        }
    }

    // Entry point for the session-start observer and push handling; nothing is queued unless the
    // session is VALID.
    private synchronized void validateAccountInfoInternal(boolean sessionStart) {
        if (HSAccountManager.getInstance().getSessionState() != HSAccountSessionState.VALID) {
            return;
        }
        validate(sessionStart);
    }

    @Override
    public synchronized void validateAccountInfo() {
        validate(false);
    }

    private synchronized void validate(boolean sessionStart) {
        // No validate is queued while a sign-in or logout is pending, because either will change
        // the session first.
        if (workingHandler.hasMessages(MESSAGE_SIGNIN_TAG) || workingHandler.hasMessages(MESSAGE_LOGOUT_TAG)) {
            return;
        }
        // A duplicate normal validate is dropped, but a session-start validate is always queued,
        // even beside a pending one, so its session-start processing and notifications are not
        // lost.
        if (workingHandler.hasMessages(MESSAGE_VALIDATE_TAG) && !sessionStart) {
            return;
        }
        Message msg = new Message();
        msg.what = MESSAGE_VALIDATE_TAG;
        // Autoboxed to a Boolean, which the worker handler casts back for handleValidateMessage.
        msg.obj = sessionStart;
        workingHandler.sendMessage(msg);
    }

    // Asks the server whether the session and account data are still current. On success it adopts
    // any newer account data and server time and then queues an update if the stored snapshots are
    // stale. SessionError ends the local session.
    private void handleValidateMessage(boolean sessionStart) {
        if (HSAccountManager.getInstance().getSessionState() != HSAccountSessionState.VALID) {
            return;
        }
        HSLog.d("validate - start");
        int appid = getAppID();
        try {
            // create validate post data
            JSONObject validateJSON = new JSONObject();
            validateJSON.put(KEY_APP_ID, appid);
            validateJSON.put("sesn_id", mainAccount.getSessionID());
            validateJSON.put("mid", mainAccount.getMID());
            validateJSON.put("updt_tm", mainAccount.getUpdateTime());
            // Tells the server whether this validate comes from a session start (1) or not (0).
            validateJSON.put(KEY_SESSION_START, sessionStart ? 1 : 0); // 1 - session_start, 0- normal
            // Session-start processers are called only for session-start validates.
            if (sessionStart) {
                beforeProcesserRequest(validateJSON, "HS_ACCOUNT_CALLBACK_SESSION_VALIDATE_WILL_BEGIN");
            }
            HSLog.d("validate - validate:" + validateJSON);

            String accountUrl = HSConfig.getString("libAccount", "ServiceConfig", "AccountUrl");
            String validateUrl = String.format("%s/account/v1/validate", accountUrl);
            // send validate request to server
            JSONObject response = startRequest(validateUrl, validateJSON);
            // Network failure of a normal validate is silent; only a session-start validate
            // reports SESSION_VALIDATE_FAILED.
            if (response == null) {
                if (sessionStart) {
                    notifyAccountEvent("HS_ACCOUNT_NOTIFICATION_SESSION_VALIDATE_FAILED", "NetWorkErrorException", null);
                }
                return;
            }
            HSLog.d("validate - responseJSON:" + response);
            JSONObject json_meta = response.getJSONObject(KEY_META);
            int code = json_meta.getInt(KEY_CODE);
            if (code == 200) {
                // Replaces mainAccount when the reply carries account data and posts a kick-out
                // notification for sub accounts that disappeared.
                resetAccountInfoAndCheckSubAccountKickOut(response);
                if (response.getJSONObject(KEY_DATA).has(KEY_SERVER_TIME)) {
                    saveServerTimeDelta(response.getJSONObject(KEY_DATA).getLong(KEY_SERVER_TIME));
                }
                // The validate finish notifications go out only for session-start validates;
                // normal validates update state quietly.
                if (sessionStart) {
                    notifyAccountEvent("HS_ACCOUNT_NOTIFICATION_SESSION_VALIDATE_WILL_FINISH", null, response.getJSONObject(KEY_DATA));
                    notifyAccountEvent("HS_ACCOUNT_NOTIFICATION_SESSION_VALIDATE_DID_FINISH", null, response.getJSONObject(KEY_DATA));
                }
                // After a good validate the current account and device info are checked against
                // the stored snapshots and an update is queued only if they differ.
                updateAccountInternal(null);
            } else {
                // Failures other than SessionError are always reported, whether or not this was a
                // session-start validate.
                if (json_meta.getString(KEY_ERROR_TYPE).equals("SessionError")) {
                    checkSessionStateAndNotifyMainAccountKickOut(json_meta.getString(KEY_ERROR_TYPE), getSessionExtraInfo(response));
                } else {
                    notifyAccountEvent("HS_ACCOUNT_NOTIFICATION_SESSION_VALIDATE_FAILED", json_meta.getString(KEY_ERROR_TYPE), getSessionExtraInfo(response));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            notifyAccountEvent("HS_ACCOUNT_NOTIFICATION_SESSION_VALIDATE_FAILED", e.getMessage(), null);
        }
    }

    // Pairs a result callback with the Handler it should run on; notifyCallBack uses the main
    // looper when the handler is null.
    public class AccountCallBack {
        private Handler handler;
        private IAccountRequestCallBack callBack;
        public AccountCallBack(Handler handler, IAccountRequestCallBack callBack) {
            this.callBack = callBack;
            this.handler = handler;
        }
    }

    // Receives success, an error string (server error type, NetWorkErrorException, SessionError or
    // an exception message) and the reply data or extra info, which may be null.
    public interface IAccountRequestCallBack {
        void onRequestFinish(boolean success, String error, JSONObject response);
    }

    // Always passes a non-null map, so updateAccount queues the request even when nothing changed;
    // a null tpAccount simply leaves out third-party info.
    public Message update(ITPAccount tpAccount, Handler handler, IAccountRequestCallBack callBack) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        if (tpAccount != null) {
            map.put("tpaccount", tpAccount);
        }
        return updateAccount(map, handler, callBack);
    }

    // Forces an update that carries the given push notification settings inside the account info.
    public Message update(String pushNotificationSettings, Handler handler, IAccountRequestCallBack callBack) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        if (pushNotificationSettings != null) {
            map.put("pushNotificationSettings", pushNotificationSettings);
        }
        return updateAccount(map, handler, callBack);
    }
    
    // Internal trigger with no caller callback; does nothing unless the session is VALID. The
    // tpAccount argument is not used.
    private void updateAccountInternal(ITPAccount tpAccount) {
        if (HSAccountManager.getInstance().getSessionState() != HSAccountSessionState.VALID) {
            return;
        }
        updateAccount(null, null, null);
    }

    // Queues an update and returns its Message, which can be passed to cancelRequest(Message)
    // since that matches on the same map instance.
    private synchronized Message updateAccount(HashMap<String, Object> updateInfo, Handler handler, IAccountRequestCallBack callBack) {
        // Returns null without queuing only when updateInfo is null and both the account and
        // device info equal their stored snapshots.
        if (!isInfoChanged(new JSONObject(getAccountInfo()), KEY_PREF_ACCOUNT_INFO) && !isInfoChanged(new JSONObject(getDeviceInfo()), KEY_PREF_DEVICE_INFO) && updateInfo == null) {
            return null;
        }
        
        // A wrapper is always made, even with a null handler and callback, so handleUpdateMessage
        // never reads a null callBack entry.
        AccountCallBack accountCallBack = new AccountCallBack(handler, callBack);
        if (updateInfo == null) {
            updateInfo = new HashMap<String, Object>();
        }
        if (accountCallBack != null) {
            updateInfo.put("callBack", accountCallBack);
        }
        Message msg = new Message();
        msg.what = MESSAGE_UPDATE_TAG;
        msg.obj = updateInfo;
        workingHandler.sendMessage(msg);
        
        return msg;
    }

    // Sends only what needs sending: third-party info when given, account info when push settings
    // are given or it changed, device info when it changed. On success it refreshes the snapshots
    // and adopts any returned account data.
    private void handleUpdateMessage(HashMap<String, Object> map) {
        AccountCallBack callBack = (AccountCallBack) map.get("callBack");
        ITPAccount tpAccount = (ITPAccount)map.get("tpaccount");
        String pushNotificationSettings = (String)map.get("pushNotificationSettings");
        // A session that became invalid while the message waited is reported to the callback as
        // SessionError, without a request.
        if (HSAccountManager.getInstance().getSessionState() != HSAccountSessionState.VALID) {
            notifyCallBack(false, "SessionError", null, callBack);
            return;
        }
        HSLog.d("updateAccountInfo - start");
        // Computed again here because device info, such as the push token, may have changed since
        // the update was queued.
        JSONObject accountInfo = new JSONObject(getAccountInfo());
        JSONObject deviceInfo =new JSONObject(getDeviceInfo());
        boolean isAccountInfoChanged = isInfoChanged(accountInfo, KEY_PREF_ACCOUNT_INFO);
        boolean isDeviceInfoChanged = isInfoChanged(deviceInfo, KEY_PREF_DEVICE_INFO);
        int appid = getAppID();
        JSONObject updateInfoJSON = new JSONObject();
        try {
            if (tpAccount != null) {
                updateInfoJSON.put(KEY_TPACCOUNT_JSON, tpAccount.getTPAccountInfo());
            }
            updateInfoJSON.put(KEY_APP_ID, appid);
            updateInfoJSON.put("mid", mainAccount.getMID());
            updateInfoJSON.put("sesn_id", mainAccount.getSessionID());
            // Push settings are added to the account info object being sent; because of that the
            // whole account info is sent even when it matches its snapshot.
            if (pushNotificationSettings != null || (isAccountInfoChanged && accountInfo != null)) {
                if (pushNotificationSettings != null) {
                    accountInfo.put("psh_ntfctn_set", pushNotificationSettings);
                }
                updateInfoJSON.put(KEY_ACCOUNT_INFO_JSON, accountInfo);
            }

            if (isDeviceInfoChanged && deviceInfo != null) {
                updateInfoJSON.put(KEY_DEVICE_INFO_JSON, deviceInfo);
            }
            HSLog.d("updateAccountInfo:" + updateInfoJSON);

            String accountUrl = HSConfig.getString("libAccount", "ServiceConfig", "AccountUrl");
            String updateUrl = String.format("%s/account/update", accountUrl);
            JSONObject response = startRequest(updateUrl, updateInfoJSON);
            if (response == null) {
                notifyCallBack(false, "NetWorkErrorException", null, callBack);
                return;
            }
            HSLog.d("update - responseJSON:" + response);
            JSONObject json_meta = response.getJSONObject(KEY_META);
            int code = json_meta.getInt(KEY_CODE);
            if (code == 200) {
                // The account snapshot is rebuilt from getAccountInfo rather than from the sent
                // object, so it leaves out psh_ntfctn_set and will still match later isInfoChanged
                // checks.
                if (updateInfoJSON.has(KEY_ACCOUNT_INFO_JSON))
                    context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit().putString(KEY_PREF_ACCOUNT_INFO, new JSONObject(getAccountInfo()).toString()).commit();
                // The device snapshot is the exact object that was sent.
                if (updateInfoJSON.has(KEY_DEVICE_INFO_JSON))
                    context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit().putString(KEY_PREF_DEVICE_INFO, updateInfoJSON.getJSONObject(KEY_DEVICE_INFO_JSON).toString()).commit();
                // An update reply may carry account data; when it does, the local account is
                // replaced just as after a validate.
                resetAccountInfoAndCheckSubAccountKickOut(response);
                notifyCallBack(true, null, null, callBack);
            } else {
                // The callback hears about the failure first; then, if the error is SessionError,
                // the local session is ended.
                notifyCallBack(false, json_meta.getString(KEY_ERROR_TYPE), null, callBack); 
                checkSessionStateAndNotifyMainAccountKickOut(json_meta.getString(KEY_ERROR_TYPE), getSessionExtraInfo(response));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            notifyCallBack(false, e.getMessage(), null, callBack);
        }

    }

    // Queues a re-auth request with no duplicate check and returns its Message for
    // cancelRequest(Message).
    public Message auth(ITPAccount tpAccount, Handler handler, IAccountRequestCallBack callBack) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        AccountCallBack accountCallBack = new AccountCallBack(handler, callBack);
        if (accountCallBack != null) {
            map.put("callBack", accountCallBack);
        }
        if (tpAccount != null) {
            map.put("tpaccount", tpAccount);
        }
        Message msg = new Message();
        msg.what = MESSAGE_AUTH_TAG;
        msg.obj = map;
        workingHandler.sendMessage(msg);
        
        return msg;
    }

    // Re-authenticates the current session with the given third-party account and reports only
    // through the callback, except that a SessionError also ends the local session.
    private void handleAuthMessage(HashMap<String, Object> map) {
        AccountCallBack callBack = (AccountCallBack) map.get("callBack");
        ITPAccount tpAccount = (ITPAccount)map.get("tpaccount");
        // A non-VALID session fails at once with SessionError and no request.
        if (HSAccountManager.getInstance().getSessionState() != HSAccountSessionState.VALID) {
            notifyCallBack(false, "SessionError", null, callBack);
            return;
        }
        HSLog.d("auth - start");
        int appid = getAppID();
        try {
            // create reauth post data
            JSONObject authJSON = new JSONObject();
            authJSON.put(KEY_APP_ID, appid);
            authJSON.put("mid", mainAccount.getMID());
            authJSON.put("sesn_id", mainAccount.getSessionID());
            authJSON.put(KEY_TPACCOUNT_JSON, tpAccount.getTPAccountInfo());
            HSLog.d("authJSON:" + authJSON);

            String accountUrl = HSConfig.getString("libAccount", "ServiceConfig", "AccountUrl");
            String authUrl = String.format("%s/account/reauth", accountUrl);

            // send reauth request to server
            JSONObject response = startRequest(authUrl, authJSON);
            if (response == null) {
                notifyCallBack(false, "NetWorkErrorException", null, callBack);
                return;
            }
            HSLog.d("auth" + response);
            JSONObject json_meta = response.getJSONObject(KEY_META);
            int code = json_meta.getInt(KEY_CODE);
            JSONObject data = null;
            if (response.has(KEY_DATA)) {
                data = response.getJSONObject(KEY_DATA);
            }
            // On success the callback gets the reply data, or null when there is none; local
            // account state is not changed.
            if (code == 200) {
                notifyCallBack(true, null, data, callBack);
            } else {
                String error_type = json_meta.getString(KEY_ERROR_TYPE);
                notifyCallBack(false, error_type, getSessionExtraInfo(response), callBack);
                checkSessionStateAndNotifyMainAccountKickOut(error_type, getSessionExtraInfo(response));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            notifyCallBack(false, e.getMessage(), null, callBack);
        }
    }

    // Falls back to DEFAULT_DEVICE_TOKEN when the push manager has no token, so the device info
    // always has a value.
    private String getDeviceToken() {
        String device_token = HSPushMgr.getDeviceToken();
        if (device_token == null)
            device_token = DEFAULT_DEVICE_TOKEN;
        HSLog.d("current device token: " + device_token);

        return device_token;
    }

    // Builds the device info map sent on sign-in and update; its JSON form is also what
    // isInfoChanged compares with the stored snapshot.
    public Map<String, Object> getDeviceInfo() {
        Map<String, Object> deviceInfoMap = new HashMap<String, Object>();

        try {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // The location flag is 1 if either the GPS or the network provider is enabled, else 0.
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                deviceInfoMap.put(KEY_LOCATION_SET, 1);
            } else {
                deviceInfoMap.put(KEY_LOCATION_SET, 0);
            }
        } catch (Exception e) {
            // Any failure while asking the location service, including a missing service, reports
            // 0.
            deviceInfoMap.put(KEY_LOCATION_SET, 0);
        }

        if (Locale.getDefault() != null) {
            // Language and country joined by an underscore, for example en_US; the country part
            // can be empty.
            deviceInfoMap.put(KEY_LOCALE, Locale.getDefault().getLanguage() + '_' + Locale.getDefault().getCountry());
        } else {
            deviceInfoMap.put(KEY_LOCALE, "");
        }

        deviceInfoMap.put(KEY_DEVICE_TYPE, "android");
        // Enabled features, segment, restricted flag, app version and OS version all come from
        // configuration or launch info, so changing any of them changes the snapshot and triggers
        // an update.
        deviceInfoMap.put(KEY_ENABLE_FEATURE, HSConfig.getMap("libAccount", "ServiceConfig").get("EnabledFeatures"));
        deviceInfoMap.put(KEY_SEGMENT, HSConfig.optString("", "SegmentName"));
        deviceInfoMap.put(KEY_RESTRICT_USER, HSConfig.isRestrictedUser());
        deviceInfoMap.put(KEY_APP_VERSION, HSApplication.getCurrentLaunchInfo().appVersionName);

        deviceInfoMap.put(KEY_DEVICE_OS_VERSION, HSApplication.getCurrentLaunchInfo().osVersion);
        deviceInfoMap.put(KEY_DEVICE_TOKEN, getDeviceToken());
        deviceInfoMap.put(KEY_DEVICE_ID, getDeviceID());
        deviceInfoMap.put(KEY_APP_GROUP, getAppGroupString());
        // getRawOffset gives milliseconds without daylight saving, divided here to seconds; UTC+8
        // gives 28,800,000 / 1000 = 28,800.
        deviceInfoMap.put(KEY_DEVICE_TIMEZONE, TimeZone.getDefault().getRawOffset() / 1000); // by seconds

        return deviceInfoMap;
    }

    // Account info is only the configured referral value; update adds push settings to a copy of
    // it when needed.
    private Map<String, Object> getAccountInfo() {
        Map<String, Object> accountInfo = new HashMap<String, Object>();
        accountInfo.put("refrl", HSConfig.getMap("libAccount", "ServiceConfig").get("Referral"));

        return accountInfo;
    }

    private String generateUUID() {
        return UUID.randomUUID().toString();
    }

    // Device ID is a random UUID made on first use and stored, so it stays the same until app data
    // is cleared; a stored empty string is replaced too.
    public String getDeviceID() {
        SharedPreferences sharedPref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        String uuid = sharedPref.getString(KEY_SP_DEVICE_UUID, null);
        if (uuid == null || uuid.length() == 0) {
            uuid = generateUUID();
            context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit().putString(KEY_SP_DEVICE_UUID, uuid).commit();
        }
        return uuid;
    }

    // Blocking POST with a JSON body and the connect timeout above, so it must run on the worker
    // thread. A null result is what every caller treats as a network error.
    private JSONObject startRequest(String url, JSONObject param) {
        HSLog.d("url:" + url);
        HSServerAPIConnection connection = new HSServerAPIConnection(url, HttpRequest.Method.POST, param);
        connection.setConnectTimeout(timeout);
        return connection.startSync().getJSONData();
    }

    // Sends an account notification on the main thread with the reply, or an empty object, under
    // response_info. A JSONException while adding the error is only printed.
    private void postNotification(String type, String error, JSONObject response) {
        try {
            HSBundle bundle = new HSBundle();
            JSONObject info;
            // The given response object itself is reused, not copied, so a non-null error is added
            // to the caller's object as the field "error".
            if (response != null)
                info = response;
            else
                info = new JSONObject();
            if (error != null)
                info.put("error", error);
            
            bundle.putObject("response_info", info);
            HSGlobalNotificationCenter.sendNotificationOnMainThread(type, bundle);
            HSLog.d("\n************ notify ACCOUNT_NOTIFICATION ************\n Type : "+type+" \n error : "+error+" \n bundle : "+bundle.getObject("response_info"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Returns quietly when no callback was given, as for internal updates. The result is posted to
    // the wrapper's handler, or to the main looper when none was given, so the callback never runs
    // on the worker thread.
    private void notifyCallBack(final boolean suc, final String error, final JSONObject response, final AccountCallBack callBack) {
        if (callBack.callBack == null) {
            return;
        }
        Handler handler = callBack.handler == null ? new Handler(Looper.getMainLooper()) : callBack.handler;
        handler.post(new Runnable() {
            @Override
            public void run() {
                callBack.callBack.onRequestFinish(suc, error, response);
            }
        });
    }

    // Single funnel for account notifications; it only forwards to postNotification.
    private void notifyAccountEvent(String type, String error, JSONObject response) {
        postNotification(type, error, response);
    }

    // Builds the extra info for failure notifications: session_info copied from meta when present,
    // and for AccountFreeze an auth_info object with whichever of sid and usr_nm the reply data
    // holds. Parsing errors are printed, and whatever was built so far is returned.
    private JSONObject getSessionExtraInfo(JSONObject response) {
        JSONObject info = new JSONObject();
        try {
            if (response.getJSONObject(KEY_META).has(KEY_SESSION_INFO)) {
                info.put(KEY_SESSION_INFO, response.getJSONObject(KEY_META).getString(KEY_SESSION_INFO));
                if (response.getJSONObject(KEY_META).getString(KEY_SESSION_INFO).equals("AccountFreeze") && response.has(KEY_DATA)) {
                    JSONObject accountInfo = new JSONObject();
                    if (response.getJSONObject(KEY_DATA).has(KEY_SID))
                        accountInfo.put(KEY_SID, response.getJSONObject(KEY_DATA).getString(KEY_SID));
                    if (response.getJSONObject(KEY_DATA).has(KEY_USER_NAME))
                        accountInfo.put(KEY_USER_NAME, response.getJSONObject(KEY_DATA).getString(KEY_USER_NAME));
                    info.put("auth_info", accountInfo);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return info;
    }
    
    // Only the SessionError error type ends the local session; null and every other type are
    // ignored.
    private void checkSessionStateAndNotifyMainAccountKickOut(String error, JSONObject response) {
        if (error == null) {
            return;
        }
        if (error.equals("SessionError")) {
            resetSessionStateAndNotifyMainAccountKickOut(response);
        }
    }
    
    // Marks the session INVALID and saves it before posting, then reports it as a logout with
    // error SessionError, so listeners treat a server-side kick-out like a logout.
    private void resetSessionStateAndNotifyMainAccountKickOut(JSONObject response) {
        mainAccount.setSessionState(HSAccountSessionState.INVALID);
        mainAccount.commit();
        postNotification("HS_ACCOUNT_NOTIFICATION_LOGOUT_WILL_FINISH", "SessionError", response);
        postNotification("HS_ACCOUNT_NOTIFICATION_LOGOUT_DID_FINISH", "SessionError", response);
    }

    // Builds a candidate account from reply data, or returns null when the reply has no data or
    // the data has neither main_account nor sub_accounts.
    private MainAccount checkValidAccount(JSONObject jsonObject) {
        if (!jsonObject.has(KEY_DATA)) {
            return null;
        }
        JSONObject dataJSON = null;
        try {
            dataJSON = jsonObject.getJSONObject(KEY_DATA);
        } catch (JSONException ignored) {
        }
        if (!dataJSON.has("main_account") && !dataJSON.has("sub_accounts")) {
            return null;
        }
        MainAccount mainAccount = new MainAccount(context, dataJSON);
        String newMainId = mainAccount.getMID();
        if (mainAccount.getMID().equals(newMainId)) {
            return mainAccount;
        } else {
            return null;
        }
    }

    // Lists sub accounts present in the old account but not in the new one, using HSSubAccount
    // equality; for old {A, B} and new {A} the result is [B].
    private JSONArray getKickOutSubAccounts(MainAccount newAccount, MainAccount oldAccount) {
        JSONArray array = new JSONArray();
        List<HSSubAccount> newSubAccounts = newAccount.getSubAccounts();
        List<HSSubAccount> oldSubAccounts = oldAccount.getSubAccounts();
        for (HSSubAccount subAccount : oldSubAccounts) {
            if (!newSubAccounts.contains(subAccount)) {
                array.put(subAccount);
            }
        }
        // Null, not an empty array, when nothing was removed.
        return array.length() > 0 ? array : null;
    }

    // Adopts the account data from a validate or update reply when there is any, and reports sub
    // accounts that disappeared as SubAccountKickoutException.
    private void resetAccountInfoAndCheckSubAccountKickOut(JSONObject response) throws JSONException {
        MainAccount validAccount = checkValidAccount(response);
        if (validAccount != null) {
            // Computed before mainAccount is replaced, since the comparison needs the old account.
            JSONArray subaccounts = getKickOutSubAccounts(validAccount, mainAccount);
            mainAccount = validAccount;
            mainAccount.commit();
            JSONObject json = new JSONObject();
            json.put("kickout_sub_account", subaccounts);
            if (subaccounts != null && subaccounts.length() > 0) {
                // Posted only when at least one sub account was removed; the list goes under
                // kickout_sub_account.
                postNotification("HS_ACCOUNT_NOTIFICATION_UNBIND_DID_FINISH", "SubAccountKickoutException", json);
            }
        }
    }
    // Largest key in the set, or 0 when the set is empty or all keys are negative.
    private int maxAppGroupNum(Set<Integer> keySet) {
        int num = 0;
        for (Integer integer : keySet) {
            if (integer > num)
                num = integer;
        }
        return num;
    }

    // Encodes each configured app group slot from 0 to the highest key as one letter: i when that
    // package is installed, u when it is not, and n for a missing slot. For keys {0 installed, 2
    // not installed} the result is "inu"; an empty map gives "n", since slot 0 is always checked.
    private String getAppGroupString() {
        @SuppressWarnings("unchecked")
        Map<Integer, String> appGroups = (Map<Integer, String>) HSConfig.getMap("libAccount", "ServiceConfig").get("AppGroup");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i <= maxAppGroupNum(appGroups.keySet()); i++) {
            // The int index is boxed to an Integer, matching the map's key type.
            String packageInfoString = appGroups.get(i);
            if (packageInfoString == null)
                sb.append('n');
            else if (isAppInstalled(packageInfoString)) {
                sb.append('i');
            } else {
                sb.append('u');
            }
        }
        return sb.toString();
    }

    // Installed means the package manager can return package info for the name;
    // NameNotFoundException means not installed.
    private boolean isAppInstalled(String packageName) {
        PackageManager pm = context.getPackageManager();
        boolean installed = false;
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    // True when no snapshot is stored yet, for example before the first sign-in, or when the
    // current JSON text differs from the stored text.
    private boolean isInfoChanged(JSONObject wanted, String key_pref_saved) {
        String jsonSaved = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getString(key_pref_saved, null);
        if (jsonSaved == null) {
            return true;
        }
        return !wanted.toString().equals(jsonSaved);
    }
    
    // Public access to the token as sent, including the fallback value.
    public String deviceToken() {
        return getDeviceToken();
    }
}
