// Stand-in for ShareSDK's WeChat app message content (not served under this name): extInfo is
// the extra info a shared message carries back to the app.
package cn.sharesdk.wechat.utils;

public class WXAppExtendObject {
    public String extInfo;
}
