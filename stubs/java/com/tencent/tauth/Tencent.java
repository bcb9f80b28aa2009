// Stand-in for the QQ open SDK's entry point (not served). login asks the QQ app for an answer
// through an activity result, as the real SDK does; onActivityResultData reads that answer.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
    public static final int REQUEST_LOGIN = 11101;
    public static final String QQ_PACKAGE = "com.tencent.mobileqq";
    public static final String ACTION_LOGIN = "com.tencent.qq.action.LOGIN";

    private final QQToken mToken;

    private Tencent(String appId) {
        mToken = new QQToken(appId);
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    /**
     * The answer comes back to the activity's onActivityResult under REQUEST_LOGIN.
     */
    public void login(Activity activity, String scope, IUiListener listener) {
        Intent intent = new Intent(ACTION_LOGIN).setPackage(QQ_PACKAGE)
                .putExtra("client_id", mToken.getAppId())
                .putExtra("scope", scope);
        activity.startActivityForResult(intent, REQUEST_LOGIN);
    }

    public String getOpenId() {
        return mToken.getOpenId();
    }

    public void setOpenId(String openId) {
        mToken.setOpenId(openId);
    }

    public void setAccessToken(String accessToken, String expiresIn) {
        mToken.setAccessToken(accessToken);
    }

    public QQToken getQQToken() {
        return mToken;
    }

    /**
     * Hands a login answer (openid, access_token, expires_in) to the listener, or reports cancel
     * or error. False when the result is not a login's.
     */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (requestCode != REQUEST_LOGIN) {
            return false;
        }
        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onCancel();
        } else if (data == null || data.getStringExtra("access_token") == null) {
            listener.onError(new UiError(-1, "no login answer", null));
        } else {
            try {
                JSONObject answer = new JSONObject()
                        .put("openid", data.getStringExtra("openid"))
                        .put("access_token", data.getStringExtra("access_token"))
                        .put("expires_in", data.getStringExtra("expires_in"));
                listener.onComplete(answer);
            } catch (JSONException e) {
                listener.onError(new UiError(-2, e.getMessage(), null));
            }
        }
        return true;
    }
}
