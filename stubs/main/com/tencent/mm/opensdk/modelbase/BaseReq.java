// Stand-in for WeChat's pay SDK (its pay request needs the WeChat app, which is not here): the base
// type of a request the app sends to the wallet app.
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseReq {
}
