// Stand-in for WeChat's pay SDK (not served under these names): the base type of a request the
// app sends to the wallet app.
package com.tencent.a.b.d;

public class a_2 {
}
