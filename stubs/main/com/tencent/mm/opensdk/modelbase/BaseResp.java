// Stand-in for WeChat's pay SDK (its pay request needs the WeChat app, which is not here): the
// answer the wallet app gives. errCode is the result (ErrCode); getType() is the answer's command,
// ConstantsAPI.COMMAND_PAY_BY_WX for a payment.
package com.tencent.mm.opensdk.modelbase;

public class BaseResp {

    public interface ErrCode {
        int ERR_OK = 0;
        int ERR_COMM = -1;
        int ERR_USER_CANCEL = -2;
    }

    public int errCode;
    private final int type;

    public BaseResp(int type, int errCode) {
        this.type = type;
        this.errCode = errCode;
    }

    public int getType() {
        return type;
    }
}
