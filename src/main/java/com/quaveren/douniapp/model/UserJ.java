/*
 * Plain holder of user profile fields, with public fields and no logic.
 */
package com.quaveren.douniapp.model;

public class UserJ {

    public int user_id;
    public String head_img;
    public int level;
    public int status;
    public int restriction;
    public String platform;
    public int src_code;
    public String nickname;
    public int sex;
    public String signature;
    public int birthday;

}
