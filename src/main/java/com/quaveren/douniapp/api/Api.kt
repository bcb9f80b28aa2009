package com.quaveren.douniapp.api

import android.os.Handler
import android.os.Looper
import com.quaveren.douniapp.model.APP_ID
import com.quaveren.douniapp.model.APP_KEY
import com.quaveren.douniapp.model.User
import com.quaveren.douniapp.model.WxToken
import com.quaveren.douniapp.model.WxUser
import com.quaveren.douniapp.util.Encrypt
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * WeChat's OAuth web API.
 */
interface WxService {
    @GET("sns/oauth2/access_token?grant_type=authorization_code")
    fun getToken(@Query("code") code: String): Call<WxToken>

    @GET("sns/userinfo")
    fun getWxUser(@Query("access_token") accessToken: String, @Query("openid") openid: String): Call<WxUser>
}

/**
 * The app's own server. The login carries a key and the token signed from it.
 */
interface ApiService {
    @FormUrlEncoded
    @POST("login")
    fun login(
        @Field("from") from: String,
        @Field("data") data: String,
        @Field("key") key: String = Encrypt.getEncryptKey(),
        @Field("token") token: String = Encrypt.getEncryptToken(APP_ID, key, from, data, APP_KEY)
    ): Call<ApiResponse<User>>
}

/**
 * Base URLs are the system properties douni.wx.url and douni.api.url, read on first use; their
 * defaults are the real hosts.
 */
object Api {
    val wxService: WxService by lazy {
        create(System.getProperty("douni.wx.url", "https://api.weixin.qq.com/"), WxService::class.java)
    }

    val apiService: ApiService by lazy {
        create(System.getProperty("douni.api.url", "https://service.example/app/"), ApiService::class.java)
    }

    /**
     * Callbacks run on the main thread, as Retrofit does on a device, on any JVM.
     */
    private fun <T> create(baseUrl: String, service: Class<T>): T = Retrofit.Builder()
        .baseUrl(baseUrl)
        .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(service)
}
