/*
 * Room entity for the work table that links each source string to an indexed user id column.
 */
package com.quaveren.douniapp.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "work")
data class Work(@PrimaryKey val id: Long, @ColumnInfo(name = "user_id", index = true) val userId: Int, val src: String)
