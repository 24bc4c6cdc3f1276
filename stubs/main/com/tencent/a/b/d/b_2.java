// Stand-in for WeChat's pay SDK (not served under these names): the answer the wallet app gives.
// Field a is the result code (0 paid, -1 failed, -2 cancelled); a() is the answer's type, 5 = pay.
package com.tencent.a.b.d;

public class b_2 {

    public static final int TYPE_PAY = 5;

    public int a;
    private final int type;

    public b_2(int type, int code) {
        this.type = type;
        this.a = code;
    }

    public int a() {
        return type;
    }
}
