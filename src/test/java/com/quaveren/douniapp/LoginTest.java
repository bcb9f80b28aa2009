/*
 * Drives the two third-party logins of the login activity against the local server from
 * TestSupport.server(). A WeChat answer is handed to WXEntryActivity.onResp, and a QQ answer comes
 * back as the activity result of the login request. A successful login must finish the activity,
 * start MainActivity and store the server's nickname as the logged-in user. An unknown code or a
 * refused app key must end in its toast.
 */
package com.quaveren.douniapp;

import static com.quaveren.douniapp.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.quaveren.douniapp.ui.LoginActivity;
import com.quaveren.douniapp.ui.main.MainActivity;
import com.quaveren.douniapp.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.tauth.Tencent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private LoginActivity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetDatabase();
        // The server starts before the activity is built, because starting it sets the URL
        // properties that the app's settings read.
        TestSupport.server();
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        waitFor("the login screen", () -> activity.findViewById(R.id.btn_qq_login) != null);
    }

    @After
    public void tearDown() throws Exception {
        // The server is shared across the whole run, so the app key that the refusal test changes
        // is put back here; otherwise every later login would be refused.
        TestSupport.server().setAppKey("YOUR_APP_KEY");
    }

    /**
     * Builds the response the WeChat SDK would deliver, with only the code set, and hands it to a
     * newly created entry activity.
     */
    private void answerFromWeChat(String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = code;
        Robolectric.buildActivity(WXEntryActivity.class).setup().get().onResp(resp);
    }

    private void answerFromQQ() {
        activity.findViewById(R.id.btn_qq_login).performClick();
        // The QQ button must start an activity for result with Tencent.REQUEST_LOGIN; the result
        // then sends back the openid, access token and expiry as extras.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Tencent.REQUEST_LOGIN, request.requestCode);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra("openid", "qq-openid-leo")
                .putExtra("access_token", "qq-token-leo")
                .putExtra("expires_in", "7776000"));
    }

    private void assertOnMainScreenAs(String nickname) {
        waitFor("the main screen", activity::isFinishing);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The nickname is read from the database row whose login flag is 1, so it checks what was
        // stored, not what the screen shows.
        assertEquals(nickname, TestSupport.loggedInNickname());
    }

    @Test
    public void weChatButtonWithoutWeChatShowsItsToast() {
        activity.findViewById(R.id.btn_wx_login).performClick();
        // Robolectric's package manager has no WeChat installed, so the toast appears straight
        // from the click and no waiting is needed.
        assertEquals("您还未安装微信客户端", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void weChatAnswerWithAKnownCodeEndsOnTheMainScreen() {
        // The server knows the code "wx-code-mia", and the check expects it to log in the user
        // Mia.
        answerFromWeChat("wx-code-mia");
        assertOnMainScreenAs("Mia");
    }

    @Test
    public void weChatAnswerWithAnUnknownCodeShowsItsToast() {
        answerFromWeChat("wx-code-nobody");
        waitFor("the toast", () -> "授权信息获取失败".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void qqAnswerEndsOnTheMainScreen() {
        answerFromQQ();
        assertOnMainScreenAs("Leo");
    }

    @Test
    public void refusedLoginShowsTheServerToast() throws Exception {
        // With a different app key the server refuses the login, and the app shows its
        // server-error toast.
        TestSupport.server().setAppKey("another key");
        answerFromQQ();
        waitFor("the toast", () -> "服务器异常...".equals(ShadowToast.getTextOfLatestToast()));
    }
}
