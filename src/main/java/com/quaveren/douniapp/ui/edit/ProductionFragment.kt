/*
 * Shows a cut-out picture animated inside a video template, and lets the user switch templates
 * from a snapping list, drag or pose control points, pick a background and record the preview.
 * Each edit model emitted by the shared EditViewModel runs init. init decodes the picture,
 * flattens the control points and wires up the list and buttons, then calls switchTemplate.
 * switchTemplate builds an SXTemplate, draws the stroked picture and creates the native handle
 * mRubber on a worker thread, then posts back to update pointCtrlView and close the loading
 * dialog. Later native calls use the renderContext and mRubber of the template loaded last.
 * Recording locks the list, ticks a one-second timer and hands the file to ShareActivity when it
 * stops.
 */
package com.quaveren.douniapp.ui.edit

import android.animation.ValueAnimator
import android.app.Activity.RESULT_OK
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.doOnLayout
import androidx.fragment.app.Fragment
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.quaveren.douniapp.R
import com.quaveren.douniapp.jni.DouNiJni
import com.quaveren.douniapp.model.AddPointModel
import com.quaveren.douniapp.model.Template
import com.quaveren.douniapp.ui.dialog.TemplateLoadingDialog
import com.quaveren.douniapp.ui.share.ShareActivity
import com.quaveren.douniapp.util.Animation
import com.quaveren.douniapp.util.AssetsRepo
import com.quaveren.douniapp.util.Glide4Engine
import com.quaveren.douniapp.view.AddPointView
import com.quaveren.sxvideoengine.SXTemplate
import com.quaveren.sxvideoengine.SXTemplatePlayer
import com.zhihu.matisse.Matisse
import com.zhihu.matisse.MimeType
import com.zhihu.matisse.internal.entity.CaptureStrategy
import kotlinx.android.synthetic.main.fragment_production.*
import java.io.File
import java.io.FileOutputStream
import java.util.HashMap
import java.util.Timer
import kotlin.concurrent.timer
import kotlin.math.max

class ProductionFragment : Fragment() {

    private lateinit var editViewModel: EditViewModel
    /**
     * Set from the start of switchTemplate until its posted callback runs; list taps are ignored
     * while it is set.
     */
    private var isLoading = false
    /**
     * Shared stroke paint; genPicWithStroke resets its colour and width for each template before
     * drawing.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeJoin = Paint.Join.ROUND
    }
    private lateinit var bitmap: Bitmap
    private lateinit var templates: List<Template>
    private lateinit var current: Template
    /**
     * Maps a template name to the path of the PNG holding the picture with that template's stroke,
     * so each template's outline is drawn at most once per init.
     */
    private lateinit var map: MutableMap<String, String>
    private lateinit var layoutManager: CenterLinearLayoutManager
    private lateinit var dialog: TemplateLoadingDialog
    private lateinit var addPointModel: AddPointModel
    /**
     * Three floats per control point: type code (FIXED 0, ELASTIC 1, SUPERELASTIC 2, else 0), then
     * x, then y.
     */
    private lateinit var ctrlPts: FloatArray
    private lateinit var mSxTemplate: SXTemplate
    /**
     * Handle returned by DouNiJni.initDNParams on the worker thread; it stays 0 until the first
     * initialisation finishes, and every native call and pointCtrlView reads it.
     */
    var mRubber: Long = 0L
    private lateinit var player: SXTemplatePlayer
    private var startAnim: ValueAnimator? = null
    private var endAnim: ValueAnimator? = null
    private var timer: Timer? = null
    /**
     * Written by startRecord and read by endRecord's delayed ShareActivity launch.
     */
    private lateinit var videoPath: String
    private var isRecording = false
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_production, container, false)


    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Scoping to the activity lets this fragment read the edit model that other screens of the
        // same activity put into the view model.
        editViewModel = ViewModelProviders.of(activity!!).get(EditViewModel::class.java)
        editViewModel.editModel.observe(this, Observer {
            editViewModel.saveConfig(2)

            // init runs again on every emission, rebuilding the cache, the adapter, the listeners
            // and the loaded template.
            init(it.addPointModel)

        })


    }

    private fun init(addPointModel: AddPointModel) {
        this.addPointModel = addPointModel
        bitmap = BitmapFactory.decodeFile(addPointModel.picPath)
        templates = AssetsRepo.getTemplate(context!!)
        map = HashMap(templates.size)
        val pts = addPointModel.ctrlPts
        // Example: FIXED at (10, 20) and ELASTIC at (30, 40) give [0, 10, 20, 1, 30, 40].
        ctrlPts = FloatArray(pts.size * 3)
        for ((index, point) in pts.withIndex()) {
            ctrlPts[index * 3] = when (point.type) {
                AddPointView.DNPointType.FIXED ->
                    0f

                AddPointView.DNPointType.ELASTIC ->
                    1f

                AddPointView.DNPointType.SUPERELASTIC ->
                    2f

                else -> 0f
            }
            ctrlPts[index * 3 + 1] = point.position.x
            ctrlPts[index * 3 + 2] = point.position.y
        }


        dialog = TemplateLoadingDialog()
        initList()
        initListener()
        // Setting current to a different template keeps switchTemplate from returning early at its
        // equality check. This needs at least two templates, or the index throws.
        current = templates[1]
        switchTemplate(templates[0])
        player = surfaceView.player

        // Restarting on finish makes the preview loop.
        player.setPlayCallback(object : SXTemplatePlayer.PlayStateListener {
            override fun onFinish() {
                player.start()
            }

            override fun onProgressChanged(frame: Int) {

            }
        })
        player.start()

    }

    private fun initListener() {
        // Choosing an animation unchecks drag first, which also ends drag mode through the
        // checked-change listener below.
        btn_fr.setOnClickListener {
            btn_drag.isChecked = false
            setAnimation(Animation.FLY_IN)
        }
        btn_lx.setOnClickListener {
            btn_drag.isChecked = false
            setAnimation(Animation.DROP)
        }
        btn_bd.setOnClickListener {
            btn_drag.isChecked = false
            setAnimation(Animation.SHAKE)
        }
        // While drag is on, the three animation buttons are marked selected.
        btn_drag.setOnCheckedChangeListener { v, isChecked ->
            btn_fr.isSelected = isChecked
            btn_lx.isSelected = isChecked
            btn_bd.isSelected = isChecked
            if (isChecked) enterDragMod() else exitDragMod()
        }
        btn_posture.setOnCheckedChangeListener { v, isChecked ->
            if (isChecked) startPosing() else endPosing()
        }
        btn_record.setOnClickListener {
            if (isRecording) endRecord() else startRecord()
        }
        btn_bg.setOnClickListener {
            // The background cannot be changed while recording.
            if (isRecording) return@setOnClickListener
            selectBG()
        }
        btn_back.setOnClickListener {
            findNavController().navigateUp()
        }
    }

    /**
     * Reached from the record button or from the timer's posted UI-thread block. The text change
     * and the delayed launch run on the UI thread, and the launch waits 500 ms.
     */
    private fun endRecord() {
        player.stopRecord()
        isRecording=false
        timer?.cancel()
        activity?.runOnUiThread {
            tv_rec_time.text = ""
            tv_rec_time.postDelayed({
                val intent = Intent(context, ShareActivity::class.java)
                intent.putExtra("path", videoPath)
                startActivity(intent)
            }, 500)
        }
        // Releases the lock that startRecord put on the template list.
        layoutManager.lock = false
        endAnim()
    }

    private fun startRecord() {
        // The current time in milliseconds names the file; the external cache directory is used
        // when present, otherwise the internal one.
        videoPath =
            "${context!!.externalCacheDir ?: context!!.cacheDir}${File.separator}${System.currentTimeMillis()}.mp4"
        player.startRecord(videoPath)
        isRecording =true
        var second = 0

        // There is no initial delay, so the first tick shows 1. At the 61st tick second is 61 > 60
        // and a stop is posted. The isRecording check keeps ticks queued before the cancel from
        // stopping twice.
        timer = timer(null, false, 0, 1000) {
            second++
            updateTime(second)
            if(second > 60 ){
                // the animator in endRecord needs a looper thread
                activity?.runOnUiThread {
                    if (isRecording) endRecord()
                }
            }

        }
        // Set for the length of the recording and cleared in endRecord.
        layoutManager.lock = true

        startAnim()
    }

    private fun startAnim() {
        // Built once on first use and replayed on later recordings; endAnim does the same in
        // reverse.
        if (startAnim == null) {
            startAnim =
                ValueAnimator.ofFloat(
                    resources.getDimension(R.dimen.record_border_normal),
                    resources.getDimension(R.dimen.record_border_start)
                )
            startAnim!!.duration = 500L
            startAnim!!.interpolator = FastOutSlowInInterpolator()

            startAnim!!.addUpdateListener {
                // The animated float is truncated to whole pixels for the border width.
                val dimension = (it.animatedValue as Float).toInt()
                btn_record.setBorderWidth(dimension)
            }
        }
        startAnim!!.start()
    }

    private fun endAnim() {
        if (endAnim == null) {
            endAnim =
                ValueAnimator.ofFloat(
                    resources.getDimension(R.dimen.record_border_start),
                    resources.getDimension(R.dimen.record_border_normal)
                )
            endAnim!!.duration = 500L
            endAnim!!.interpolator = FastOutSlowInInterpolator()

            endAnim!!.addUpdateListener {
                val dimension = (it.animatedValue as Float).toInt()
                btn_record.setBorderWidth(dimension)
            }
        }
        endAnim!!.start()
    }

    private fun updateTime(second: Int) {
        activity?.runOnUiThread {
            tv_rec_time.text = getString(R.string.recording, second)
        }

    }

    private fun setAnimation(animation: Animation) {
        // Applies to the template and handle loaded last, since mSxTemplate and mRubber are
        // replaced on each switch.
        DouNiJni.setAnimationData(
            mSxTemplate.renderContext,
            mRubber,
            AssetsRepo.getAnimationPath(context!!, animation)
        )
    }


    private fun endPosing() {
        pointCtrlView.endPosing()
        action_panel.visibility = View.VISIBLE
        DouNiJni.endPosing(mRubber)
    }

    private fun startPosing() {
        pointCtrlView.startPosing()
        action_panel.visibility = View.INVISIBLE
        DouNiJni.startPosing(mRubber)

    }

    private fun enterDragMod() {
        pointCtrlView.startDragging()
    }

    private fun exitDragMod() {
        pointCtrlView.endDragging()
    }

    private fun selectBG() {

        // Single image with camera capture allowed; request code 100 is what onActivityResult
        // checks.
        Matisse.from(this)
            .choose(MimeType.of(MimeType.JPEG, MimeType.PNG, MimeType.BMP, MimeType.WEBP))
            .theme(R.style.CustomPicker)
            .capture(true)
            .maxSelectable(1)
            .countable(false)
            .imageEngine(Glide4Engine())
            .captureStrategy(CaptureStrategy(true, "com.quaveren.douniapp.fileprovider"))
            .showSingleMediaType(true)
            .thumbnailScale(0.85f)
            .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
            .autoHideToolbarOnSingleTap(true)
            .forResult(100)
    }

    private fun initList() {
        //init padding
        list_template.doOnLayout {
            // Each side gets half of thumb size plus list width; e.g. width 1080 and thumb 200
            // give 640 px per side.
            val dimension = (resources.getDimension(R.dimen.template_thumb_size) + it.width).toInt()
            it.setPadding(dimension / 2, 0, dimension / 2, 0)
        }
        layoutManager = CenterLinearLayoutManager(context!!)
        list_template.layoutManager = layoutManager
        // A tap only scrolls and shows the dialog. The actual switch happens when the scroll
        // settles, in the listener added below.
        val adapter = TemplateListAdapter { position, item ->
            // The current template needs no switch, so a tap on it shows no dialog.
            if (!isRecording && !isLoading && item != current) {
                layoutManager.smoothScrollToPosition(list_template, RecyclerView.State(), position)
                if (childFragmentManager.findFragmentByTag("dialog") == null) {
                    dialog.show(childFragmentManager, "dialog")
                }
            }
        }
        list_template.adapter = adapter
        list_template.addItemDecoration(Decoration())
        adapter.submitList(templates)
        val snapHelper = LinearSnapHelper()
        snapHelper.attachToRecyclerView(list_template)
        // Posted so the scroll runs once the list has been laid out.
        list_template.post {
            layoutManager.smoothScrollToPosition(list_template, RecyclerView.State(), 0)
        }

        list_template.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    val view = snapHelper.findSnapView(layoutManager)
                    // The snapped item's position picks the template. Settling on the current item
                    // does nothing because switchTemplate returns early.
                    val position = layoutManager.getPosition(view!!)
                    switchTemplate(templates[position])
                }
            }
        })

    }

    private fun switchTemplate(template: Template) {
        if (current == template) return

        isLoading = true
        current = template
        // The tag lookup keeps a dialog already opened by a list tap from being shown twice.
        if (childFragmentManager.findFragmentByTag("dialog") == null) {
            dialog.show(childFragmentManager, "dialog")
        }
        val path = AssetsRepo.getTemplateFolder(context!!, template)
        // The stroked picture is produced on the UI thread before the worker starts, so the worker
        // only gets a file path.
        val picWithStroke = getPicWithStroke(template)
        mSxTemplate = SXTemplate(path, SXTemplate.TemplateUsage.kForPreview)
        mSxTemplate.commit()
        // Sizes the container to the template's main composition; pointCtrlView gets the same size
        // once the handle exists.
        container.setSize(mSxTemplate.mainCompWidth(), mSxTemplate.mainCompHeight())

        surfaceView.setTemplate(mSxTemplate)
        // Native initialisation runs off the main thread. Only the posted block touches views and
        // clears isLoading.
        Thread {
            mRubber = DouNiJni.initDNParams(
                mSxTemplate.renderContext,
                picWithStroke,
                addPointModel.drawPts,
                ctrlPts
            )

            pointCtrlView.post {
                pointCtrlView.setRubberId(mRubber)
                pointCtrlView.setSize(mSxTemplate.mainCompWidth(), mSxTemplate.mainCompHeight())
                pointCtrlView.setPoints(addPointModel.ctrlPts)
                dialog.dismiss()
                isLoading = false
            }
        }.start()
    }

    private fun getPicWithStroke(template: Template): String {
        // On the first call for a name the stroked picture is drawn and saved; later calls return
        // the stored path.
        return map[template.name] ?: genPicWithStroke(template).also {
            map[template.name] = it
        }
    }

    private fun genPicWithStroke(template: Template): String {

        // Drawing on a mutable copy leaves the decoded picture unstroked for the next template.
        val bitmap2 = bitmap.copy(Bitmap.Config.ARGB_8888, true)
        paint.color = template.strokeColor
        paint.strokeWidth = template.strokeWidth.toFloat()
        val canvas = Canvas(bitmap2)
        canvas.drawPath(addPointModel.clipPath, paint)
        return saveBitmap(bitmap2)
    }

    private fun saveBitmap(bitmap: Bitmap): String {
        val folderPath =
            "${context!!.externalCacheDir ?: context!!.cacheDir}${File.separator}${System.currentTimeMillis()}.png"
        // use closes the stream even if compression throws.
        FileOutputStream(folderPath).use { outputStream ->
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
        }
        return folderPath
    }

    override fun onDestroy() {
        // A recording left running has its clock and its button's animation stopped with the
        // screen.
        timer?.cancel()
        // Only the start animation is cancelled here; the player is stopped whether or not a
        // recording is running.
        startAnim?.cancel()
        player.stop()
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 100 && resultCode == RESULT_OK) {
            val list = Matisse.obtainPathResult(data)
            // Only the first selected path is used, because the picker allows one item.
            list[0]?.let { path ->
                DouNiJni.setBackground(
                    mSxTemplate.renderContext,
                    genBackground(path)
                )
            }
        }
    }

    private fun genBackground(path: String): String {


        val bitmap = BitmapFactory.decodeFile(path)
        val width = 720
        val height = 960
        val target = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(target)
        // Centre-crop scale: the larger ratio makes the image cover 720×960. Example: 1080×1080
        // gives max(0.667, 0.889) = 0.889, scaled to 960×960, ox = (720 − 960) / 2 = −120 and oy =
        // 0.
        val s: Float =
            max(width / bitmap.width.toFloat(), height / bitmap.height.toFloat())
        //缩放后居中所需的x轴和y轴偏移量
        val ox: Float = (width - bitmap.width * s) / 2
        val oy: Float = (height - bitmap.height * s) / 2
        val matrix = Matrix()
        matrix.postTranslate(ox, oy)
        // preScale after postTranslate makes the scale apply first and the centring offset second,
        // so ox and oy are in target pixels.
        matrix.preScale(s, s)

        canvas.drawBitmap(bitmap, matrix, null)
        return saveBitmap(target)
    }
}
