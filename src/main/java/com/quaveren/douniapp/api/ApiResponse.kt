package com.quaveren.douniapp.api

/**
 * The app server's answer; data is null when the request was refused.
 */
class ApiResponse<T>(val code: Int, val msg: String?, val data: T?)
