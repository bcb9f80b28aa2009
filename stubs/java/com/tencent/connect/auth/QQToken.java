// Stand-in for the QQ open SDK (not served): the app id, openid and access token of a QQ login.
package com.tencent.connect.auth;

public class QQToken {
    String appId;
    String openId;
    String accessToken;

    public QQToken(String appId) {
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }

    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }
}
