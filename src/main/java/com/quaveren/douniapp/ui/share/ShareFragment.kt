/*
 * Plays and shares a video file whose path comes from setPath. setPath polls the file on the
 * handler until metadata is readable. It then loops the video in the VideoView and, if
 * write-storage permission is granted, copies the file to DCIM/DouNi on a background thread. The
 * share button sends a FileProvider URI through a chooser, and any return from it opens a dialog
 * to finish or start MainActivity. setPath must come after the view exists, since the ready branch
 * calls requireView.
 */
package com.quaveren.douniapp.ui.share

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaMetadataRetriever
import android.media.MediaScannerConnection
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.VideoView

import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment

import com.quaveren.douniapp.R
import com.quaveren.douniapp.ui.dialog.ShareDialog
import com.quaveren.douniapp.ui.dialog.ShareDialogCallback
import com.quaveren.douniapp.ui.main.MainActivity

import java.io.File

class ShareFragment : Fragment() {

    private lateinit var path: String
    /**
     * Built on the main thread, so polls and their VideoView work run on the UI thread.
     */
    private val handler = Handler()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_share, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<ImageButton>(R.id.btn_back).setOnClickListener {
            activity!!.finish()
        }
        requireView().findViewById<Button>(R.id.btn_share).setOnClickListener {
            // The authority must match the app's FileProvider declaration, and the file must lie
            // in one of its configured paths, or this call throws.
            val uri =
                FileProvider.getUriForFile(
                    context!!,
                    "com.quaveren.douniapp.fileprovider",
                    File(path)
                )
            startActivityForResult(Intent.createChooser(Intent().apply {
                // The read grant lets the chosen app open the content URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                action = Intent.ACTION_SEND
                type = "video/*"
                putExtra(Intent.EXTRA_STREAM, uri)
            }, "分享到："), 100)
        }
    }

    fun setPath(path: String) {
        // Stored for the share button, which builds its URI from this path.
        this.path = path
        checkVideo(path)
    }

    private fun checkVideo(path: String) {
        val mediaMetadataRetriever = MediaMetadataRetriever()
        val hasVideo = try {
            mediaMetadataRetriever.setDataSource(path)
            mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO)
        } catch (e: RuntimeException) {
            // The file is missing or not yet readable.
            null
        }
        // Released after both outcomes to free the retriever's native resources.
        mediaMetadataRetriever.release()
        // A null result means no video track is readable yet. The check repeats every 100 ms with
        // no limit until one appears, or until the screen's view goes.
        if (hasVideo == null) {
            // Video not ready yet, poll again shortly
            handler.postDelayed({ checkVideo(path) }, 100)
        } else {
            requireView().findViewById<VideoView>(R.id.video_view).apply {
                setVideoPath(path)
                setOnPreparedListener {
                    it!!.isLooping = true
                    it.start()
                }
            }
            // The file copy runs on a background thread so disk work stays off the UI thread. It
            // keeps the application context, as the screen may be left before it ends.
            val context = requireContext().applicationContext
            Thread {
                copyVideo(path, context)
            }.start()
        }
    }

    override fun onDestroyView() {
        // Dropping pending polls stops checkVideo from calling requireView after the view is gone.
        handler.removeCallbacksAndMessages(null)
        super.onDestroyView()
    }

    private fun copyVideo(path: String, context: Context) {
        if (ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // Without permission the copy is skipped silently, and playback and sharing still
            // work.
            return
        }
        val sourceFile = File(path)
        val dir = File(
            "${Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).path}/DouNi"
        )
        dir.mkdirs()
        // The copy keeps the source file name inside DCIM/DouNi, replacing an earlier copy.
        val destFile = File(dir, sourceFile.name)
        // true overwrites an existing file of the same name.
        sourceFile.copyTo(destFile, true)
        // The scan makes the copy visible to gallery apps; its completion callback does nothing.
        MediaScannerConnection.scanFile(context, arrayOf(destFile.path), null) { _, _ -> }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Request code and result are ignored, so a cancelled chooser also shows the dialog.
        showDialog()
    }

    private fun showDialog() {
        val dialog = ShareDialog()
        dialog.callback = object : ShareDialogCallback {
            override fun onContinue() {
                activity?.finish()
            }

            override fun onNew() {
                // MainActivity starts on top, and this activity is left open.
                startActivity(Intent(context, MainActivity::class.java))
            }
        }
        dialog.show(childFragmentManager, "share")
    }
}
