/*
 * Plain holder of user profile fields: ids, nickname, sex, location, a head image URL and an
 * untyped privilege list.
 */
package com.quaveren.douniapp.model;

import java.util.List;

public class WxUser {

    public String openid;
    public String nickname;
    public int sex;
    public String language;
    public String city;
    public String province;
    public String country;
    public String headimgurl;
    public String unionid;
    public List<?> privilege;


}
