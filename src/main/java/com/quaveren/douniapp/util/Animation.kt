/*
 * Each constant holds a JSON file name under the assets "animations" folder, which AssetsRepo
 * copies out on demand.
 */
package com.quaveren.douniapp.util

enum class Animation(val file: String) {
    DROP("drop.json"),
    FLY_IN("fly_in.json"),
    SHAKE("shake.json")
}
