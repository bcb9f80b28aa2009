/*
 * Produces request signing values. The key is the current epoch milliseconds as text, encoded as
 * URL-safe Base64 with no padding or line breaks. The token is the lowercase SHA-256 hex of
 * several fields joined in a fixed order.
 */
package com.quaveren.douniapp.util

import android.util.Base64
import java.math.BigInteger
import java.security.MessageDigest

object Encrypt {
    fun getEncryptKey() = Base64.encodeToString(System.currentTimeMillis().toString().toByteArray(), Base64.NO_WRAP or Base64.URL_SAFE or Base64.NO_PADDING)

    fun sha256(input: String): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(input.toByteArray())
        // Zero-padded lowercase hex, two digits per digest byte
        return String.format("%0" + (bytes.size shl 1) + "x", BigInteger(1, bytes))
    }

    /**
     * Fields are joined as appid+key@from=data#secret, e.g. "a+k@f=d#s", before hashing.
     */
    fun getEncryptToken(appid: String, key: String, from: String, data: String, secret: String) = sha256("$appid+$key@$from=$data#$secret")
}
