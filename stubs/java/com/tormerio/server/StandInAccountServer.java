// Plain stand-in of the account server and its phone-verification endpoints, for the tests and
// the example: an HTTP server on a loopback port that keeps accounts in memory and computes each
// answer from the request. It is not the real service.
package com.tormerio.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class StandInAccountServer {

    private static class Account {
        final String mid = UUID.randomUUID().toString();
        final long registerTime = System.currentTimeMillis();
        long updateTime = registerTime;
        String sessionId;
        String pushSettings;
        final List<JSONObject> subAccounts = new ArrayList<>();
    }

    private static class Answer {
        final int code;
        final JSONObject body;

        Answer(int code, JSONObject body) {
            this.code = code;
            this.body = body;
        }
    }

    private final HttpServer server;
    private final Map<String, Account> accounts = new HashMap<>();
    // "acnt_typ:sid" of each sub-account -> the mid of the account that holds it
    private final Map<String, String> owners = new HashMap<>();
    private final Map<String, String> phoneCodes = new HashMap<>();
    private final Map<String, String> phoneTokens = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    public StandInAccountServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        Answer answer;
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/phone/")) {
                answer = answerPhone(path, queryData(exchange.getRequestURI().getRawQuery()));
            } else {
                answer = answerAccount(path, new JSONObject(readBody(exchange.getRequestBody())));
            }
        } catch (JSONException e) {
            answer = error("ParameterError", null, null);
        }
        byte[] bytes = answer.body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(answer.code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized Answer answerAccount(String path, JSONObject request) throws JSONException {
        if (path.equals("/account/v1/signup")) {
            return signup(request.getJSONObject("tp_info"));
        }
        Account account = accounts.get(request.optString("mid"));
        if (account == null) {
            return error("SessionError", "MainAccountNotFound", null);
        }
        if (account.sessionId == null || !account.sessionId.equals(request.optString("sesn_id"))) {
            return error("SessionError", "HasLogout", null);
        }
        switch (path) {
            case "/account/logout":
                account.sessionId = null;
                return ok(new JSONObject());
            case "/account/v1/validate":
                return ok(accountData(account));
            case "/account/update":
                JSONObject accountInfo = request.optJSONObject("account_info");
                if (accountInfo != null && accountInfo.has("psh_ntfctn_set")) {
                    account.pushSettings = accountInfo.getString("psh_ntfctn_set");
                    account.updateTime = System.currentTimeMillis();
                }
                return ok(accountData(account));
            case "/account/bind":
                return bind(account, request.getJSONObject("tp_info"), request.optInt("force_bind") == 1);
            case "/account/unbind":
                return unbind(account, request.getString("acnt_typ"), request.getString("sid"));
            case "/account/reauth":
                JSONObject tpInfo = request.getJSONObject("tp_info");
                if (needsPhoneAuth(tpInfo)) {
                    return needAuth();
                }
                if (!account.mid.equals(owners.get(ownerKey(tpInfo)))) {
                    return error("SubAccountNotFound", null, accountData(account));
                }
                return ok(accountData(account));
            default:
                return error("ParameterError", null, null);
        }
    }

    private Answer signup(JSONObject tpInfo) throws JSONException {
        if (tpInfo.optString("sid").isEmpty()) {
            return error("ParameterError", null, null);
        }
        if (needsPhoneAuth(tpInfo)) {
            return needAuth();
        }
        Account account = accounts.get(owners.get(ownerKey(tpInfo)));
        if (account == null) {
            account = new Account();
            accounts.put(account.mid, account);
            addSubAccount(account, tpInfo);
        }
        // a new session ends the older one of that account
        account.sessionId = UUID.randomUUID().toString();
        return ok(accountData(account));
    }

    private Answer bind(Account account, JSONObject tpInfo, boolean force) throws JSONException {
        if (tpInfo.optString("sid").isEmpty()) {
            return error("ParameterError", null, null);
        }
        if (needsPhoneAuth(tpInfo)) {
            return needAuth();
        }
        Account owner = accounts.get(owners.get(ownerKey(tpInfo)));
        if (owner != account) {
            if (owner != null && !force) {
                return error("AlreadyExistException", null, null);
            }
            if (owner != null) {
                removeSubAccount(owner, tpInfo.getString("acnt_typ"), tpInfo.getString("sid"));
            }
            addSubAccount(account, tpInfo);
        }
        return ok(accountData(account));
    }

    private Answer unbind(Account account, String type, String sid) throws JSONException {
        if (!account.mid.equals(owners.get(ownerKey(type, sid)))) {
            return error("SubAccountNotFound", null, accountData(account));
        }
        removeSubAccount(account, type, sid);
        return ok(accountData(account));
    }

    private void addSubAccount(Account account, JSONObject tpInfo) throws JSONException {
        String type = tpInfo.getString("acnt_typ");
        JSONObject sub = new JSONObject();
        sub.put("sid", tpInfo.getString("sid"));
        sub.put("acnt_typ", type);
        sub.put("usr_nm", tpInfo.getString("sid"));
        sub.put("vrfy_typ", type.equals("phone") ? "ServerVerified"
                : tpInfo.optInt("client_verified") == 1 ? "ClientVerified" : "NotVerified");
        account.subAccounts.add(sub);
        account.updateTime = System.currentTimeMillis();
        owners.put(ownerKey(tpInfo), account.mid);
    }

    private void removeSubAccount(Account account, String type, String sid) throws JSONException {
        Iterator<JSONObject> it = account.subAccounts.iterator();
        while (it.hasNext()) {
            JSONObject sub = it.next();
            if (sub.getString("acnt_typ").equals(type) && sub.getString("sid").equals(sid)) {
                it.remove();
            }
        }
        account.updateTime = System.currentTimeMillis();
        owners.remove(ownerKey(type, sid));
    }

    private boolean needsPhoneAuth(JSONObject tpInfo) {
        String token = phoneTokens.get(tpInfo.optString("sid"));
        return tpInfo.optString("acnt_typ").equals("phone")
                && (token == null || !token.equals(tpInfo.optString("auth_token")));
    }

    private Answer needAuth() throws JSONException {
        JSONObject sms = new JSONObject().put("auth_type", "sms").put("auth_url", url() + "/phone/code");
        return error("NeedAuthException", null, new JSONObject().put("auth_types", new JSONArray().put(sms)));
    }

    private static String ownerKey(JSONObject tpInfo) {
        return ownerKey(tpInfo.optString("acnt_typ"), tpInfo.optString("sid"));
    }

    private static String ownerKey(String type, String sid) {
        return type + ":" + sid;
    }

    private JSONObject accountData(Account account) throws JSONException {
        JSONObject main = new JSONObject();
        main.put("mid", account.mid);
        main.put("sesn_id", account.sessionId);
        main.put("updt_tm", account.updateTime);
        main.put("regist_tm", account.registerTime);
        main.putOpt("psh_ntfctn_set", account.pushSettings);
        JSONObject data = new JSONObject();
        data.put("main_account", main);
        data.put("sub_accounts", new JSONArray(account.subAccounts));
        data.put("server_time", System.currentTimeMillis());
        return data;
    }

    private static Answer ok(JSONObject data) throws JSONException {
        return new Answer(200, new JSONObject().put("meta", new JSONObject().put("code", 200)).put("data", data));
    }

    private static Answer error(String errorType, String sessionInfo, JSONObject data) {
        try {
            JSONObject meta = new JSONObject().put("code", 400).put("error_type", errorType);
            meta.putOpt("session_info", sessionInfo);
            return new Answer(400, new JSONObject().put("meta", meta).putOpt("data", data));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // The phone endpoints answer {"result": {"statusCode"}, "data"} with the same HTTP status.
    private synchronized Answer answerPhone(String path, JSONObject request) throws JSONException {
        String number = request.optString("accountName");
        int status;
        JSONObject data = new JSONObject();
        if (path.equals("/phone/code") && !number.isEmpty()) {
            String code = String.format("%06d", random.nextInt(1000000));
            phoneCodes.put(number, code);
            data.put("authNextUrl", url() + "/phone/verify");
            data.put("verifyCode", code);
            data.put("targetAddr", number);
            status = 200;
        } else if (path.equals("/phone/verify") && phoneCodes.containsKey(number)) {
            if (phoneCodes.get(number).equals(request.optString("verifyCode"))) {
                phoneCodes.remove(number);
                String token = UUID.randomUUID().toString();
                phoneTokens.put(number, token);
                data.put("authToken", token);
                status = 200;
            } else {
                status = 403;
            }
        } else {
            // no code was asked for this number
            status = 409;
        }
        return new Answer(status, new JSONObject().put("result", new JSONObject().put("statusCode", status)).put("data", data));
    }

    private static JSONObject queryData(String rawQuery) throws JSONException {
        if (rawQuery != null && rawQuery.startsWith("data=")) {
            return new JSONObject(URLDecoder.decode(rawQuery.substring(5), StandardCharsets.UTF_8));
        }
        return new JSONObject();
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        in.transferTo(bytes);
        return bytes.toString(StandardCharsets.UTF_8);
    }
}
