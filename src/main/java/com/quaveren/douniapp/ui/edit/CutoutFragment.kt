/*
 * Lets the user trace a cutout over the source image of the current edit, then moves on to point
 * placement once the traced area is large enough. The shared EditViewModel supplies the image path
 * and the draw and point models. Each update reloads the bitmap into CutoutImageView and hands
 * those models to the DrawView overlay. DrawView reports each change through its callback, which
 * enables or disables undo and next and saves the config. Next clips the bitmap into the work
 * directory and navigates only when the clip returns a result.
 */
package com.quaveren.douniapp.ui.edit

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.findNavController
import com.quaveren.douniapp.R
import com.quaveren.douniapp.model.EditModel
import com.quaveren.douniapp.view.CutoutImageView
import com.quaveren.douniapp.view.DrawView
import java.io.File

class CutoutFragment : Fragment() {
    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_cutout, container, false)
    }

    /**
     * Holds the decoded source image from the latest edit model; next clips from it.
     */
    lateinit var bitmap: Bitmap
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val editViewModel = ViewModelProviders.of(activity!!).get(EditViewModel::class.java)

        requireView().findViewById<CutoutImageView>(R.id.image).setDrawView(requireView().findViewById<DrawView>(R.id.overlay))
        editViewModel.editModel.observe(viewLifecycleOwner, Observer<EditModel> {
            bitmap = BitmapFactory.decodeFile(it.sourcePath)
            requireView().findViewById<CutoutImageView>(R.id.image).setImageBitmap(bitmap)

            val imageView = requireView().findViewById<CutoutImageView>(R.id.image)
            // updateMatrix runs at once only if the view already has a settled layout; otherwise
            // it waits for the next layout pass.
            if (ViewCompat.isLaidOut(imageView) && !imageView.isLayoutRequested ) {
                requireView().findViewById<CutoutImageView>(R.id.image).updateMatrix()
            } else {
                imageView.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                    override fun onLayoutChange(view: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                        // The listener removes itself first, so the update runs once and not on
                        // every later layout change.
                        view.removeOnLayoutChangeListener(this)

                        requireView().findViewById<CutoutImageView>(R.id.image).updateMatrix()
                    }
                })
            }

            val drawView = requireView().findViewById<DrawView>(R.id.overlay)
            drawView.setDrawModel(it.drawViewModel)

            drawView.addPointModel = it.addPointModel
            requireView().findViewById<Button>(R.id.btn_undo).setOnClickListener {
                drawView.undo()
            }
        })
        requireView().findViewById<ImageButton>(R.id.btn_back).setOnClickListener {
            activity?.finish()
        }

        requireView().findViewById<Button>(R.id.btn_next).setOnClickListener {
            val clip = requireView().findViewById<DrawView>(R.id.overlay).clip(bitmap, editViewModel.workDir.path + File.separator + "clip")
            if (clip != null) {
                findNavController().navigate(R.id.addPointFragment)
            }
        }

        // Undo is enabled once any point exists, and next only when boundBoxSize is above 60000,
        // so 60001 enables it while 60000 leaves it off; every change also saves the config with
        // 0.
        requireView().findViewById<DrawView>(R.id.overlay).callback = { points, boundBoxSize ->
            requireView().findViewById<Button>(R.id.btn_undo).isEnabled = points != 0
            requireView().findViewById<Button>(R.id.btn_next).isEnabled = boundBoxSize > 60000

            editViewModel.saveConfig(0)
        }

    }
}
