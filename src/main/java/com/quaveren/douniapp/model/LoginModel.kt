/*
 * Shares one process-wide MutableLiveData of string events across the app.
 */
package com.quaveren.douniapp.model

import androidx.lifecycle.MutableLiveData

object LoginModel {
    val wxLogin = MutableLiveData<Event<String>>()
}
