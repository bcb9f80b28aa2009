package com.quaveren.douniapp.dao

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.quaveren.douniapp.model.User
import com.quaveren.douniapp.model.Work

@Database(entities = [User::class, Work::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun userDao(): UserDao
    abstract fun workDao(): WorkDao

    companion object {
        @Volatile
        private var instance: AppDatabase? = null

        /**
         * One database per process, opened on the application context.
         */
        fun getInstance(context: Context): AppDatabase =
            instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "douni.db")
                    .build().also { instance = it }
            }
    }
}
