package com.quaveren.douniapp.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.quaveren.douniapp.model.Work

@Dao
interface WorkDao {
    @Query("SELECT * FROM work WHERE user_id = :userId")
    fun getWorkByUser(userId: Int): LiveData<List<Work>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun saveWork(work: Work)

    @Delete
    fun deleteWork(work: Work)
}
