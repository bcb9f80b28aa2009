/*
 * Lets the user trace a lasso over an image and cuts out the traced region. Each touch point is
 * appended as an x,y pair to the float array held by DrawViewModel, mirrored into an Android Path
 * for drawing, and fed to a native polygon, which reports an area through callback. Strokes must
 * run downPoint, any number of movePoint, then upPoint; undoDown cancels the open stroke, and undo
 * drops the last finished one. clip takes the native split polygon, crops the bitmap to it, fits
 * it into 720x960, saves a PNG and fills addPointModel.
 */
package com.quaveren.douniapp.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView

import com.quaveren.douniapp.model.AddPointModel
import com.quaveren.douniapp.model.DrawViewModel

import java.io.FileOutputStream
import java.io.IOException
import java.util.Arrays
import kotlin.math.max
import kotlin.math.min

class DrawView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * Its imageMatrix maps the stored points into view coordinates in onDraw, so it must be set
     * before the first draw.
     */
    private lateinit var mImageView: ImageView

    private lateinit var mPaintStroke: Paint
    private lateinit var mPaintFill: Paint

    /**
     * Snapshot of mPoints taken in downPoint, which undoDown puts back.
     */
    private var mPointsBackup = Path()
    private var mPoints = Path()
    /**
     * Reused as the output of the transform in onDraw, so the stored points are never changed by
     * drawing.
     */
    private val mDrawPath = Path()

    private lateinit var model: DrawViewModel

    /**
     * Receives the number of finished strokes and the area returned by the native polygon.
     */
    var callback: (ptHistorySize: Int, area: Float) -> Unit = { _, _ -> }
    /**
     * Flat x,y pairs, of which only the first len floats are in use, so the point count is len shr
     * 1.
     */
    private var path: FloatArray
        get() {
            return model.pts
        }
        set(value) {
            model.pts = value
        }
    private var len: Int
        get() {
            return model.len
        }
        set(value) {
            model.len = value
        }
    /**
     * Holds the float count of each finished stroke, which undo subtracts from len.
     */
    private val ptsHistory
        get() = model.ptsHistory

    lateinit var addPointModel: AddPointModel

    private fun setup() {
        mPaintStroke = Paint().apply {
            isAntiAlias = true
            color = Color.parseColor("#CCF27D51")
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
            strokeWidth = 16f
        }
        mPaintFill = Paint().apply {
            isAntiAlias = true
            color = Color.parseColor("#4CF27D51")
            style = Paint.Style.FILL
        }
    }

    init {
        setup()
    }

    private external fun nativeCreatePolygon(): Long
    private external fun nativeAddPoints(mPolygon: Long, path: FloatArray, length: Int): Float
    private external fun nativeClearPoints(mPolygon: Long)
    private external fun nativeSplit(mPolygon: Long): FloatArray
    private external fun nativeDeletePolygon(mPolygon: Long)

    /**
     * Native handle, zero until the view is attached to a window.
     */
    private var mPolygon: Long = 0

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        mPolygon = nativeCreatePolygon()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        nativeDeletePolygon(mPolygon)
    }

    fun setImageView(imageView: ImageView) {
        mImageView = imageView
    }

    fun setDrawModel(drawViewModel: DrawViewModel) {
        this.model = drawViewModel
        // Rebuilds the Path and the native polygon from the points already stored in the model.
        setupPath()
    }

    override fun onDraw(canvas: Canvas) {
        mPoints.transform(mImageView.imageMatrix, mDrawPath)
        canvas.drawPath(mDrawPath, mPaintFill)
        canvas.drawPath(mDrawPath, mPaintStroke)
    }

    /**
     * Index in the array where the open stroke begins.
     */
    private var mDownLen = 0

    /**
     * A new stroke is joined by a line to the previous one, so the whole lasso stays one contour;
     * only an empty array starts with moveTo.
     */
    fun downPoint(point: FloatArray) {
        mPointsBackup.reset()
        mPointsBackup.addPath(mPoints)

        mDownLen = len
        if (len == 0) {
            mPoints.moveTo(point[0], point[1])
        } else {
            mPoints.lineTo(point[0], point[1])
        }
        addToArray(point)
    }

    fun movePoint(point: FloatArray) {
        mPoints.lineTo(point[0], point[1])
        addToArray(point)
    }

    /**
     * Only the new stroke's floats are sent to the native polygon; for example, mDownLen 10 and
     * len 30 send 20 floats, which is 10 points.
     */
    fun upPoint(point: FloatArray) {
        mPoints.lineTo(point[0], point[1])
        addToArray(point)
        // update ptsHistory
        ptsHistory.add(len - mDownLen)
        val newPtsArray = path.copyOfRange(mDownLen, len)
        val area = nativeAddPoints(mPolygon, newPtsArray, (len - mDownLen) shr 1)
        callback.invoke(ptsHistory.size, area)
    }

    private fun addToArray(point: FloatArray) {
        ensureExplicitCapacity(len + 2)
        path[len] = point[0]
        path[len + 1] = point[1]
        len += 2
    }

    /**
     * Truncating len is enough, because ptsHistory and the native polygon learn of a stroke only
     * in upPoint.
     */
    fun undoDown() {
        mPoints.reset()
        mPoints.addPath(mPointsBackup)
        len = mDownLen
    }

    /**
     * Rebuilds everything from scratch, because the native side offers only clear and add.
     */
    fun undo() {
        if (ptsHistory.size == 0) return
        len -= ptsHistory.removeAt(ptsHistory.size - 1)
        setupPath()
        invalidate()
    }

    private fun setupPath() {
        mPoints.reset()
        nativeClearPoints(mPolygon)
        // With nothing stored, it reports zero strokes and zero area.
        if (len == 0) {
            callback.invoke(0, 0f)
            return
        }
        mPoints.moveTo(path[0], path[1])
        for (x in 2 until len step 2) {
            mPoints.lineTo(path[x], path[x + 1])
        }
        val area = nativeAddPoints(mPolygon, path, len shr 1)
        callback.invoke(ptsHistory.size, area)
    }

    /**
     * Grows by doubling, so appends are amortised constant time.
     */
    private fun ensureExplicitCapacity(minCapacity: Int) {
        if (minCapacity > path.size) {
            path = Arrays.copyOf(path, path.size * 2)
        }
    }

    /**
     * Replaces only the displayed path with a closed polygon; the array, history and native
     * polygon are left unchanged.
     */
    fun setPoints(pointsXY: FloatArray): Boolean {
        val path = Path()

        path.moveTo(pointsXY[0], pointsXY[1])
        for (i in 2 until pointsXY.size step 2) {
            path.lineTo(pointsXY[i], pointsXY[i + 1])
        }
        path.close()
        mPoints = path
        invalidate()

        return false
    }

    fun clip(image: Bitmap, path: String): String? {
        val apcomplete = nativeSplit(mPolygon)
        // Fewer than four floats means fewer than two points, so there is no region to cut.
        if (apcomplete.size < 4) return null

        // The points are shifted so that the bounding rect's top-left corner becomes the crop
        // origin.
        val rect = getBoundingRect(apcomplete)
        val apCompletePath = Path()
        val apCompleteBoundLocal = FloatArray(apcomplete.size)

        var first = false;
        for (i in apcomplete.indices step 2) {
            if (!first) {
                apCompleteBoundLocal[0] = apcomplete[0] - rect.left
                apCompleteBoundLocal[1] = apcomplete[1] - rect.top
                apCompletePath.moveTo(apCompleteBoundLocal[0], apCompleteBoundLocal[1]);
                first = true;
                continue;
            }
            apCompleteBoundLocal[i] = apcomplete[i] - rect.left
            apCompleteBoundLocal[i + 1] = apcomplete[i + 1] - rect.top
            apCompletePath.lineTo(apCompleteBoundLocal[i], apCompleteBoundLocal[i + 1])
        }
        apCompletePath.close()
        // Pixels outside the clip path stay transparent in this ARGB crop.
        val mainBitmap = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888)
        val rect1 = Rect(0, 0, rect.width(), rect.height())
        val canvas = Canvas(mainBitmap)
        canvas.save()
        canvas.clipPath(apCompletePath);
        canvas.drawBitmap(image, rect, rect1, null)
        canvas.restore()
        // Fit the clipped region centred into a 720x960 output bitmap
        val newBitmap = Bitmap.createBitmap(720, 960, Bitmap.Config.ARGB_8888)
        val newBitmapCanvas = Canvas(newBitmap)
        val matrix = Matrix()
        // For example, a 360x240 crop gives min(2, 4) = 2, so it becomes 720x480, offset by (0,
        // 240).
        val scale = min(720f / rect.width(), 960f / rect.height())
        matrix.postTranslate((720f - rect.width() * scale) / 2f, (960f - rect.height() * scale) / 2f)
        // The pre-concatenated scale is applied before the translate, so points are scaled first
        // and then centred.
        matrix.preScale(scale, scale)
        newBitmapCanvas.drawBitmap(mainBitmap, matrix, null)
        // The points and path are mapped into output-bitmap coordinates, so addPointModel's
        // geometry matches the saved PNG.
        matrix.mapPoints(apCompleteBoundLocal)
        apCompletePath.transform(matrix)
        addPointModel.clipPath = apCompletePath
        addPointModel.drawPts = apCompleteBoundLocal
        try {
            FileOutputStream(path).use { fileOutputStream ->
                newBitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream)
                addPointModel.setPicPath(path)
            }
        } catch (e: IOException) {
            e.printStackTrace()
            // On a failed write, null is returned, though clipPath and drawPts have already been
            // set.
            return null
        }
        return path
    }

    companion object {
        private const val TAG = "DrawView"

        init {
            // Loads the native library before any instance can call the external functions.
            System.loadLibrary("Douni")
        }

        private fun getBoundingRect(xy: FloatArray): Rect {
            val bound = calcBounds(xy)
            // Pad by 8 and round the size down to a multiple of 4
            val widthPad = (bound.width() + 8).toInt() and 3.inv()
            val heightPad = (bound.height() + 8).toInt() and 3.inv()
            // The rect starts one pixel before the bounds.
            val left = bound.left.toInt() - 1
            val top = bound.top.toInt() - 1
            return Rect(left, top, left + widthPad, top + heightPad)
        }

        /**
         * The bounds are seeded from the first pair, so the array needs at least one full x,y
         * pair.
         */
        private fun calcBounds(xy: FloatArray): RectF {
            var minX = xy[0]
            var minY = xy[1]
            var maxX = xy[0]
            var maxY = xy[1]
            var x = 0
            while (x < xy.size) {
                minX = min(minX, xy[x])
                maxX = max(maxX, xy[x])

                minY = min(minY, xy[x + 1])
                maxY = max(maxY, xy[x + 1])
                x += 2
            }
            return RectF().apply {
                set(minX, minY, maxX, maxY)
            }
        }

    }
}
