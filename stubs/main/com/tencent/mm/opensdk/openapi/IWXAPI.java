// Stand-in for WeChat's pay SDK (its pay request needs the WeChat app, which is not here): the api
// object. registerApp registers the app id; sendReq sends a request; handleIntent hands the answer
// an intent carries to the handler.
package com.tencent.mm.opensdk.openapi;

import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseReq;

public interface IWXAPI {

    boolean registerApp(String appId);

    boolean sendReq(BaseReq req);

    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
