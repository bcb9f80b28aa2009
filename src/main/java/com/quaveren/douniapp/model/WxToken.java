/*
 * Plain holder of token response fields: tokens, expiry, ids and scope.
 */
package com.quaveren.douniapp.model;

public class WxToken {

    public String access_token;
    public int expires_in;
    public String refresh_token;
    public String openid;
    public String scope;
    public String unionid;
}
