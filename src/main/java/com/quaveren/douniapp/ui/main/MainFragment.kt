/*
 * Shows the current user's avatar and a two-column grid of their works, led by a placeholder tile
 * for starting a new work. The user LiveData decides which works LiveData is observed; each works
 * emission gets the placeholder put in front and goes to the adapter, which calls back through
 * ItemClickListener. A new work passes a storage permission check, then an image picker, and the
 * picked path goes to EditActivity; an existing work opens by id, and a deletion runs on an IO
 * coroutine. Edit mode changes only through changeMod, which keeps the button label in step with
 * the adapter.
 */
package com.quaveren.douniapp.ui.main

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.quaveren.douniapp.R
import com.quaveren.douniapp.dao.AppDatabase
import com.quaveren.douniapp.model.Work
import com.quaveren.douniapp.ui.edit.EditActivity
import com.quaveren.douniapp.util.Glide4Engine
import com.zhihu.matisse.Matisse
import com.zhihu.matisse.MimeType
import com.zhihu.matisse.internal.entity.CaptureStrategy

import de.hdodenhof.circleimageview.CircleImageView

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MainFragment : Fragment(),ItemClickListener {
    /**
     * 用户id
     */
    var userId:Int = 0
    private lateinit var viewModel: MainViewModel

    /**
     * Built with the fragment, not the view, so the same adapter and its mode stay with this
     * fragment instance while its view is rebuilt.
     */
    internal var worksAdapter = WorksAdapter(this)

    /**
     * Null until the first non-null user arrives; it keeps the observed source so a later user can
     * detach it.
     */
    private var userWorks: LiveData<List<Work>>? = null



    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_main, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel = ViewModelProviders.of(this).get(MainViewModel::class.java)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
         // This one instance goes first in every submitted list, so the diff callback always pairs
         // it with itself.
         val newWorkPlaceHolder = Work(0L,0,"")
        // A null user is ignored, so the avatar and list from the previous user stay on screen.
        userDao.currentUser().observe(viewLifecycleOwner, Observer { user->
            user?.let{
               userId = user.user_id
               Glide.with(this)
                   .load(user.head_img)
                   .apply(
                    RequestOptions().dontAnimate()
                        .placeholder(R.drawable.white)
                        .error(R.drawable.white)
                   )
                   .into(requireView().findViewById<CircleImageView>(R.id.iv_avatar))
                // Only the works of the latest emission are shown; the earlier observer goes.
                userWorks?.removeObservers(viewLifecycleOwner)
                // userId is set first, so later deletions build their folder path from this user's
                // id.
                userWorks = workDao.getWorkByUser(userId = user.user_id)
                userWorks!!.observe(viewLifecycleOwner, Observer { works ->
                    var data = works.toMutableList()
                    // The placeholder always sits at index 0; for example, three stored works give
                    // a list of four with the new-work tile first.
                    data.add(0,newWorkPlaceHolder)
                    worksAdapter.submitList(data)
                    // A size of 1 means only the placeholder is left, so edit mode is switched off
                    // when the last work goes.
                    if(data.size == 1 && worksAdapter.inEditMode()){
                        changeMod()
                    }
                })
            }
        })

        // Two columns per row, fed by the shared adapter.
        requireView().findViewById<RecyclerView>(R.id.work_list).apply {
            layoutManager = GridLayoutManager(this@MainFragment.context,2)
            adapter = worksAdapter
        }
        // Shows the new-work tile at once, before the database delivers its first emission.
        worksAdapter.submitList(listOf(newWorkPlaceHolder))
        requireView().findViewById<CircleImageView>(R.id.iv_avatar).setOnClickListener {
            // Edit mode is left before navigating, so the grid is in normal mode when the user
            // comes back.
            if(worksAdapter.inEditMode()){
                changeMod()
            }
            val toUser = MainFragmentDirections.mainToUser()
            findNavController().navigate(toUser)
        }
        requireView().apply {
            findViewById<TextView>(R.id.btn_edit).setOnClickListener {
                changeMod()
            }
        }


    }

    /**
     * The label is read after the toggle: in edit mode the button shows done, otherwise edit.
     */
    internal fun changeMod(){
        worksAdapter.changeMode()
        requireView().findViewById<TextView>(R.id.btn_edit).setText(if(worksAdapter.inEditMode()) R.string.done else R.string.edit)
    }


    /**
     * on click new work
     */
    override fun onNewWorkClick() {
        // Only the first entry is checked; the permissions array holds just the storage
        // permission.
        if(ContextCompat.checkSelfPermission(context!!, permissions[0]) == PackageManager.PERMISSION_GRANTED){
            pickPic()
        }else {
            // Request code 200 is the one onRequestPermissionsResult answers.
            requestPermissions(permissions,200)
        }
    }

    private fun pickPic(){
        // Allows one still image in JPEG, PNG, BMP or WEBP, or a camera capture saved through the
        // app's file provider. It opens in portrait and returns with request code 100.
        Matisse.from(this)
            .choose(MimeType.of(MimeType.JPEG,MimeType.PNG,MimeType.BMP,MimeType.WEBP))
            .capture(true)
            .maxSelectable(1)
            .countable(false)
            .imageEngine(Glide4Engine())
            .theme(R.style.CustomPicker)
            .captureStrategy(CaptureStrategy(true,"com.quaveren.douniapp.fileprovider"))
            .showSingleMediaType(true)
            .thumbnailScale(0.85f)
            .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
            .autoHideToolbarOnSingleTap(true)
            .forResult(100)
    }

    override fun onItemClick(work: Work) {
        val toEdit = Intent(context,EditActivity::class.java)
        // An existing work opens by its id under "workId"; a newly picked image is sent under
        // "path" instead.
        toEdit.putExtra("workId",work.id)
        startActivity(toEdit)
    }

    override fun onDelItemClick(work: Work) {
        // Runs on the IO dispatcher, and the row is deleted before its files. With no external
        // storage it uses filesDir. For userId 3 and work id 12 it removes Work/3/12. The
        // application context is taken here, so the files go even if the screen is left first.
        val context = requireContext().applicationContext
        ioScope.launch {
            workDao.deleteWork(work)
            //delete directory of this work
            val userDir = File(context.getExternalFilesDir("Work")
                ?: File(context.filesDir, "Work"), userId.toString())
            val workDir = File(userDir, work.id.toString())
            workDir.deleteRecursively()
        }
    }

    /**
     * Returns true only when it used the press to leave edit mode; false lets MainActivity run the
     * default back handling.
     */
    fun onBackPressed() :Boolean{
        if (worksAdapter.inEditMode()){
            changeMod()
            return true
        }
        return false
    }

    private val ioScope = CoroutineScope(Dispatchers.IO)

    val workDao by lazy {
        // Lazy, so the database is first reached in onViewCreated, when the fragment is attached
        // and has a context.
        AppDatabase.getInstance(context!!).workDao()
    }

    private val userDao by lazy {
        AppDatabase.getInstance(context!!).userDao()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Any other request code, or a cancelled picker, is ignored.
        if(requestCode == 100 && resultCode == Activity.RESULT_OK){
            val mSelected = Matisse.obtainPathResult(data)
            // maxSelectable is 1, so the first path is the only picked image.
            val path = mSelected[0]
            // The start of EditActivity is posted 50 ms later on the current thread's looper
            // instead of running inside this callback.
            Handler().postDelayed({
                val intent = Intent(context,EditActivity::class.java)
                intent.putExtra("path",path)
                startActivity(intent)
            },50)

        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // An interrupted request delivers empty arrays, which is taken as a cancellation.
        if(requestCode == 200 && grantResults.isNotEmpty()){
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED){
                 // Granting the permission goes straight on to the picker, with no second tap
                 // needed.
                 pickPic()
            }else{
               // After a denial, a false rationale result means the system will not show the
               // prompt again, so the user is told with a toast; otherwise nothing is shown.
               if(!shouldShowRequestPermissionRationale(permissions[0])){
                   Toast.makeText(context!!,"无法获取存储权限",Toast.LENGTH_SHORT).show()
               }
            }
        }
    }

    /**
     * A single storage permission; index 0 is used both for the check and for the request.
     */
    private val permissions = arrayOf("android.permission.WRITE_EXTERNAL_STORAGE")
}
