/*
 * Hosts the edit navigation graph and loads edit data into the shared EditViewModel once the
 * current user is known. An intent with a positive workId resumes that saved work and may jump
 * ahead in the graph. Otherwise a new edit starts from the image path extra.
 */
package com.quaveren.douniapp.ui.edit

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.findNavController
import com.quaveren.douniapp.R
import com.quaveren.douniapp.dao.AppDatabase
import com.quaveren.douniapp.model.User

class EditActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit)
        val model = ViewModelProviders.of(this).get(EditViewModel::class.java)

        // The observer runs on each emission of the current user, so loading repeats whenever that
        // value changes.
        AppDatabase.getInstance(this).userDao().currentUser().observe(this, Observer<User?> { user: User? ->
            val user_id = user!!.user_id
            if (intent.hasExtra("workId")) {
                // A missing or non-positive id falls through to the path-based load below.
                val workId = intent.getLongExtra("workId", 0)
                if (workId > 0) {
                    model.loadEditData(this, user_id, workId) {
                        // 1 opens addPointFragment. 2 pushes addPointFragment and then
                        // productionFragment, so back passes through both. Other values stay on
                        // the start screen. The callback comes on the IO thread, so navigation
                        // is handed to the main thread.
                        runOnUiThread { when(it) {
                            1 -> {
                                findNavController(R.id.nav_host_edit).navigate(R.id.addPointFragment)
                            }

                            2 -> {
                                findNavController(R.id.nav_host_edit).navigate(R.id.addPointFragment)
                                findNavController(R.id.nav_host_edit).navigate(R.id.productionFragment)
                            }
                        } }
                    }
                    // Returns so that a resumed work is not also loaded as a new image.
                    return@Observer
                }
            }
            val imagePath = intent.getStringExtra("path")
            model.loadEditData(this, user_id, imagePath)
        })
    }
}
