/*
 * Shows a picture that the user can pan and pinch-zoom, and turns quick single-finger taps inside
 * a clip region into typed control points held by addPointView. Each emission of the view model's
 * editModel runs init with its AddPointModel, which decodes the picture, wires the buttons, the
 * radio group and the touch listener, and loads the model's existing points. Touch handling
 * changes mZoom, mXOffset and mYOffset, then updateMatrix rebuilds mMatrix and its inverse and
 * hands the matrix to both the image and addPointView. Taps are mapped through the inverse into
 * bitmap coordinates before being checked and stored, and the point list is written back to the
 * model on next.
 */
package com.quaveren.douniapp.ui.edit

import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.PointF
import android.graphics.RectF
import android.graphics.Region
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup

import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.findNavController

import com.quaveren.douniapp.R
import com.quaveren.douniapp.model.AddPointModel
import com.quaveren.douniapp.model.EditModel
import com.quaveren.douniapp.view.AddPointView.DNPoint
import com.quaveren.douniapp.view.AddPointView.DNPointType
import com.quaveren.douniapp.view.AddPointView.DNPointType.ELASTIC
import com.quaveren.douniapp.view.AddPointView.DNPointType.FIXED
import com.quaveren.douniapp.view.AddPointView.DNPointType.SUPERELASTIC

import kotlinx.android.synthetic.main.fragment_add_point.*

import java.lang.Math.signum
import kotlin.math.abs
import kotlin.math.hypot

class AddPointFragment : Fragment() {
    /**
     * Obtained from the activity's ViewModelProviders scope, so other fragments of the same
     * activity get the same instance; activity!! throws if the fragment is not attached when first
     * read.
     */
    private val editViewModel: EditViewModel by lazy {
        activity!!.let { ViewModelProviders.of(it).get(EditViewModel::class.java) }
    }
    private val TAG = "AddPointFragment"
    var bitmap: Bitmap? = null
    /**
     * Fraction of the fit-to-view scale, so 0.8 draws the bitmap at 80% of the size that would
     * just fit the view.
     */
    private var mZoom = 0.8f
    val mMatrix = Matrix()
    /**
     * Maps view touch coordinates back to bitmap pixels; refreshed on every updateMatrix call.
     */
    private val mInverseMatrix = Matrix()
    /**
     * Offsets run from -1 to 1: -1 aligns the bitmap with the left or top edge, 0 centres it, 1
     * aligns it with the right or bottom edge.
     */
    var mXOffset = 0f
    var mYOffset = 0f
    /**
     * Type given to newly added points, kept in step with the radio group.
     */
    var mCurrentState: DNPointType = ELASTIC

    private val mMaxPoint = 10
    private val mMinPoint = 2

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_add_point, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Every emission runs init again, which reattaches listeners and reloads the points from
        // the model.
        editViewModel.editModel.observe(viewLifecycleOwner, Observer<EditModel> {
            editViewModel.saveConfig(1)
            init(it.addPointModel)
        })
    }

    private fun init(addPointModel: AddPointModel) {
        bitmap = BitmapFactory.decodeFile(addPointModel.picPath)
        image.setImageBitmap(bitmap)

        // updateMatrix divides by the view size, so with width 0 the magnification would be 0; if
        // the view has no size yet, wait for its first layout.
        if (ViewCompat.isLaidOut(image) && !image.isLayoutRequested) {
            updateMatrix()
        } else {
            image.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    view: View,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int
                ) {
                    // The listener removes itself, so only the first layout builds the matrix;
                    // later rebuilds come from touch events.
                    view.removeOnLayoutChangeListener(this)
                    updateMatrix()
                }
            })

        }

        btn_undo.setOnClickListener {
            addPointView.undo()
            editViewModel.saveConfig(1)
            updateBtnStatus()
        }

        btn_next.setOnClickListener {
            // The points are stored in the shared model before navigating, so the next screen
            // reads them from there.
            addPointModel.ctrlPts = addPointView.getPoints()
            findNavController().navigate(R.id.productionFragment)
        }

        btn_back.setOnClickListener {
            findNavController().navigateUp()
        }

        addPointView.setMaxPointCount(mMaxPoint)
        // Gives the view a non-null list even when the model has no points yet.
        if (addPointModel.ctrlPts == null) {
            addPointModel.ctrlPts = ArrayList()
        }
        addPointView.setPoints(addPointModel.ctrlPts)

        updateBtnStatus()

        // Region.setPath needs a clip region; using the path's own bounds keeps the whole path
        // area. The region is in bitmap coordinates and is built once per init.
        val clipPath = addPointModel.clipPath
        val bounds = RectF()
        clipPath.computeBounds(bounds, true)
        val clipRegion = Region()
        clipRegion.setPath(
            clipPath,
            Region(
                bounds.left.toInt(),
                bounds.top.toInt(),
                bounds.right.toInt(),
                bounds.bottom.toInt()
            )
        )
        // Two-finger gestures pan and zoom; a short single-finger tap that stays within the touch
        // slop adds a point.
        image.setOnTouchListener(object : View.OnTouchListener {
            private var mPanZoomDown = false
            private var mCenterDownX = 0f
            private var mCenterDownY = 0f
            private var mDownX = 0f
            private var mDownY = 0f
            private var downTime: Long = 0
            private var mDownXOffset = 0f
            private var mDownYOffset = 0f

            private var mDownZoom = 0f
            private var mDistDown = 0f
            private val touchSlop = ViewConfiguration.getTouchSlop()
            private var mAlwaysInTapRegion = false
            // Stays true from the moment a second finger appears until the final ACTION_UP, so
            // lifting the last finger after a pinch is not taken as a tap.
            private var inMultiTouch = false
            private val longPressTimeout = ViewConfiguration.getLongPressTimeout()
            // Reused buffer refilled with view coordinates on each event; mapPoints overwrites it
            // in place.
            private var imgPoint = FloatArray(2)
            override fun onTouch(v: View?, event: MotionEvent): Boolean {
                val action = event.action
                val px = event.x
                val py = event.y
                imgPoint[0] = px
                imgPoint[1] = py
                val iw: Int = image.width
                val ih: Int = image.height
                val dw: Int = image.drawable.intrinsicWidth
                val dh: Int = image.drawable.intrinsicHeight
                if (event.pointerCount > 1) {
                    inMultiTouch = true
                }
                // Only exactly two pointers pan and zoom; three or more just mark inMultiTouch.
                if (event.pointerCount == 2) {
                    val x0 = event.getX(0)
                    val y0 = event.getY(0)
                    val x1 = event.getX(1)
                    val y1 = event.getY(1)

                    // The first two-finger event records a baseline, and later events are measured
                    // against it.
                    if (mPanZoomDown) {
                        val cx = (x0 + x1) / 2
                        val cy = (y0 + y1) / 2
                        val cX = cx - mCenterDownX
                        val cY = cy - mCenterDownY
                        val dist = hypot((x0 - x1).toDouble(), (y0 - y1).toDouble()).toFloat()
                        // Zoom scales with finger spread once the fingers are more than 300 px
                        // apart: a baseline of 400 px at zoom 0.8, now 600 px, gives 0.8 × 600 /
                        // 400 = 1.2.
                        if (dist > 300) {
                            mZoom = dist * mDownZoom / mDistDown
                        }
                        val mag = Math.min(iw / dw.toFloat(), ih / dh.toFloat()) * mZoom
                        // Translation is slack × (1 + offset) / 2 with slack = iw − dw·mag, so
                        // adding 2·cX/slack moves the bitmap exactly cX pixels: slack 200 and a 50
                        // px centre move give an offset change of 0.5.
                        mXOffset = mDownXOffset + 2 * (cX / (iw - dw * mag))
                        mYOffset = mDownYOffset + 2 * (cY / (ih - dh * mag))
                        // Clamps to ±1 with signum, so panning stops once an edge is aligned.
                        if (abs(mXOffset) > 1.0) {
                            mXOffset = signum(mXOffset)
                        }
                        if (abs(mYOffset) > 1.0) {
                            mYOffset = signum(mYOffset)
                        }
                    } else {
                        mPanZoomDown = true
                        mCenterDownX = (x0 + x1) / 2
                        mCenterDownY = (y0 + y1) / 2
                        mDistDown = hypot((x0 - x1).toDouble(), (y0 - y1).toDouble()).toFloat()
                        mDownXOffset = mXOffset
                        mDownYOffset = mYOffset
                        mDownZoom = mZoom
                    }
                } else {
                    // Dropping below two pointers ends the pinch, so the next pinch records a
                    // fresh baseline.
                    if (mPanZoomDown) {
                        mPanZoomDown = false
                    }
                }
                if (!mPanZoomDown) {
                    when (action) {
                        MotionEvent.ACTION_DOWN -> {
                            downTime = event.downTime
                            mDownX = px
                            mDownY = py
                            mAlwaysInTapRegion = true

                            mInverseMatrix.mapPoints(imgPoint)
                        }
                        MotionEvent.ACTION_MOVE -> {
                            if (!inMultiTouch) {
                                // Compares squared distances to avoid a square root; the deltas
                                // are truncated to whole pixels first.
                                val deltaX = (px - mDownX).toInt()
                                val deltaY = (py - mDownY).toInt()
                                val distance: Int =
                                    deltaX * deltaX + deltaY * deltaY
                                if (distance > touchSlop * touchSlop) {
                                    mAlwaysInTapRegion = false
                                }
                            }
                        }

                        MotionEvent.ACTION_UP -> {
                            // For ACTION_UP the pointer count is the lifting finger, so this
                            // branch ends a multi-touch gesture without adding a point.
                            if (inMultiTouch && event.pointerCount == 1) {
                                inMultiTouch = false
                            } else if (event.eventTime - downTime < longPressTimeout && mAlwaysInTapRegion) {
                                if (addPointView.getPointCount() >= mMaxPoint) {
                                    return false
                                }

                                // Converts the tap to bitmap coordinates, the space of both the
                                // clip region and the stored points.
                                mInverseMatrix.mapPoints(imgPoint)
                                if (!clipRegion.contains(
                                        imgPoint[0].toInt(),
                                        imgPoint[1].toInt()
                                    )
                                ) {
                                    return false
                                }

                                val points = addPointView.getPoints()
                                val any = points.any { point ->
                                    val dx = point.position.x - imgPoint[0]
                                    val dy = point.position.y - imgPoint[1]
                                    // 5000 is a squared distance, so a tap within about 70.7
                                    // bitmap pixels of an existing point is rejected.
                                    dx * dx + dy * dy < 5000
                                }

                                // a point already lies too close to the tap
                                if (any) {
                                    return false
                                }

                                val added = addPointView.addPoint(
                                    DNPoint(
                                        PointF(
                                            imgPoint[0],
                                            imgPoint[1]
                                        ), mCurrentState
                                    )
                                )
                                // Runs whether or not the view accepted the point; saveConfig runs
                                // only when it did.
                                updateBtnStatus()
                                if (added) {
                                    editViewModel.saveConfig(1)
                                }
                            }
                        }
                    }
                }


                // The matrix is rebuilt after each handled event so pan and zoom changes show at
                // once.
                updateMatrix()
                // Returning true keeps this listener receiving the rest of the gesture.
                return true
            }
        })



        // compoundDrawableTintList needs API 23; each button takes its own colour when checked and
        // a shared grey otherwise.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val states = arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf())

            rb_fixed.compoundDrawableTintList = ColorStateList(
                states, intArrayOf(
                    Color.parseColor("#F27D51"),
                    Color.parseColor("#4C4C4C")
                )
            )
            rb_elastic.compoundDrawableTintList = ColorStateList(
                states,
                intArrayOf(
                    Color.parseColor("#FDC765"),
                    Color.parseColor("#4C4C4C")
                )
            )
            rb_superelastic.compoundDrawableTintList = ColorStateList(
                states,
                intArrayOf(
                    Color.parseColor("#5EC9DB"),
                    Color.parseColor("#4C4C4C")
                )
            )
        }

        // Matches the initial ELASTIC value of mCurrentState.
        rg_add_point.check(R.id.rb_elastic)
        rg_add_point.setOnCheckedChangeListener { group, checkedId ->
            mCurrentState = when (checkedId) {
                R.id.rb_elastic -> ELASTIC
                R.id.rb_fixed -> FIXED
                R.id.rb_superelastic -> SUPERELASTIC
                else -> FIXED
            }
        }
    }

    private fun updateBtnStatus() {
        // Next needs at least mMinPoint points; undo needs at least one.
        btn_next.isEnabled = addPointView.getPointCount() >= mMinPoint
        btn_undo.isEnabled = addPointView.getPointCount() > 0
    }

    /**
     * With iw=1080, ih=1920, dw=2000 and dh=1500, the fit scale is min(0.54, 1.28) = 0.54, so mag
     * = 0.432; the drawn width is 864, the slack is 216, and offset 0 translates by 108.
     */
    fun updateMatrix() {
        val iw: Int = image.width
        val ih: Int = image.height
        val dw: Int = image.drawable.intrinsicWidth
        val dh: Int = image.drawable.intrinsicHeight

        // scale to fit, then translate by the current offsets
        mMatrix.reset()
        val mag = Math.min(iw / dw.toFloat(), ih / dh.toFloat()) * mZoom
        mMatrix.postTranslate((iw - dw * mag) * (1 + mXOffset) / 2, (ih - dh * mag) * (1 + mYOffset) / 2)
        // preScale after postTranslate makes the scale act first on bitmap coordinates, and the
        // translation then places the scaled bitmap in the view.
        mMatrix.preScale(mag, mag)

        // invert matrix
        if (!mMatrix.invert(mInverseMatrix)) {
            Log.e(TAG, "Fail to invert")
        }

        // update image matrix
        image.imageMatrix = mMatrix
        image.invalidate()
        // addPointView receives the same matrix, so points stored in bitmap coordinates are drawn
        // over the right pixels.
        addPointView.updateMatrix(mMatrix)
    }
}
