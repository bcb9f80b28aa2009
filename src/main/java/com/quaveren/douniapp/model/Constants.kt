/*
 * Exposes the app identifier and key as compile-time string constants.
 */
package com.quaveren.douniapp.model

const val APP_ID = "YOUR_APP_ID"
const val APP_KEY = "YOUR_APP_KEY"
