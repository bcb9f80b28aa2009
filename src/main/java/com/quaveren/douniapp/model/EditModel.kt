/*
 * Holds the editing state: a step counter, a source path, and drawing and point models.
 * setupClipPath turns the point model's flat x,y list into a closed clip path.
 */
package com.quaveren.douniapp.model

import android.graphics.Path

class EditModel {
    var step = 0

    var sourcePath: String = ""

    val drawViewModel = DrawViewModel()
    val addPointModel = AddPointModel()

    fun setupClipPath() {
        if (step == 0)
            return
        val path = Path()
        with(addPointModel) {
            path.moveTo(drawPts[0], drawPts[1])
            var i = 2
            // drawPts holds x,y pairs, so its size must be even; for example, six values give
            // three vertices.
            while (i < drawPts.size) {
                path.lineTo(drawPts[i], drawPts[i + 1])
                i += 2
            }

            path.close()

            addPointModel.clipPath = path
        }
    }
}
