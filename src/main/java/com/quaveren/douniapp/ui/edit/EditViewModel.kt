/*
 * Loads and saves one editing session's EditModel as config.json in a folder of its own for each
 * user and work. initDir sets workDir and config from the user id and work id, and both
 * loadEditData overloads call it first, so saveConfig needs a load to have run beforehand. One
 * overload reads an existing config, or posts an empty model when there is none. The other copies
 * a source file into a new work folder, publishes the model, saves step 0 and stores a Work row.
 */
package com.quaveren.douniapp.ui.edit

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.gson.Gson
import com.quaveren.douniapp.dao.AppDatabase
import com.quaveren.douniapp.model.EditModel
import com.quaveren.douniapp.model.Work
import java.io.File
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class EditViewModel: ViewModel() {

    val ioScope = CoroutineScope(Dispatchers.IO)
    private val writer = Executors.newSingleThreadExecutor()

    lateinit var workDir: File
    lateinit var config: File
    private val _editModel = MutableLiveData<EditModel>()

    val editModel: LiveData<EditModel> = _editModel


    /**
     * callback runs on the IO thread with the saved step, before the model is posted.
     */
    fun loadEditData(context: Context, userId: Int, workId: Long,
                     callback: (step: Int) -> Unit) {
        ioScope.launch {
            initDir(context, userId, workId)

            // If either the folder or config.json is missing, an empty EditModel is posted and
            // callback is never called.
            if (workDir.exists() && config.exists()) {
                val content = config.readText()
                val model = Gson().fromJson(content, EditModel::class.java)
                model.setupClipPath()
                callback(model.step)
                _editModel.postValue(model)

            } else {
                _editModel.postValue(EditModel())
            }
        }
    }

    fun loadEditData(context: Context, userId: Int,
                     path: String) {
        ioScope.launch {
            // The same timestamp names the work folder and becomes the Work id, so the two always
            // match.
            val now = System.currentTimeMillis()
            initDir(context, userId, now)
            workDir.mkdirs()
            val model = EditModel()
            // copyTo does not overwrite, so it throws if workDir/src already exists, and then
            // nothing is saved.
            val copy = File(path).copyTo(File(workDir, "src"))
            model.sourcePath = copy.path
            // Set on the main thread before saveConfig reads it back.
            withContext(Dispatchers.Main) { _editModel.value = model }
            saveConfig(0)
            val workDao = AppDatabase.getInstance(context)
                .workDao()
            workDao.saveWork(Work(now, userId, copy.path))
        }
    }

    /**
     * Builds Work/<userId>/<workId>/config.json, but creates only the Work and user folders, not
     * workDir itself.
     */
    private fun initDir(context: Context, userId: Int, workId: Long) {
        var dir: File? = context.getExternalFilesDir("Work")
        // Fall back to internal storage when external storage is unavailable
        if (dir == null) {
            dir = File(context.filesDir, "Work")
            if (!dir.exists())
                dir.mkdirs()
        }
        val uidDir = File(dir, userId.toString())
        if (!uidDir.exists())
            uidDir.mkdirs()
        workDir = File(uidDir, workId.toString())
        config = File(workDir, "config.json")

    }

    fun saveConfig(step: Int) {
        // Writes nothing while no model has been posted. The model is turned into JSON here, on
        // the thread that changes it, and the writer thread writes the saves one by one, in order.
        _editModel.value?.let {
            it.step = step
            val json = Gson().toJson(it)
            // Captured now, so a later initDir call cannot send an already queued write to a
            // different file.
            val file = config
            writer.execute { file.writeText(json) }
        }
    }

    override fun onCleared() {
        // Writes already queued still finish, but the executor takes no new ones.
        writer.shutdown()
    }

}
