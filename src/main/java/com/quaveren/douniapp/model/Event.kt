package com.quaveren.douniapp.model

/**
 * Wraps a value that is to be acted on once, such as WeChat's auth code in LoginModel.wxLogin.
 */
class Event<out T>(private val content: T) {
    private var hasBeenHandled = false

    /**
     * The content on the first call, null on every later one.
     */
    fun getContentIfNotHandled(): T? {
        if (hasBeenHandled) return null
        hasBeenHandled = true
        return content
    }
}
