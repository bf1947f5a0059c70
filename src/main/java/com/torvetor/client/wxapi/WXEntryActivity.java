/*
 * Receives WeChat SDK callbacks and, when started with an enter extra of login, sends an
 * authorization request itself. Responses reach onResp through handleIntent, called from onCreate
 * and onNewIntent. A successful login becomes an access-token URL that is broadcast only to this
 * app's package. If the activity is destroyed without that broadcast, a fail result is broadcast
 * instead. resultSent guards that fallback, and closeOnRestart decides whether coming back to the
 * activity ends it.
 */
package com.torvetor.client.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.torvetor.client.R;
import com.torvetor.client.activitys.NormalActivity;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import app.util.ToastHelper;

public class WXEntryActivity extends NormalActivity implements IWXAPIEventHandler {

	private IWXAPI wxApi;
	
	//是否已经通知请求结果.
	boolean resultSent = false;
	
	//是否在onRestart中关闭(onNewIntent中置为false).
	boolean closeOnRestart = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WEIXIN_APP_ID", false); 
		wxApi.registerApp("YOUR_WEIXIN_APP_ID");
		// The launching intent may itself be an SDK callback, so it is handled before any login
		// request is sent.
		wxApi.handleIntent(getIntent(), this);
		
		String enter = getIntent().getStringExtra("enter");
		if (enter != null && enter.equals("login")) {
			SendAuth.Req req = new SendAuth.Req();
	        req.scope = "snsapi_userinfo" ;
	        req.state = "wechat_login";
	        wxApi.sendReq(req);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Denial, cancel and unhandled codes all finish without the ok broadcast, so each of them
		// reports fail here.
		if (!resultSent) {
			//如果上次没有通知结果.
			Intent intent = new Intent("com.torvetor.client.action.wexin.login.result");
			intent.setPackage(getPackageName());
			intent.putExtra("result", "fail");
			sendBroadcast(intent);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so later getIntent calls see this callback rather than the
		// original launch.
		this.setIntent(intent);
		
		wxApi.handleIntent(intent, this);
		//因为有可能肯能收不到onResp()就会被其他页面唤回前台,所以这次不该关闭.
		closeOnRestart = false;
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			finish();
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			
			String cancel;
			
			try {
				// The cast succeeds only for authorization responses; any other response type
				// throws, which is how a cancelled share is told apart from a cancelled login.
				cancel = ((SendAuth.Resp)resp).code;
				cancel = ((SendAuth.Resp)resp).state;
			} catch (Exception e) {
				//分享取消.
				if (this.getApp().getConfig().isShareToastEnabled()) {
					ToastHelper.showMultilineToast(this, this.getResources().getString(R.string.share_wx_cancle), Toast.LENGTH_SHORT);
				}
			}
			
			finish();
			break;
		case BaseResp.ErrCode.ERR_OK:
			
			String code, state;
			try {
				code = ((SendAuth.Resp)resp).code;
				state = ((SendAuth.Resp)resp).state;
			} catch (Exception e3) {
				//分享成功.
				ToastHelper.showMultilineToast(this, this.getResources().getString(R.string.share_wx_sucess), Toast.LENGTH_SHORT);
				finish();
				return;
			}
			
			// Only a login started by this activity carries the state set in onCreate; an ok
			// response with any other state broadcasts nothing and leaves the activity open.
			if (null != code && null != state && state.equals("wechat_login")) {
				// The token request itself is not made here; only the URL built from the one-time
				// code is passed on in the broadcast.
				String url = String.format("https://api.weixin.qq.com/sns/oauth2/access_token?appid=%s&secret=%s&code=%s&grant_type=authorization_code",
						"YOUR_WEIXIN_APP_ID",
						"YOUR_WEIXIN_APP_SECRET",
						code);
				Intent intent = new Intent("com.torvetor.client.action.wexin.login.result");
				intent.setPackage(getPackageName());
				intent.putExtra("result", "ok");
				intent.putExtra("url", url);
				sendBroadcast(intent);
				resultSent = true;
				finish();
			}
			break;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		//未经onNewIntent重新进入则关闭.
		if (closeOnRestart) {
			finish();
		}
	}
}
