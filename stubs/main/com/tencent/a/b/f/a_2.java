// Stand-in for WeChat's pay SDK (not served under these names): the pay request. The app fills
// c appid, d partner id, e prepay id, f nonce, g timestamp, h package, i sign.
package com.tencent.a.b.f;

public class a_2 extends com.tencent.a.b.d.a_2 {
    public String c;
    public String d;
    public String e;
    public String f;
    public String g;
    public String h;
    public String i;
}
