/*
 * Drives the login screen. On start it binds the network service, then shows the guide, a splash
 * ad, the main screen for an existing session, or the provider choice buttons. Each of the three
 * third-party logins (Xiaomi account SDK, Weixin, QQ) runs a chain of asynchronous steps that fill
 * fields with an account name, open id, token and nickname, then hands them to loginThirdParty.
 * Server replies come back through onResponse, which uses the
 * isXiaomiLogin/isWeixinLogin/isQqLogin flags to pick the provider's next login, registration or
 * nickname request and finally opens the next activity. All paths share a countdown timer and the
 * visibility of the choice layers: setLoginUiState(1) hides the choices while a login runs, and
 * setLoginUiState(0) shows them again, cancels the timer and resets the retry budget.
 */
package com.torvetor.client.activitys;

import android.accounts.OperationCanceledException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.torvetor.client.TorvetorApp;
import com.torvetor.client.R;
import com.torvetor.client.services.NetService;
import com.torvetor.client.utils.LogUtil;
import com.torvetor.client.wxapi.WXEntryActivity;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.xiaomi.account.openauth.AuthorizeActivity;
import com.xiaomi.account.openauth.XMAuthericationException;
import com.xiaomi.account.openauth.XiaomiOAuthFuture;
import com.xiaomi.account.openauth.XiaomiOAuthResults;
import com.xiaomi.account.openauth.XiaomiOAuthorize;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import app.model.AdItem;
import app.model.RequestState;

import app.util.CipherUtil;
import app.util.DelayedTask;
import app.util.DialogUtil;
import app.util.FileUriUtil;
import app.util.FileUtil;
import app.util.GuideUtil;
import app.util.HttpUtil;
import app.util.JsonMessages;
import app.util.TimeUtil;
import app.util.ToastHelper;

import app.qq.ShareCallback;
import app.qq.ShareError;
import app.qq.TencentShareApi;

import app.network.ResponseListener;
import app.sso.UserInfoRequest;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

/**
 * 登录Activity
 */
public class WelcomeActivity extends NormalActivity implements ResponseListener, View.OnClickListener {
    /**
     * Text of the "cp" launch extra; onResume shows it in a dialog, with spaces removed, when the
     * launch flag is "kickoff".
     */
    private String kickoffMessage;

    private TextView userAgreementLink;
    private TextView icpLink;
    private Button xiaomiLoginButton; //小米账号登录
    private Button weixinLoginButton; //微信登录
    private Button qqLoginButton; //QQ登录
    /**
     * Its visibility also marks whether a login is under way: the -202 retry runnable in
     * onResponse resends only while this layer is not visible.
     */
    private View loginSelectLayer;
    private View userAgreementLayer;

    /**
     * Request code that onActivityResult matches for the Xiaomi authorize result; a success reads
     * the token extras and continues the chain.
     */
    public static int xiaomiRequestCode = 10001; //小米sdk
    /**
     * Request code whose successful result only stores the returned auth code and state.
     */
    public static int authCodeRequestCode = 10002; //小米sdk

    /**
     * 小米sdk基本参数
     **/
    String authCode;
    /**
     * Xiaomi access token, filled from authorize extras or from the SDK result; it is sent as
     * Token on Xiaomi registration and passed to loginThirdParty.
     */
    private String accessToken;
    String oauthState;
    String expiresIn;
    String tokenType;
    String macKey;
    String macAlogorithm;
    String oauthScope;
    String unusedField;
    String oauthError;
    String oauthErrorDescription;
    /**
     * ************
     */

    XiaomiOAuthResults xiaomiAuthResults;

    String weixinToken;
    /**
     * Static, so every instance shares it; the QQ login and register requests cut it in place to
     * 16 characters.
     */
    public static String qqNickname; //qq昵称
    String weixinNickName;

    String qqAccessToken;
    String qqOpenId;
    String weixinOpenId;

    /**
     * Used as the login Name and, hashed with the app's access key, as the Password.
     */
    private String qqUserName; //qq@OPENID
    String weixinUserName;
    String xiaomiAccount; //xiaomi@OPENID

    /**
     * Static like qqNickname; onCreate reassigns it from the app each time the activity is
     * created.
     */
    public static TencentShareApi qqAuth; //qq登录接口

    /**
     * The kickoff dialog's button clears it, so the dialog does not come back on the next resume.
     */
    private String launchFlag;

    private BroadcastReceiver weixinResultReceiver = null;
    /**
     * Passed on unchanged as the json_msg extra whenever MainActivity is opened from here.
     */
    private String jsonMessage = null; //后台推送消息接受
    /**
     * The guide is shown only when this and GuideUtil.isGuideNeeded are both true.
     */
    private boolean showGuide = false; //是否显示引导页面
    private boolean loginEnabled = true; //是否允许登录

    /**
     * Null means no countdown is running; every tick checks this, so a tick still queued after
     * cancelLoginTimeout does nothing.
     */
    private DelayedTask loginTimeoutTimer = null; //登录超时计时器
    private int remainingSeconds = 30; //倒计时
    /**
     * Set once the groups reply has opened the next screen; while it is true, an expiring
     * countdown skips its timeout toast.
     */
    private boolean isLoginHandled = false; //是否已经处理登录看门狗
    /**
     * Budget for -202 login replies; each scheduled retry lowers it by one, and setLoginUiState(0)
     * sets it back to 3.
     */
    private int retryCount = 3; //重复次数

    private NetService netService = null; //网络连接service

    private ServiceConnection netServiceConnection;

    /**
     * Each provider login request and each final provider step sets one of these three true and
     * the other two false; onResponse reads them to pick the provider for registration, retry and
     * nickname steps.
     */
    boolean isQqLogin = false;
    boolean isWeixinLogin = false;

    Long xiaomiAppId = 2882303761517426534L; //小米id

    String redirectUrl = "http://redirect.example";

    String nickName = null; // 小米昵称 sso

    String cellPhone = null; // 小米电话号码 sso

    String xiaomiId = null; // 小米用户id sso

    boolean isXiaomiLogin = false;

    /**
     * Holds the QQ user-info request started by fetchQqUserInfo.
     */
    private UserInfoRequest ssoLogin; //sso 接口

    private boolean needXiaomiRetry = false;
    private IWXAPI wxApi = null;

    /**
     * startQqLogin creates a new one for each attempt, and onActivityResult passes it to
     * TencentShareApi.handleResultData, so QQ results reach the latest attempt's listener.
     */
    ShareCallback qqLoginListener;

    /**
     * Third Xiaomi step. It waits off the main thread for the /user/profile result, then on the
     * main thread reads data.miliaoNick into nickName and data.userId into xiaomiId and starts the
     * phone-number step.
     */
    private <V> void handleProfileFuture(final XiaomiOAuthFuture<V> future) {
        AsyncTask<Void, Void, V> task = new AsyncTask<Void, Void, V>() {
            // Written in doInBackground and read in onPostExecute, which AsyncTask runs on the
            // main thread after the background work has finished.
            Exception exception;

            @Override
            protected void onPreExecute() {
                logOauthResult("waiting for Future result...");
            }

            @Override
            protected V doInBackground(Void... params) {
                V result = null;
                try {
                    // getResult blocks until the SDK call ends; any of the three SDK exceptions is
                    // caught, which leaves result null and exception set for onPostExecute.
                    result = future.getResult();
                } catch (IOException e) {
                    exception = e;
                } catch (OperationCanceledException e) {
                    exception = e;
                } catch (XMAuthericationException e) {
                    exception = e;
                }
                return result;
            }

            @Override
            protected void onPostExecute(V result) {
                if (result != null) {
                    try {
                        // The result's string form is parsed as JSON; a missing data object or
                        // userId throws into the catch, which brings the choice buttons back.
                        JSONObject result1 = (JSONObject) JSONValue.parse(result.toString());
                        JSONObject data = (JSONObject) result1.get("data");
                        nickName = (String) data.get("miliaoNick");
                        xiaomiId = data.get("userId").toString();
                        requestPhoneNumber();
                        // Restarts the countdown for the next step; the cancel has to come first
                        // because startLoginTimeout replaces the timer field without stopping the
                        // old timer.
                        cancelLoginTimeout();
                        startLoginTimeout();
                    } catch (Exception ex) {
                        setLoginUiState(0);
                    }
                    logOauthResult(result.toString());
                } else if (exception != null) {
                    setLoginUiState(0);
                    logOauthResult(exception.toString());
                } else {
                    setLoginUiState(0);
                    logOauthResult("done and ... get no result :(");
                }
            }
        };
        task.execute();
    }

    /**
     * 获取手机号码
     */
    private void requestPhoneNumber() {
        // Last Xiaomi step; it uses the same token and MAC values as the open-id and profile
        // calls, and handlePhoneFuture ends the chain with the login.
        handlePhoneFuture(
                new XiaomiOAuthorize()
                        .callOpenApi(this, getXiaomiAppId(),
                                "/user/phone",
                                xiaomiAuthResults.getAccessToken(),
                                xiaomiAuthResults.getMacKey(),
                                xiaomiAuthResults.getMacAlgorithm()
                        )
        );
    }

    /**
     * 微信登录接口调用
     */
    private void startWeixinLogin() {
        // No countdown is started here; the flow goes on when the Weixin result broadcast set up
        // in registerWeixinReceiver arrives.
        Intent intent = new Intent(this, WXEntryActivity.class);
        intent.putExtra("enter", "login");
        startActivity(intent);
        setLoginUiState(1);
    }

    /**
     * 小米登录接口调用
     */
    private void startXiaomiLogin() {
        // Clears values left over from an earlier attempt before a new one starts.
        clearAuthFields();
        Bundle bundle = new Bundle();
        String scope = getXiaomiScope();
        // getXiaomiScope returns an empty string, so extra_scope is not added.
        if (scope.length() > 0) {
            bundle.putString("extra_scope", scope);
        }
        setLoginUiState(1);
        // This countdown covers the first step; each later step restarts it.
        startLoginTimeout();
        // The SDK's token request runs asynchronously, and handleAccessTokenFuture continues the
        // chain with its result.
        handleAccessTokenFuture(
                new XiaomiOAuthorize()
                        .setKeepCookies(true)
                        .setAppId(getXiaomiAppId())
                        .setRedirectUrl(redirectUrl)
                        .startGetAccessToken(this)
        );
    }

    /**
     * 显示引导界面
     */
    private void showGuideOrLogin() {
        // The guide path hides the choices and, 3000 ms later, opens GuideActivity with request
        // code 1; onActivityResult comes back here when it finishes with result 2.
        if (showGuide && GuideUtil.isGuideNeeded(this)) {
            setLoginUiState(1);
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(WelcomeActivity.this, GuideActivity.class);
                    startActivityForResult(intent, 1);
                }
            }, 3000);
        } else {
            startSplashFlow();
        }
    }

    /**
     * Weixin results come in as a broadcast: "ok" carries a url that starts the token fetch, and
     * any other result brings back the choice buttons.
     */
    private void registerWeixinReceiver() {
        weixinResultReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("com.torvetor.client.action.wexin.login.result")) {
                    String result = intent.getStringExtra("result");
                    if (result.equals("ok")) {
                        String url = intent.getStringExtra("url");
                        fetchWeixinLoginPage(url);
                    } else {
                        setLoginUiState(0);
                    }
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.torvetor.client.action.wexin.login.result");
        // From TIRAMISU on, the receiver is registered as not exported, so broadcasts from other
        // apps are not delivered to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(weixinResultReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(weixinResultReceiver, intentFilter);
        }
    }

    /**
     * 绑定service
     */
    private void bindNetService() {
        // BIND_AUTO_CREATE starts the service if it is not running; once connected, the service is
        // stored on the app, where the login requests get it through getNetService.
        Intent intent = new Intent(this, NetService.class);
        netServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                netService = ((NetService.LocalBinder) service).getService();
                if (netService != null) {
                    getApp().setNetService(netService);
                    isSessionReady();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {

            }
        };
        bindService(intent, netServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * True only for an existing session: login state 259 (the value onResponse sets after a
     * successful login), a non-empty token and SID, and at least one entry in the watch list. If
     * any part is missing, showSplashOrMain shows the choice buttons instead.
     */
    private boolean isSessionReady() {
        return app.getLoginState() == 259
                && app.getUserToken() != null
                && app.getUserToken().length() > 0
                && app.getUserSid() != null
                && app.getUserSid().length() > 0
                && app.session().getWatchList() != null
                && app.session().getWatchList().size() > 0;
    }

    /**
     * Copies the token fields of a successful Xiaomi authorize result out of the extras and logs
     * all of them except the token and MAC key.
     */
    private void readAuthorizeExtras(Bundle extras) {
        accessToken = extras.getString("access_token");
        expiresIn = extras.getString("expires_in");
        oauthScope = extras.getString("scope");
        oauthState = extras.getString("state");
        tokenType = extras.getString("token_type");
        macKey = extras.getString("mac_key");
        macAlogorithm = extras.getString("mac_algorithm");
        LogUtil.error("expiresIn=" + expiresIn
                + ",scope=" + oauthScope
                + ",state=" + oauthState
                + ",tokenType=" + tokenType
                + ",macAlogorithm=" + macAlogorithm);
    }

    /**
     * QQ登录接口
     */
    private void sendQqLoginRequest() {
        // Login request (cid 10011) for the QQ account. Password is FileUtil.hashPassword of
        // qqUserName with the app's access key, so the access key must be set before this runs;
        // onResponse sets it from the 10192 reply just before calling here.
        RequestState state = new RequestState();
        state.setCallback(this);
        String region = FileUriUtil.getRegion(this);
        JSONObject payload = new JSONObject();
        payload.put("Name", qqUserName);
        payload.put("Password", FileUtil.hashPassword(qqUserName, getApp().getAccessKey()));
        payload.put("Type", 102);
        payload.put("ads", FileUriUtil.getAdsInfo(getApplicationContext()));
        payload.put("region", region);
        state.setResponse(app.buildRequest(10011, payload));
        app.getNetService().enqueue(state);

        // These flags tell onResponse which provider's register, retry or nickname step comes
        // next.
        isQqLogin = true;
        isWeixinLogin = false;
        isXiaomiLogin = false;

        app.setAccountName(qqUserName);

        StringBuilder name = new StringBuilder();
        // The nickname is cut to at most 16 characters; a 20-character name keeps its first 16. A
        // null nickname leaves the session nickname as an empty string.
        if (qqNickname != null) {
            if (qqNickname.length() > 16) {
                qqNickname = qqNickname.substring(0, 16);
            }
            name.append(qqNickname);
        }
        app.session().setNickName(name.toString());

        // The same hash as the Password field is stored on the app along with the account name.
        app.setAccountPassword(FileUtil.hashPassword(qqUserName, getApp().getAccessKey()));
    }

    /**
     * QQ 注册接口
     */
    private void sendQqRegisterRequest() {
        // Registration request (cid 10081), sent when the login reply is -103; a 10082 reply of 1
        // sends the QQ login again.
        RequestState state = new RequestState();
        state.setCallback(this);
        JSONObject payload = new JSONObject();
        payload.put("Token", qqAuth.getAccessToken());
        payload.put("Name", qqUserName);
        payload.put("AccessKey", getApp().getAccessKey());

        // NickName is added only when it is non-null, but Alias is always put, so Alias may be
        // null.
        if (qqNickname != null) {
            if (qqNickname.length() > 16) {
                qqNickname = qqNickname.substring(0, 16);
            }
            payload.put("NickName", qqNickname);
        }

        payload.put("Alias", qqNickname);
        // Email is the account name with a fixed domain suffix appended.
        payload.put("Email", qqUserName + "@b.com");
        state.setResponse(app.buildRequest(10081, payload));
        app.getNetService().enqueue(state);
    }

    /**
     * 小米绑定接口
     */
    private void bindXiaomiId() {
        // Sends the Xiaomi id with enqueueFirst, where the login and register requests use
        // enqueue; onResponse calls it after the groups reply when the session has no Xiaomi id.
        RequestState state = new RequestState();
        state.setCallback(this);
        JSONObject payload = new JSONObject();
        payload.put("XiaomiId", xiaomiId);
        state.setResponse(app.buildRequest(10051, payload));
        app.getNetService().enqueueFirst(state);

    }

    /**
     * Sends the nickname with cid 10051, the same cid bindXiaomiId uses; onResponse calls it after
     * a successful login with the active provider's nickname.
     */
    private void updateNickName(String nickName) {
        RequestState state = new RequestState();
        state.setCallback(this);
        JSONObject payload = new JSONObject();
        payload.put("NickName", nickName);
        state.setResponse(app.buildRequest(10051, payload));
        app.getNetService().enqueueFirst(state);
    }

    /**
     * 小米/微信/qq 登录接口
     */
    final void loginThirdParty(String userName, String id, String token, int type) {
        // Callers pass type 1 for Xiaomi, 2 for Weixin and 3 for QQ. Without a network service the
        // attempt ends at the choice buttons with a network alert; otherwise
        // NetService.bindAccount receives the token, account name and id, with this activity as
        // the listener.
        if (app.getNetService() == null) {
            setLoginUiState(0);
            ToastHelper.showMultilineToast(this, getText(R.string.net_check_alert).toString(), Toast.LENGTH_SHORT);
        } else {
            app.getNetService().bindAccount(token, userName, id, type, this);
        }
    }

    /**
     * Same request as the QQ login, built from the Weixin account name and nickname; it also
     * truncates weixinNickName in place to 16 characters.
     */
    private void sendWeixinLoginRequest() {
        RequestState state = new RequestState();
        state.setCallback(this);
        String region = FileUriUtil.getRegion(this);
        JSONObject payload = new JSONObject();
        payload.put("Name", weixinUserName);
        payload.put("Password", FileUtil.hashPassword(weixinUserName, getApp().getAccessKey()));
        payload.put("Type", 102);
        payload.put("ads", FileUriUtil.getAdsInfo(getApplicationContext()));
        payload.put("region", region);
        state.setResponse(app.buildRequest(10011, payload));
        app.getNetService().enqueue(state);

        isWeixinLogin = true;
        isQqLogin = false;
        isXiaomiLogin = false;

        app.setAccountName(weixinUserName);

        StringBuilder name = new StringBuilder();
        if (weixinNickName != null) {
            if (weixinNickName.length() > 16) {
                weixinNickName = weixinNickName.substring(0, 16);
            }
            name.append(weixinNickName);
        }
        app.session().setNickName(name.toString());

        app.setAccountPassword(FileUtil.hashPassword(weixinUserName, getApp().getAccessKey()));

    }

    /**
     * Same as the QQ registration, with the Weixin token that WeixinTokenTask obtained.
     */
    private void sendWeixinRegisterRequest() {
        RequestState state = new RequestState();
        state.setCallback(this);
        JSONObject payload = new JSONObject();
        payload.put("Token", weixinToken);
        payload.put("Name", weixinUserName);
        payload.put("AccessKey", getApp().getAccessKey());
        if (weixinNickName != null) {
            if (weixinNickName.length() > 16) {
                weixinNickName = weixinNickName.substring(0, 16);
            }
            payload.put("NickName", weixinNickName);
        }
        payload.put("Alias", weixinNickName);
        payload.put("Email", weixinUserName + "@b.com");
        state.setResponse(app.buildRequest(10081, payload));
        app.getNetService().enqueue(state);
    }

    /**
     * Unlike the QQ and Weixin versions, this passes a null nickName to the session unchanged and
     * also stores the phone number from the phone step.
     */
    private void sendXiaomiLoginRequest() {
        RequestState state = new RequestState();
        state.setCallback(this);
        String region = FileUriUtil.getRegion(this);
        JSONObject payload = new JSONObject();
        payload.put("Name", xiaomiAccount);
        payload.put("Password", FileUtil.hashPassword(xiaomiAccount, getApp().getAccessKey()));
        payload.put("Type", 102);
        payload.put("ads", FileUriUtil.getAdsInfo(getApplicationContext()));
        payload.put("region", region);
        state.setResponse(app.buildRequest(10011, payload));
        app.getNetService().enqueue(state);

        isXiaomiLogin = true;
        isWeixinLogin = false;
        isQqLogin = false;

        app.setAccountName(xiaomiAccount);

        if(nickName != null  && nickName.length() > 16){
            nickName = nickName.substring(0,16);
        }
        app.session().setNickName(nickName);
        app.session().setCellPhone(cellPhone);
        app.setAccountPassword(FileUtil.hashPassword(xiaomiAccount, getApp().getAccessKey()));

    }

    /**
     * Adds CellPhone only when the phone step found one, and always sends the XiaomiId from the
     * profile step.
     */
    private void sendXiaomiRegisterRequest() {
        RequestState state = new RequestState();
        state.setCallback(this);
        JSONObject payload = new JSONObject();
        payload.put("Token", accessToken);
        payload.put("Name", xiaomiAccount);
        payload.put("AccessKey", getApp().getAccessKey());
        if (cellPhone != null) {
            payload.put("CellPhone", cellPhone);
        }
        if (nickName != null) {
            if (nickName.length() > 16) {
                nickName = nickName.substring(0, 16);
            }
            payload.put("NickName", nickName);
        }
        payload.put("XiaomiId", xiaomiId);
        payload.put("Alias", nickName);
        payload.put("Email", xiaomiAccount + "@b.com");
        state.setResponse(app.buildRequest(10081, payload));
        app.getNetService().enqueue(state);
    }

    /**
     * 开启登录超时
     */
    final void startLoginTimeout() {
        // Countdown of 30 ticks. The task runs after a delay of 1000, lowers remainingSeconds and
        // reschedules itself with forceSchedule until the count reaches 0. A restart sets the
        // count back to 30, so a restart after 12 ticks gives another full 30.
        remainingSeconds = 30;
        // 登录超时，需要重新登录
        loginTimeoutTimer = new DelayedTask(1000, new Runnable() {
            @Override
            public void run() {
                // A tick that was already queued when cancelLoginTimeout cleared the field stops
                // here.
                if (loginTimeoutTimer == null) {
                    return;
                }
                remainingSeconds--;
                if (remainingSeconds <= 0) {
                    // The toast is skipped once the groups reply has opened the next screen.
                    if (!isLoginHandled) {
                        ToastHelper.showMultilineToast(WelcomeActivity.this, getString(R.string.login_timeout), Toast.LENGTH_SHORT);
                    }
                    setLoginUiState(0);
                    cancelLoginTimeout();

                } else {
                    loginTimeoutTimer.forceSchedule();
                }
            }
        });
        loginTimeoutTimer.schedule();
    }

    /**
     * First Xiaomi step: stores the SDK result, starts the open-id request right away, then checks
     * the error code.
     */
    private <V> void handleAccessTokenFuture(final XiaomiOAuthFuture<V> future) {
        AsyncTask<Void, Void, V> task = new AsyncTask<Void, Void, V>() {
            Exception exception;

            @Override
            protected void onPreExecute() {
                logOauthResult("waiting for Future result...");
            }

            @Override
            protected V doInBackground(Void... params) {
                V result = null;
                try {
                    result = future.getResult();
                } catch (IOException e) {
                    exception = e;
                } catch (OperationCanceledException e) {
                    exception = e;
                } catch (XMAuthericationException e) {
                    exception = e;
                }
                return result;
            }

            @Override
            protected void onPostExecute(V result) {
                if (result != null) {
                    if (result instanceof XiaomiOAuthResults) {
                        xiaomiAuthResults = (XiaomiOAuthResults) result;
                    }
                    // The open-id call starts before the error code is read, so it also runs when
                    // the code is -1002.
                    requestOpenId();
                    accessToken = xiaomiAuthResults.getAccessToken();

                    int errorCode = xiaomiAuthResults.getErrorCode();
                    String errorMessage = xiaomiAuthResults.getErrorMessage();

                    // -1002 shows a retry toast and sets needXiaomiRetry without restarting the
                    // countdown; any other code restarts it.
                    if (errorCode == -1002) {
                        ToastHelper.showMultilineToast(WelcomeActivity.this, getString(R.string.xiaomi_login_failed_and_retry), Toast.LENGTH_SHORT);
                        needXiaomiRetry = true;

                    } else {
                        startLoginTimeout();
                    }

                    logOauthResult(result.toString());
                } else if (exception != null) {
                    logOauthResult(exception.toString());
                    setLoginUiState(0);
                } else {
                    setLoginUiState(0);
                    logOauthResult("done and ... get no result :(");
                }
            }
        };
        task.execute();

    }

    /**
     * 显示启动闪屏
     */
    private void showSplashOrMain() {
        // Decides what follows the welcome screen. Without a ready session the choice buttons are
        // shown. Otherwise the main screen opens after a delay when ads are off, on the first run
        // (no stored check time), or before the ad interval has passed; after the interval, a
        // type-0 splash ad may be started instead.
        if (isSessionReady() == false) { //session 不ready
            setLoginUiState(0);
            return;
        }

        setLoginUiState(1);

        app.writeLog("WelcomeActivity onCreate 22:" + app.getDebugInfo());
        if (!app.isAdEnabled()) {
            openMainAfterDelay();
            app.setAdState(0);
        } else {
            // Stored timestamps use the yyyyMMddHHmmssSSS pattern, and TimeUtil.diffSeconds
            // compares two strings in that form.
            final String showTime1 = app.getPrefString("check_ad_interval_time", null);
            final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
            // First run: store the current time as the last check time and skip ads.
            if (showTime1 == null) {
                String time = sdf.format(new Date());
                app.setPrefString("check_ad_interval_time", time);
                app.setAdState(0);
                openMainAfterDelay();
                return;
            }
            String nowTime = sdf.format(new Date());
            // The interval is in minutes, so 30 gives a threshold of 1800 seconds; the stored
            // check time is updated only when an ad is considered, below.
            if (TimeUtil.diffSeconds(showTime1, nowTime) > (app.getAdIntervalMinutes() * 60)) { //大于间隔时间开启
                app.writeLog("AdshowTime welcome:" + showTime1 + ":" + sdf.format(new Date()) + ":" + (app.getAdIntervalMinutes() * 60));
                AdItem adItem;
                // Finds the first ad of type 0; if the loop reaches the end there is none, and ads
                // are skipped.
                int n = 0;
                for (n = 0; n < app.getAdList().size(); n++) {
                    AdItem adItem1 = (AdItem) app.getAdList().get(n);
                    if (adItem1.type == 0) {
                        break;
                    }
                }
                if (n == app.getAdList().size()) { //关闭广告
                    LogUtil.info("ad splash index:" + n);
                    app.setAdState(0);
                    openMainAfterDelay();
                    return;
                }

                String time = sdf.format(new Date());
                app.setPrefString("check_ad_interval_time", time);

                // check_ad_curid_shownum holds "<fileName>_<count>": the splash ad chosen last and
                // how many times it has been shown in its current turn.
                String curShownum = null;
                curShownum = app.getPrefString("check_ad_curid_shownum", null);
                if (curShownum != null) {
                    adItem = new AdItem();
                    String[] curids = curShownum.split("_");
                    int i = 0;
                    for (i = 0; i < app.getAdList().size(); i++) {
                        AdItem adItem1 = (AdItem) app.getAdList().get(i);
                        // Looks up the stored ad among the type-0 ads by file name; i equals the
                        // list size when it is no longer in the list.
                        if ((adItem1.type == 0) && adItem1.fileName.equals(curids[0])) {
                            adItem = adItem1;
                            break;
                        }
                    }
                    if (i < app.getAdList().size()) { //广告存在
                        long diffTime = TimeUtil.diffSeconds(adItem.lastShowTime, sdf.format(new Date()));
                        File file = new File(TorvetorApp.getAdDir(), adItem.fileName + ".jpg");

                        // The stored ad is shown again only if its showCount is greater than the
                        // stored count, it is enabled, diffSeconds from its lastShowTime to now is
                        // below 0, and its jpg exists in the ad directory. Stored "a_2" with
                        // showCount 3 shows it and stores "a_3"; with showCount 2 the code falls
                        // through.
                        if ((adItem.showCount > Integer.parseInt(curids[1])) && (adItem.enabled == 1) && (diffTime < 0) && file.exists()) {
                            Intent intent = new Intent(this, SplashAdActivity.class);
                            intent.putExtra("adfilepath", adItem.fileName);
                            intent.putExtra("adInterval", adItem.adInterval);
                            intent.putExtra("targetUrl", adItem.targetUrl);
                            startActivity(intent);
                            app.writeLog("welcomeActivity1:ad_num" + adItem.fileName + ":" + adItem.showCount);
                            app.setPrefString("check_ad_curid_shownum", adItem.fileName + "_" + String.valueOf((Integer.parseInt(curids[1]) + 1)));
                            return;

                        } else {
                            // Otherwise the stored ad's count is reset, and the next type-0 ad
                            // after it is tried; if that ad is shown, it is recorded with count 1.
                            app.setPrefString("check_ad_curid_shownum", adItem.fileName + "_" + String.valueOf(0));
                            int next;
                            for (next = (i + 1); next < app.getAdList().size(); next++) {
                                AdItem adItem1 = (AdItem) app.getAdList().get(next);
                                if (adItem1.type == 0) {
                                    adItem = adItem1;
                                    break;
                                }
                            }
                            diffTime = TimeUtil.diffSeconds(adItem.lastShowTime, sdf.format(new Date()));
                            file = new File(TorvetorApp.getAdDir(), adItem.fileName + ".jpg");

                            // next equals the list size when there is no later type-0 ad; adItem
                            // then still points at the ad just rejected, and this test fails.
                            if ((next < app.getAdList().size()) && (adItem.enabled == 1) && (diffTime < 0) && file.exists()) {
                                Intent intent = new Intent(this, SplashAdActivity.class);
                                intent.putExtra("adfilepath", adItem.fileName);
                                intent.putExtra("adInterval", adItem.adInterval);
                                intent.putExtra("targetUrl", adItem.targetUrl);
                                startActivity(intent);
                                app.writeLog("welcomeActivity2:ad_num" + adItem.fileName + ":" + adItem.showCount);
                                app.setPrefString("check_ad_curid_shownum", adItem.fileName + "_" + String.valueOf(1));
                                return;
                            } else {
                                // Wraps around to the first type-0 ad, records it with count 1,
                                // and leaves the final check below to decide whether it is shown.
                                for (int j = 0; j < app.getAdList().size(); j++) {
                                    AdItem adItem1 = (AdItem) app.getAdList().get(j);
                                    if (adItem1.type == 0) {
                                        adItem = adItem1;
                                        break;
                                    }
                                }
                                app.setPrefString("check_ad_curid_shownum", adItem.fileName + "_" + String.valueOf(1));
                            }
                        }
                    } else {
                        // The stored ad is no longer in the list, so the rotation restarts from
                        // the first type-0 ad.
                        for (int j = 0; j < app.getAdList().size(); j++) {
                            AdItem adItem1 = (AdItem) app.getAdList().get(j);
                            if (adItem1.type == 0) {
                                adItem = adItem1;
                                break;
                            }
                        }
                        app.setPrefString("check_ad_curid_shownum", adItem.fileName + "_" + String.valueOf(1));
                    }
                } else {
                    // No ad stored yet, so the rotation starts from the first type-0 ad.
                    adItem = new AdItem();
                    int j = 0;
                    for (j = 0; j < app.getAdList().size(); j++) {
                        AdItem adItem1 = (AdItem) app.getAdList().get(j);
                        if (adItem1.type == 0) {
                            adItem = adItem1;
                            break;
                        }

                    }
                    app.setPrefString("check_ad_curid_shownum", adItem.fileName + "_" + String.valueOf(1));
                }
                long diffTime1 = TimeUtil.diffSeconds(adItem.lastShowTime, sdf.format(new Date()));
                File file1 = new File(TorvetorApp.getAdDir(), adItem.fileName + ".jpg");
                // Final check for the chosen ad. There is no show-count test here, enabled only
                // has to be non-zero, and a diffTime1 of 0 also passes.
                if ((adItem.enabled != 0) && (diffTime1 <= 0) && file1.exists()) {
                    Intent intent = new Intent(this, SplashAdActivity.class);
                    intent.putExtra("adfilepath", adItem.fileName);
                    intent.putExtra("adInterval", adItem.adInterval);
                    intent.putExtra("targetUrl", adItem.targetUrl);
                    app.writeLog("welcomeActivity3:ad_num" + adItem.fileName + ":" + adItem.showCount);
                    // Returns after starting the ad activity, without scheduling
                    // openMainAfterDelay.
                    startActivity(intent);
                    return;

                } else {
                    app.setAdState(0);
                    openMainAfterDelay();
                }

            } else {
                // The interval has not passed yet, so no ad is shown.
                openMainAfterDelay();
                app.setAdState(0);
            }
        }
    }

    /**
     * Does nothing when no countdown is running; clearing the field also stops a tick that is
     * already queued.
     */
    final void cancelLoginTimeout() {
        if (loginTimeoutTimer != null) {
            loginTimeoutTimer.cancel();
            loginTimeoutTimer = null;
        }
    }

    /**
     * 设置登录界面
     */
    final void setLoginUiState(int state) {
        // State 0 shows the choice, agreement and ICP views, cancels the countdown and refills the
        // retry budget. State 1 hides them while a login or redirect is under way. Any other value
        // changes nothing.
        if (state == 0) {
            loginSelectLayer.setVisibility(View.VISIBLE);
            userAgreementLayer.setVisibility(View.VISIBLE);
            icpLink.setVisibility(View.VISIBLE);
            cancelLoginTimeout();
            retryCount = 3;

        } else if (state == 1) {
            loginSelectLayer.setVisibility(View.INVISIBLE);
            userAgreementLayer.setVisibility(View.INVISIBLE);
            icpLink.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 发送userInfo协议
     */
    private void sendUserInfoRequest() {
        // Sends cid 20091 with no payload after a successful login; if there is no network
        // service, nothing is sent.
        RequestState state = new RequestState();
        state.setCallback(this);
        state.setResponse(app.buildRequest(20091, null));
        if (app.getNetService() != null) {
            app.getNetService().enqueueFirst(state);
        }
    }

    /**
     * Second Xiaomi step; the token and MAC values come from xiaomiAuthResults.
     */
    private void requestOpenId() {
        handleOpenIdFuture(
                new XiaomiOAuthorize()
                        .callOpenApi(this, getXiaomiAppId(),
                                "/user/openidV2",
                                xiaomiAuthResults.getAccessToken(),
                                xiaomiAuthResults.getMacKey(),
                                xiaomiAuthResults.getMacAlgorithm()
                        )
        );
    }

    private <V> void handleOpenIdFuture(final XiaomiOAuthFuture<V> future) {

        AsyncTask<Void, Void, V> task = new AsyncTask<Void, Void, V>() {
            Exception exception;

            @Override
            protected void onPreExecute() {
                logOauthResult("waiting for Future result...");
            }

            @Override
            protected V doInBackground(Void... params) {
                V result = null;
                try {
                    result = future.getResult();
                } catch (IOException e) {
                    exception = e;
                } catch (OperationCanceledException e) {
                    exception = e;
                } catch (XMAuthericationException e) {
                    exception = e;
                }
                return result;
            }

            @Override
            protected void onPostExecute(V result) {
                if (result != null) {
                    try {
                        // The openId under data becomes the account name, so openId "abc" gives
                        // "xiaomi@abc"; any parse failure brings back the choice buttons.
                        JSONObject result1 = (JSONObject) JSONValue.parse(result.toString());
                        JSONObject data = (JSONObject) result1.get("data");
                        xiaomiAccount = "xiaomi@" + (String) data.get("openId"); //xiaomi@OPENID
                        requestProfile();
                        cancelLoginTimeout();
                        startLoginTimeout();
                    } catch (Exception ex) {
                        setLoginUiState(0);
                    }
                    logOauthResult(result.toString());
                } else if (exception != null) {
                    setLoginUiState(0);
                    logOauthResult(exception.toString());
                } else {
                    setLoginUiState(0);
                    logOauthResult("done and ... get no result :(");
                }
            }
        };
        task.execute();
    }

    private <V> void handlePhoneFuture(final XiaomiOAuthFuture<V> future) {

        AsyncTask<Void, Void, V> task = new AsyncTask<Void, Void, V>() {
            Exception exception;

            @Override
            protected void onPreExecute() {
                logOauthResult("waiting for Future result...");
            }

            @Override
            protected V doInBackground(Void... params) {
                V result = null;
                try {
                    result = future.getResult();
                } catch (IOException e) {
                    exception = e;
                } catch (OperationCanceledException e) {
                    exception = e;
                } catch (XMAuthericationException e) {
                    exception = e;
                }
                return result;
            }

            @Override
            protected void onPostExecute(V result) {
                // The phone number is optional: parse errors are ignored, and cellPhone keeps its
                // earlier value.
                if (result != null) {
                    try {
                        JSONObject result1 = (JSONObject) JSONValue.parse(result.toString());
                        JSONObject data = (JSONObject) result1.get("data");
                        if (data != null) {
                            cellPhone = (String) data.get("phone");
                        }
                    } catch (Exception ex) {

                    }
                    logOauthResult(result.toString());

                } else if (exception != null) {
                    logOauthResult(exception.toString());
                } else {
                    logOauthResult("done and ... get no result :(");
                }
                // Whatever the phone step returned, including an error, the chain ends with a
                // type-1 login.
                cancelLoginTimeout();
                isXiaomiLogin = true;
                isWeixinLogin = false;
                isQqLogin = false;
                loginThirdParty(xiaomiAccount, xiaomiId, accessToken, 1);
            }
        };
        task.execute();
    }

    final void fetchQqOpenId(String token) {
        // Asks the QQ graph endpoint for the open id of this token, with unionid=1; QqOpenIdTask
        // handles the reply.
        String url = "https://graph.qq.com/oauth2.0/me?access_token=" + token + "&unionid=1";
        QqOpenIdTask t1 = new QqOpenIdTask(this);
        t1.execute(new String[]{url});
    }

    /**
     * 小米第三方接口
     */
    private void requestProfile() {
        handleProfileFuture(
                new XiaomiOAuthorize()
                        .callOpenApi(this, getXiaomiAppId(),
                                "/user/profile",
                                xiaomiAuthResults.getAccessToken(),
                                xiaomiAuthResults.getMacKey(),
                                xiaomiAuthResults.getMacAlgorithm()
                        )
        );
    }

    /**
     * Runs WeixinTokenTask, which fetches its first argument as a URL and parses the reply as
     * JSON.
     */
    final void fetchWeixinToken(String code) {
        WeixinTokenTask t1 = new WeixinTokenTask(this);
        t1.execute(new String[]{code});
    }

    /**
     * Applies a QQ token result only when access_token, expires_in and openid are all non-empty; a
     * missing key throws, the exception is ignored, and the earlier values stay.
     */
    public void parseQqAuthResult(org.json.JSONObject jsonObj) {
        try {
            String access_token = jsonObj.getString("access_token");
            String expires_in = jsonObj.getString("expires_in");
            String openid = jsonObj.getString("openid");
            if (!TextUtils.isEmpty(access_token) && !TextUtils.isEmpty(expires_in) && !TextUtils.isEmpty(openid)) {
                qqAuth.setAccessToken(access_token, expires_in);
                qqAuth.setOpenId(openid);
                qqUserName = "qq@" + openid;
                qqAccessToken = access_token;
            }
        } catch (Exception e) {
        }
    }


    @Override
    public void onResponse(JSONObject request, JSONObject response) {
        // Handles server replies by the cid read from the response. A 10192 reply with result ok
        // sends the provider's login. Its 10012 reply either completes the login and sends the
        // user-info request, or, on -103, sends a registration whose successful 10082 reply logs
        // in again. A 20092 reply stores the groups and opens the next screen.
        int cid = JsonMessages.getCid(response);
        if (cid == 20092) { //查询群组回复
            int rc = JsonMessages.getResultCode(response);
            app.writeLog("WelcomeActivity CID_QUERY_MYGROUPS_RESP rc:" + rc);
            if (rc == -14) {
                // -14 不处理
            } else if (rc == 1) { //操作成功
                app.setGroups(JsonMessages.getPayloadArray(response));
                // Login state 259 is the value isSessionReady requires later.
                app.setLoginState(259);
                // A session without a Xiaomi id gets one bound now.
                if (app.session().getXiaomiId() == null || app.session().getXiaomiId().length() == 0) {
                    bindXiaomiId();
                }
                if (getApp().isFirstLogin()) { //第一次登录
                    Intent intent = new Intent(this, FirstSetActivity.class);
                    startActivity(intent);
                } else {
                    // With watch items, the main screen opens and receives jsonMessage; without
                    // them, BindNewActivity opens.
                    if (getApp().session().getWatchList() != null && getApp().session().getWatchList().size() != 0) {
                        Intent mainIntent = new Intent(this, MainActivity.class); // 开启主页面
                        mainIntent.putExtra("json_msg", jsonMessage);
                        startActivity(mainIntent);
                        app.writeLog("WelcomeActivity open MainActivity");
                    } else {
                        Intent mainIntent = new Intent(this, BindNewActivity.class);
                        startActivity(mainIntent);
                    }
                    // Stops a running countdown from showing its timeout toast; the first-login
                    // branch does not set this.
                    isLoginHandled = true;
                }

            } else if (rc == -200 || rc == -201) {
                setLoginUiState(0);
                ToastHelper.showMultilineToast(WelcomeActivity.this, getText(R.string.net_check_alert).toString(), Toast.LENGTH_SHORT);
            } else {
                setLoginUiState(0);
                ToastHelper.showMultilineToast(this, getString(R.string.login_timeout_and_retry), Toast.LENGTH_SHORT);
                LogUtil.error("resp rc error:" + rc);
                LogUtil.error("resp error rn" + JsonMessages.getResultMessage(response));
            }
        } else if (cid == 10012) {
            int rc = JsonMessages.getResultCode(response);
            app.writeLog("WelcomeActivity CID_USER_LOGIN_RESP rc:" + rc);
            if (rc == 1) {
                // SID comes from the top level of the reply and EID from its payload; the EID is
                // also saved in preferences under login_eid.
                String sid = (String) response.get("SID");
                app.setSid(sid);
                JSONObject jsonEID = JsonMessages.getPayload(response);
                String eid = (String) jsonEID.get("EID");

                app.session().setEid(eid);
                app.setPrefString("login_eid", eid);

                app.setLoginState(259);

                // Once logged in, the network service is made persistent, and the channel-ready
                // hook runs now if the channel is already up.
                app.getNetService().setPersistent(true);
                if (app.isChannelReady()) {
                    app.onChannelReady();
                }
                // Sends the nickname of whichever provider is active.
                if (isQqLogin) {
                    updateNickName(qqNickname);
                } else if (isWeixinLogin) {
                    updateNickName(weixinNickName);
                } else if (isXiaomiLogin) {
                    updateNickName(nickName);
                }
                sendUserInfoRequest();
            } else if (rc == -200 || rc == -201) {
                setLoginUiState(0);
                ToastHelper.showMultilineToast(WelcomeActivity.this, getText(R.string.net_check_alert).toString(), Toast.LENGTH_SHORT);
            } else if (rc == -202) { // 稍后重试登录
                if (retryCount > 0) {
                    // Retries after 3000 ms, posted on a view so it runs on the main thread. It
                    // resends only while the choice layer is hidden, so an attempt that has timed
                    // out or failed in the meantime is not resumed. With a budget of 3, the first
                    // three -202 replies are retried and the fourth ends the attempt.
                    xiaomiLoginButton.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (loginSelectLayer.getVisibility() != View.VISIBLE) {
                                if (isQqLogin) {
                                    sendQqLoginRequest();
                                } else if (isXiaomiLogin) {
                                    sendXiaomiLoginRequest();
                                } else if (isWeixinLogin) {
                                    sendWeixinLoginRequest();
                                } else {
                                    setLoginUiState(0);
                                }
                            }
                        }
                    }, 3000L);
                    retryCount--;
                } else {
                    setLoginUiState(0);
                    ToastHelper.showMultilineToast(this, getText(R.string.net_check_alert).toString(), Toast.LENGTH_SHORT);
                }
            } else if (rc == -103) { //用户未注册
                // The user is not registered, so the active provider's registration is sent.
                if (isXiaomiLogin) {
                    sendXiaomiRegisterRequest();
                } else if (isQqLogin) {
                    sendQqRegisterRequest();
                } else if (isWeixinLogin) {
                    sendWeixinRegisterRequest();
                } else {
                    setLoginUiState(0);
                }
            } else {
                setLoginUiState(0);
                ToastHelper.showMultilineToast(this, getText(R.string.login_error).toString() + rc, Toast.LENGTH_SHORT);
            }
        } else if (cid == 10082) {
            int rc = JsonMessages.getResultCode(response);
            // Registration succeeded, so the login is sent again for the same provider.
            if (rc == 1) {
                if (isXiaomiLogin) {
                    sendXiaomiLoginRequest();
                } else if (isQqLogin) {
                    sendQqLoginRequest();
                } else if (isWeixinLogin) {
                    sendWeixinLoginRequest();
                }
            } else {
                setLoginUiState(0);
                ToastHelper.showMultilineToast(this, "error:" + rc, Toast.LENGTH_SHORT);
            }
        } else if (cid == 10052) {
            int rc = JsonMessages.getResultCode(response);
            if (rc == 1) {
                // A successful 10052 reply stores the active provider's nickname in the session.
                if (isXiaomiLogin) {
                    app.session().setNickName(nickName);
                } else if (isWeixinLogin) {
                    app.session().setNickName(weixinNickName);
                } else if (isQqLogin) {
                    app.session().setNickName(qqNickname);
                }
            }
        } else if (cid == 10192) {
            int rc = JsonMessages.getResultCode(response);
            // Replies whose code is not 1 change nothing here.
            if (rc == 1) {

                try {
                    // The payload's data field is Base64 (NO_WRAP) text. CipherUtil decrypts it
                    // with the service's AES key passed as both key arguments, giving JSON with
                    // result, accessKey and code.
                    JSONObject payload = JsonMessages.getPayload(response);
                    String data = (String) payload.get("data");
                    byte[] b = Base64.decode(data, Base64.NO_WRAP);
                    byte[] decrypt = CipherUtil.decrypt(b, app.getNetService().getAesKey(), app.getNetService().getAesKey());
                    String contents = new String(decrypt);
                    Log.e("login_debug", "result received");
                    JSONObject info = (JSONObject) JSONValue.parse(contents);
                    String result = (String) info.get("result");
                    if ("ok".equals(result)) {
                        // The access key is stored before the login request because the login's
                        // Password hash is built from it.
                        String accessKey = (String) info.get("accessKey");
                        app.setAccessKey(accessKey);
                        if (isQqLogin) {
                            sendQqLoginRequest();
                        } else if (isXiaomiLogin) {
                            sendXiaomiLoginRequest();
                        } else if (isWeixinLogin) {
                            sendWeixinLoginRequest();
                        } else {
                            setLoginUiState(0);
                        }
                    } else {
                        String errcode = (String) info.get("code");
                        ToastHelper.showMultilineToast(this, getText(R.string.verify_login_error).toString() + errcode, Toast.LENGTH_SHORT);
                        setLoginUiState(0);
                    }
                } catch (Exception ex) {
                    setLoginUiState(0);
                }

            }
        }
    }


    /**
     * Returns false for a null or empty name and when the package manager does not know the
     * package; returns true when its application info is found.
     */
    public boolean isPackageInstalled(Context context, String packageName) {
        if (packageName == null || packageName.length() == 0) {
            return false;
        }
        try {
            PackageManager pm = context.getPackageManager();
            pm.getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }


    /**
     * Fetches its first argument with HttpUtil in the background; any exception is printed and
     * gives null.
     */
    class UrlFetchTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            try {
                URL url = new URL(params[0]);
                HttpUtil httpFetch = new HttpUtil();
                String result = httpFetch.fetch(url);
                return result;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * QQ回调基类
     */
    class QqUiListener implements ShareCallback {

        // 默认实现直接抛出异常
        protected void handleComplete(org.json.JSONObject object) {
            throw null;
        }

        @Override
        public void onCancel() {
            logOauthResult("onCancel");
        }

        @Override
        public void onComplete(Object response) {
            handleComplete((org.json.JSONObject) response);
        }

        @Override
        public void onError(ShareError error) {
            logOauthResult("onError:code:" + error.code + ", msg:"
                    + error.message + ", detail:" + error.detail);
        }
    }

    /**
     * Sets every Xiaomi OAuth string to empty (not null) before a new Xiaomi attempt.
     */
    public void clearAuthFields() {
        authCode = "";
        oauthState = "";
        tokenType = "";
        macKey = "";
        macAlogorithm = "";
        expiresIn = "";
        oauthScope = "";
        accessToken = "";
        unusedField = "";
        oauthError = "";
        oauthErrorDescription = "";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // QQ login results go to TencentShareApi first, then also pass through the checks below,
        // so a QQ result without data also brings back the choice buttons.
        if (requestCode == 11101 || requestCode == 10102) { //qq登录结果返回
            TencentShareApi.handleResultData(requestCode, resultCode, data, qqLoginListener);
        }

        super.onActivityResult(requestCode, resultCode, data);
        // GuideActivity finished with result 2: decide again between the guide and the login.
        if (requestCode == 1 && resultCode == 2) {
            showGuideOrLogin();
            return;
        }
        // Any other result without data ends the attempt; only the Xiaomi request code also shows
        // a failure toast.
        if (data == null) {
            if (xiaomiRequestCode == requestCode) {//小米登录失败
                ToastHelper.showMultilineToast(this, getString(R.string.xiaomi_login_failed), Toast.LENGTH_SHORT);
            }
            setLoginUiState(0);
            return;
        }

        Bundle extras = data.getExtras();
        if (xiaomiRequestCode == requestCode) {
            // Success: read the token fields, start the open-id step and restart the countdown.
            if (AuthorizeActivity.RESULT_SUCCESS == resultCode) {
                readAuthorizeExtras(extras);
                requestOpenId();
                startLoginTimeout();
            } else if (AuthorizeActivity.RESULT_FAIL == resultCode) {
                // A failure stores error and error_description from the extras and brings back the
                // choice buttons.
                oauthError = extras.getString("error");
                oauthErrorDescription = extras.getString(
                        "error_description");
                setLoginUiState(0);
            } else {
                setLoginUiState(0);
            }
        } else if (authCodeRequestCode == requestCode) {//获取auth code
            if (AuthorizeActivity.RESULT_SUCCESS == resultCode) {
                // Only stores the code and state; no further step starts from this branch.
                authCode = extras.getString("code");
                oauthState = extras.getString("state");
                LogUtil.error("code=" + authCode + ",state=" + oauthState);
            } else if (AuthorizeActivity.RESULT_FAIL == resultCode) {
                oauthError = extras.getString("error");
                oauthErrorDescription = extras.getString(
                        "error_description");
                LogUtil.error("error=" + oauthError + ",errorDescription=" + oauthErrorDescription);
            }
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_xiaomi_login:
                // 检测是否有权限
                if (app.getNetService() != null && app.getNetService().isPermissionDenied()) {
                    ToastHelper.showResourceToast(this, R.string.permission_denied_toast);
                } else {
                    try {
                        // Exceptions from starting the Xiaomi flow are only printed.
                        startXiaomiLogin();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case R.id.btn_wexin_login:
                // Weixin login needs the Weixin app installed; without it, only a toast is shown.
                if (wxApi.isWXAppInstalled()) {
                    startWeixinLogin();
                } else {
                    ToastHelper.showTextToast(this, getString(R.string.weixin_not_installed));
                }
                break;
            case R.id.btn_qq_login:
                // QQ login starts only when the mobile QQ package is installed.
                final boolean qqAppInstalled = isPackageInstalled(this, "com.tencent.mobileqq");
                if (qqAppInstalled) {
                   startQqLogin();
                } else {
                    ToastHelper.showTextToast(this, getString(R.string.qq_not_installed));
                }
                break;
            case R.id.tv_other_login_link: //更多登录
                ToastHelper.showMultilineToast(this, getString(R.string.more_login_account), Toast.LENGTH_SHORT);
                break;
            case R.id.tv_buy_watch_link: {
                // Devices whose Build.BRAND equals xiaomi, ignoring case, get the shop intent
                // action; all others open the buy page in WebViewActivity.
                boolean isTargetXiaomi = Build.BRAND.equalsIgnoreCase("xiaomi");
                if (isTargetXiaomi) {
                    Intent intent = new Intent("com.xiaomi.shop.action_show_m_site");
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(this, WebViewActivity.class);
                    intent.putExtra("key.webview.url", "http://www.mi.com/index.html");
                    intent.putExtra("key.webview.title", getText(R.string.user_buy_link_txt));
                    startActivity(intent);
                }
                break;
            }
            case R.id.tv_user_agreement_link: { //用户协议
                Intent intent = new Intent(this, WebViewActivity.class);
                intent.putExtra("key.webview.url", "http://www.miui.com/res/doc/privacy/cn.html");
                intent.putExtra("key.webview.title", getText(R.string.user_agreement_link_txt));
                startActivity(intent);
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Sets up the screen, resets app flags for a fresh start, creates the Weixin API and
        // registers the app with it, wires the buttons, registers the Weixin receiver, binds the
        // network service, and then lets showGuideOrLogin decide what to show.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        launchFlag = getIntent().getStringExtra("flag");
        kickoffMessage = getIntent().getStringExtra("cp");
        app = getApp();
        app.setStartupFlag(Boolean.FALSE);

        app.setCallFlag(false);
        app.setAdState(0);

        app.setConnectedFlag(false);

        app.writeLog("WelcomeActivity onCreate 22:" + toString() + "taskid:" + getTaskId());

        // qqAuth is static and is reassigned from the app each time the activity is created.
        qqAuth = app.getQqAuth();
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WEIXIN_APP_ID");
        wxApi.registerApp("YOUR_WEIXIN_APP_ID");

        TextView title = (TextView) findViewById(R.id.welcome_title);
        title.getPaint().setFakeBoldText(true);

        loginSelectLayer = findViewById(R.id.layer_login_sel);
        userAgreementLayer = findViewById(R.id.layer_user_agreement);
        xiaomiLoginButton = (Button) findViewById(R.id.btn_xiaomi_login);
        xiaomiLoginButton.setOnClickListener(this);
        weixinLoginButton = (Button) findViewById(R.id.btn_wexin_login);
        weixinLoginButton.setOnClickListener(this);
        qqLoginButton = (Button) findViewById(R.id.btn_qq_login);
        qqLoginButton.setOnClickListener(this);
        setTintColor(getResources().getColor(R.color.welcome_bg_color));
        userAgreementLink = (TextView) findViewById(R.id.tv_user_agreement_link);
        // setFlags replaces all paint flags, so underline is the only flag left on this link's
        // paint.
        userAgreementLink.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        userAgreementLink.setOnClickListener(this);
        icpLink = (TextView) findViewById(R.id.tv_icp);
        icpLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 点击ICP不做处理
            }
        });

        // 注册WeixinReceiver
        registerWeixinReceiver();
        //绑定网络service
        bindNetService();
        // bindService connects asynchronously, so this check only sees a service that an earlier
        // connection already stored on the app.
        if (app.getNetService() != null) {
            app.getNetService().setRunning(false);
        }
        jsonMessage = getIntent().getStringExtra("json_msg");
        showGuideOrLogin();

    }

    @Override
    protected void onDestroy() {
        // Undoes the receiver registration and service binding made in onCreate.
        super.onDestroy();
        app.writeLog("WelcomeActivity onDestroy ");
        unregisterWeixinReceiver();
        unbindService(netServiceConnection);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission requests 1 and 2 both go on to the splash decision, whatever was granted;
        // other request codes are ignored.
        switch (requestCode) {
            case 1:
                startSplashFlow();
                break;
            case 2:
                startSplashFlow();
                break;
        }
    }

    @Override
    protected void onResume() {

        super.onResume();

        // Shown on every resume until its button clears launchFlag.
        if (launchFlag != null && launchFlag.length() > 0 && launchFlag.equals("kickoff")) {
            DialogUtil.showDialog(getApplicationContext(), "提示", kickoffMessage.replace(" ", ""), null, null, new DialogUtil.DialogButtonListener() {
                @Override
                public void onClick(View v) {
                    launchFlag = null;
                }
            }, getText(R.string.confirm).toString());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    /**
     * Exceptions from unregistering are ignored, for example when the receiver is not registered.
     */
    private void unregisterWeixinReceiver() {
        try {
            unregisterReceiver(weixinResultReceiver);
        } catch (Exception e) {

        }
    }

    /**
     * Shared entry to showSplashOrMain, used by the guide decision and the permission result.
     */
    private void startSplashFlow() {
        showSplashOrMain();
    }

    void startQqLogin() {
        // Creates a fresh listener, logs out any earlier QQ session and starts a login with scope
        // "all"; onActivityResult passes the QQ result on to this listener.
        qqLoginListener = new QqLoginListener(this);
        qqAuth.logout(this);
        qqAuth.login(this, "all", qqLoginListener);
        setLoginUiState(1);
    }

    void fetchQqUserInfo() {
        // Last QQ step. Success and error both end in a type-3 login, and the error path uses the
        // qq_account string as the nickname; cancel does nothing.
        ShareCallback callback = new ShareCallback() {
            @Override
            public void onComplete(Object response) {
                logOauthResult(response.toString());
                try {
                    org.json.JSONObject object = (org.json.JSONObject) response;
                    // A missing nickname falls back to the qq_account string.
                    qqNickname = object.getString("nickname");
                } catch (Exception e) {
                    qqNickname = getString(R.string.qq_account);
                }
                cancelLoginTimeout();
                isQqLogin = true;
                isWeixinLogin = false;
                isXiaomiLogin = false;
                loginThirdParty(qqUserName, qqOpenId, qqAccessToken, 3);
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onError(ShareError arg0) {
                logOauthResult(arg0.message + " " + arg0.detail);
                qqNickname = getString(R.string.qq_account);
                cancelLoginTimeout();
                isQqLogin = true;
                isWeixinLogin = false;
                isXiaomiLogin = false;
                loginThirdParty(qqUserName, qqOpenId, qqAccessToken, 3);
            }
        };
        // The request is built from the token that qqAuth currently holds.
        ssoLogin = new UserInfoRequest(this, qqAuth.getToken());
        ssoLogin.start(callback);
    }


    /**
     * The Xiaomi and QQ steps write their outcomes to the app log through this, all with the same
     * prefix.
     */
    final void logOauthResult(String result) {
        app.writeLog("xiaomiOauth:result:" + result);
    }

    /**
     * QQ登录回调
     */
    class QqLoginListener implements ShareCallback  {

        public QqLoginListener(WelcomeActivity activity) {

        }


        @Override
        public void onCancel() {
            logOauthResult("onCancel");
            // Cancel and error both bring back the choice buttons.
            setLoginUiState(0);
        }

        @Override
        public void onComplete(Object arg0) {
            // Takes openid and access_token from the login result, then looks up the open id again
            // through QqOpenIdTask; a missing key is ignored, and no lookup starts.
            org.json.JSONObject jsonObj = (org.json.JSONObject) arg0;
            try {
                String openid = jsonObj.getString("openid");
                qqUserName = "qq@" + openid;

                final String access_token = jsonObj.getString("access_token");
                qqAccessToken = access_token;

                fetchQqOpenId(access_token);
            } catch (Exception e) {
            }

            logOauthResult(arg0.toString());
        }

        @Override
        public void onError(ShareError arg0) {
            logOauthResult("onError:code:" + arg0.code + ", msg:"
                    + arg0.message + ", detail:" + arg0.detail);
            setLoginUiState(0);
        }
    }


    class QqOpenIdTask extends AsyncTask<String, Void, String> {

        public QqOpenIdTask(WelcomeActivity activity) {

        }

        @Override
        protected void onPostExecute(String result) {

            try {
                // 返回内容被 callback( ... ); 包裹
                result = result.replace("callback(", "");
                // Removing "callback(" and every ")" strips the wrapper, so callback(
                // {"openid":"x"} ); leaves {"openid":"x"} followed by a space and the semicolon.
                result = result.replace(")", "");

                org.json.JSONObject jsonObj = new org.json.JSONObject(result);

                qqOpenId = jsonObj.getString("openid");
                qqUserName = "qq@" + qqOpenId;
            } catch (Exception e) {
            }
            // The user-info step runs even when parsing failed; qqOpenId and qqUserName then keep
            // their earlier values.
            fetchQqUserInfo();
        }


        @Override
        protected String doInBackground(String... params) {
            String url = params[0];
            try {
                HttpUtil http = new HttpUtil();
                String resp = http.fetch(new URL(url));
                return resp;
            } catch (Exception e) {
                // A failure returns the exception text, which then fails to parse in
                // onPostExecute.
                return e.toString();
            }
        }
    }

    private Long getXiaomiAppId() {
        return xiaomiAppId;
    }

    /**
     * After 2000 ms, posted on the Xiaomi button's view, a non-empty SID opens MainActivity with
     * jsonMessage; otherwise the choice buttons are shown.
     */
    private void openMainAfterDelay() {
        xiaomiLoginButton.postDelayed(new Runnable() {
            @Override
            public void run() {

                if (app.getSid() != null && app.getSid().length() > 0) {
                    Intent mainIntent = new Intent(WelcomeActivity.this, MainActivity.class); // 开启主页面
                    mainIntent.putExtra("json_msg", jsonMessage);
                    startActivity(mainIntent);
                    app.writeLog("WelcomeActivity open MainActivity BG LOGIN");
                } else {
                    setLoginUiState(0);
                }

            }
        }, 2000);

    }

    /**
     * 小米获取新服务的范围
     */
    private String getXiaomiScope() {
        String scope = "";
        return scope;
    }

    class WeixinUserInfoTask extends AsyncTask<String, Void, String> {

        public WeixinUserInfoTask(WelcomeActivity activity) {

        }

        @Override
        protected String doInBackground(String... params) {
            // A fetch failure clears the token and open id and returns null; onPostExecute then
            // fails to parse, so the attempt ends at the choice buttons.
            try {
                HttpUtil http = new HttpUtil();
                String resp = http.fetch(new URL(params[0])).toString();
                return resp;
            } catch (Exception e) {
                earseAccessTokenAndOpenId();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                org.json.JSONObject jsonObj = new org.json.JSONObject(result);
                // A non-zero errcode clears the token and open id, which ends the attempt below,
                // even though the nickname is still read.
                int errcode = jsonObj.optInt("errcode");
                if (errcode != 0) {
                    earseAccessTokenAndOpenId();
                }
                weixinNickName = jsonObj.getString("nickname");
            } catch (Exception e) {
                earseAccessTokenAndOpenId();
            }
            // The type-2 login starts only when both the token and the open id are still set.
            if (weixinToken != null && weixinOpenId != null) {
                cancelLoginTimeout();
                isXiaomiLogin = false;
                isWeixinLogin = true;
                isQqLogin = false;
                loginThirdParty(weixinUserName, weixinOpenId, weixinToken, 2);
            } else {
                setLoginUiState(0);
            }
        }
    }

    class WeixinTokenTask extends AsyncTask<String, Void, String> {

        public WeixinTokenTask(WelcomeActivity activity) {

        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onPostExecute(String result) {
            // The token reply must hold access_token and openid. The account name becomes
            // "weixin@" plus the open id, and the user-info fetch follows with both as query
            // values. Any error, including exception text from doInBackground, ends the attempt.
            try {
                org.json.JSONObject jsonObj = new org.json.JSONObject(result);
                weixinToken = jsonObj.getString("access_token");
                final String openid = jsonObj.getString("openid");
                weixinOpenId = openid;
                weixinUserName = "weixin@" + openid;
                final String userInfoUrl = "https://api.weixin.qq.com/sns/userinfo?access_token="
                        + weixinToken + "&openid=" + openid;

                WeixinUserInfoTask getUserInfoTask = new WeixinUserInfoTask(WelcomeActivity.this);
                getUserInfoTask.execute(new String[]{userInfoUrl});
            } catch (Exception e) {
                setLoginUiState(0);
            }
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                HttpUtil http = new HttpUtil();
                String resp = http.fetch(new URL(params[0])).toString();
                return resp;
            } catch (Exception e) {
                return e.toString();
            }
        }
    }


    void fetchWeixinLoginPage(String address) {
        // Entry point from the Weixin broadcast: the url it carries is fetched, and the reply is
        // parsed as the token reply.
        new WeixinTokenTask(this).execute(new String[]{address});
    }

    private void earseAccessTokenAndOpenId() {
        // WeixinUserInfoTask checks these for null to decide whether to log in.
        weixinToken = null;
        weixinOpenId = null;
    }

}
