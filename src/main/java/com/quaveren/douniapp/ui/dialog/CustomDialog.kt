package com.quaveren.douniapp.ui.dialog

import android.app.Dialog
import android.content.Context
import android.view.Window

/**
 * A dialog without a title, for the views that dialog fragments put in it.
 */
class CustomDialog(context: Context?) : Dialog(context!!) {
    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
    }
}
