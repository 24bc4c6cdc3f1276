// Stand-in for WeChat's pay SDK (its pay request needs the WeChat app, which is not here): the
// handler the wallet app's requests and answers are handed to (WXPayEntryActivity implements it).
package com.tencent.mm.opensdk.openapi;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;

public interface IWXAPIEventHandler {

    void onReq(BaseReq req);

    void onResp(BaseResp resp);
}
