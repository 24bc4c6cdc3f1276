// Stand-in for WeChat's pay SDK (not served under these names): the handler the wallet app's
// requests and answers are handed to (WXPayEntryActivity implements it).
package com.tencent.a.b.g;

public interface b_2 {

    void a(com.tencent.a.b.d.a_2 req);

    void a(com.tencent.a.b.d.b_2 resp);
}
