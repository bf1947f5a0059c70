/*
 * Creates a WeChat SDK API object for every broadcast it receives and registers the app id with
 * it, ignoring the registration result.
 */
package com.torvetor.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class AppRegister extends BroadcastReceiver{  
    @Override
    public void onReceive(Context context, Intent intent) {     
        final IWXAPI wxApi = WXAPIFactory.createWXAPI(context, null);      
        wxApi.registerApp("YOUR_WECHAT_APP_ID");        
    }  
}
