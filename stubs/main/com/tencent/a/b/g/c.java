// Stand-in for WeChat's pay SDK (not served under these names): the factory of the api object.
package com.tencent.a.b.g;

import android.content.Context;

public class c {

    public static a_2 a(Context context, String appId) {
        return new a_2(context);
    }
}
