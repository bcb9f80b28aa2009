/*
 * Login screen that sends a user who already has a stored record straight to MainActivity, and
 * otherwise shows an intro video with WeChat and QQ login buttons. The WeChat path sends an auth
 * request, takes the code that arrives through LoginModel.wxLogin, exchanges it for a token,
 * fetches the profile and posts it as JSON. The QQ path logs in through the Tencent SDK, copies
 * the openid and token onto the SDK instance, fetches the profile and builds its own JSON. Both
 * paths end in login(), which saves the returned User with login set to true on a background
 * thread.
 */
package com.quaveren.douniapp.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.Toast
import android.widget.VideoView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.Group
import androidx.lifecycle.Observer

import com.google.gson.Gson
import com.quaveren.douniapp.R
import com.quaveren.douniapp.api.Api
import com.quaveren.douniapp.api.ApiResponse
import com.quaveren.douniapp.dao.AppDatabase
import com.quaveren.douniapp.model.EventObserver
import com.quaveren.douniapp.model.LoginModel
import com.quaveren.douniapp.model.User
import com.quaveren.douniapp.model.WxToken
import com.quaveren.douniapp.model.WxUser
import com.quaveren.douniapp.ui.main.MainActivity
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.tencent.connect.UserInfo
import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent
import com.tencent.tauth.UiError

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LoginActivity : AppCompatActivity() {
    /**
     * Created only when the QQ button is tapped, so it is null before that and every use goes
     * through a safe call.
     */
    var tencent: Tencent? = null
    /**
     * One listener shared by login() and onActivityResult, so the SDK's result for this activity
     * reaches the same handler.
     */
    private val iUiListener = object : IUiListener {
        override fun onComplete(response: Any?) {
            val obj = response as JSONObject
            tencent?.let {
                // The token has to be set on the instance before UserInfo is built, because
                // UserInfo reads it from qqToken.
                it.openId = obj.optString("openid")
                it.setAccessToken(obj.optString("access_token"), obj.optString("expires_in"))

                // Second request fetches the QQ profile; its cancel and error callbacks do
                // nothing.
                UserInfo(this@LoginActivity, it.qqToken).getUserInfo(object : IUiListener {
                    override fun onComplete(userInfo: Any?) {
                        doQQLogin(userInfo as JSONObject)
                    }

                    override fun onCancel() {

                    }

                    override fun onError(error: UiError?) {
                    }

                })
            }
        }

        override fun onCancel() {
        }

        override fun onError(error: UiError?) {
            onNetworkError()
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val dao = AppDatabase.getInstance(this).userDao()
        // Runs on every emission: a non-null user opens MainActivity and closes this screen, while
        // null builds the login view, which rebuilds the layout and re-registers listeners each
        // time.
        dao.currentUser().observe(this, Observer {
            if (it != null) {
                toMain()
                finish()
            } else {
                initView()

            }
        })
    }

    private fun initView() {
        window.setBackgroundDrawableResource(R.drawable.white)
        setContentView(R.layout.activity_login)

        // Points the VideoView at the raw resource named main inside this package.
        val uri = Uri.parse("android.resource://$packageName/raw/main")
        findViewById<VideoView>(R.id.video_view).setVideoURI(uri)
        findViewById<VideoView>(R.id.video_view).start()
        // On completion the buttons are shown and playback restarts, so the video loops.
        findViewById<VideoView>(R.id.video_view).setOnCompletionListener {
            val group = findViewById<Group>(R.id.login_group)
            group.visibility = View.VISIBLE
            it.start()
        }

        // On the first launch the login buttons appear only after the intro video has finished
        val pf = getSharedPreferences("app", Context.MODE_PRIVATE)
        // A missing key reads as true, so the first run only writes false and leaves the group
        // hidden until the video ends.
        if (pf.getBoolean("first", true)) {
            val editor = pf.edit()
            editor.putBoolean("first", false)
            editor.apply()
        } else {
            val group = findViewById<Group>(R.id.login_group)
            group.visibility = View.VISIBLE
        }
        initListener()

        // Each auth code posted to LoginModel.wxLogin starts the token exchange.
        LoginModel.wxLogin.observe(this, EventObserver {
            requestWxToken(it)
        })
    }

    private fun initListener() {
        findViewById<Button>(R.id.btn_wx_login).setOnClickListener {
            val appId = "YOUR_WECHAT_APP_ID"
            // The API object is created and registered again on every tap.
            val api = WXAPIFactory.createWXAPI(this, appId, false)
            api.registerApp(appId)
            if (!api.isWXAppInstalled) {
                Toast.makeText(this, "您还未安装微信客户端", Toast.LENGTH_SHORT).show()
            } else {
                val req = SendAuth.Req()
                // Asks for user-info scope; the state string goes along with the request.
                req.scope = "snsapi_userinfo"
                req.state = "sample_app_login"
                api.sendReq(req)
            }
        }
        findViewById<Button>(R.id.btn_qq_login).setOnClickListener {
            tencent = Tencent.createInstance("YOUR_QQ_APP_ID", applicationContext)
            tencent?.login(this, "all", iUiListener)
        }
    }

    /**
     * First step of the WeChat chain, code to token to profile to login; a transport failure,
     * non-2xx reply or empty body all end in onNetworkError.
     */
    private fun requestWxToken(code: String) {
        Api.wxService.getToken(code).enqueue(object : Callback<WxToken> {
            override fun onFailure(call: Call<WxToken>, t: Throwable) {
                onNetworkError()
            }

            override fun onResponse(call: Call<WxToken>, response: Response<WxToken>) {
                if (response.isSuccessful) {
                    val body = response.body()
                    if (body != null) {
                        getWxUser(body)
                    } else {
                        onNetworkError()
                    }
                } else {
                    onNetworkError()
                }
            }
        })
    }

    private fun getWxUser(wxToken: WxToken) {
        // Uses the access_token and openid from the token reply.
        Api.wxService.getWxUser(wxToken.access_token, wxToken.openid)
            .enqueue(object : Callback<WxUser> {
                override fun onFailure(call: Call<WxUser>, t: Throwable) {
                    onNetworkError()
                }

                override fun onResponse(call: Call<WxUser>, response: Response<WxUser>) {
                    if (response.isSuccessful) {
                        val body = response.body()
                        if (body != null) {
                            doWxLogin(body)
                        } else {
                            onNetworkError()
                        }
                    } else {
                        onNetworkError()
                    }
                }

            })
    }

    private fun doWxLogin(wxUser: WxUser) {
        // The whole WxUser is serialized as is and sent with source "wechat".
        val json = Gson().toJson(wxUser)
        login(json, "wechat")
    }

    /**
     * JSONObject.get throws JSONException when nickname is missing from the profile.
     */
    fun doQQLogin(info: JSONObject) {
        val user = JSONObject()
        user.put("openid", tencent?.openId)
        user.put("nickname", info["nickname"])
        info.optString("gender").let {
            // A gender equal to the literal gives 1; any other value, including the empty string
            // that optString returns for a missing key, gives 2.
            user.put("gender", if (it == "男") 1 else 2)
        }
        // The figureurl_qq_2 image is stored under the key figureurl_qq_1.
        info.optString("figureurl_qq_2")?.let {
            user.put("figureurl_qq_1", it)
        } ?: run {
            user.optString("figureurl_qq_1")?.let {
                user.put("figureurl_qq_1", it)
            }
        }
        login(user.toString(), "qq")
    }

    /**
     * from names the provider. A transport failure shows its own toast, while a non-2xx reply, an
     * empty body or null data shows the server-error toast.
     */
    private fun login(data: String, from: String) {
        Api.apiService.login(from, data).enqueue(object : Callback<ApiResponse<User>> {
            override fun onFailure(call: Call<ApiResponse<User>>, t: Throwable) {
                Toast.makeText(this@LoginActivity, "网络开小差了...", Toast.LENGTH_SHORT).show()
            }

            override fun onResponse(
                call: Call<ApiResponse<User>>,
                response: Response<ApiResponse<User>>
            ) {
                if (response.isSuccessful) {
                    val body = response.body()
                    if (body != null) {
                        body.data?.let {
                            saveUser(it)
                        } ?: run {
                            onServerError()
                        }
                    } else {
                        onServerError()
                    }
                } else {
                    onServerError()
                }
            }

        })
    }

    private fun saveUser(user: User) {
        // The write runs on the IO dispatcher in a scope not tied to this activity, so it goes on
        // even if the screen is closed.
        CoroutineScope(Dispatchers.IO).launch {
            user.login = true
            AppDatabase.getInstance(this@LoginActivity).userDao().saveUser(user)
        }
    }

    private fun toMain() {
        startActivity(Intent(this, MainActivity::class.java))
    }

    fun onNetworkError() {
        Toast.makeText(this, "授权信息获取失败", Toast.LENGTH_SHORT).show()
    }

    private fun onServerError() {
        Toast.makeText(this, "服务器异常...", Toast.LENGTH_SHORT).show()
    }

    /**
     * Forwards the result to the Tencent SDK, which delivers it to iUiListener.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Tencent.onActivityResultData(requestCode, resultCode, data, iUiListener)
    }
}
