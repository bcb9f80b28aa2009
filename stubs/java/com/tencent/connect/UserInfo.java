// Stand-in for the QQ open SDK's UserInfo (not served): asks QQ's user-info web API, whose base
// URL is the system property douni.qq.url (default the real host), and hands its JSON to the
// listener on the main thread.
package com.tencent.connect;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the request on a new thread. A nonzero "ret" in the reply goes to onError with that ret
 * and msg, and any exception goes to onError with code -1.
 */
public class UserInfo {
    private final QQToken mToken;

    public UserInfo(Context context, QQToken token) {
        mToken = token;
    }

    public void getUserInfo(IUiListener listener) {
        String url = Uri.parse(System.getProperty("douni.qq.url", "https://graph.qq.com/"))
                .buildUpon().appendEncodedPath("user/get_user_info")
                .appendQueryParameter("access_token", mToken.getAccessToken())
                .appendQueryParameter("oauth_consumer_key", mToken.getAppId())
                .appendQueryParameter("openid", mToken.getOpenId())
                .build().toString();
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[4096];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        body.write(buffer, 0, n);
                    }
                }
                JSONObject info = new JSONObject(body.toString("UTF-8"));
                if (info.optInt("ret", 0) != 0) {
                    main.post(() -> listener.onError(new UiError(info.optInt("ret"), info.optString("msg"), null)));
                } else {
                    main.post(() -> listener.onComplete(info));
                }
            } catch (Exception e) {
                main.post(() -> listener.onError(new UiError(-1, e.getMessage(), null)));
            }
        }).start();
    }
}
