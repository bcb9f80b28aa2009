package com.quaveren.douniapp.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.quaveren.douniapp.model.User

@Dao
interface UserDao {
    /**
     * The user whose login is true, or null when nobody is logged in.
     */
    @Query("SELECT * FROM user WHERE login = 1 LIMIT 1")
    fun currentUser(): LiveData<User?>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun saveUser(user: User)
}
