// Stand-in for WeChat's pay SDK (its pay request needs the WeChat app, which is not here): the
// command type of a pay answer.
package com.tencent.mm.opensdk.constants;

public interface ConstantsAPI {
    int COMMAND_PAY_BY_WX = 5;
}
