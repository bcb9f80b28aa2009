/*
 * Room entity for the user table, keyed by user_id, with a mutable login flag.
 */
package com.quaveren.douniapp.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "user")
data class User(@PrimaryKey val user_id: Int, @ColumnInfo val nickname: String, @ColumnInfo val head_img: String, @ColumnInfo var login: Boolean)
