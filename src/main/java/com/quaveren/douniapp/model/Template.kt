/*
 * A template deserialized by Gson, mapping JSON keys onto fields and turning the color string into
 * an Android color int.
 */
package com.quaveren.douniapp.model

import android.graphics.Color

import com.google.gson.annotations.SerializedName

data class Template(val name: String, val stroke_color: String, @SerializedName("stroke_width") val strokeWidth: Int, @SerializedName("template") val folder: String, val icon: String) {
    /**
     * Parsed on every access; Color.parseColor throws for an unrecognized string.
     */
    val strokeColor: Int
        get() = Color.parseColor(stroke_color)
}
