// Stand-in for ShareSDK's WeChat message (not served under this name): the message WeChat hands
// to the app; mediaObject is its content.
package cn.sharesdk.wechat.utils;

public class WXMediaMessage {
    public Object mediaObject;
}
